/*
 * Checks off the main thread whether the server has a newer timetable than the date stored under
 * the "dbupdt" preference, and if so downloads and extracts it. Each UI change is handed to a
 * Runnable posted with runOnUiThread. Those runnables read the views and the flag held in this
 * task's final fields.
 */
package app.celltower;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.google.android.material.textview.MaterialTextView;

import app.util.HttpFetcher;

import java.util.Date;

public class DbUpdateTask extends TimeUtils.BackgroundTask {
    public final ProgressDialog dialog;
    public final Activity activity;
    public final View layout;
    public final MaterialTextView statusText;
    public final boolean showProgress;

    public DbUpdateTask(TimeUtils timeUtils, Activity activity, boolean showProgress, ProgressDialog dialog, MaterialTextView statusText, View layout) {
        // BackgroundTask is an inner class of TimeUtils, so it needs an enclosing instance, and
        // its constructor is what starts the work.
        timeUtils.super();
        this.activity = activity;
        this.showProgress = showProgress;
        this.dialog = dialog;
        this.statusText = statusText;
        this.layout = layout;
    }

    @Override
    public void runInBackground() {
        try {
            String date = HttpFetcher.fetch("https://trains.example/data/dbver");
            // The text after the first comma must match dateFormat. A reply without a comma, an
            // unparsable date or an unset stored value throws into the catch below.
            Date dbdate = TimeUtils.dateFormat.parse(date.split(",")[1]);
            Date curdate = TimeUtils.dateFormat.parse(TimeUtils.getPreference(activity, "dbupdt"));
            if (dbdate.getTime() > curdate.getTime()) {
                activity.runOnUiThread(new ShowUpdatingRunnable(this));
                System.out.println("Downloading...");
                TimeUtils.downloadFile(activity, "app.bin", "https://trains.example/data/app.bin");
                TrainDatabase db = new TrainDatabase(activity);
                db.extractArchive("app.bin", "minfile.db");
                activity.runOnUiThread(new NotifyUpdatedRunnable(this, date));
            } else {
                System.out.println("using latest already");
                activity.runOnUiThread(new UpToDateRunnable(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors reach the screen only when the progress dialog was requested; a silent check
            // just logs them.
            if(showProgress)
                activity.runOnUiThread(new NetworkErrorRunnable(this));
        }
    }
}
