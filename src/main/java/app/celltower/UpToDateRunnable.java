package app.celltower;

import androidx.appcompat.app.AlertController;

/**
 * Runs on the UI thread. Shows a "latest timetable" alert and closes the progress dialog, but only
 * when progress is visible.
 */
public class UpToDateRunnable implements Runnable {
    public final DbUpdateTask task;

    public UpToDateRunnable(DbUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.showProgress) {
            b.b.c.g.a_2 builder = new b.b.c.g.a_2(task.activity);
            AlertController.b_2 params = builder.a;
            params.f = "You are Using Latest Timetable";
            params.g = "Ok";
            params.h = null;
            builder.b();
            task.dialog.dismiss();
        }
    }
}
