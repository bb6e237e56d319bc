/*
 * Routes each app start. It forces the light theme, then reads the version code and two
 * preferences. Without a completed "init" it opens intro. With both "init" and this version's key
 * set to "done" it opens Home. With only "init" it deletes old databases and runs UpdateDbTask,
 * which shows a non-cancelable dialog, copies and extracts the bundled files in the background,
 * then stores the version key and opens Home. Unlike in intro, a key counts here only when its
 * value is exactly "done".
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
import androidx.appcompat.app.AppCompatDelegate;

import app.celltower.TimeUtils;
import app.celltower.TrainDatabase;

import com.google.android.material.textview.MaterialTextView;

import java.io.IOException;

public class launcher extends AppCompatActivity {
    public Activity activity;
    public ProgressDialog progressDialog;
    public int versionCode = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the light theme before any view is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // If the package lookup fails, versionCode stays 0 and the per-version key read below
        // becomes "init0".
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        System.out.println("vcode: "+versionCode);
        activity = this;
        Intent i = null;

        boolean init= false;
        boolean initcode=false;

        // Each preference is read twice; the null check guards the equals call on the second read.
        if (TimeUtils.getPreference(this, "init") != null) {
            init = TimeUtils.getPreference(this, "init").equals("done");
        }

        if(TimeUtils.getPreference(this, "init"+versionCode) != null) {
            initcode = TimeUtils.getPreference(this, "init" + versionCode).equals("done");
        }

        System.out.println("init: "+init);
        System.out.println("initcode: "+initcode);

        if (init) {
            if(initcode) {
                System.out.println("called home");
                i = new Intent(activity, Home.class);
                startActivity(i);
                finish();
            } else {
                TimeUtils.deleteOldDatabases(this);
                new UpdateDbTask().execute();

            }
        } else {
            System.out.println("called intro");
            i = new Intent(activity, intro.class);
            startActivity(i);
            finish();
        }

    }

    public class UpdateDbTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is built in onPreExecute on the UI thread, which AsyncTask runs before
            // doInBackground, so onPostExecute always has a dialog to dismiss.
            progressDialog = new ProgressDialog(activity, R.style.alert);
            LayoutInflater inflater = activity.getLayoutInflater();
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.alert, null);
            MaterialTextView text = dialogView.findViewById(R.id.alert);
            text.setText("Updating App......");
            text.setTextColor(activity.getResources().getColor(android.R.color.white));
            dialogView.setBackgroundColor(activity.getResources().getColor(R.color.green));
            progressDialog.setCustomTitle(dialogView);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // dbupdt is stored here because this update path does not go through intro.startapp,
            // where it is set otherwise.
            TimeUtils.setPreference(activity, "dbupdt", activity.getString(R.string.dbupdt));
        }

        @Override
        public Void doInBackground(Void... voids) {

            TrainDatabase trainDatabase = new TrainDatabase(activity);
            // These are the same steps as intro.CopyDbTask: copy stdb.db and app.bin from assets,
            // then extract minfile.db from app.bin.
            trainDatabase.copyAssetToFiles("stdb.db");
            trainDatabase.copyAssetToFiles("app.bin");
            copyDatabase(trainDatabase, "minfile");
            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The version key is written only after extraction returns, so an update that is cut
            // short runs again on the next launch.
            TimeUtils.setPreference(activity, "init" + versionCode, "done");
            progressDialog.dismiss();
            progressDialog.cancel();
            Intent i = new Intent(activity, Home.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Unlike intro's static counter, this is an instance field, so the count belongs to this
     * activity object.
     */
    public int copyTries;

    /**
     * Same routine as in intro. Only "ztrains" and "minfile" are handled, and it tries at most five
     * times, 200 ms apart, on IOException.
     */
    public void copyDatabase(TrainDatabase trainDatabase, String database) {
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
            if (++copyTries < 5) {
                copyDatabase(trainDatabase, database);
            }
            e.printStackTrace();
        }
    }
}
