/*
 * Shows an alert saying the timetable is current and closes the progress dialog. A silent check,
 * one without showProgress, does nothing here.
 */
package app.celltower;

import androidx.appcompat.app.AlertDialog;

public class UpToDateRunnable implements Runnable {
    public final DbUpdateTask task;

    public UpToDateRunnable(DbUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.showProgress) {
            AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
            builder.setMessage("You are Using Latest Timetable");
            builder.setPositiveButton("Ok", null);
            builder.show();
            task.dialog.dismiss();
        }
    }
}
