/*
 * Runs first-launch setup. On creation two preferences decide whether the bundled databases must
 * be copied; if so, CopyDbTask runs in the background while this screen stays up. startapp is the
 * click handler. It records that setup was seen, then either shows a blocking progress dialog
 * while the copy is still running or opens Home once the copy has ended. The task and startapp
 * share showDialog and progressDialog, so whether the tap or the end of the copy comes first
 * decides which of them opens Home.
 */
package com.solrodex.train;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.celltower.TimeUtils;
import app.celltower.TrainDatabase;

import com.google.android.material.textview.MaterialTextView;

import java.io.IOException;

public class intro extends AppCompatActivity {
    public Activity activity;
    public ProgressDialog progressDialog;
    public boolean showDialog = true;
    public int versionCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        activity = this;

        // The "init" key alone means some version was already set up. The per-version key, e.g.
        // "init12" for versionCode 12, means this version's databases are in place. The copy is
        // skipped only when both keys exist.
        if (TimeUtils.getPreference(this, "init") != null) {
            if (TimeUtils.getPreference(this, "init"+versionCode) == null) {
                TimeUtils.deleteOldDatabases(activity);
                new CopyDbTask().execute();
            } else {
                Intent i = new Intent(this, Home.class);
                startActivity(i);
                finish();
            }
        } else {
            new CopyDbTask().execute();
        }
    }

    public void startapp(View view) {
        TimeUtils.setPreference(this,"init","done");
        TimeUtils.setPreference(activity,"dbupdt",activity.getString(R.string.dbupdt));

        // showDialog stays true until CopyDbTask finishes, so a tap during the copy gets the
        // non-cancelable dialog, which onPostExecute later closes.
        if (showDialog) {
            progressDialog = new ProgressDialog(activity, R.style.alert);
            LayoutInflater inflater = activity.getLayoutInflater();
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.alert, null);
            MaterialTextView text = dialogView.findViewById(R.id.alert);
            text.setText("Initialising App......");
            text.setTextColor(activity.getResources().getColor(android.R.color.white));
            dialogView.setBackgroundColor(activity.getResources().getColor(R.color.green));
            progressDialog.setCustomTitle(dialogView);
            progressDialog.setCancelable(false);
            progressDialog.show();

        } else {
            Intent i = new Intent(this, Home.class);
            startActivity(i);
            finish();
        }
    }

    public class CopyDbTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            TrainDatabase trainDatabase = new TrainDatabase(activity);
            trainDatabase.copyAssetToFiles("stdb.db");
            trainDatabase.copyAssetToFiles("app.bin");
            copyDatabase(trainDatabase,"minfile");
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            showDialog = false;
            // The per-version key is written only after the copy returns, so a launch stopped
            // mid-copy repeats the copy next time.
            TimeUtils.setPreference(activity,"init"+versionCode,"done");
            // If startapp has not run yet, progressDialog is still null and dismiss throws. The
            // catch then skips opening Home, and the later tap opens it through the branch where
            // showDialog is false.
            try {
                progressDialog.dismiss();
                progressDialog.cancel();
                Intent i = new Intent(activity, Home.class);
                startActivity(i);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so failures are counted across every copyDatabase call in the process.
     */
    public static int copyTries;

    /**
     * Any name other than "ztrains" or "minfile" does nothing. trainDatabase is only passed on to
     * the retries.
     */
    public static void copyDatabase(TrainDatabase trainDatabase, String database) {
        try {
            if(database.equals("ztrains")) {
                TrainDatabase.extractArchiveIfMissing("ztrains.db", "itrains.db");
            }
            if(database.equals("minfile")) {
                TrainDatabase.extractArchiveIfMissing("app.bin", "minfile.db");
            }
        } catch (IOException e) {
            // wait briefly, then retry
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // at most five tries, so an IOException that keeps coming back ends the copy
            if (++copyTries < 5) {
                // copyTries becomes 1, 2, 3 and 4 on the first four failures, and each is followed
                // by a retry. The fifth failure takes it to 5, which ends the retries.
                copyDatabase(trainDatabase, database);
            }
            // This runs after any retry has returned, so stack traces print with the innermost
            // failure first.
            e.printStackTrace();
        }
    }
}
