/*
 * Switches the status label to an updating message once a download starts, but only when the
 * progress dialog is in use.
 */
package app.celltower;

public class ShowUpdatingRunnable implements Runnable {
    public final DbUpdateTask task;

    public ShowUpdatingRunnable(DbUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.showProgress)
            task.statusText.setText("Updating Timetable......");
    }
}
