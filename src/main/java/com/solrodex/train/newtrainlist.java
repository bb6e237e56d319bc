/*
 * Lists trains that run between two stations for an Android screen: it loads them from a local
 * database, then sorts them or filters them by weekday when the user asks. onCreate reads the
 * station codes from the intent extras and starts TrainLoader. TrainLoader queries rows whose
 * station list holds the codes, keeps those where the source comes before the destination, and
 * turns them into eight parallel string columns stored in loadedColumns and shownColumns. The sort
 * and date dialogs store their choice in mode and mode2; filterByDay rebuilds shownColumns from
 * loadedColumns for one weekday, and showTrains reorders the columns by mode and sets a new
 * adapter.
 */
package com.solrodex.train;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import c.b.a.b.AppHelpers;

import app.celltower.SetupRecyclerRunnable;
import app.celltower.TrainDatabase;
import app.celltower.TrainsBetweenAdapter;

import com.google.android.material.textview.MaterialTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class newtrainlist extends AppCompatActivity {
    /**
     * Station codes used in the SQL patterns and the station-list lookups; an empty string means
     * that end was not given.
     */
    public String srccode, destCode;
    public ArrayList<String[]> trainRows = new ArrayList<>();
    /**
     * loadedColumns holds every loaded train and is only replaced by a new load; shownColumns is
     * what sort and filter act on and may hold a filtered subset.
     */
    public List<List<String>> shownColumns, loadedColumns;

    public static  long lastLoadTime;
    public Activity activity;
    /**
     * mode is the sort choice (0 start time, 1 journey time, 2 reaching time) and mode2 the date
     * choice, whose default of 4 preselects "All days".
     */
    public  int mode = 0, mode2 = 4;

    public String datee;
    public RecyclerView trainList;
    /**
     * Shared by the date dialog both to format the chosen date into datee and to parse the
     * picker's date back.
     */
    public SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Weekday as returned by Date.getDay, 0 for Sunday, or -1 for all days.
     */
    public int day = -1;

    /**
     * Doubling each single quote lets a code sit inside a single-quoted SQL literal without ending
     * it, so O'X becomes O''X.
     */
    private static String escapeSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public class TrainLoader extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... values) {
            // doInBackground runs off the UI thread, so the load below does not block the screen.
            lastLoadTime = new Date().getTime();
            try {

                // openDatabase, queryRows and connection are reached through the class rather than
                // through this instance.
                new TrainDatabase(activity);
                TrainDatabase.openDatabase("minfile");

                String srcText = escapeSqlText(srccode);
                String destText = escapeSqlText(destCode);
                // The patterns assume stnlist is stored like [A,B,C]: a source matches when it is
                // first ('%[X,%') or in the middle ('%,X,%'), and a destination when it is last
                // ('%,X]') or in the middle. If destCode is empty only the source is matched; if
                // srccode is empty only the destination is.
                ArrayList<String[]> rows = TrainDatabase.queryRows(!srccode.equals("") && !destCode.equals("") ? "select * from trains where (stnlist like '%[" + srcText + ",%' OR stnlist like '%," + srcText + ",%') AND (stnlist like '%," + destText + "]' OR stnlist like '%," + destText + ",%');" :
                        destCode.equals("") ? "select * from trains where (stnlist like '%[" + srcText + ",%' OR stnlist like '%," + srcText + ",%');"
                                : !srccode.equals("") ? null : "select * from trains where (stnlist like '%," + destText + "]' OR stnlist like '%," + destText + ",%');");
                // The rows are already in memory, so the connection is closed before the slower
                // processing below.
                TrainDatabase.connection.close();
                System.out.println("Connection Closed");
                if (rows == null) rows = new ArrayList<>();
                ArrayList<String[]> trains = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {

                    String[] row = rows.get(i);
                    if (row != null) {
                        // Stripping spaces and padding the brackets turns [A, B, C] into
                        // [,A,B,C,], so every code, including the first and last, is wrapped in
                        // commas and can be found as ",X,".
                        String stn = row[5].replaceAll("]", ",]").replaceAll(" ", "").replace("[", "[,");
                        // The SQL match does not check order, so this drops trains that run the
                        // other way: in [,A,B,C,] with source C and destination A, indexOf(",C,")
                        // is 5 and indexOf(",A,") is 1, so the row is dropped. With an empty
                        // srccode the search is for ",,", which a list without empty entries
                        // lacks, so -1 passes every row.
                        boolean isSourceFirst = stn.indexOf("," + srccode + ",") < stn.indexOf("," + destCode + ",");
                        boolean returnAllTrains = destCode.equals("");
                        if (isSourceFirst || returnAllTrains) {
                            trains.add(row);
                        }
                    }
                }

                // If the query throws, trainRows keeps its earlier value, an empty list at first.
                trainRows = trains;


            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reads the field rather than the local list, so if the query failed the earlier
            // result is formatted again.
            ArrayList<String[]> trains = trainRows;
            String src = srccode;
            String dest = destCode;

            List<List<String>> listss = new ArrayList<>();

            // Day-number-plus-time format matching entries like "1 22:30" in the time columns; it
            // shadows the activity's date format inside this method.
            SimpleDateFormat sdf = new SimpleDateFormat("dd HH:mm");
            ArrayList<String> trainNames = new ArrayList<>(),
                    trainNums = new ArrayList<>(),
                    runDays = new ArrayList<>(),
                    tss = new ArrayList<>(),
                    tds = new ArrayList<>(),
                    ts = new ArrayList<>(),
                    td = new ArrayList<>(),
                    prob = new ArrayList<>();
            boolean srcempty = src.equals(""), destempty = dest.equals("");
            for (int i = 0; i < trains.size(); i++) {
                trainNums.add(trains.get(i)[0]);
                ts.add(trains.get(i)[2]);
                trainNames.add(trains.get(i)[3]);
                prob.add(trains.get(i)[6]);

                // Both lists are split on commas and line up with srclist by station position, so
                // the same index reads the entry for the same station.
                String[] times = trains.get(i)[9].replace("[", "").replace("]", "").split(","),
                        ctimes = trains.get(i)[10].replace("[", "").replace("]", "").split(",");

                List<String> srclist = Arrays.asList(trains.get(i)[5].replace("[", "").replace("]", "").split(","));
                // indexOf gives -1 for an empty or absent code; each branch below reads only the
                // index of a code that was given.
                int srcindex = srclist.indexOf(src), destindex = srclist.indexOf(dest);

                if (srcempty) {
                    // With no source given, the destination row decides the shown time, and its
                    // leading day number feeds AppHelpers.shiftDays. If dest is not in the list, destindex is -1
                    // and the array index throws.
                    String destArrival = times[destindex];

                    // "-" placeholders keep every column the same length, one entry per train, as
                    // showTrains and filterByDay need.
                    td.add("-");
                    tds.add("-");
                    tss.add(destArrival.split(" ")[1]);
                    // The run-days characters are handed to shiftDays as an array and read back
                    // after, so any change it makes lands in runDays.
                    char[] chars = trains.get(i)[4].toCharArray();
                    int dayOffset = Integer.parseInt(destArrival.split(" ")[0]);
                    AppHelpers.shiftDays(chars, dayOffset);
                    runDays.add(String.valueOf(chars));

                } else {

                    // The entry at the source position gives the departure, as "day HH:mm"; its
                    // leading number is the day offset used for the run days.
                    String timess = ctimes[srcindex];
                    int dayOffset = Integer.parseInt(timess.split(" ")[0]);

                    if (destempty) {

                        char[] chars = trains.get(i)[4].toCharArray();

                        AppHelpers.shiftDays(chars, dayOffset);
                        runDays.add(String.valueOf(chars));


                        td.add(timess.split(" ")[1]);
                        tss.add("-");
                        tds.add("-");
                    } else {
                        // With both ends given, the destination entry supplies the arrival, and
                        // the journey time is the gap between the two entries.
                        String timess2 = times[destindex];
                        tss.add(timess2.split(" ")[1]);
                        Date seq = null;
                        Date ds = null;


                        td.add(timess.split(" ")[1]);

                        try {
                            // Both strings parse as day of month plus time, so a later day number
                            // adds whole days to the gap.
                            seq = sdf.parse(timess);
                            ds = sdf.parse(timess2);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        long millis = ds.getTime() - seq.getTime();
                        // For "1 22:30" to "2 06:15" the gap is 465 minutes: mi is 45, hh is 7 and
                        // dd is 0, giving "7 h 45 m". Zero parts are left out, and a whole number
                        // of hours leaves a trailing space, as in "7 h ".
                        int mi = (int) TimeUnit.MILLISECONDS.toMinutes(millis) % 60, hh = (int) TimeUnit.MILLISECONDS.toHours(millis) % 24, dd = (int) TimeUnit.MILLISECONDS.toDays(millis);
                        String fh = (mi > 0 ? mi + " m" : "");
                        fh = (hh > 0 ? hh + " h " : "") + fh;
                        fh = (dd > 0 ? dd + " d " : "") + fh;
                        tds.add(fh);


                        char[] chars = trains.get(i)[4].toCharArray();
                        AppHelpers.shiftDays(chars, dayOffset);


                        runDays.add(String.valueOf(chars));

                    }
                }
            }


            // Column order is fixed and shared with filterByDay, showTrains and the adapter: 0
            // trainNames, 1 train number, 2 journey time, 3 arrival, 4 departure, 5 column 2 of the
            // row, 6 runDays, 7 prob. Every column must have one entry per train.
            listss.add(trainNames);
            listss.add(trainNums);
            listss.add(tds);
            listss.add(tss);
            listss.add(td);
            listss.add(ts);
            listss.add(runDays);
            listss.add(prob);
            // The unfiltered result is kept in loadedColumns so that filterByDay can always start
            // again from every train.
            loadedColumns = listss;
            shownColumns = loadedColumns;
            TrainsBetweenAdapter tla = new TrainsBetweenAdapter(activity, srccode, destCode, listss);
            // The adapter is built here but handed to the UI thread, since views may only be
            // touched there; these first columns are in query order until a sort is chosen.
            runOnUiThread(new SetupRecyclerRunnable(newtrainlist.this, tla));



            return null;
        }

        public void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the load starts, showing the progress view until
            // onPostExecute hides it.
            findViewById(R.id.prog).setVisibility(View.VISIBLE);
        }

        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            findViewById(R.id.prog).setVisibility(View.GONE);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        Bundle extras = getIntent().getExtras();
        // src and dest are display names shown in the header, while srccode and destcode are the
        // codes used for lookups.
        setContentView(R.layout.newtrainlist);
        ((MaterialTextView) findViewById(R.id.tsc)).setText(extras.getString("src"));
        ((MaterialTextView) findViewById(R.id.tds)).setText(extras.getString("dest"));

        String src = extras.getString("src");
        String dest = extras.getString("dest");
        srccode = extras.getString("srccode");
        destCode = extras.getString("destcode");

        trainList = findViewById(R.id.trll);
        // trainList must be set before the loader starts, because showTrains and the adapter setup
        // use it.
        new TrainLoader().execute();

    }

    public void sort(View v) {
        AlertDialog.Builder adbuilder = new AlertDialog.Builder(activity);
        View dialogView = getLayoutInflater().inflate(R.layout.alert, null);
        MaterialTextView mtv = dialogView.findViewById(R.id.alert);
        mtv.setText("Sort Trains By");
        adbuilder.setCustomTitle(dialogView);
        String[] labels = {"Starting time", "Journey Time", "Reaching time"};


        DialogInterface.OnClickListener n = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which follows the labels order, so 0 sorts by start time, 1 by journey time and
                // 2 by reaching time.
                mode = which;

                // Sorting shownColumns keeps any day filter in place while reordering.
                showTrains(mode, shownColumns, trainList);
                dialog.dismiss();
            }
        };
        // mode preselects the currently chosen sort option in the dialog.
        adbuilder.setSingleChoiceItems(labels, mode, n);
        adbuilder.show();
    }

    public void date(View v) {


        AlertDialog.Builder adbuilder = new AlertDialog.Builder(activity);
        View dialogView = getLayoutInflater().inflate(R.layout.alert, null);
        MaterialTextView mtv = dialogView.findViewById(R.id.alert);
        mtv.setText("Choose Date");
        adbuilder.setCustomTitle(dialogView);
        String[] labels = {"Today", "Yesterday", "Tomorrow","Day Before Yesterday", "All days","Select Other Date"};
        DialogInterface.OnClickListener n = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mode2 = which;
                MaterialTextView label = ((MaterialTextView) v);

                label.setText(labels[which]);
                if (which==0){
                    Date date = new Date();
                    datee=sdf.format(date);
                    // getDay counts from Sunday as 0, the same numbering filterByDay expects.
                    day=date.getDay();
                    filterByDay(newtrainlist.this,day);
                }
                if (which==1){
                    // Yesterday, tomorrow and the day before yesterday are whole 24-hour steps
                    // back or forward from now.
                    Date date = new Date(System.currentTimeMillis()-1000*60*60*24);
                    datee=sdf.format(date);
                    day=date.getDay();

                    filterByDay(newtrainlist.this,day);
                }
                if (which==2){

                    Date date = new Date(System.currentTimeMillis()+1000*60*60*24);
                    datee=sdf.format(date);
                    day=date.getDay();

                    filterByDay(newtrainlist.this,day);
                }
                if (which==3){

                    Date date = new Date(System.currentTimeMillis()-1000*60*60*24*2);
                    datee=sdf.format(date);
                    day=date.getDay();

                    filterByDay(newtrainlist.this,day);
                }
                if (which==4){
                    // -1 tells filterByDay to show every loaded train.
                    day=-1;
                    filterByDay(newtrainlist.this,day);
                }
                if (which==5){
                    Calendar now = Calendar.getInstance();

                    // The picker opens on the current date as seen in the Asia/Calcutta time zone.
                    now.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
                    DatePickerDialog dpd = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePickers, int year, int month, int dayOfMonth) {
                            // DatePicker months count from 0, so one is added; the single-digit
                            // forms this can give still parse with the dd-MM-yyyy format.
                            datee = dayOfMonth + "-" + (month + 1) + "-" + year;

                            label.setText(datee);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Date date = sdf.parse(datee);
                                        day = date.getDay();
                                        filterByDay(newtrainlist.this, day);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });



                        }
                    }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

                    dpd.show();


                }


                dialog.dismiss();
            }
        };
        // mode2 preselects the current date choice when the dialog reopens.
        adbuilder.setSingleChoiceItems(labels, mode2, n);
        adbuilder.show();
    }
    public static void filterByDay(newtrainlist act,int n){
        List<List<String>> filtered = new ArrayList<>();
        // Filters never stack: each call starts again from every loaded train, so switching from
        // one day to another does not narrow the list twice.
        act.shownColumns=act.loadedColumns;

        if(n==-1){
            act.showTrains(act.mode,act.shownColumns, act.trainList);

        }else {
        // The column read here is runDays (index 6), which is built from row[4] after AppHelpers.shiftDays.
        List<String> days = act.shownColumns.get(6);
        List<String> l1 = new ArrayList<>(),
            l2 = new ArrayList<>(),
            l3 = new ArrayList<>(),
            l4 = new ArrayList<>(),
            l5 = new ArrayList<>(),
            l6= new ArrayList<>(),
                l7= new ArrayList<>(),
                l8= new ArrayList<>();

        for (int i=0;i<days.size();i++){
            String day =days.get(i);
            System.out.println(day+" "+n);
            // the runs-on string starts with Monday, getDay() with Sunday
            char rem =day.charAt((n+6)%7);
            if (rem=='1'){

                // All eight columns copy the same row i, so the filtered lists stay parallel and
                // one entry per train.
                l1.add(act.shownColumns.get(0).get(i));
                l2.add(act.shownColumns.get(1).get(i));
                l3.add(act.shownColumns.get(2).get(i));
                l4.add(act.shownColumns.get(3).get(i));
                l5.add(act.shownColumns.get(4).get(i));
                l6.add(act.shownColumns.get(5).get(i));
                l7.add(act.shownColumns.get(6).get(i));
                l8.add(act.shownColumns.get(7).get(i));




            }
        }
        filtered.add(l1);
        filtered.add(l2);
        filtered.add(l3);
        filtered.add(l4);
        filtered.add(l5);
        filtered.add(l6);
        filtered.add(l7);
        filtered.add(l8);
        act.shownColumns=filtered;


        // The current sort mode is applied again, so a new day filter keeps the chosen order.
        act.showTrains(act.mode,filtered, act.trainList);
        }


    }

    /** The length of a journey time such as "1 d 3 h 20 m" in minutes; "-" gives 0. */
    static long journeyMinutes(String journey) {
        long minutes = 0;
        // Reads the text as number and unit pairs: "1 d 3 h 20 m" gives 1440 + 180 + 20 = 1640.
        // "-" splits into one part, so the loop never runs; any unit other than d or h counts as
        // minutes.
        String[] parts = journey.trim().split(" ");
        for (int k = 0; k + 1 < parts.length; k += 2) {
            minutes += Long.parseLong(parts[k]) * (parts[k + 1].equals("d") ? 1440 : parts[k + 1].equals("h") ? 60 : 1);
        }
        return minutes;
    }

    public void showTrains(int mode, List<List<String>> listss, RecyclerView trainList) {
        List<String>  l1=listss.get(0),
                l2=listss.get(1),
                l3=listss.get(2),
                l4=listss.get(3),
                l5=listss.get(4),
                l6=listss.get(5),
                l7=listss.get(6),
                l8=listss.get(7);


        List<List<String>> reformedarrayList =new ArrayList<>();
        // The columns are turned into one list per train so that sorting moves all of a train's
        // fields together.
        for (int i=0;i<l2.size();i++){
            List<String> reformedArr = new ArrayList<>();
            reformedArr.add(l1.get(i));
            reformedArr.add(l2.get(i));
            reformedArr.add(l3.get(i));
            reformedArr.add(l4.get(i));
            reformedArr.add(l5.get(i));
            reformedArr.add(l6.get(i));
            reformedArr.add(l7.get(i));
            reformedArr.add(l8.get(i));
            reformedarrayList.add(reformedArr);
        }
        Collections.sort(reformedarrayList, new Comparator<List<String>>() {
            @Override
            public int compare(List<String> o1, List<String> o2) {
                // Picks the column to compare: mode 0 uses departure (4), 2 uses arrival (3), 1
                // uses journey time (2).
                int i = (mode == 0 ? 4 : (mode==2?3 : (mode== 1?2:-1)));

                String r1=o1.get(i);
                String r2=o2.get(i);
                // Journey times look like "1 d 3 h 20 m" and compare by their length in minutes.
                if (i == 2) {
                    return Long.compare(journeyMinutes(r1), journeyMinutes(r2));
                }
                // The times compared below ("HH:mm") hold no 'd' or 'h', so plain string order
                // holds for them.
                r1=r1.replaceAll("d","z");
                r2=r2.replaceAll("d","z");
                r1=r1.replaceAll("h","s");
                r2=r2.replaceAll("h","s");
                return r1.compareTo(r2);




            }
        });
        // trains marked "maybe" go after the others
        Collections.sort(reformedarrayList, new Comparator<List<String>>() {
            @Override
            public int compare(List<String> o1, List<String> o2) {
                // Column 7 holds the prob value taken from row column 6.
                String p1=o1.get(7),p2=o2.get(7);
                int t=0;
                if (p1.equals("maybe")||p2.equals("maybe")){
                    // Only one side being "maybe" gives a nonzero result: -1 when just o2 is
                    // "maybe", 1 when just o1 is. Both or neither give 0, and since
                    // Collections.sort is stable, the order from the first sort holds within each
                    // group.
                    t=(p1.equals("maybe")||p2.equals("maybe"))?((!p1.equals("maybe")&&p2.equals("maybe"))?-1:((p1.equals("maybe")&&(!p2.equals("maybe")))?1:t)):t;


                }

                return t;
            }
        });


        List<String> trainNames = new ArrayList<>(),
                trainNums = new ArrayList<>(),
                runDays = new ArrayList<>(),
                tss = new ArrayList<>(),
                tds = new ArrayList<>(),
                ts = new ArrayList<>(),
                td = new ArrayList<>(),
                prob = new ArrayList<>();
        // The sorted rows are split back into columns in the same fixed order that filterByDay and
        // the adapter read.
        for (int i=0;i<l2.size();i++){
            List<String> list = reformedarrayList.get(i);

            trainNums.add(list.get(1));
           trainNames.add(list.get(0));
            tds.add(list.get(2));
            tss.add(list.get(3));
            td.add(list.get(4));
            ts.add(list.get(5));
            runDays.add(list.get(6));
            prob.add(list.get(7));

        }
        List<List<String>> sortedColumns=new ArrayList<>();
        sortedColumns.add(trainNames);
        sortedColumns.add(trainNums);
        sortedColumns.add(tds);
        sortedColumns.add(tss);
        sortedColumns.add(td);
        sortedColumns.add(ts);
        sortedColumns.add(runDays);
        sortedColumns.add(prob);
        // Storing the sorted columns means a later sort or adapter rebuild starts from this order.
        shownColumns=sortedColumns;
        TrainsBetweenAdapter tla = new TrainsBetweenAdapter(activity, srccode, destCode, sortedColumns);

        // The adapter is replaced directly, so this must run on the UI thread, as it does from the
        // dialog listeners.
        trainList.setAdapter(tla);

    }


}
