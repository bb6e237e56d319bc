/*
 * Shows a train's timetable in a scrolling station list and tracks the train's position in one of
 * three modes: an online status fetch, a single GPS fix, or a cell-tower location matched to the
 * nearest route station. On creation a background task reads the train row and station names from
 * local databases and builds the list adapter. When that task finishes, it loads the full route
 * with station coordinates, marks the data loaded and starts a repeating refresh. The refresh
 * runnable reposts itself on the handler and starts loadData on a new thread unless a load is
 * already flagged as running. Dialogs change the refresh period, journey date and tracking mode,
 * and the chosen mode, date and date label are saved per train number on destroy and read back on
 * the next visit.
 */
package com.solrodex.train;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.celltower.TimeUtils;
import app.celltower.ClearAnimationRunnable;
import app.celltower.ClearAnimationTask2;
import app.celltower.CellTowerLocator;
import app.celltower.CrashHandler;
import app.celltower.DelayLabelUpdater;
import app.celltower.ListSetupRunnable;
import app.celltower.LocationUpdateCallback;
import app.celltower.RefreshClick;
import app.celltower.RefreshTask;
import app.celltower.ScrollTask;
import app.celltower.SpinAnimationRunnable;
import app.celltower.StationListAdapter;
import app.celltower.TrackScrollRunnable;
import app.celltower.TrainDatabase;
import app.celltower.TrainStatusFetcher;

import com.google.android.gms.location.LocationRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in public fields, and the screen itself is handed to helper runnables and
 * callbacks; trainNo, selectedIndex, scrollOffset, contentLayout, density and startTime are
 * static, so the most recently created screen overwrites them for every instance.
 */
public class oldoptscroll  extends AppCompatActivity {

    /**
     * Set in onCreate from the "trno" extra, or from the stored "trno" preference when the extra
     * is absent; the static methods loadData and buildSchedule read it, and onDestroy uses it as
     * the key for the saved mode and date.
     */
    public static String trainNo;
    public int stationCount;
    /**
     * Parallel lists parsed from the train row, where index i of each list describes the same
     * timetable station; platforms is padded with "-" to the same length when the row has none.
     */
    public List<String> mainStations, distances, departures, arrivals, platforms;
    public RecyclerView recycler;
    public StationListAdapter adapter;
    public View trainView;
    public Activity activity;
    /**
     * Reset to -1 in onCreate, because a static value would otherwise carry over from a previous
     * screen.
     */
    public static int selectedIndex = -1;
    public static int scrollOffset = 0;
    public String alertText, reversals, coach, rake, trainName;
    public TrainDatabase dbHelper;
    public FloatingActionButton fab;
    public static ConstraintLayout contentLayout;
    /**
     * Display density truncated to an int, so a density of 1.5 becomes 1 and 2.75 becomes 2;
     * scrollToStation multiplies 120 by it to get a pixel offset.
     */
    public static int density;
    /**
     * Both are created in the instance initializer further down, and the no-argument Handler binds
     * to the looper of the thread that constructs the activity.
     */
    public Handler handler;
    public Runnable refreshRunnable;
    public String trainType;
    public View messageView;
    public static long startTime;

    public List<String> stationNames = new ArrayList<>();
    /**
     * Kept parallel to routeStations and routeStationNames and filled in onPostExecute, with 0.0
     * used when a station has no stored coordinate.
     */
    public ArrayList<Double> stationLats = new ArrayList<>(), stationLngs = new ArrayList<>();

    /**
     * Maps a timetable station index to the day number of its departure, keeping only the first
     * station seen for each day, so the map holds one entry per running day.
     */
    public HashMap<Integer, Integer> dayOffsets = new HashMap<>();
    public Date journeyDate = new Date();// selected journey date

    /**
     * Set true at the start of loadData and false at its end; refreshRunnable skips starting a new
     * load while it is set. In GPS mode it clears as soon as the fix is requested, before the fix
     * arrives.
     */
    public boolean isRefreshing;

    /**
     * After a choice in autorefresh this holds a period in seconds rather than a dialog index. The
     * starting value 90 matches no preset, so the dialog first preselects option 0.
     */
    public int refreshOption = 90;
    public int refreshSeconds = 90;
    /**
     * Index into the date dialog's options; the starting value 1 preselects "Yesterday".
     */
    public int dateOption = 1;
    public String dateText, runsOnDates, runsOnDays;

    /**
     * Formats the journey date sent to the status fetcher and parses the text produced by the date
     * picker.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Weekday abbreviation plus day and month, used in the per-day labels drawn by
     * updateDayLabels.
     */
    public SimpleDateFormat displayFormat = new SimpleDateFormat("EEE  dd-MMM");

    /**
     * Codes of the first and last timetable stations; loadData compares a reported diversion
     * against them to detect a cancellation.
     */
    public String firstStation, lastStation;
    /**
     * Every station code on the route from the routes table, which can include stations missing
     * from mainStations; routeStationNames, stationLats and stationLngs follow the same order.
     */
    public List<String> routeStations = new ArrayList<>();
    public List<String> routeStationNames = new ArrayList<>();
    /**
     * Set at the end of onPostExecute, even when loading failed; onResume does nothing until it is
     * true.
     */
    public boolean dataLoaded = false;
    /**
     * 0 is internet, 1 is GPS and 2 is cell tower, matching the option order in modechange and
     * loadMode.
     */
    public int mode;
    /**
     * Cleared to null and 0 whenever GPS mode is picked in modechange.
     */
    public Location lastLocation = null;
    public long lastFixTime = 0L;
    // One location request per screen: asking again with it replaces the request before.
    public LocationUpdateCallback locationCallback = new LocationUpdateCallback(this);


    /**
     * Installs a crash handler, finds the views, resolves the train number and starts
     * TrainFetchTask; the intent must carry extras, or the getString call throws.
     */
    @Override
    public void onCreate(Bundle SavedInstanceState) {

        super.onCreate(SavedInstanceState);
        // The default handler applies to every thread in the process, so crashes on the background
        // loader threads reach it too.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this,oldoptscroll.class));

        setContentView(R.layout.oldactivity_scrolling);
        density = (int) getResources().getDisplayMetrics().density;
        fab = (FloatingActionButton) findViewById(R.id.fab);
        Bundle extras = getIntent().getExtras();

        activity = this;

        // A missing extra falls back to the last stored "trno" preference.
        trainNo = extras.getString("trno");
        if (trainNo == null){
            trainNo = TimeUtils.getPreference(activity,"trno");
        }

        System.out.println("received trno: "+trainNo);
        recycler = (RecyclerView) findViewById(R.id.rec);
        contentLayout = (ConstraintLayout) findViewById(R.id.consl);
        trainView = findViewById(R.id.train);

        selectedIndex = -1;
        // Records the content layout's current Y position at creation time.
        scrollOffset = (int) contentLayout.getY();
        ImageView tov = (ImageView) findViewById(R.id.train);

        messageView = findViewById(R.id.bottomp);

        // Everything that reads the parsed lists depends on this task; dataLoaded is set only when
        // it completes.
        new TrainFetchTask().execute();

    }

    /**
     * Saves "mode,millis,label" under the train number, for example "1,<millis>,Yesterday", which
     * loadJourneyDate splits into parts 0 to 2 and loadMode reads part 0 of. It then stops the
     * refresh loop and the location updates.
     */
    @Override
    public void onDestroy() {
        AppCompatButton db = (AppCompatButton) findViewById(R.id.date);

        String dbt = db.getText().toString();
        String preference = mode + "," + journeyDate.getTime() + "," + dbt;
        TimeUtils.setPreference(activity, trainNo, preference);
        if (handler != null) {
            // A null token removes every pending post, including the self-reposting
            // refreshRunnable, which ends the refresh loop.
            handler.removeCallbacksAndMessages(null);
        }
        // Removal uses the same callback object that loadData registers in GPS mode.
        new com.google.android.gms.location.FusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    /**
     * Reloads on a worker thread after returning to the screen, but only when the mode's needs are
     * met: internet mode always, cell tower mode with location permission, and GPS mode with
     * permission and GPS enabled. Otherwise it neither loads nor asks for anything. On the first
     * resume dataLoaded is still false, so it returns early.
     */
    @Override
    public void onResume() {
        super.onResume();


        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!dataLoaded) return;

                if ((mode == 0)
                        || (mode == 2 && TimeUtils.hasLocationPermission(activity))
                        || (mode == 1 && TimeUtils.hasLocationPermission(activity) && TimeUtils.isGpsEnabled(activity))) {
                    loadData(oldoptscroll.this);
                }
            }
        }).start();

    }

    // Moves this train to the end of the recently viewed history
    private static void addRecent(oldoptscroll screen) {
        // The "history" preference is a comma-joined list in which each entry is the train number,
        // four spaces and the name. Any equal entry is removed before the entry is appended, so
        // the list holds no duplicates and the newest entry comes last; viewing train X with
        // history "X    P,Y    Q" leaves "Y    Q,X    P".
        List<String> recent = new ArrayList<>();
        if (TimeUtils.getPreference(screen, "history") != null) {
            String history = TimeUtils.getPreference(screen, "history");
            recent = new ArrayList<>(Arrays.asList(history.split(",")));
        }
        String entry = trainNo + "    " + screen.trainName;
        boolean found = false;
        for (String item : recent) {
            if (item.trim().equals(entry.trim())) {
                found = true;
            }
        }
        if (found) {
            recent.remove(entry.trim());
        }
        recent.add(entry.trim());
        // List.toString gives "[a, b]", so the brackets are stripped and ", " collapsed to "," to
        // restore the stored form.
        TimeUtils.setPreference(screen, "history",
                recent.toString().replace("[", "").replaceAll("]", "").replaceAll(", ", ",").trim());
    }

    /**
     * Loads the timetable off the UI thread; onPostExecute then runs on the UI thread to finish
     * the setup and start refreshing.
     */
    public class TrainFetchTask extends AsyncTask<Void, Void, Void> {
        public final oldoptscroll owner = oldoptscroll.this;


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // show loading indicator
            findViewById(R.id.prog).setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Start time for the elapsed-millisecond prints below.
            startTime = new Date().getTime();
            System.out.println("started counting..");

            // The static TrainDatabase methods are called through the class here, while
            // onPostExecute calls the same methods through this instance.
            dbHelper = new TrainDatabase(activity);

            try {
                // The "minfile" database holds the trains and routes tables used here and in
                // buildSchedule.
                TrainDatabase.openDatabase("minfile");

                // Single quotes in the number are doubled to keep the SQL literal intact. An empty
                // result makes get(0) throw; the catch below only prints it, so onPostExecute
                // still runs with these fields unset.
                ArrayList<String[]> trainInfoList = TrainDatabase.queryRows("select * from trains where trno like '" + String.valueOf(trainNo).replace("'", "''") + "';");
                String[] trainInfo = trainInfoList.get(0);

                trainType = trainInfo[1];
                runsOnDates = trainInfo[2];
                trainName = trainInfo[3];
                runsOnDays = trainInfo[4];

                // Each list column is stored as "[a,b,c]": the brackets are removed and the rest
                // is split on commas, giving a fixed-size list such as [a, b, c].
                mainStations = Arrays.asList(trainInfo[5].replace("[", "").replace("]", "").split(","));
                stationCount = mainStations.size();
                alertText = trainInfo[6];
                coach = trainInfo[7];
                reversals = trainInfo[8];
                rake = trainInfo[15];
                arrivals = Arrays.asList(trainInfo[9].replace("[", "").replace("]", "").split(","));
                departures = Arrays.asList(trainInfo[10].replace("[", "").replace("]", "").split(","));
                distances = Arrays.asList(trainInfo[11].replace("[", "").replace("]", "").split(","));

                // These also set the date and mode button labels, so they run on the UI thread while
                // this task waits for them.
                FutureTask<Void> labels = new FutureTask<>(() -> {
                    // Both loaders call setText on buttons, so they run on the UI thread.
                    // labels.get() blocks this worker until they finish, which means journeyDate
                    // is set before the adapter below is built with it, and any failure comes back
                    // wrapped in an ExecutionException that the catch handles.
                    journeyDate = loadJourneyDate(activity, trainNo, runsOnDays);
                    mode = loadMode(activity, trainNo);
                }, null);
                runOnUiThread(labels);
                labels.get();

                // When there is no stored platform data, each station gets "-" so that the platform list
                // stays the same length as the station list.
                if (!trainInfo[12].equals("[]")) {
                    platforms = Arrays.asList(trainInfo[12].replace("[", "").replace("]", "").split(","));
                } else {
                    String[] blankPlatforms = new String[stationCount];
                    Arrays.fill(blankPlatforms, "-");
                    platforms = Arrays.asList(blankPlatforms);
                }

                System.out.println("done fetch trno: " + (new Date().getTime() - startTime));

                // Station names come from the "stdb" database, keyed by station code.
                TrainDatabase.openDatabase("stdb");

                for (int i = 0; i < mainStations.size(); i++) {
                    String line = mainStations.get(i);
                    // Passes "Unknown Station" as the default, so each code adds exactly one name
                    // and stationNames stays aligned with mainStations.
                    ArrayList<String> result = TrainDatabase.queryColumnOrDefault("select stname from stdb where stcode like '" + line + "';", "stname", "Unknown Station");

                    stationNames.add(result.get(0));
                    // The same first and last codes are assigned on every pass.
                    firstStation = mainStations.get(0);
                    lastStation = mainStations.get(mainStations.size() - 1);

                    if (i != mainStations.size() - 1) {  // skip last station
                        // With departures "0 06:00", "0 09:30" and "1 01:15" for stations 0 to 2,
                        // the map ends as {0=0, 2=1}: station 1 repeats day 0 and is not added.
                        int dayOffset = Integer.parseInt(departures.get(i).split(" ")[0]);
                        if (!dayOffsets.containsValue(dayOffset)) {
                            dayOffsets.put(i, dayOffset);
                        }
                    }
                }

                // The adapter receives these as one positional list, so the order of these adds
                // must stay the same.
                List<List<String>> params = new ArrayList<>();
                params.add(stationNames);
                params.add(arrivals);
                params.add(departures);
                params.add(platforms);
                params.add(mainStations);
                params.add(distances);

                System.out.println("done fetch stn names: " + (new Date().getTime() - startTime));

                // The adapter is built on the worker thread; ListSetupRunnable attaches it on the
                // UI thread.
                adapter = new StationListAdapter(activity, params, 0, dayOffsets, journeyDate);

                runOnUiThread(new ListSetupRunnable(oldoptscroll.this));

                System.out.println("ended: " + (new Date().getTime() - startTime));

            } catch (Exception e) {
                // Any failure above only prints here; onPostExecute still runs and sets
                // dataLoaded.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. It hides the progress bar, records the train
         * in history and loads the route with coordinates, all on the UI thread. It then sets
         * dataLoaded, draws day labels, starts RefreshTask on a new thread and wires the refresh
         * button.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // hide loading progress bar

            findViewById(R.id.prog).setVisibility(View.GONE);
            addRecent(oldoptscroll.this);

            try {
                dbHelper.openDatabase("minfile");
                // In a routes row, column 1 is the comma-separated station codes; buildSchedule
                // also reads column 2, the matching per-station times.
                ArrayList<String[]> routeInfoList = dbHelper.queryRows("select * from routes where trno like '" + String.valueOf(trainNo).replace("'", "''") + "';");
                String[] routeInfo = routeInfoList.get(0);
                String[] routestns = routeInfo[1].split(",");
                routeStations = Arrays.asList(routestns);

                dbHelper.openDatabase("stdb");

                for (String line : routeStations) {
                    // An stdb row holds the name in column 1, the latitude in column 2 and the
                    // longitude in column 3.
                    ArrayList<String[]> stationInfoList = dbHelper.queryRows("select * from stdb where stcode like '" + line + "';");


                    String[] stationInfo = null;
                    // A station with no result gets a placeholder name and 0.0 coordinates, so the
                    // three route lists stay aligned with routeStations.
                    if (stationInfoList == null) {
                        stationInfo = new String[4];
                        stationInfo[1] = "Unknown Station";
                        stationInfo[2] = "0.0";
                        stationInfo[3] = "0.0";
                    } else {
                        stationInfo = stationInfoList.get(0);
                    }
                    // Double.valueOf throws on null, so missing coordinate columns are replaced
                    // with "0.0".
                    if (stationInfo[2] == null) stationInfo[2] = "0.0";
                    if (stationInfo[3] == null) stationInfo[3] = "0.0";
                    routeStationNames.add(stationInfo[1]);
                    stationLats.add(Double.valueOf(stationInfo[2]));
                    stationLngs.add(Double.valueOf(stationInfo[3]));
                }
            } catch (Exception e) {
                // A failure mid-loop leaves the route name and coordinate lists shorter than
                // routeStations.
                e.printStackTrace();
            }

            dataLoaded = true;
            updateDayLabels();

            // Started only after dataLoaded is set, so loads triggered from it find the route
            // lists filled.
            new Thread(new RefreshTask(this)).start();

            // Set FAB click listener
            fab.setOnClickListener(new RefreshClick(this));
        }


    }

    /**
     * Shows the refresh-period choices and preselects the one matching refreshOption, which holds
     * seconds. Choosing "2 minutes" (index 3) sets refreshSeconds to 120 and refreshOption to 120,
     * so reopening the dialog preselects index 3 again.
     */
    public void autorefresh(View v) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        View layout = getLayoutInflater().inflate(R.layout.alert, null);
        MaterialTextView alertTextView = (MaterialTextView) layout.findViewById(R.id.alert);
        alertTextView.setText("Select Auto Refresh Time");
        alertBuilder.setCustomTitle(layout); // Set alert layout

        // Determine the initially selected option based on the current refresh time
        int selectedRefreshOption = 0;
        // The mapping goes from seconds back to an index; values with no case here, such as the
        // starting 90 or the 100000000 set by option 0, leave index 0 selected.
        if (refreshOption == 10) {
            selectedRefreshOption = 6; // 10 seconds
        } else if (refreshOption == 600) {
            selectedRefreshOption = 5; // 10 minutes
        } else if (refreshOption == 300) {
            selectedRefreshOption = 4; // 5 minutes
        } else if (refreshOption == 120) {
            selectedRefreshOption = 3; // 2 minutes
        } else if (refreshOption == 60) {
            selectedRefreshOption = 2; // 1 minute
        } else if (refreshOption == 30) {
            selectedRefreshOption = 1; // 30 seconds
        }

        final String[] refreshOptions = {
                "Dont Auto Refresh",
                "30 Seconds",
                "1 minute",
                "2 minutes",
                "5 minutes",
                "10 minutes",
                "10 Seconds"
        };

        alertBuilder.setSingleChoiceItems(refreshOptions, selectedRefreshOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedOption) {
                refreshOption = selectedOption;

                // Map the selected option to a number of seconds
                if (selectedOption == 0) refreshSeconds = 100000000;
                if (selectedOption == 1) refreshSeconds = 30;
                if (selectedOption == 2) refreshSeconds = 60;
                if (selectedOption == 3) refreshSeconds = 120;
                if (selectedOption == 4) refreshSeconds = 300;
                if (selectedOption == 5) refreshSeconds = 600;
                if (selectedOption == 6) refreshSeconds = 10;

                dialog.dismiss();
                refreshOption = refreshSeconds;
                // scheduleRefresh cancels pending posts and posts the runnable right away, so a
                // load starts now and then repeats at the new period.
                scheduleRefresh(oldoptscroll.this, refreshOption);
            }
        });
        alertBuilder.show();

    }

    /**
     * Offers four dates relative to now plus a picker. A fixed choice sets journeyDate, redraws
     * the day labels and reloads on a worker thread; "Select Other Date" hands off to datemethod,
     * which does the same once a date is picked.
     */
    public void date(View dateButton) {
        // Define the available date options
        final String[] dateOptions = {"Today", "Yesterday", "Tomorrow", "Day Before Yesterday", "Select Other Date"};

        // Initialize the alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Inflate the dialog layout and set the title
        View dialogView = getLayoutInflater().inflate(R.layout.alert, null);
        MaterialTextView dialogTitle = (MaterialTextView) dialogView.findViewById(R.id.alert);
        dialogTitle.setText("When Did this Train Start ?");
        builder.setCustomTitle(dialogView);

        // Set the default selected option
        int selectedOption = dateOption;

        // Define the listener for item selection
        builder.setSingleChoiceItems(dateOptions, selectedOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dateOption = which;

                // Set the text of the date button to the selected option
                AppCompatButton dateButtonView = (AppCompatButton) dateButton;
                // Even "Select Other Date" is written to the button; datemethod later overwrites
                // it with the picked date.
                dateButtonView.setText(dateOptions[which]);

                // Handle the selected option
                if (which == 4) {
                    // If the user selected the "Select Other Date" option, show the date picker dialog
                    datemethod(dateButton);
                } else {
                    // If the user selected one of the predefined date options, calculate the selected date
                    Date selectedDate = null;
                    if (which == 0) {
                        selectedDate = new Date();
                        dateText = dateFormat.format(selectedDate);
                    }
                    if (which == 1) {
                        // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int; these are
                        // shifts of whole 24-hour periods from the current instant, not
                        // calendar-day arithmetic.
                        selectedDate = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
                        dateText = dateFormat.format(selectedDate);
                    }
                    if (which == 2) {
                        selectedDate = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                        dateText = dateFormat.format(selectedDate);
                    }
                    if (which == 3) {
                        selectedDate = new Date(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000);
                        dateText = dateFormat.format(selectedDate);
                    }

                    // Update the journey date and update the day labels
                    journeyDate = selectedDate;
                    // Day labels are derived from journeyDate, so they are redrawn before the
                    // reload.
                    updateDayLabels();

                    // Load the new journey data in a background thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadData(oldoptscroll.this);
                        }
                    }).start();
                }

                // Dismiss the dialog
                dialog.dismiss();
            }
        });

        // Set the available date options and default selection, and show the dialog
        builder.show();
    }

    /**
     * Applies the chosen tracking mode: it sets the mode, the button label and the speed meter's
     * visibility, then restarts the refresh loop. GPS mode uses a fixed 10-second period, while
     * the other modes return to refreshOption, which this method leaves unchanged.
     */
    public void modechange(View v) {
        AppCompatButton modeButton = (AppCompatButton) findViewById(R.id.mode);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflate the custom dialog layout and set the title
        View dialogView = getLayoutInflater().inflate(R.layout.alert, null);
        MaterialTextView alertTextView = (MaterialTextView) dialogView.findViewById(R.id.alert);
        alertTextView.setText("How Should I track this train ?");
        builder.setCustomTitle(dialogView);

        // Set up the dialog
        final String[] options = {" \uD83C\uDF10  Internet Mode ", " \uD83D\uDCCD  GPS mode(Use this Inside Train only)", " \uD83D\uDCF6 Cell Tower Mode(Use this inside Train Only)"};
        int checkedItem = mode;
        builder.setSingleChoiceItems(options, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        mode = 0;
                        modeButton.setText(" \uD83C\uDF10 Internet Mode  ");
                        findViewById(R.id.spmeter).setVisibility(View.GONE);
                        findViewById(R.id.sp).setVisibility(View.GONE);
                        scheduleRefresh(oldoptscroll.this, refreshOption);
                        break;
                    case 1:
                        mode = 1;
                        modeButton.setText("\uD83D\uDCCD GPS Mode");
                        findViewById(R.id.spmeter).setVisibility(View.VISIBLE);
                        findViewById(R.id.sp).setVisibility(View.GONE);
                        // Clearing the last fix means the next GPS reading is treated as the first
                        // one.
                        lastLocation = null;
                        lastFixTime = 0;
                        scheduleRefresh(oldoptscroll.this, 10);
                        break;
                    case 2:
                        mode = 2;
                        modeButton.setText("\uD83D\uDCF6 Cell Tower Mode");
                        findViewById(R.id.spmeter).setVisibility(View.GONE);
                        findViewById(R.id.sp).setVisibility(View.GONE);
                        scheduleRefresh(oldoptscroll.this, refreshOption);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Restores the saved "mode,millis,label" preference when one exists. Otherwise it picks the
     * most recent start that the weekly pattern allows, in the order yesterday, today, day before
     * yesterday, tomorrow, and falls back to today. Any exception, such as a malformed preference
     * or a pattern shorter than 7 characters, deletes the preference and returns now without
     * setting a label.
     */
    public static Date loadJourneyDate(Activity activity, String trainNo, String runsOnDays) {
        try {
            AppCompatButton dateButton = activity.findViewById(R.id.date);
            String prefDate = TimeUtils.getPreference(activity, trainNo);
            if (prefDate != null) {
                String[] parts = TimeUtils.getPreference(activity, trainNo).split(",");
                int mode = Integer.parseInt(parts[0]);
                long timestamp = Long.parseLong(parts[1]);
                Date userDate = new Date(timestamp);
                Date todayDate = new Date();
                dateButton.setText(parts[2]);
                return userDate;
            } else {
                // Rotate so that Sunday comes first, matching Date.getDay()
                String data = runsOnDays.charAt(6) + runsOnDays.substring(0, 6);
                System.out.println(runsOnDays + " " + data);

                Date today = new Date();
                // Adding 5 or 6 before taking mod 7 steps back two or one days without going
                // negative, so Sunday (0) gives 5 (Friday) and 6 (Saturday).
                int dayBeforeYesterdayIndex = (today.getDay() + 5) % 7;
                int yesterdayIndex = (today.getDay() + 6) % 7;
                int todayIndex = today.getDay();
                int tomorrowIndex = (today.getDay() + 1) % 7;

                boolean isTodayRun = data.charAt(todayIndex) == '1';
                boolean isDayBeforeYesterdayRun = data.charAt(dayBeforeYesterdayIndex) == '1';
                boolean isYesterdayRun = data.charAt(yesterdayIndex) == '1';
                boolean isTomorrowRun = data.charAt(tomorrowIndex) == '1';

                System.out.println(isTodayRun + " " + isDayBeforeYesterdayRun + " " + isYesterdayRun + " " + isTomorrowRun);

                if (isYesterdayRun) {
                    dateButton.setText("Yesterday");
                    return new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
                } else if (isTodayRun) {
                    dateButton.setText("Today");
                    return today;
                } else if (isDayBeforeYesterdayRun) {
                    dateButton.setText("Day Before Yesterday");
                    return new Date(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000);
                } else if (isTomorrowRun) {
                    dateButton.setText("Tomorrow");
                    return new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                } else {
                    dateButton.setText("Today");
                    return today;
                }
            }
        } catch (Exception e) {
            TimeUtils.removePreference(activity, trainNo);
            return new Date();
        }
    }

    /**
     * Returns the saved mode and sets the matching button label. With no preference it returns 0;
     * a non-numeric mode or an index outside 0 to 2 throws, deletes the preference and returns 0.
     * It runs after loadJourneyDate, so a preference that loadJourneyDate deleted also yields 0
     * here.
     */
    public static int loadMode(Activity activity,String trainNo) {
        try {
            AppCompatButton modeButton = activity.findViewById(R.id.mode);
            if (TimeUtils.getPreference(activity,trainNo) != null) {
                String[] parts = TimeUtils.getPreference(activity,trainNo).split(",");
                int mode = Integer.parseInt(parts[0]);

                String[] options = {" \uD83C\uDF10  Internet Mode ", " \uD83D\uDCCD  GPS mode ", " \uD83D\uDCF6 Cell Tower Mode "};
                modeButton.setText(options[mode]);

                return mode;
            } else {
                return 0;
            }
        } catch (Exception e) {
            TimeUtils.removePreference(activity,trainNo);
            return 0;
        }
    }

    /**
     * One refresh, called on worker threads. It starts the spin animation, flags the load and then
     * branches on the mode. Internet mode fetches the status, delays and the next station. GPS
     * mode requests one fix, whose result arrives later on the main looper through
     * locationCallback. Cell tower mode resolves the nearest route station straight away.
     */
    public static void loadData(oldoptscroll screen) {
        screen.findViewById(R.id.delay).setVisibility(View.GONE);

        screen.runOnUiThread(new SpinAnimationRunnable(screen));

        screen.isRefreshing = true;
        System.out.println("mode is"+screen.mode);
        if (screen.mode == 0) {
            Boolean f = true;
            try {
                String tdd = screen.dateFormat.format(screen.journeyDate);
                TrainStatusFetcher tsf = new TrainStatusFetcher();
                // The result array holds the status text at 0, the next station code at 1, and the
                // diversion endpoints at 3 and 4, with the text "null" meaning none.
                String[] result = tsf.fetchStatus(trainNo, tdd, screen.routeStations);

                screen.showDelays(0 ,tsf.getDelayJson());

                System.out.println(Arrays.asList(result));

                String t = "<html><pre>" + result[0].trim() + "</pre></html>";

                String nsc = result[1].trim();

                // Replace the next station code with its name
                String replace = screen.routeStationNames.get(screen.routeStations.indexOf(nsc));
                t = t.replaceAll(nsc, replace);

                String from = result[3].trim();
                String to = result[4].trim();

                // Check for train cancellation
                if (!from.equals("null") && !to.equals("null") && from.equals(screen.firstStation) && to.equals(screen.lastStation)) {
                    t = "Train is Cancelled for this Date";
                    f = false;
                } else if (!from.equals("null") && !to.equals("null")) {
                    t += "<br" + "/>" + "Train is Diverted Between " + from + " and " + to;
                }

                // Update the recycler view and display the result on the UI thread
                int pos = screen.routeStations.indexOf(nsc);
                t.contains("Arrived");
                screen.scrollToStation(screen.activity, pos);

                // Show the status message
                TimeUtils.showMessageOnUiThread(screen.activity, t, f);

                screen.runOnUiThread(new ClearAnimationTask2(screen));

                Log.e("err", String.valueOf(pos));

            } catch (Exception e) {
                // The error is classified by its text. No host means no connection, and a broken
                // stream or an SSL failure means the status server is unreachable. A
                // NullPointerException shows nothing, and anything else asks for a correct date.
                // The animation is cleared in every case.
                if (e.toString().contains("UnknownHostException")) {
                    TimeUtils.showSnackbar(true, screen.messageView, "Turn on Internet when you are not inside train");
                } else if(e.toString().contains("unexpected end of stream") || e.toString().contains("SSLException")){
                    TimeUtils.showSnackbar(true, screen.messageView, "Indian Railways Server is Down.Please try again after some time");

                } else if(!e.toString().contains("NullPointerException")){
                    TimeUtils.showWarningSnackbar(screen.messageView, "Choose Correct Date", true);
                }
                e.printStackTrace();
                screen.runOnUiThread(new ClearAnimationRunnable(screen));
            }

        }
        else if (screen.mode == 1 || screen.mode == 2) {

            if (TimeUtils.hasLocationPermission(screen.activity)) {
                if (screen.mode == 1) {
                    TimeUtils.checkLocationSettings(screen.activity);

                    // setInterval takes milliseconds, so 10 means as fast as possible;
                    // setNumUpdates(1) ends the request after one fix, which makes each refresh
                    // cycle ask for exactly one location.
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(10);
                    locationRequest.setFastestInterval(0);
                    locationRequest.setNumUpdates(1);

                    new com.google.android.gms.location.FusedLocationProviderClient(screen.activity)
                            .requestLocationUpdates(locationRequest, screen.locationCallback, Looper.getMainLooper());

                }
                if (screen.mode == 2){
                    try {
                        // locateCell is called once for each coordinate.
                        double Lat = CellTowerLocator.locateCell(screen.activity, true)[0];
                        double Lng = CellTowerLocator.locateCell(screen.activity, true)[1];
                        // findNearestStation returns null when the fix is far from the route, and
                        // showNearest turns that into a snackbar.
                        screen.showNearest(screen.findNearestStation(Lat, Lng));
                        screen.runOnUiThread(new ClearAnimationRunnable(screen));
                    } catch (Exception e) {
                        e.printStackTrace();
                        screen.runOnUiThread(new ClearAnimationRunnable(screen));
                    }

                }

            }
            else{
                // Ask the user for location permission
                TimeUtils.showSnackbar(true, screen.messageView, "Give Permission to Show Location Inside Train");

                // Both requests use request code 1.
                androidx.core.app.ActivityCompat.requestPermissions(screen.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                androidx.core.app.ActivityCompat.requestPermissions(screen.activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }

        // In GPS mode this clears before the requested fix arrives.
        screen.isRefreshing = false;
    }

    /**
     * Sets the period and restarts the loop: pending posts are removed and the runnable is posted
     * at once, so one run happens immediately and each later one waits refreshPeriod seconds. The
     * period is read again at every repost.
     */
    public static void scheduleRefresh(oldoptscroll screen, int seconds) {
        screen.refreshPeriod = seconds;
        if (screen.handler != null) {
            screen.handler.removeCallbacksAndMessages(null);
        }
        screen.handler.post(screen.refreshRunnable);
    }

    /**
     * Estimates times for the route stations strictly between switchstn and onboardingstn by
     * scaling each station's stored minutes onto the span from ttt to enteredtime. It returns five
     * lists: the codes, their raw times, their names, and two equal lists of the predicted "dd
     * HH:mm" times.
     */
    public static List<String>[] buildSchedule(String switchstn, String onboardingstn, String ttt, String enteredtime, int lastHopArrival, int onboardingStnArrival)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException, ParseException {
        System.out.println(ttt + enteredtime + lastHopArrival);
        // With only day, hour and minute, parsing fills the month and year with the format's
        // defaults; both parsed times share them, so the difference and the formatted result
        // depend only on the parsed day, hour and minute.
        SimpleDateFormat sdf = new SimpleDateFormat("dd HH:mm");

        TrainDatabase.openDatabase("minfile");

        ArrayList<String[]> trainInfoList = TrainDatabase.queryRows("select * from routes where trno like '" + String.valueOf(trainNo).replace("'", "''") + "';");
        String[] trainInfo = trainInfoList.get(0);

        List<String> stns = Arrays.asList(trainInfo[1].split(","));

        int fromIndex = stns.indexOf(switchstn);
        int toIndex = stns.indexOf(onboardingstn);

        // subList(from, to) excludes both endpoints; these lists are views over the parsed arrays.
        List<String> stnsToPredict = stns.subList(fromIndex + 1, toIndex);

        List<String> times = Arrays.asList(trainInfo[2].split(","));

        List<String> stopTimes = times.subList(fromIndex + 1, toIndex);
        List<String> nstimes = new ArrayList<>();
        List<String> ntimes = new ArrayList<>();

        Date date1 = sdf.parse(ttt);
        Date date2 = sdf.parse(enteredtime);

        long diffInMs = date2.getTime() - date1.getTime();

        TrainDatabase.openDatabase("stdb");

        List<String> namesList = new ArrayList<>();

        int i = 0;
        for (String stn : stnsToPredict) {
            ArrayList<String> namess = TrainDatabase.queryColumnOrDefault("select stname from stdb where stcode like '" + stn + "';", "stname", "Unknown Station");

            namesList.add(namess.get(0));

            // The stored times are taken as minutes and shifted to count from
            // onboardingStnArrival.
            int stopTimeInMinutes = Integer.parseInt(stopTimes.get(i));
            stopTimeInMinutes -= onboardingStnArrival;

            // With ttt "01 10:00" and enteredtime "01 11:00", the difference is 3,600,000 ms. A
            // stop at 130 minutes with onboardingStnArrival 100 and lastHopArrival 60 gives
            // 3,600,000 * 30 / 60 = 1,800,000 ms, which formats as "01 10:30". Multiplying before
            // dividing keeps precision, and a lastHopArrival of zero throws ArithmeticException.
            long adjustedTime = diffInMs * stopTimeInMinutes / lastHopArrival;
            long resultMs = date1.getTime() + adjustedTime;
            Date resultDate = new Date(resultMs);

            String resultStr = sdf.format(resultDate);
            nstimes.add(resultStr);
            ntimes.add(resultStr);
            i++;
        }
        List<String>[] array = new List[]{stnsToPredict, stopTimes, namesList, nstimes, ntimes};

        System.out.println(stnsToPredict);

        return array;
    }

    /**
     * Only source 0 is handled. The response is a JSON array of objects with string fields "stc",
     * "arr" and "dep"; for each one, the arrival and departure delays are posted to the recycler
     * as slots 0 and 1 of that station's row. A code missing from mainStations passes index -1,
     * and a parse error stops the loop while the posts already queued stay in place.
     */
    public void showDelays(int i, String response) {
        int index = 0;
        System.out.println("delay called: " + response);
        if (i == 0) {
            try {
                JSONArray jArray = new JSONArray(response.trim());
                while (index < jArray.length()) {

                    JSONObject object = jArray.getJSONObject(index);
                    String stcode = object.getString("stc");
                    int arr = Integer.valueOf(object.getString("arr"));
                    int dep = Integer.valueOf(object.getString("dep"));

                    // Find the index of the station in the main stations list
                    int stationIndex = mainStations.indexOf(stcode);

                    try {
                        // Update the first and second delay views for the station
                        recycler.post(new DelayLabelUpdater(oldoptscroll.this, stationIndex, 0, arr));
                        recycler.post(new DelayLabelUpdater(oldoptscroll.this, stationIndex, 1, dep));
                    } catch (Exception e) {
                        // Handle exceptions
                        e.printStackTrace();
                    }
                    index++;
                }
            } catch (Exception e) {
                System.out.println("got except: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Period in seconds between refreshes; field and initializer blocks run in text order, so it
     * is 90 before the block below runs.
     */
    public int refreshPeriod = 90;

    // Reloads the status every refreshPeriod seconds unless a load is still running
    {
        handler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                System.out.println("running: " + refreshPeriod);
                // The repost below happens even when a load is skipped, so the loop keeps its
                // rhythm.
                if (!isRefreshing) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadData(oldoptscroll.this);
                        }
                    }).start();
                }
                // Reposting itself keeps the loop alive until removeCallbacksAndMessages is
                // called; the period is converted from seconds to milliseconds here.
                handler.postDelayed(refreshRunnable, refreshPeriod * 1000);
            }
        };
    }

    /**
     * pos is an index into routeStations. A main station scrolls directly to its timetable row.
     * Any other station walks back to the nearest earlier route station present in mainStations
     * and hands both route indexes to TrackScrollRunnable. With route [A, X, Y, B], main stations
     * [A, B] and pos 2, the walk passes X at 1 and stops at A at 0.
     */
    public void scrollToStation(Activity a, int pos) {

        System.out.println("pos requested is " + pos);

        // pos equal to the route length points past the last station, so only the inside-train
        // message is shown.
        if (pos == routeStations.size()) {
            showSnackbar(pos);
            return;
        }

        // For a pos less than the route length, the code at that index decides between the two
        // scroll paths below.
        String stationcode = routeStations.get(pos);

        if (mainStations.indexOf(stationcode) != -1) {
            int targetMainStationIndex = mainStations.indexOf(stationcode);

            // Scroll to the main station at the target index with a 120dp offset
            int offset = density * 120; // Convert 120dp to pixels
            recycler.post(new ScrollTask(this, targetMainStationIndex, offset, 0));
        } else {
            System.out.println(stationcode + " is not found in mainstcs");
            int nearestMainstnIndex = pos;
            while (true) {
                nearestMainstnIndex--;
                if (mainStations.indexOf(routeStations.get(nearestMainstnIndex)) != -1) break;
            }
            String nearestMainstn = routeStations.get(nearestMainstnIndex);
            System.out.println("nearest mainstn obtained after considering interm is " + nearestMainstnIndex + " " + nearestMainstn);
            recycler = (RecyclerView) findViewById(R.id.rec);
            recycler.post(new TrackScrollRunnable(oldoptscroll.this, nearestMainstnIndex, a, pos));
        }
    }

    /**
     * Shows the same message as showNearest does for a null result; pos is not used.
     */
    private void showSnackbar(int pos) {
        TimeUtils.showSnackbar(true, messageView, "Use This Mode Inside Train Only!");
    }

    /**
     * Finds the route station nearest to the given point. It returns null beyond 50 km and labels
     * anything within 1 km "Arrived". Otherwise it compares the fix's distance to the previous
     * station (d1) with the gap between the previous and the nearest station (d2): d1 ≤ d2 means
     * the fix lies in that gap and is approaching, while a larger d1 means it is past. The result
     * holds the label and the route index to scroll to.
     */
    public String[] findNearestStation(double lat, double lng) {
        String[] result = new String[2];
        ArrayList<Double> distList = new ArrayList<>();
        List<Double> sorted = new ArrayList<>();

        for (int i = 0; i < stationLats.size(); i++) {
            double distKm = TimeUtils.distanceKm(stationLats.get(i), stationLngs.get(i), lat, lng);
            System.out.println("dist from " + i + " is " + distKm);
            distList.add(distKm);
        }
        // distList is sorted in place, so the loop below recomputes each distance by index to
        // recover the nearest station's position; on a tie, the last matching index wins.
        Collections.sort(distList);

        double dist = distList.get(0);

        int ind = -1;
        for (int i = 0; i < distList.size(); i++) {
            double temp = TimeUtils.distanceKm(stationLats.get(i), stationLngs.get(i), lat, lng);
            // Exact equality holds because the same function is applied to the same inputs.
            if (temp == dist) {
                ind = i;
            }
        }

        System.out.println("nearest index: " + ind + " &dist: " + dist);

        if(dist > 50.0) {
            return null;
        }

        double distwithprevious1 = 0, distwithnext = 0, distwithprevious2 = 0;
        String s = null;
        if (0 <= dist && dist <= 1) s = "Arrived " + routeStationNames.get(ind);
        else {
            // For the first station d1 and d2 both stay 0, so it always counts as approaching, and
            // then returns null when more than 1 km away.
            distwithprevious1 = ind != 0 ? TimeUtils.distanceKm(stationLats.get(ind - 1), stationLngs.get(ind - 1), lat, lng) : distwithprevious1;
            distwithprevious2 = ind != 0 ? TimeUtils.distanceKm(stationLats.get(ind - 1), stationLngs.get(ind - 1), stationLats.get(ind), stationLngs.get(ind)) : distwithprevious2;
            distwithnext = ind != stationLats.size() - 1 ? TimeUtils.distanceKm(stationLats.get(ind + 1), stationLngs.get(ind + 1), lat, lng) : distwithnext;

            if (1 < dist && dist <= 2) {
                if (distwithprevious1 <= distwithprevious2) {
                    s = "Near " + routeStationNames.get(ind);
                    // Approaching the first station, or leaving the last one, has no neighbour on
                    // the route, so the result is null.
                    if (ind == 0) return null;
                } else {
                    s = "Departed " + routeStationNames.get(ind);
                    if (ind == stationLats.size() - 1) return null;
                }
            } else {  // more than 2 away from the nearest station
                if (distwithprevious1 <= distwithprevious2) {
                    // The cast truncates, so 4.8 km reads "4 Kms". With the previous station 10 km
                    // from the nearest one and the fix 7 km from the previous station, 7 ≤ 10
                    // gives "to", and ind steps back to the last station passed.
                    s = (int) dist + " Kms to " + routeStationNames.get(ind);
                    if (ind == 0) return null;
                    ind--;
                } else {
                    s = (int) dist + " Kms from " + routeStationNames.get(ind);
                    if (ind == stationLats.size() - 1) return null;
                }
            }
        }
        if (s == null) return null;
        result[0] = s;
        result[1] = String.valueOf(ind);
        return result;
    }

    /**
     * A null result means no station within range. Otherwise s[1] is a route index, passed to
     * scrollToStation along with the label shown as a message.
     */
    public void showNearest(String[] s) {
        if (s == null) {
            TimeUtils.showSnackbar(true, messageView, "Use This Mode Inside Train Only!");
        } else {
            String t = "<html><pre>" + s[0] + "</pre></html>";
            int ind = Integer.parseInt(s[1]);
            scrollToStation(activity, ind);
            TimeUtils.showMessageOnUiThread(activity, t, true);
        }
    }

    /**
     * A value of -1.0 shows the searching text; other speeds are truncated to whole km/h. This
     * touches views, so it must run on the UI thread.
     */
    public void updateSpeed(double v) {
        findViewById(R.id.spmeter).setVisibility(View.VISIBLE);
        MaterialTextView speedView = (MaterialTextView) findViewById(R.id.speed);
        speedView.setText(v==-1.0 ?"Finding Speed....":String.valueOf((int) (v)) + " Km/h");

    }

    /**
     * Opens a picker on today's date in a fixed time zone, limited to the range from 9 days before
     * now to 1 day after. The picked date becomes journeyDate, the day labels are redrawn, and
     * data is reloaded on a worker thread.
     */
    public void datemethod(View button) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(button.getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                        // Format the selected date into a string
                        dateText = selectedDay + "-" + (selectedMonth + 1) + "-" + selectedYear;
                        ((AppCompatButton) button).setText(dateText);
                        try {
                            journeyDate = dateFormat.parse(dateText);
                        } catch (ParseException e) {
                            // On a parse failure journeyDate keeps its previous value, while the
                            // button already shows the new text.
                            e.printStackTrace();
                        }

                        updateDayLabels();
                        System.out.println("got new date: "+dateFormat.format(journeyDate));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadData(oldoptscroll.this);
                            }
                        }).start();
                    }
                }, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime()+ 24 * 60 * 60 * 1000);
        // 9 * 86,400,000 is 777,600,000 ms and still fits in an int.
        datePickerDialog.getDatePicker().setMinDate(new Date().getTime() - 9 * 24 * 60 * 60 * 1000);
        datePickerDialog.show();
    }

    public void updateDayLabels() {
        // Day labels are written only for stations recorded in dayOffsets, which holds the
        // first station of each running day. Each label is posted to the recycler so that it runs
        // after the list has laid out its rows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Integer stationIndex : dayOffsets.keySet()) {
                        int dayOffset = dayOffsets.get(stationIndex);

                        recycler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A row not laid out yet gets its label when it is bound.
                                if (recycler.findViewHolderForAdapterPosition(stationIndex) == null) return;
                                MaterialTextView dayView = (MaterialTextView) recycler.findViewHolderForAdapterPosition(stationIndex).itemView.findViewById(R.id.d);
                                // A day offset of 1 adds one 24-hour period to journeyDate, so the
                                // station starting day 1 shows "Day 2" with the next day's date.
                                Date dayDate = new Date(journeyDate.getTime() + dayOffset * 24 * 60 * 60 * 1000);
                                String dayStr = displayFormat.format(dayDate);
                                dayView.setText("Day " + (dayOffset + 1) + "                       " + dayStr);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the info screen, passing the train's details loaded by TrainFetchTask as string
     * extras; any field still unset is passed as null.
     */
    public void info(View v) {
        Intent i = new Intent(activity, info.class);
        i.putExtra("trno", trainNo);
        i.putExtra("trname", trainName);
        i.putExtra("reversals", reversals);
        i.putExtra("coach", coach);
        i.putExtra("rake", rake);
        i.putExtra("runsondays", runsOnDays);
        i.putExtra("runsondates", runsOnDates);
        i.putExtra("alert", alertText);
        i.putExtra("type", trainType);
        activity.startActivity(i);

    }

}
