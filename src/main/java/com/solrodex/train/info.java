/*
 * Shows a train's details screen and serves as the hub for its side actions. onCreate reads the
 * train number, name, type code, running days and dates, coach list, rake, reversals and an alert
 * flag from the intent extras. It turns the seven-flag day string and the type code into readable
 * text and keeps the coach-related strings in fields. Handlers that take a View argument open the
 * web activity for charts, complaints or the bundled help page, send feedback mail, share the app,
 * or call showCoachDialog. showCoachDialog normalises the coach and reversal lists and swaps
 * reversal station codes for names from the stdb database. It then either starts the coach
 * activity or, when there is no coach list, explains what is known and offers the online charts.
 */
package com.solrodex.train;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.celltower.TrainDatabase;
import app.network.Send;

import com.google.android.material.textview.MaterialTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class info extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used as the Context by complaint and helpline, so those
     * handlers rely on onCreate having run.
     */
    public Activity info;
    public MaterialTextView trainNameView, trainNoView, vtextView, alerView;
    /**
     * Millisecond timestamp format used in the feedback mail body.
     */
    public SimpleDateFormat dtf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public String trainNo, trainName, reversals, coach, rake;

    /**
     * Static, taking the Activity to launch from and show dialogs on; it builds the extras
     * coach.onCreate expects, passing reversals as the literal "null" when there are none.
     */
    public static void showCoachDialog(final String trainNo, final String trainName, final Activity context, String rake, String coachList, String reversals) {
        // Shared "Yes" action for all four fallback dialogs: it opens the online charts page in
        // the web activity when Send.isOnline reports a connection, and otherwise shows a retry
        // message.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent j = new Intent(context, web.class);
                if (Send.isOnline()) {
                    j.putExtra("url", "https://www.irctc.co.in/online-charts/");
                    context.startActivity(j);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Please Connect to internet and try again");
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
            }
        };
        Intent coach = new Intent(context, coach.class);
        String drake = rake.trim();
        // Brackets and comma-space separators are removed, so "[B1, B2, S1]" becomes "B1,B2,S1",
        // the form coach.onCreate splits on commas.
        String coach_list = coachList.replace("[", "").replace("]", "").replaceAll(", ", ",");
        String coach_list_reversals = reversals.replace("[", "").replace("]", "").replaceAll(", ", ",");
        boolean no_reversals = false, coach_na = false, rake_na = false;
        String reverse_station = "";
        // After bracket removal both lists can be compared to plain phrases, but the rake keeps
        // its brackets, so its check below includes them.
        if (coach_list_reversals.equals("not available") || coach_list_reversals.equals("no reversals")) {
            no_reversals = true;
        }
        if (coach_list.equals("not available")) {
            coach_na = true;
        }
        if (drake.equals("[not available]")) {
            rake_na = true;
        }

        // The instance is discarded; the lookups below go through the static openDatabase and
        // queryColumn calls.
        new TrainDatabase(context);
        try {
            // Replace station codes with station names where the database knows them
            String stationArray[] = coach_list_reversals.split(",");
            for (String st : stationArray) {
                TrainDatabase.openDatabase("stdb");
                // Single quotes in the code are doubled so it stays inside the SQL string literal,
                // and like with no wildcard characters matches the whole code; the database is
                // reopened on every iteration.
                ArrayList<String> sta = TrainDatabase.queryColumn("select stname from stdb where stcode like '" + st.replace("'", "''") + "';", "stname");
                // A first result of "X" keeps the station code, and any other first result
                // replaces it with the name; each entry is appended with a trailing comma.
                if (!sta.get(0).equals("X")) {
                    st = sta.get(0);
                }
                reverse_station += st + ",";
            }
            // Drops the final comma, so "AAA,BBB," becomes "AAA,BBB". If a lookup throws, the
            // catch prints the error and reverse_station keeps what was built so far, possibly
            // with its trailing comma.
            reverse_station = reverse_station.substring(0, reverse_station.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a coach list, the coach screen opens whatever the rake or reversal data. The
        // remaining branches all have no coach list and choose a message by which of rake and
        // reversals are known; the last one covers neither.
        if (!coach_na) {
            if (no_reversals) {
                coach.putExtra("reversals", "null");
            } else {
                coach.putExtra("reversals", reverse_station);
            }
            coach.putExtra("rake", drake);
            coach.putExtra("coach", coach_list);
            coach.putExtra("trno", trainNo);
            coach.putExtra("trname", trainName);
            context.startActivity(coach);
        } else if (coach_na && !no_reversals && !rake_na) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder
                    .setMessage("Coach Data is unavailable for this train.\n " +
                            "But it is known that this Train uses " + drake + " Type of Rake and it reverses its coach positions at " + reverse_station + ".\n" +
                            " \n" +
                            " You may get coach details by checking IRCTC Online Charts.\nBut it is not guaranteed that you can always get details there.\n\nIn that case please check coach positions from your boarding station itself.\n\nDo you want to proceed to IRCTC Online Charts?")
                    .setPositiveButton("Yes", listener)
                    .setNegativeButton("No", null)
                    .create().show();
        } else if (coach_na && !no_reversals && rake_na) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder
                    .setMessage("Coach Data and Rake type is unavailable for this train.\n " +
                            "But it is known that this Train reverses its coach positions at " + reverse_station + ".\n" +
                            " \n" +
                            " You may get coach details by checking IRCTC Online Charts.\nBut it is not guaranteed that you can always get details there.\n\nIn that case please check coach positions from your boarding station itself.\n\nDo you want to proceed to IRCTC Online Charts?")
                    .setPositiveButton("Yes", listener)
                    .setNegativeButton("No", null)
                    .create().show();
        } else if (coach_na && no_reversals && !rake_na) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder
                    .setMessage("Coach Data is unavailable for this train.\n " +
                            "But it is known that this train uses " + drake + " Type of Rake. \n" +
                            " \n" +
                            " You may get coach details by checking IRCTC Online Charts.\nBut it is not guaranteed that you can always get details there.\n\nIn that case please check coach positions from your boarding station itself.\n\nDo you want to proceed to IRCTC Online Charts?")
                    .setPositiveButton("Yes", listener)
                    .setNegativeButton("No", null)
                    .create().show();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder
                    .setMessage("Coach Data  is unavailable for this train.\n" +
                            " \n" +
                            " You may get coach details by checking IRCTC Online Charts But it is not guaranteed that you can always get details there.\n\nIn that case please check coach positions from your boarding station itself.\n\nDo you want to proceed to IRCTC Online Charts?")
                    .setPositiveButton("Yes", listener)
                    .setNegativeButton("No", null)
                    .create().show();
        }
    }

    /**
     * Shows a disclaimer listing the complaint types, with a custom title inflated from the alert
     * layout. OK opens the complaint form in the web activity when online, or a retry message
     * otherwise, and the disclaimer is dismissed either way.
     */
    public void complaint(View v) {
        AlertDialog writeIssue = new AlertDialog.Builder(info).create();
        LayoutInflater writeInflate = info.getLayoutInflater();
        View j = writeInflate.inflate(R.layout.alert, null);
        MaterialTextView alert = j.findViewById(R.id.alert);
        alert.setText("Disclaimer");
        alert.setTextColor(info.getResources().getColor(android.R.color.white));
        writeIssue.setCustomTitle(j);
        String dis = "With this service, you can give following types of complaints:\n" +
                "\n" +
                "💠 Cleaning request \n" +
                "💠 Disinfection of coach \n" +
                "💠 Watering of coach \n" +
                "💠 Fix any Lighting \n" +
                "💠 Air Conditioning \n" +
                "💠 Linen \n" +
                "\n" + " Your request will be forwarded to mobile phone of the onboard staff or the concerned control office of the particular train directly. " +
                "The Railway Administration will also simultaneously receive an intimation of such requests for follow up.";
        writeIssue.setMessage(dis);
        writeIssue.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent j = new Intent(info, web.class);
                if (Send.isOnline()) {
                    String siteurl = "http://cleanmycoach.com/PNRFORM/";
                    j.putExtra("url", siteurl);
                    startActivity(j);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(info);
                    builder.setMessage("Please Connect to internet and try again");
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
                arg0.dismiss();
            }
        });
        writeIssue.show();
    }

    /**
     * Unlike the dialog listener in showCoachDialog, this also passes the train number to the web
     * activity.
     */
    public void web(View v) {
        Intent j = new Intent(this, web.class);
        if (Send.isOnline()) {
            j.putExtra("url", "https://www.irctc.co.in/online-charts/");
            j.putExtra("trno", trainNo);
            startActivity(j);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please Connect to internet and try again");
            builder.setPositiveButton("Ok", null);
            builder.show();
        }
    }

    public void coach(View view) {
        // info.this is the enclosing activity; the field named info holds the same object after
        // onCreate.
        showCoachDialog(trainNo, trainName, info.this, rake, coach, reversals);

    }

    public void helpline(View v) {
        Intent j = new Intent(info, web.class);
        // Loads a page bundled in the app's assets, with no online check.
        String helpsite = "file:///android_asset/help.html";
        j.putExtra("url", helpsite);
        startActivity(j);
    }

    /**
     * The version code appears in both subject and body; NameNotFoundException is declared because
     * getPackageInfo can throw it, although the app's own package name is passed.
     */
    public void mail(View v) throws PackageManager.NameNotFoundException {
        Intent j = new Intent(Intent.ACTION_SENDTO);
        String recipientList = "feedback@support.example";
        String subject = "feedback for SMT v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        String message = "Train No: " + trainNo + " Time: " + dtf1.format(new Date()) + " App version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "\n Write Your Issue here...\n";
        // Each part is Uri-encoded, so spaces and newlines in the subject and body survive as
        // percent escapes inside the mailto URI.
        String mailto = "mailto:" + Uri.encode(recipientList) +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(message);
        j.setData(Uri.parse(mailto));
        // Nothing happens when no app handles ACTION_SENDTO, which avoids an
        // ActivityNotFoundException from startActivity.
        if (j.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(j, "Send feedback"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.info);
        info = this;
        Bundle details = getIntent().getExtras();
        trainNo = details.getString("trno");
        trainName = details.getString("trname");
        // type, runsondays, runsondates and alert are dereferenced without null checks, so the
        // launching intent has to supply them.
        String type = details.getString("type").trim();
        String runson = details.getString("runsondays").trim();
        String runsontemp = details.getString("runsondates").trim();
        reversals = details.getString("reversals");
        coach = details.getString("coach");
        rake = details.getString("rake");
        String alert = details.getString("alert");
        trainNameView = (MaterialTextView) findViewById(R.id.trname);
        trainNameView.setText(trainName);
        trainNoView = (MaterialTextView) findViewById(R.id.trno);
        trainNoView.setText(trainNo);
        vtextView = findViewById(R.id.vtext);
        alerView = (MaterialTextView) findViewById(R.id.alert);


        String runs = "";
        // runson is seven '0'/'1' flags. All ones prints "All days"; otherwise each set flag
        // appends a short day name, so "1010100" gives "Mon Wed Fri ". A string shorter than seven
        // characters throws at the index reads.
        if (runson.equals("1111111")) {
            runs = "All days";
        } else {

            // One flag per weekday, starting with Monday
            char[] runsondays = runson.toCharArray();
            if (runsondays[0] == '1') {
                runs += "Mon ";
            }
            if (runsondays[1] == '1') {
                runs += "Tues ";
            }
            if (runsondays[2] == '1') {
                runs += "Wed ";
            }
            if (runsondays[3] == '1') {
                runs += "Thurs ";
            }
            if (runsondays[4] == '1') {
                runs += "Fri ";
            }
            if (runsondays[5] == '1') {
                runs += "Sat ";
            }
            if (runsondays[6] == '1') {
                runs += "Sun ";
            }
        }
        // Independent checks rather than an else-if chain. No replacement name equals a code, so
        // at most one replacement applies, and an unknown code is shown as received.
        if (type.equals("MSPC")) {
            type = "Mail Express Special";
        }
        if (type.equals("HSP")) {
            type = "Holiday Special";
        }
        if (type.equals("DRNT")) {
            type = "Duronto";
        }
        if (type.equals("LUX")) {
            type = "Luxury";
        }
        if (type.equals("PEXP")) {
            type = "Parcel Express";
        }
        if (type.equals("MEX")) {
            type = "Mail Express";
        }
        if (type.equals("MSPC")) {
            type = "Mail Express Special";
        }
        if (type.equals("PRUM")) {
            type = "Premium";
        }
        if (type.equals("PAS")) {
            type = "Passenger";
        }
        if (type.equals("JSH")) {
            type = "Janashatabdi";
        }
        if (type.equals("PRUM")) {
            type = "Premium";
        }
        if (type.equals("RAJ")) {
            type = "Rajadhani";
        }
        if (type.equals("PSPC")) {
            type = "Passeneger Special";
        }
        if (type.equals("RBUS")) {
            type = "Rail Bus";
        }
        if (type.equals("SUF")) {
            type = "Super Fast";
        }
        if (type.equals("SUB")) {
            type = "Sub Urban";
        }
        if (type.equals("SHT")) {
            type = "Shatabdi";
        }
        if (type.equals("SUVD")) {
            type = "Suvidha";
        }
        if (type.equals("TRST")) {
            type = "Tourist ";
        }
        if (type.equals("GBR")) {
            type = "Garibrath ";
        }
        alerView.setBackgroundColor(getResources().getColor(android.R.color.white));

        // Any "Valid" in the dates text is removed before display, so "Valid from X" shows as "
        // from X".
        vtextView.setText("Train Type : " + type + "\nThis Train Runs " + runsontemp.replace("Valid", "") + "\nOn \n" + runs);

        // Only an alert containing the lowercase word "covid" shows the cancellation notice;
        // otherwise GONE removes the banner from the layout.
        if (alert.trim().contains("covid")) {
            alerView.setText("As per Orders of Central Government,Currently Only Special Trains are Running and this Train is cancelled Till further Notice");
        } else {
            alerView.setVisibility(View.GONE);
        }
    }

    /**
     * Shares a store link built from the running package name; the ACTION_SEND intent is started
     * directly, without a chooser.
     */
    public void share(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String message = "Hey! Try out this Awesome App on Play Store: https://play.google.com/store/apps/details?id=" + view.getContext().getPackageName();
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

}
