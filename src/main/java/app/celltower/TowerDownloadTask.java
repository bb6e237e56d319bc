/*
 * Runs the same tower-file download as ImportantDialogRunnable's background work, but with no
 * dialogs or toasts. It saves the file under the hyphenated name and then sets the preference flag
 * for the pair. A failure only prints a stack trace.
 */
package app.celltower;

import android.app.Activity;

public class TowerDownloadTask extends TimeUtils.BackgroundTask {
    public final int towerFirst;
    public final int towerSecond;
    public final Activity activity;

    public TowerDownloadTask(TimeUtils timeUtils, int towerFirst, int towerSecond, Activity activity) {
        // BackgroundTask is an inner class of TimeUtils, so its constructor needs an enclosing
        // TimeUtils; that is why timeUtils.super() is called.
        timeUtils.super();
        this.towerFirst = towerFirst;
        this.towerSecond = towerSecond;
        this.activity = activity;
    }

    @Override
    public void runInBackground() {
        // Tower numbers 12 and 34 give "12-34.db" locally and "12_34.db" as the remote name.
        final String file = towerFirst + "-" + towerSecond + ".db";
        try {
            String file2 = towerFirst + "_" + towerSecond + ".db";
            TimeUtils.downloadFile(activity, file,
                    "https://github.com/example-org/example-repo/blob/main/tower/" + file2 + "?raw=true");
            // This is reached only when downloadFile returns without throwing.
            TimeUtils.setPreference(activity, "tower" + towerFirst + "-" + towerSecond, "true");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
