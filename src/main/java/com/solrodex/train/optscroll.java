/*
 * Loads one train's record and its stations from local databases, shows them in a RecyclerView,
 * and then locates the train in one of three modes: an online status fetch, a single
 * fused-location fix, or a cell-tower position matched to the nearest route station. onCreate
 * starts FetchTrainTask. Its background step reads the train row and station names, resolves the
 * journey date and mode on the UI thread, and builds the adapter. Its post step records history,
 * loads route coordinates and sets dataLoaded before refreshing starts. refreshData is the shared
 * refresh entry, called on worker threads from refreshTask, the date dialogs and onResume, and its
 * refreshing flag lets refreshTask skip overlapping runs. onDestroy stores "mode,timestamp,label"
 * under the train number, and resolveJourneyDate and restoreTrackingMode parse that on the next
 * visit.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.celltower.ClearAnimationTask;
import app.celltower.DelayColorizer;
import app.celltower.ScrollToTrainTask;
import app.celltower.TrainDatabase;
import app.celltower.TrainListSetup;
import app.celltower.OffsetScrollListener;
import app.celltower.ScrollRunnable;
import app.celltower.RefreshRunnable;
import app.celltower.RefreshClickListener;
import app.celltower.StationListAdapter;
import app.celltower.TrainStatusFetcher;
import app.celltower.CellTowerLocator;
import app.celltower.TimeUtils;
import app.celltower.SpinStart;
import app.celltower.StopSpinTask;
import app.celltower.StopSpinAltTask;
import app.celltower.LocationTracker;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;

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
 * This activity represents the main screen of our train schedule viewer
 * It shows all the train stations on a list, displays current train status,
 * platform info and current speed
 */
public class optscroll extends AppCompatActivity {
    
    // Main activity elements - these hold references to our UI components
    public StationListAdapter stationAdapter;      // Connects our data to the RecyclerView
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, intents, preferences
     * and database access throughout.
     */
    public Activity activity;                      // Reference to this activity for context
    /**
     * Filled in doInBackground in stationCodes order, so entry i names stationCodes entry i; it is
     * the first list handed to the adapter.
     */
    public List<String> stationNames = new ArrayList<String>();     // List of station names
    public RecyclerView recyclerView;              // The scrollable list of stations
    public FloatingActionButton fab;               // Floating action button

    // Train and station data - stores train details and station info
    public String trainName;                       // Name of the train (e.g. "Rajdhani Express")
    /**
     * Set from the "trno" extra in onCreate. It is static so refreshData can read it as
     * optscroll.trainNumber, and it is also the preference key for this train's saved state.
     */
    public static String trainNumber;              // Train number (e.g. "12001")
    /**
     * Two station sequences are kept. stationCodes is the displayed list, read from the trains
     * table. routeCodes is the full route from the routes table, and routeNames and the coordinate
     * lists below are parallel to it. scrollToStation maps a routeCodes index to a list position
     * by matching codes.
     */
    public List<String> routeCodes = new ArrayList<String>(), routeNames = new ArrayList<String>(), stationCodes, routePlatforms;  // Station identifiers and names
    public ArrayList<Double> stationLatitudes = new ArrayList<Double>(), stationLongitudes = new ArrayList<Double>();  // GPS coordinates of stations
    public String trainType, runDates, runDays, coachInfo, reversalInfo, alertMessage, rakeInfo;  // Train metadata
    /**
     * Parallel to stationCodes. The first space-separated token of each departure is parsed as
     * that stop's day offset.
     */
    public List<String> routeDepartures, routeArrivals, routeDistances;  // Schedule information
    /**
     * Used to size the placeholder platform list when the record has no platforms.
     */
    public int stationCount;                       // Total number of stations
    /**
     * Compared with the affected range in the status so that a range covering the whole route is
     * shown as a cancellation.
     */
    public String firstStationCode, lastStationCode;  // First and last station in the route
    /**
     * Maps the list position of the first station seen with a given day offset to that offset. For
     * example, departures starting "0", "0", "1" give {0:0, 2:1}, so labels appear on rows 0 and
     * 2.
     */
    public HashMap<Integer, Integer> dayOffsets = new HashMap<Integer, Integer>();  // Tracks day changes in journey (for multi-day trains)

    // Navigation and tracking data - variables for train position tracking
    public static int selectedRowY = -1, selectedIndex = -1;  // Tracks selected stations
    /**
     * Found in onCreate; bottomPanel anchors every snackbar shown by this screen.
     */
    public View trainView, bottomPanel;             // Train icon and status panel
    /**
     * Set when doInBackground starts; the elapsed milliseconds are printed at each loading stage.
     */
    public static long startTime;                  // For performance measurement
    /**
     * Raised to translation Z 1000 in onCreate so it draws above the list.
     */
    public static ConstraintLayout constraintLayout;  // Used for positioning the train icon
    
    // Journey date handling - manages which day we're tracking
    public Date journeyDate = new Date();          // Currently selected date for journey

    // Auto-refresh settings - controls how often data updates
    public int refreshSeconds = 90;                // Selected refresh interval in seconds
    /**
     * The dialog first stores the chosen index in refreshSeconds, then assigns this value back to
     * it. After a choice both fields hold seconds, and refreshSeconds is reused as the delay for
     * Internet and cell-tower modes.
     */
    public int refreshInterval = 90;               // Interval chosen in the auto-refresh dialog

    // Tracking mode - how we determine train location
    public int mode;                               // 0=Internet, 1=GPS, 2=Cell Tower
    /**
     * Index of the preselected row in the date dialog, starting at 1 ("Yesterday"); it is not
     * restored from preferences.
     */
    public int dateOption = 1;                    // Stores which date option is selected

    // Date and time formatters - for displaying dates
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");  // For API calls
    /**
     * dateFormat above writes dd-MM-yyyy for the fetch and also parses the unpadded day-month-year
     * text the picker builds. This one renders the short weekday and day-month in the Day labels.
     */
    public SimpleDateFormat dayFormat = new SimpleDateFormat("EEE  dd-MMM");  // For UI display

    // Flags and internal states
    public TrainDatabase database;                 // Database of train and station data
    /**
     * refreshing is true while refreshData runs, and refreshTask starts no new thread during that
     * time. dataLoaded becomes true at the end of onPostExecute and gates onResume.
     */
    public boolean dataLoaded = false, refreshing;  // Track loading and refresh states
    /**
     * Holds the last date text produced by the date dialog or picker.
     */
    public String dateText;                       // Current date text for display

    // GPS tracking variables
    public Location lastLocation = null;           // Last recorded location
    /**
     * Cleared together with lastLocation whenever GPS mode is chosen, so the next fix starts
     * fresh.
     */
    public long lastLocationTime = 0;              // Timestamp of last location update
    public LocationTracker locationTracker = new LocationTracker(this);  // One request per screen: asking again replaces it

    /**
     * Truncated to int, so a density of 2.75 becomes 2 and scrollToStation's offset becomes 2 *
     * 120 = 240.
     */
    public static int screenDensity;  // Screen pixel density for proper sizing

    // Auto-refresh timer: delay in seconds between refreshes
    public int refreshDelay = 90;
    /**
     * Created while the activity is constructed on the main thread, so refreshTask runs on the
     * main looper and starts worker threads for the actual refresh.
     */
    public Handler handler = new Handler();
    /**
     * Self-rescheduling loop. Each run posts itself again after refreshDelay seconds, for example
     * 30000 ms when refreshDelay is 30. scheduleRefresh clears pending posts before restarting, so
     * one chain is active at a time.
     */
    public Runnable refreshTask = new Runnable() {
        // Auto-refresh implementation

        @Override
        public void run() {
            System.out.println("running: " + refreshDelay);  // Log for debugging
            
            // While a previous refresh is still running, this tick is skipped but the next one is
            // still scheduled.
            if (!refreshing) {
                // Start a new thread for network operations to prevent UI blocking
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Calls our static refresh method to update train data
                        optscroll.refreshData(optscroll.this);
                    }
                }).start();
            }

            // Schedule the next refresh after the current delay
            handler.postDelayed(this, refreshDelay * 1000);
        }
    };


    // Static method to refresh train data from our sources
    public static void refreshData(optscroll context) {
        // Hide the delay indicator during refresh
        View delay = context.findViewById(R.id.delay);
        delay.setVisibility(View.GONE);
        
        // Start the spinning animation while loading
        context.runOnUiThread(new SpinStart(context));
        // Cleared at the end of this method. In Internet and cell-tower modes a failure is caught
        // inside the method, so the flag is still reset.
        context.refreshing = true;

        // Display current tracking mode for debugging
        System.out.println("mode is" + context.mode);

        // Internet mode - get train data from the railway API
        if (context.mode == 0) {
            // flag is passed on with the message; it becomes false when the affected range covers
            // the whole route.
            try {
                Boolean flag = true;  // Tracks whether train is cancelled or not
                String arraydelay[];
                
                // Format our selected date for the API
                String d = context.dateFormat.format(context.journeyDate);
                // Fetch the running status of the train for this date
                TrainStatusFetcher fetcher = new TrainStatusFetcher();
                // The returned array is read by position: [0] status text, [1] current station
                // code, [3] and [4] the affected range. The text "null" marks an absent range end.
                arraydelay = fetcher.fetchStatus(optscroll.trainNumber, d, context.routeCodes);
                // getDelayJson is read after fetchStatus has run, so it belongs to this same
                // fetch.
                context.showDelays(0, fetcher.getDelayJson());

                // Each occurrence of the station code in the status is swapped for its route name.
                // If the code is not in routeCodes, indexOf gives -1, get(-1) throws, and the
                // catch below shows the date warning.
                System.out.println(Arrays.asList(arraydelay));
                // Replace the station code in the status with its station name
                String s = ("<html><pre>" + arraydelay[0].trim() + "</pre></html>")
                        .replaceAll(arraydelay[1].trim(), context.routeNames.get(context.routeCodes.indexOf(arraydelay[1].trim())));

                // Handle cancelled trains - check if the affected section covers the whole route
                // This handles train cancellations and diversions
                String divertedFrom = arraydelay[3].trim();
                String divertedTo = arraydelay[4].trim();
                // Example: with a route from A to B, a range of A to B means cancelled. A range of
                // C to D with both ends present is appended as a diversion, and a range with
                // "null" on either end adds nothing.
                if (!divertedFrom.equals("null") && !divertedTo.equals("null") && divertedFrom.equals(context.firstStationCode) && divertedTo.equals(context.lastStationCode)) {
                    // Train is completely cancelled today
                    s = "Train is Cancelled for this Date";
                    // A false flag is passed to showMessageOnUiThread so that the status is shown as a
                    // cancellation.
                    flag = false;
                } else if (!divertedFrom.equals("null") && !divertedTo.equals("null")) {
                    // Train is running on a diverted route
                    s += "<br/>Train is Diverted Between " + divertedFrom + " and " + divertedTo;
                }

                // Update UI with current train position and status
                int found = context.routeCodes.indexOf(arraydelay[1].trim());  // Current station index

                // In both cases the list scrolls to the routeCodes index of the reported station.
                if (s.contains("Arrived")) {
                    context.scrollToStation(context.activity, found);
                } else {
                    context.scrollToStation(context.activity, found);
                }
                
                // Show journey status to user
                TimeUtils.showMessageOnUiThread(context.activity, s, flag);
                // Posted after the message so the loading animation clears once the status is on
                // screen.
                context.runOnUiThread(new ClearAnimationTask(context));
                Log.e("err", String.valueOf(found));

            } catch (Exception ex) {
                 // The failure is classified by the exception text. UnknownHostException asks for
                 // Internet, end-of-stream or SSLException reports the server as down,
                 // NullPointerException shows nothing, and anything else shows the date warning.
                 // The spinner is stopped in every case.
                 String message = "";
                if (ex.toString().contains("UnknownHostException")) {
                    message = "Turn on Internet when you are not inside train";
                    TimeUtils.showSnackbar(true, context.bottomPanel,message);
                } else if (ex.toString().contains("unexpected end of stream") || ex.toString().contains("SSLException")) {
                    message = "Indian Railways Server is Down.Please try again after some time";
                    TimeUtils.showSnackbar(true, context.bottomPanel,message);
                } else if (!ex.toString().contains("NullPointerException")) {
                    message = "Choose Correct Date";
                    TimeUtils.showWarningSnackbar(context.bottomPanel,message,true);
                }
                ex.printStackTrace();
                context.runOnUiThread(new StopSpinTask(context));
            }

        } else if (context.mode == 1 || context.mode == 2) { // GPS or Cell Tower modes
            // Without location permission, no location is attempted in this refresh. Fine and
            // coarse location are requested separately with request code 1, and a later refresh
            // retries.
            if (!TimeUtils.hasLocationPermission(context.activity)) {
                TimeUtils.showSnackbar(true, context.bottomPanel,"Give Permission to Show Location Inside Train");
                ActivityCompat.requestPermissions(context.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                ActivityCompat.requestPermissions(context.activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {
                // GPS Mode - get device's actual location
                if (context.mode == 1) {
                    TimeUtils.checkLocationSettings(context.activity);
                    // Asks for a single high-accuracy fix. setNumUpdates(1) ends the request after
                    // one result, so GPS mode gets one fix per refresh tick, delivered to
                    // locationTracker on the main looper.
                    LocationRequest locationReq = new LocationRequest();
                    locationReq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationReq.setInterval(10L);
                    locationReq.setFastestInterval(0L);
                    locationReq.setNumUpdates(1);

                    FusedLocationProviderClient locationClient = new FusedLocationProviderClient(context.activity);
                    locationClient.requestLocationUpdates(locationReq, context.locationTracker, Looper.getMainLooper());
                }

                // Cell Tower mode - use network-based location
                if (context.mode == 2) {
                    try {
                        // The cell lookup runs twice, once for the latitude ([0]) and once for the
                        // longitude ([1]). A null result from findNearestStation makes
                        // showLocationStatus show the inside-train snackbar.
                        String[] loc = context.findNearestStation(CellTowerLocator.locateCell(context.activity, true)[0],CellTowerLocator.locateCell(context.activity, true)[1]);
                        context.showLocationStatus(loc);
                        context.runOnUiThread(new StopSpinAltTask(context));
                    } catch (Exception e) {
                        e.printStackTrace();
                        context.runOnUiThread(new StopSpinAltTask(context));
                    }
                }
            }
        }
        context.refreshing = false;
    }

    // Static trigger for auto-refresh scheduling
    public static void scheduleRefresh(optscroll activityinstance, int delay) {
        // Removing every pending callback drops any queued refreshTask. Posting it right away then
        // gives one immediate refresh followed by repeats at the new delay.
        activityinstance.refreshDelay = delay;
        if (activityinstance.handler != null) {
            activityinstance.handler.removeCallbacksAndMessages(null);
        }
        activityinstance.handler.post(activityinstance.refreshTask);
    }

    // Moves camera to view to the selected station
    public void scrollToStation(Activity activity, int found) {
        // found is an index into routeCodes, not a list position. A value equal to the route size
        // is treated as being outside the train.
        System.out.println("pos requested is " + found);
        if (found == routeCodes.size()) {
            TimeUtils.showSnackbar(true, bottomPanel,"Use This Mode Inside Train Only!");
            return;
        }
        String stcode = routeCodes.get(found);
        // If the route stop is a displayed row, the list jumps there, and ScrollRunnable then
        // applies a density-scaled offset, for example 3 * 120 = 360 px.
        if (stationCodes.indexOf(stcode) != -1) {
            int targetPos = stationCodes.indexOf(stcode);
            // Offset from the top, scaled by screen density
            final int dpValue = screenDensity * 120;

            recyclerView.scrollToPosition(targetPos);
            recyclerView.post(new ScrollRunnable(this, targetPos, dpValue, 0));
        } else {
            // For a stop that is not a displayed row, x steps back until its route code is
            // displayed. Example: route [A,B,C,D], list [A,D], found 2 (C): B is skipped and A
            // gives z = 0.
            System.out.println(stcode + " is not found in mainstcs");
            // Walk back to the nearest station that is shown in the list
            int x = found;
            int z = x;
            do {
                x -= 1;
                z = x;

            } while (stationCodes.indexOf(routeCodes.get(x)) == -1);
            System.out.println("nearest mainstn obtained after considering interm is " + z + " " + routeCodes.get(z));

            recyclerView = (RecyclerView) findViewById(R.id.rec);
            // Both the displayed anchor z and the original route index found go to
            // ScrollToTrainTask.
            recyclerView.post(new ScrollToTrainTask(this, z, activity, found));
        }
    }

    // Auto-refresh frequency dialog
    public void autorefresh(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View customTitle = getLayoutInflater().inflate(R.layout.alert, null);
        ((MaterialTextView) customTitle.findViewById(R.id.alert)).setText("Select Auto Refresh Time");

        builder.setCustomTitle(customTitle);

        // Maps the stored seconds to a dialog row: 10→6, 600→5, 300→4, 120→3, 60→2, 30→1. Any
        // other value, including the starting 90, preselects row 0.
        int select = refreshSeconds == 10 ? 6 : refreshSeconds == 600 ? 5 : refreshSeconds == 300 ? 4 : refreshSeconds == 120 ? 3 : refreshSeconds == 60 ? 2 : refreshSeconds == 30 ? 1 : 0;
        String[] as = {"Dont Auto Refresh", "30 Seconds", "1 minute", "2 minutes", "5 minutes", "10 minutes", "10 Seconds"};
        builder.setSingleChoiceItems(as, select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // This index is temporary; the call at the end of the listener overwrites it with
                // seconds.
                refreshSeconds = which;
                if (which == 0) {
                    // Row 0 stores a very large interval instead of stopping the handler.
                    refreshInterval = 100000000;
                }
                if (which == 1) {
                    refreshInterval = 30;
                }
                if (which == 2) {
                    refreshInterval = 60;
                }
                if (which == 3) {
                    refreshInterval = 120;
                }
                if (which == 4) {
                    refreshInterval = 300;
                }
                if (which == 5) {
                    refreshInterval = 600;
                }
                if (which == 6) {
                    refreshInterval = 10;
                }

                dialog.dismiss();
                // The assignment inside the call puts seconds back in refreshSeconds before
                // scheduling. Picking "2 minutes" (row 3) gives 120, so one refresh runs now and
                // then one every 120 s.
                scheduleRefresh(optscroll.this, refreshSeconds = refreshInterval);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Date selection popup
    public void date(View anchor) {
        String[] days = {"Today", "Yesterday", "Tomorrow", "Day Before Yesterday", "Select Other Date"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View customTitle = getLayoutInflater().inflate(R.layout.alert, null);
        ((MaterialTextView) customTitle.findViewById(R.id.alert)).setText("When Did this Train Start ?");
        builder.setCustomTitle(customTitle);

        // dateOption keeps the last choice so the dialog opens with it selected.
        int select = dateOption;
        builder.setSingleChoiceItems(days, select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dateOption = which;

                final AppCompatButton getCheckedItem = (AppCompatButton) anchor;
                // The button shows the chosen option's text. For "Select Other Date" the picker
                // later replaces it with the picked date.
                getCheckedItem.setText(days[which]);

                // The picker sets the date and starts its own refresh, so this branch does
                // neither.
                if (which == 4) {
                    datemethod(anchor);
                } else {
                    Date correctedDate = null;
                    if (which == 0) {
                        correctedDate = new Date();
                        dateText = dateFormat.format(correctedDate);
                    }
                    if (which == 1) {
                        // Offsets are in milliseconds from now: one day is 86,400,000 and two days
                        // is 172,800,000, both within int range.
                        correctedDate = new Date((new Date()).getTime() - 24 * 3600 * 1000);
                        dateText = dateFormat.format(correctedDate);
                    }
                    if (which == 2) {
                        correctedDate = new Date((new Date()).getTime() + 24 * 3600 * 1000);
                        dateText = dateFormat.format(correctedDate);
                    }
                    if (which == 3) {
                        correctedDate = new Date((new Date()).getTime() - 48 * 3600 * 1000);
                        dateText = dateFormat.format(correctedDate);
                    }
                    // The new date feeds the Day labels and then a refresh on a worker thread,
                    // because refreshData does network work.
                    journeyDate = correctedDate;
                    updateDayLabels();
                    new Thread(new Runnable() {
                        public void run() {
                            refreshData(optscroll.this);
                        }
                    }).start();
                }

                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Tracking mode selection dialog
    public void modechange(View view) {
        final AppCompatButton modeButton = (AppCompatButton) findViewById(R.id.mode);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View customTitle = getLayoutInflater().inflate(R.layout.alert, null);
        ((MaterialTextView) customTitle.findViewById(R.id.alert)).setText("How Should I track this train ?");
        builder.setCustomTitle(customTitle);

        String[] modes = {" \ud83c\udf10  Internet Mode ", " \ud83d\udccd  GPS mode(Use this Inside Train only)", " \ud83d\udcf6 Cell Tower Mode(Use this inside Train Only)"};
        int select = mode;
        builder.setSingleChoiceItems(modes, select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the mode switch, and the refresh chain restarts below
                // with the new mode.
                dialog.dismiss();
                int delay;
                if (which == 0) {
                    mode = 0;
                    modeButton.setText(" \ud83c\udf10 Internet Mode  ");
                    findViewById(R.id.spmeter).setVisibility(View.GONE);
                    findViewById(R.id.sp).setVisibility(View.GONE);
                    // Internet and cell-tower modes reuse the auto-refresh interval and hide the
                    // speed meter.
                    delay = refreshSeconds;
                } else if (which == 1) {
                    mode = 1;
                    modeButton.setText("\ud83d\udccd GPS Mode");
                    // GPS mode shows the speed meter and resets the last location, so speed is
                    // worked out from new fixes only.
                    findViewById(R.id.spmeter).setVisibility(View.VISIBLE);
                    findViewById(R.id.sp).setVisibility(View.GONE);
                    lastLocation = null;
                    lastLocationTime = 0L;
                    // GPS mode refreshes every 10 seconds
                    delay = 10;
                } else if (which == 2) {
                    mode = 2;
                    modeButton.setText("\ud83d\udcf6 Cell Tower Mode");
                    findViewById(R.id.spmeter).setVisibility(View.GONE);
                    findViewById(R.id.sp).setVisibility(View.GONE);
                    delay = refreshSeconds;
                } else {
                    return;
                }
                // Clears pending ticks and refreshes immediately under the new mode.
                scheduleRefresh(optscroll.this, delay);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Display date picker dialog
    public void datemethod(final View view) {
        Calendar cl = Calendar.getInstance();
        // The picker opens on the current day as seen in the Asia/Calcutta time zone.
        cl.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // month is zero-based, so +1 is needed. The text is unpadded, for example day 5
                // with month index 2 gives "5-3-" followed by the year, which dateFormat still
                // parses.
                dateText = day + "-" + (month + 1) + "-" + year;
                final AppCompatButton getCheckedItem = (AppCompatButton) view;
                getCheckedItem.setText(dateText);
                try {
                    // If parsing fails, journeyDate keeps its old value, but the refresh below
                    // still runs.
                    journeyDate = dateFormat.parse(dateText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                updateDayLabels();
                System.out.println("got new date: " + dateFormat.format(journeyDate));

                new Thread(new Runnable() {
                    public void run() {
                        refreshData(optscroll.this);
                    }
                }).start();
            }
        }, cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));

        // Allow dates from 9 days ago up to tomorrow
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime() + 1000 * 60 * 60 * 24);
        // 1000 * 60 * 60 * 24 * 9 = 777,600,000 ms, which stays within int range; the picker
        // allows from nine days back to one day ahead.
        datePickerDialog.getDatePicker().setMinDate(new Date().getTime() - 1000 * 60 * 60 * 24 * 9);

        datePickerDialog.show();
    }

    // Opens detailed train info activity
    public void info(View view) {
        // Passes the loaded train metadata as string extras under these keys; any value may be
        // null if loading failed.
        Intent intent = new Intent(activity, info.class);
        intent.putExtra("trno", trainNumber);
        intent.putExtra("trname", trainName);
        intent.putExtra("reversals", reversalInfo);
        intent.putExtra("coach", coachInfo);
        intent.putExtra("rake", rakeInfo);
        intent.putExtra("runsondays", runDays);
        intent.putExtra("runsondates", runDates);
        intent.putExtra("alert", alertMessage);
        intent.putExtra("type", trainType);
        activity.startActivity(intent);
    }

    /**
     * Returns the journey date and sets the date button's label. A saved "mode,timestamp,label"
     * preference wins. Otherwise the date comes from the seven-character runDays mask, and any
     * parsing failure deletes the preference and returns now.
     */
    public static Date resolveJourneyDate(Activity activity, String _id, String runDays) {
        try {
            AppCompatButton dateButton = (AppCompatButton) activity.findViewById(R.id.date);
            String savedData = TimeUtils.getPreference(activity, _id);
            Date resolvedDate = null;

            // Case 1: Restore saved date
            if (savedData != null) {
                // Only the timestamp and label are applied here; the mode field is read separately
                // by restoreTrackingMode.
                String info[] = TimeUtils.getPreference(activity, _id).split(",");
                int mode = Integer.parseInt(info[0]);
                long journeyTimestamp = Long.parseLong(info[1]);
                Date parsedDate = new Date(journeyTimestamp);
                long currentTime = new Date().getTime();

                dateButton.setText(info[2]);
                return parsedDate;
            }

            // Case 2: Shift last char to front (timetable alignment)
            String stnrundays = runDays.charAt(6) + runDays.substring(0, 6);
            System.out.println(runDays + " " + stnrundays);

            Date cday = new Date(); // Today
            // Adding 5, 6 or 1 modulo 7 steps back two days, back one day or forward one day
            // without going negative. On day 3: day before 1, yesterday 2, tomorrow 4.
            int dayBefore = (cday.getDay() + 5) % 7;
            int yesterday = (cday.getDay() + 6) % 7;
            int today = cday.getDay();
            int tomorrow = (cday.getDay() + 1) % 7;

            char[] runlimactive = stnrundays.toCharArray();
            boolean trainsWillRunToday = runlimactive[today] == '1';
            boolean trainsWillRunDayBeforeYesterday = runlimactive[dayBefore] == '1';
            boolean trainsWillRunYesterday = runlimactive[yesterday] == '1';
            boolean trainsWillRunTomorrow = runlimactive[tomorrow] == '1';

            System.out.println(trainsWillRunToday + " " + trainsWillRunDayBeforeYesterday + " " + trainsWillRunYesterday + " " + trainsWillRunTomorrow);

            // Case 3: Resolve default journey date
            if (trainsWillRunYesterday) {
                dateButton.setText("Yesterday");
                resolvedDate = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
            } else if (trainsWillRunToday) {
                dateButton.setText("Today");
                resolvedDate = cday;
            } else if (trainsWillRunDayBeforeYesterday) {
                dateButton.setText("Day Before Yesterday");
                resolvedDate = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 2);
            } else if (trainsWillRunTomorrow) {
                dateButton.setText("Tomorrow");
                resolvedDate = new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
            } else {
                dateButton.setText("Today");
                resolvedDate = cday;
            }
            return resolvedDate;
        } catch (Exception e) {
            TimeUtils.removePreference(activity, _id);
            return new Date(); // fallback
        }
    }

    /**
     * Reads the first field of the saved preference as the mode and labels the mode button. An
     * index outside 0 to 2 throws, which removes the preference and gives Internet mode, 0.
     */
    public static int restoreTrackingMode(Activity activity, String _id) {
        int savedTrackingMode = 0;
        try {
            AppCompatButton modeButton = (AppCompatButton) activity.findViewById(R.id.mode);
            String savedData = TimeUtils.getPreference(activity, _id);

                if (savedData!=null) {
                    String[] info = savedData.split(",");
                    savedTrackingMode = Integer.parseInt(info[0]);
                    modeButton.setText(new String[]{" \uD83C\uDF10  Internet Mode ", " \uD83D\uDCCD  GPS mode ", " \uD83D\uDCF6 Cell Tower Mode "}[savedTrackingMode]);
                    return savedTrackingMode;
                }

            return 0;

        } catch (Exception e) {
            TimeUtils.removePreference(activity, _id);
        }
        return 0;
    }

    // Shows the calendar date next to each day change in the route
    public void updateDayLabels() {
        // The loop runs on the UI thread, and each row update is posted to the list so it runs
        // after pending layout.
        runOnUiThread(new Runnable() {

            public void run() {
                for (Integer p : dayOffsets.keySet()) {
                    final int days = dayOffsets.get(p);
                    final int pos = p;
                    recyclerView.post(new Runnable() {
                        public void run() {

                            // A row not laid out yet has no holder; it gets its label when it is
                            // bound.
                            if (recyclerView.findViewHolderForAdapterPosition(pos) == null) return;
                            TextView d = recyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.d);
                            // The label date is journeyDate plus the offset in days. Offset 1
                            // shows "Day 2" with the next calendar day.
                            Date currentDate = new Date(journeyDate.getTime() + (days) * (new Integer(86400000)));
                            String formattedDate = dayFormat.format(currentDate);
                            d.setText("Day " + (days + 1) + "                       " + formattedDate);
                        }
                    });
                }
            }
        });
    }

    // Find nearest station for GPS/Cell tower modes
    // Returns {status text, station index}, or null when no station is close enough
    public String[] findNearestStation(double latitude, double longitude) {
        // Distances in km to every route station are sorted in a copy to find the minimum. The
        // second loop keeps the last index with exactly that distance, so ties resolve to the
        // later station.
        String[] loc = new String[2];//{~unknowntxt,~index}
        ArrayList<Double> actual = new ArrayList<Double>();
        ArrayList<Double> actualnow = new ArrayList<Double>();
        for (int i = 0; i < stationLatitudes.size(); i++) {
            double xl1 = TimeUtils.distanceKm(stationLatitudes.get(i), stationLongitudes.get(i), latitude, longitude);
            System.out.println("dist from " + i + " is " + xl1);
            actual.add(xl1);
        }
        Collections.sort(actual);
        double nearestdist = actual.get(0);
        int index = -1;
        for (int i = 0; i < actual.size(); i++) {
            double x1 = TimeUtils.distanceKm(stationLatitudes.get(i), stationLongitudes.get(i), latitude, longitude);
            if (x1 == nearestdist) {
                index = i;
            }
        }
        System.out.println("nearest index: " + index + " &dist: " + nearestdist);
        String unknowntxt = null;
        double distrev = 0, distfrw = 0;
        // More than 50 km from the nearest station counts as not on this route. Within 1 km the
        // train is shown as arrived there.
        if (nearestdist > 50) {
            //unknown statn
            return null;
        } else {
            if (0 <= nearestdist && nearestdist <= 1) {
                unknowntxt = "Arrived " + routeNames.get(index);
            } else {
                if (index != 0) {
                    // distrev is the device's distance from the previous station, and distfrw is
                    // the length of the segment from the previous station to the nearest. If
                    // distrev is no larger, the device is taken to be on that segment, heading to
                    // the nearest station. For index 0 both stay 0, so it counts as approaching.
                    distrev = TimeUtils.distanceKm(stationLatitudes.get(index - 1), stationLongitudes.get(index - 1), latitude, longitude);
                    distfrw = TimeUtils.distanceKm(stationLatitudes.get(index - 1), stationLongitudes.get(index - 1), stationLatitudes.get(index), stationLongitudes.get(index));
                }
                if (index != stationLatitudes.size() - 1) {
                    TimeUtils.distanceKm(stationLatitudes.get(index + 1), stationLongitudes.get(index + 1), latitude, longitude);
                }
                // Between 1 and 2 km the text is "Near" when approaching or "Departed" when past.
                // Approaching the first station or leaving the last one returns null.
                if (1 < nearestdist && nearestdist <= 2) {
                    if (distrev <= distfrw) {
                        unknowntxt = "Near " + routeNames.get(index);
                        if (index == 0) {
                            return null;
                        }
                    } else {
                        unknowntxt = "Departed " + routeNames.get(index);
                        if (index == stationLatitudes.size() - 1) {
                            return null;
                        }
                    }
                } else {
                    if (distrev <= distfrw) {
                        // Past 2 km the distance is truncated, so 7.8 becomes "7 Kms". When
                        // approaching, index moves back to the previous station, because the train
                        // has not reached the nearest one yet.
                        unknowntxt = (int) nearestdist + " Kms to " + routeNames.get(index);
                        if (index == 0) {
                            return null;
                        }
                        index--;
                    } else {
                        unknowntxt = (int) nearestdist + " Kms from " + routeNames.get(index);
                        if (index == stationLatitudes.size() - 1) {
                            return null;
                        }
                    }
                }
            }
        }
        if (unknowntxt == null) {
            return null;
        }
        loc[0] = unknowntxt;
        loc[1] = String.valueOf(index);
        return loc;
    }

    /**
     * loc[1] is a routeCodes index, which is the kind scrollToStation expects. The message is
     * wrapped in the same html/pre markup as the Internet status.
     */
    public void showLocationStatus(String[] loc) {

        if (loc == null) {
            TimeUtils.showSnackbar(true, bottomPanel,"Use This Mode Inside Train Only!");
        } else {
            String s = "<html><pre>" + loc[0] + "</pre></html>";
            int index = Integer.parseInt(loc[1]);
            scrollToStation(activity, index);
            TimeUtils.showMessageOnUiThread(activity, s, true);
        }
    }

    // Update speed indicator for GPS mode
    public void updateSpeed(double speedKmph) {
        findViewById(R.id.spmeter).setVisibility(View.VISIBLE);
        MaterialTextView speedText = (MaterialTextView) findViewById(R.id.speed);
        // -1 is the placeholder for no speed yet; other values are truncated, so 42.9 shows "42
        // Km/h".
        speedText.setText((speedKmph == -1 ? "Finding Speed...." : (String.valueOf((int) speedKmph) + " Km/h")));
    }

    // Show delay colors from API response
    public void showDelays(int mode, String response) {
        System.out.println("delay called: " + response);  // Log the raw API response for troubleshooting
        
        // Only mode 0 has a delay format. Each array entry holds a station code "stc" and integer
        // strings "arr" and "dep".
        if (mode == 0) {
            try {
                // Convert delay JSON to arrays
                JSONArray arraydelay = new JSONArray(response.trim());
                
                // Read arrival and departure delays for each station
                for (int i = 0; i < arraydelay.length(); i++) {
                    JSONObject obj = arraydelay.getJSONObject(i);
                    String stcode = obj.getString("stc");
                    // A non-numeric value throws to the outer catch, so the remaining entries are
                    // not coloured.
                    int arrival = Integer.valueOf(obj.getString("arr"));
                    int departure = Integer.valueOf(obj.getString("dep"));


                    //Updated recycler view elements
                    final int st = stationCodes.indexOf(stcode);
                    // Update UI with colored delay info
                    try {
                        // Two posts per station: kind 0 colours the arrival delay and kind 1 the
                        // departure delay.
                        recyclerView.post(new DelayColorizer(this,st,0,arrival));
                        recyclerView.post(new DelayColorizer(this,st,1,departure));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Handle malformed response or parsing errors
                System.out.println("got except: " + e);
                e.printStackTrace();
            }
        }
    }

    public optscroll() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);

        // Stored for scrollToStation's pixel offset.
        screenDensity = (int) getResources().getDisplayMetrics().density;

        fab = (FloatingActionButton) findViewById(R.id.fab);

        Bundle extras = getIntent().getExtras();
        activity = optscroll.this;
        // The launching intent must carry "trno"; this is the only train key the screen reads.
        trainNumber = extras.getString("trno");

        recyclerView = (RecyclerView) findViewById(R.id.rec);
        constraintLayout = (ConstraintLayout) findViewById(R.id.consl);
        trainView = findViewById(R.id.train);
        // These static selections would otherwise survive from a previous instance, so they are
        // reset for the new screen.
        selectedIndex = -1;
        selectedRowY = -1;


        float cly = constraintLayout.getY();
        final ImageView trainicon = (ImageView) findViewById(R.id.train);
        bottomPanel = findViewById(R.id.bottomp);
        // Started after the views are found, because the task's UI steps use the progress view,
        // recyclerView and the buttons.
        new FetchTrainTask().execute();


        ViewCompat.setTranslationZ(constraintLayout, 1000.0F);
        final float[] disptotal = {0};
        recyclerView.addOnScrollListener(new OffsetScrollListener(this, disptotal));

    }

    // Saves mode, journey date and date label for this train, and stops the auto-refresh and the
    // location request
    @Override
    public void onDestroy() {
        // The date button's label is saved with the mode and timestamp, matching the three fields
        // the resolve and restore methods parse.
        String dateLabel = ((AppCompatButton) findViewById(R.id.date)).getText().toString();
        TimeUtils.setPreference(activity, trainNumber, mode + "," + journeyDate.getTime() + "," + dateLabel);
        // Stops the refresh chain so no more ticks run after the screen closes.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Releases the GPS request made with the same locationTracker callback.
        new FusedLocationProviderClient(this).removeLocationUpdates(locationTracker);
        super.onDestroy();
    }

    // Refreshes when returning, if the current mode can be used right now
    @Override
    public void onResume() {
        super.onResume();
        // Nothing happens until dataLoaded is set. After that, Internet mode always refreshes,
        // cell-tower mode needs permission, and GPS mode needs permission and GPS on. Example: GPS
        // mode with permission but GPS off returns without refreshing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dataLoaded) {
                    if (mode != 0 && (mode != 2 || !TimeUtils.hasLocationPermission(activity))) {
                        if (mode != 1 || !TimeUtils.hasLocationPermission(activity) || !TimeUtils.isGpsEnabled(activity)) {
                            return;
                        }
                    }
                    refreshData(optscroll.this);
                }
            }
        }).start();
    }

    public class FetchTrainTask extends AsyncTask<Void, Void, Void> {
        public final optscroll outer = optscroll.this;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The progress view stays visible until onPostExecute hides it.
            findViewById(R.id.prog).setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... params) {
            startTime = (new Date()).getTime();
            System.out.println("started counting..");

            database = new TrainDatabase(activity);

            try {
                // The train record comes from "minfile"; single quotes in the train number are
                // doubled for the SQL literal.
                TrainDatabase.openDatabase("minfile");

                // Retrieve train information
                String sql = "select * from trains where trno like '" + trainNumber.replace("'", "''") + "';";
                ArrayList<String[]> trainInfo = TrainDatabase.queryRows(sql);
                // Uses the first matching row. Columns 1 to 12 and 15 hold the metadata and the
                // bracketed lists, and "[a,b]" is parsed by stripping brackets and splitting on
                // commas.
                String[] r = trainInfo.get(0);
                trainType = r[1];
                runDates = r[2];
                trainName = r[3];
                runDays = r[4];

                // Parse station codes, arrival/departure times, distances, and platform numbers
                stationCodes = Arrays.asList(r[5].replace("[", "").replace("]", "").split(","));
                stationCount = stationCodes.size();
                alertMessage = r[6];
                coachInfo = r[7];
                reversalInfo = r[8];
                rakeInfo = r[15];
                routeArrivals = Arrays.asList(r[9].replace("[", "").replace("]", "").split(","));
                routeDepartures = Arrays.asList(r[10].replace("[", "").replace("]", "").split(","));
                routeDistances = Arrays.asList(r[11].replace("[", "").replace("]", "").split(","));
                // The date and mode must be resolved before the adapter is built, because the
                // adapter receives journeyDate. They set the button labels, so they run on the UI
                // thread while this task waits for them.
                FutureTask<Void> labels = new FutureTask<>(() -> {
                    journeyDate = resolveJourneyDate(activity, trainNumber, runDays);
                    mode = restoreTrackingMode(activity, trainNumber);
                }, null);
                runOnUiThread(labels);
                labels.get();
                // An empty "[]" platform list becomes one "-" per station, keeping the adapter
                // lists the same length.
                if(!r[12].equals("[]")) {
                    routePlatforms = Arrays.asList(r[12].replace("[", "").replace("]", "").split(","));
                } else {
                    String[] temprp=new String[stationCount];
                    Arrays.fill(temprp,"-");
                    routePlatforms = Arrays.asList(temprp);
                }

                System.out.println("done fetch trno: " + String.valueOf((new Date()).getTime() - startTime));

                // Open station database
                TrainDatabase.openDatabase("stdb");

                for (int i = 0; i < stationCodes.size(); i++) {
                    // Station names come from "stdb", with "Unknown Station" when no row matches.
                    String stn = TrainDatabase.queryColumnOrDefault("select stname from stdb where stcode like '" + stationCodes.get(i) + "';", "stname", "Unknown Station").get(0);

                    stationNames.add(stn);
                    firstStationCode = stationCodes.get(0);
                    lastStationCode = stationCodes.get(stationCodes.size() - 1);
                    // The last station is skipped for day offsets. Because of the containsValue
                    // check, only the first station with each new offset gets a label entry.
                    if (i != stationCodes.size() - 1) {
                        int dayOffset = Integer.parseInt(routeDepartures.get(i).split(" ")[0]);
                        if (!dayOffsets.containsValue(dayOffset)) {
                            dayOffsets.put(i, dayOffset);
                        }
                    }
                }

                // Combine all data for adapter
                ArrayList<List<String>> data = new ArrayList<List<String>>();
                // The adapter reads these lists by position: names, arrivals, departures,
                // platforms, codes, distances.
                data.add(stationNames);
                data.add(routeArrivals);
                data.add(routeDepartures);
                data.add(routePlatforms);
                data.add(stationCodes);
                data.add(routeDistances);

                System.out.println("done fetch stn names: " + String.valueOf((new Date()).getTime() - startTime));

                stationAdapter = new StationListAdapter(activity, data, 0, dayOffsets, journeyDate);
                runOnUiThread(new TrainListSetup(optscroll.this));

                System.out.println("ended: " + String.valueOf((new Date()).getTime() - startTime));
            } catch (Exception e) {
                // A failure here only prints the trace; onPostExecute still runs and sets
                // dataLoaded.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // History is a comma-joined list of "number    name" entries. An existing entry is
            // removed and re-added at the end, so the latest train is last. Example: "111    X,222
            // Y" after opening 111 becomes "222    Y,111    X".
            findViewById(R.id.prog).setVisibility(View.GONE);
            // Train route history
            ArrayList<String> trainArrayList = new ArrayList<String>();
            if(TimeUtils.getPreference(optscroll.this, "history")!=null) {
                String savedTrains = TimeUtils.getPreference(optscroll.this, "history");
                trainArrayList = new ArrayList<String>(Arrays.asList(savedTrains.split(",")));
            }
            String toBeStored = trainNumber + "    " + trainName;
            boolean exists = false;
            // If it already exists then remove it
            for (String o : trainArrayList) {
                if (o.trim().equals(toBeStored.trim())) {
                    exists = true;
                }
            }
            if (exists) {
                trainArrayList.remove(toBeStored.trim());
            }
            trainArrayList.add(toBeStored.trim());
            // List.toString gives "[a, b]"; removing the brackets and ", " restores the
            // comma-joined form.
            TimeUtils.setPreference(optscroll.this, "history", trainArrayList.toString().replace("[", "").replaceAll("]", "").replaceAll(", ", ",").trim());

            try {
                TrainDatabase.openDatabase("minfile");
                // Get and cleanup route data
                String routestring = TrainDatabase.queryRows("select * from routes where trno like '" + trainNumber.replace("'", "''") + "';").get(0)[1];
                routeCodes = Arrays.asList(routestring.split(","));

                // Look up station details for each route stop
                TrainDatabase.openDatabase("stdb");
                for (String code : routeCodes) {
                    ArrayList<String[]> sta = TrainDatabase.queryRows("select * from stdb where stcode like '" + code + "';");
                    String[] stationInfo;
                    // A missing station becomes "Unknown Station" at 0.0, 0.0, and null
                    // coordinates also become 0.0. This keeps the name and coordinate lists
                    // parallel to routeCodes.
                    if (sta == null) {
                        stationInfo = new String[]{null, "Unknown Station", "0.0", "0.0"};
                    } else {
                        stationInfo = sta.get(0);
                    }
                    if (stationInfo[2] == null) {
                        stationInfo[2] = "0.0";
                    }
                    if (stationInfo[3] == null) {
                        stationInfo[3] = "0.0";
                    }
                    routeNames.add(stationInfo[1]);
                    stationLatitudes.add(Double.valueOf(stationInfo[2]));
                    stationLongitudes.add(Double.valueOf(stationInfo[3]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Data load complete, start auto-refresh
            dataLoaded = true;
            updateDayLabels();
            // Starts refreshing on a worker thread and arms the refresh button once loading is
            // complete.
            new Thread(new RefreshRunnable(this)).start();
            fab.setOnClickListener(new RefreshClickListener(this));
        }
    }

}
