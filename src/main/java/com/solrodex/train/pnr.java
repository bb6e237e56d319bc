/*
 * Looks up PNR booking status over HTTP, either for a number typed into the input field or for
 * every PNR found in the SMS inbox, and shows each reply as a card. load and fetchpnr both call
 * queryPnr, which shows a blocking progress dialog and fetches on a background thread. A usable
 * reply goes to showPnrDetails, which builds the card and posts an AddViewRunnable to the UI
 * thread. trainNumber is shared state: each card overwrites it, and seat and track read it. A
 * network failure reuses the alertDialog field to offer a prefilled SMS in the phone's messaging
 * app instead.
 */
package com.solrodex.train;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.celltower.AddViewRunnable;
import app.celltower.SmsPermissionListener;
import app.celltower.TrainDatabase;
import app.celltower.TimeUtils;

import app.util.HttpFetcher;

import com.google.android.material.textview.MaterialTextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class pnr extends AppCompatActivity {
    /**
     * Set to this in onCreate so the static showPnrDetails and the fetch thread can reach the
     * views and resources.
     */
    public Activity activity;
    public AppCompatEditText pnrInput;
    /**
     * pnrNumber is reread from the input field in load; trainNumber holds the train of whichever
     * card reached showPnrDetails last, so with several SMS lookups the last to finish wins.
     */
    public String pnrNumber, trainNumber;
    public SimpleDateFormat dateFormat;
    /**
     * Created in onCreate and reused by the no-internet path, whose Yes button replaces it with a
     * new dialog.
     */
    public AlertDialog alertDialog;

    public pnr() {
        // Pattern is the short day name, two spaces, the two-digit day, the short month name and
        // the four-digit year.
        this.dateFormat = new SimpleDateFormat("EEE  dd MMM yyyy");
    }

    /**
     * Runs on the fetch thread from queryPnr. Fields 0 to 9 of response are fixed (train,
     * stations, time, flags, epoch seconds); every later field is one passenger status. The card
     * is filled off the UI thread while still detached, and AddViewRunnable attaches it.
     */
    public static void showPnrDetails(final pnr pnr, final String[] response, final String pnr_input_number, boolean fetched_from_internet) {
        String trainno = response[0];
        String trainname = response[1];
        String fcode = response[2];
        String tname = response[3];
        String fname = response[4];
        String tcode = response[5];
        String trainarr = response[6];
        String cancelled = response[7];
        String chart_prepared = response[8];
        String pnr_epoch = response[9];
        String progress = "";
        // With a 12-field reply, fields 10 and 11 become two paragraphs.
        for (int i = 10; i < response.length; i++) {
            // A status containing CNF anywhere gets a green background; every other status,
            // waitlisted or not, gets red.
            if (response[i].contains("CNF")) {
                progress += "<p style=\"background-color:#008000 ; \"> &nbsp;" + response[i] + " </p>";
            } else {
                progress += "<p style=\" background-color:red ; \"> &nbsp;" + response[i] + " </p>";
            }
        }
        LinearLayout alres = (LinearLayout) pnr.activity.findViewById(R.id.lscontainer);
        LayoutInflater inflater = (LayoutInflater) pnr.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so nothing is shown until AddViewRunnable adds it to alres.
        final View the_view = inflater.inflate(R.layout.pnritem, null);
        ((MaterialTextView) the_view.findViewById(R.id.trname)).setText(trainname);
        ((MaterialTextView) the_view.findViewById(R.id.trno)).setText(trainno);
        ((MaterialTextView) the_view.findViewById(R.id.tarr)).setText(tcode + "  " + tname);
        ((MaterialTextView) the_view.findViewById(R.id.tdep)).setText(fcode + "  " + fname);
        ((MaterialTextView) the_view.findViewById(R.id.ttime)).setText(trainarr);
        // Each fetch thread formats with its own copy, as SimpleDateFormat is not thread-safe.
        ((MaterialTextView) the_view.findViewById(R.id.day)).setText(((SimpleDateFormat) pnr.dateFormat.clone()).format(new Date(Long.parseLong(pnr_epoch) * 1000)));
        ((TextView) the_view.findViewById(R.id.tdays)).setText(Html.fromHtml(progress));
        // A substring test, so any value containing true counts; otherwise the canc view keeps its
        // layout text.
        if (cancelled.contains("true")) {
            ((TextView) the_view.findViewById(R.id.canc)).setText("⚠ Your Train is Cancelled!");
        }
        TextView chart = (TextView) the_view.findViewById(R.id.chart);
        // Visibility is changed only in this branch; the else branch sets text but leaves the
        // layout's visibility.
        if (chart_prepared.contains("true")) {
            chart.setVisibility(View.VISIBLE);
            chart.setText("Train Chart is prepared");
            chart.setTextColor(pnr.getResources().getColor(R.color.green));
        } else {
            chart.setText("Train chart is not prepared yet!");
        }
        ((TextView) the_view.findViewById(R.id.pnr)).setText("PNR:   " + pnr_input_number);
        pnr.trainNumber = trainno;
        // fetched_from_internet carries queryPnr's displayer flag, true only for a typed query.
        pnr.runOnUiThread(new AddViewRunnable(pnr, the_view, fetched_from_internet, alres));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.setContentView(R.layout.pnr);
        this.pnrInput = (AppCompatEditText) findViewById(R.id.pnr);
        this.pnrNumber = this.pnrInput.getText().toString();
        // Built once here so the fetch thread has a dialog to configure on failure.
        this.alertDialog = new AlertDialog.Builder(this.activity).create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the live permission state rather than grantResults, then clicks the sst view so
        // its action reruns without another tap.
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED) {
            this.findViewById(R.id.sst).performClick();
        }
    }

    /**
     * Without READ_SMS, only the permission dialog is shown and body stays null, so nothing is
     * fetched. With it, every inbox message body is read newest first, duplicates are dropped and
     * each distinct PNR is queried.
     */
    public void fetchpnr(final View view) {
        ArrayList<String> body;
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage("Permission required to fetch PNR Status from your sms");
            builder.setPositiveButton("Ok", new SmsPermissionListener(this));
            builder.show();
            body = null;
        } else {
            body = new ArrayList<String>();
            // Only the body column is read, sorted by date newest first.
            Cursor c = this.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"body"}, null, null, "date DESC");
            int totalMsg = c.getCount();
            int i;
            // An empty inbox makes moveToFirst false and leaves body empty, so no query runs.
            if (c.moveToFirst()) {
                for (i = 0; i < totalMsg; i++) {
                    body.add(c.getString(0));
                    c.moveToNext();
                }
            }
            c.close();
        }
        if (body != null) {
            // drop duplicate messages while keeping their order
            Set<String> hs = new LinkedHashSet<>();
            hs.addAll(body);
            body.clear();
            body.addAll(hs);
            LinearLayout alres = (LinearLayout) this.activity.findViewById(R.id.lscontainer);
            try {
                // Old cards are removed before the new lookups add theirs; any exception here is
                // ignored.
                alres.removeAllViews();
            } catch (Exception err) {
            }

            // Each message that holds a PNR starts its own HTTP query with displayer false, so a
            // failed lookup shows no snackbar. It still adds its card to the container cleared
            // just above. A PNR found in several messages is asked once.
            Set<String> asked = new HashSet<>();
            for (int i = 0; i < body.size(); i++) {
                if (body.get(i).contains("PNR")) {
                    try {
                        // the number follows "PNR ", or "PNR: " when that is missing
                        int st = body.get(i).indexOf("PNR ") + +4;
                        if (st == 3) {
                            st = body.get(i).indexOf("PNR: ") + 5;
                        }
                        // Takes ten characters from st; a message too short for that throws
                        // StringIndexOutOfBoundsException, caught below.
                        String pnr = body.get(i).substring(st, st + 10).trim();
                        // parseLong rejects non-digits by throwing; an all-zero number is skipped,
                        // and asked.add returns false for a PNR already queried.
                        if (Long.parseLong(pnr) != 0 && asked.add(pnr)) {
                            queryPnr(pnr, false);
                        }
                    } catch (Exception e) {
                        // A message whose PNR cannot be parsed is printed and the loop moves on to
                        // the next one.
                        System.out.println(body.get(i));
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Hides the keyboard and queries the typed number with displayer true, so failures show a
     * snackbar.
     */
    public void load(final View layout) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
        imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
        this.pnrNumber = this.pnrInput.getText().toString();
        // Only the length is checked here, not that every character is a digit.
        if (this.pnrNumber.length() == 10) {
            this.queryPnr(this.pnrNumber, true);
        } else {
            TimeUtils.showSnackbar(false, layout, "PNR Should be a valid 10 digit number ");
        }
    }

    /**
     * Looks up trainNumber in the trains table of the minfile database and opens the coach dialog
     * for the first matching row.
     */
    public void seat(final View root) {
        TrainDatabase td = new TrainDatabase(this.activity);
        try {
            TrainDatabase.openDatabase("minfile");
            // sqlEscapeString quotes the value, so like matches it literally unless it holds SQL
            // wildcards; get(0) throws when there is no row.
            String[] squery = TrainDatabase.queryRows("select * from trains where trno like " + DatabaseUtils.sqlEscapeString(this.trainNumber) + ";").get(0);
            // Column positions in the trains row: 7 coach list, 3 train name, 8 reversals, 15
            // rake.
            String coachList = squery[7];
            String trainName = squery[3];
            String reversals = squery[8];
            String rake = squery[15];
            info.showCoachDialog(this.trainNumber, trainName, this, rake, coachList, reversals);
        } catch (Exception e) {
            // Any failure, including no matching row, ends quietly with no dialog.
            return;
        }
    }

    /**
     * Opens oldoptscroll for the train of the most recent card, passed in the trno extra.
     */
    public void track(final View root) {
        System.out.println(this.trainNumber);
        Intent intent = new Intent(this, oldoptscroll.class);
        intent.putExtra("trno", this.trainNumber);
        this.startActivity(intent);
    }

    /**
     * Must be called on the UI thread, since it shows the progress dialog before starting the
     * fetch thread. displayer marks a typed query: it enables the invalid-PNR snackbar and is
     * forwarded to showPnrDetails.
     */
    public void queryPnr(final String num, final boolean displayer) {
        final ProgressDialog pLoad = new ProgressDialog(activity, R.style.alert);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View the_view = inflater.inflate(R.layout.alert, null);
        final TextView alert = the_view.findViewById(R.id.alert);
        alert.setText("  Fetching PNR ........  ");
        alert.setTextColor(activity.getResources().getColor(android.R.color.white));
        pLoad.setCustomTitle(the_view);
        // Not cancelable, so the screen stays blocked until the thread dismisses the dialog.
        pLoad.setCancelable(false);
        pLoad.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpFetcher.fetch("https://train-status.example/pnr.jsp?pnr=" + num);
                    // The reply is a comma-separated list whose first ten fields showPnrDetails
                    // reads by position.
                    String[] values = response.split(",");
                    // A reply with fewer than the ten fixed fields means no PNR data. The snackbar
                    // shows only for a typed query (displayer true).
                    if (values.length < 10) {
                        if (displayer) {
                            TimeUtils.showSnackbar(false, pnrInput, "PNR not generated yet or Invalid PNR!");
                        }
                    } else {
                        showPnrDetails(pnr.this, values, num, displayer);
                    }
                    // Reached after both the short-reply and the card branch; any exception other
                    // than IOException skips it.
                    pLoad.dismiss();
                    pLoad.cancel();
                } catch (IOException e) {
                    e.printStackTrace();
                    pLoad.dismiss();
                    pLoad.cancel();
                    LayoutInflater inflater = activity.getLayoutInflater();
                    final View the_view = inflater.inflate(R.layout.alert, null);
                    final TextView alert = the_view.findViewById(R.id.alert);
                    alert.setText("No Internet!");
                    alert.setTextColor(activity.getResources().getColor(android.R.color.white));
                    the_view.setBackgroundColor(activity.getResources().getColor(android.R.color.holo_red_dark));
                    // Title, message and buttons are set again on every failure, so the one dialog
                    // object shows the latest PNR.
                    alertDialog.setCustomTitle(the_view);
                    alertDialog.setMessage("Your Internet is off. \n You can get PNR Status in offline mode by sending SMS\n Do you want to continue?");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The field now points to this second dialog, so a later failure
                            // configures it rather than the one from onCreate.
                            alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setMessage("Click on send SMS button in next screen and you can check PNR Status there.\nWhen you are back online you can check status from this app directly.");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dia, int which) {
                                    // Targets the default SMS app when it has a launch intent;
                                    // otherwise a plain ACTION_VIEW lets the system pick a
                                    // handler.
                                    String defaultSmsPackage = Settings.Secure.getString(getContentResolver(), "sms_default_application");
                                    Intent sendIntent;
                                    if (activity.getPackageManager().getLaunchIntentForPackage(defaultSmsPackage) != null) {
                                        sendIntent = new Intent(Intent.ACTION_VIEW);
                                        sendIntent.setPackage(defaultSmsPackage);
                                    } else {
                                        sendIntent = new Intent(Intent.ACTION_VIEW);
                                    }
                                    // The mms-sms type with address and sms_body extras opens a
                                    // compose screen prefilled with "PNR " plus the number, for a
                                    // fixed address.
                                    sendIntent.setType("vnd.android-dir/mms-sms");
                                    sendIntent.putExtra("address", "+91 139");
                                    sendIntent.putExtra("sms_body", "PNR " + num);
                                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(sendIntent);
                                }
                            });
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    });
                    // shown once its buttons are set
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.show();
                        }
                    });
                }

            }
        });
        thread.start();
    }
}
