package c.b.a.b;

import android.app.Activity;

import app.celltower.ImportantDialogRunnable;
import app.celltower.TimeUtils;
import app.celltower.TowerDownloadTask;

/**
 * Tower files of the operators, and the shift of a train's run days.
 */
public class AppHelpers {

    /**
     * Asks for the tower file of the operator mcc-mnc: with ask, the user is asked on the UI
     * thread first; otherwise it is downloaded quietly.
     */
    public static void getTowerFile(Activity activity, int mcc, int mnc, boolean ask) {
        if (ask) {
            activity.runOnUiThread(new ImportantDialogRunnable(activity, mcc, mnc));
        } else {
            // Only constructed; the instance is not kept.
            new TowerDownloadTask(new TimeUtils(), mcc, mnc, activity);
        }
    }

    /**
     * Shifts a Monday-first run-days array by n days, e.g. "1000000" (Monday) shifted by 1 is
     * "0100000" (Tuesday).
     */
    public static void shiftDays(char[] days, int n) {
        // Copied first, because writing in place would overwrite days not yet moved.
        char[] origin = days.clone();
        for (int i = 0; i < days.length; i++) {
            // Wraps the end to the start: "0000001" shifted by 1 is "1000000". n must be zero or
            // more, because % keeps the sign and a negative index throws.
            days[(i + n) % days.length] = origin[i];
        }
    }
}
