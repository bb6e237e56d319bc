/*
 * Marks the update dialog's title red with a warning text and makes the dialog cancelable, so the
 * user can close it after a failed check.
 */
package app.celltower;

import com.solrodex.train.R;

public class NetworkErrorRunnable implements Runnable {
    public final DbUpdateTask task;

    public NetworkErrorRunnable(DbUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.statusText.setText("Network Error \u26A0");
        task.layout.setBackgroundColor(task.activity.getResources().getColor(R.color.red));
        task.dialog.setMessage("Please Connect to Internet and Try Again....");
        task.dialog.setCancelable(true);
    }
}
