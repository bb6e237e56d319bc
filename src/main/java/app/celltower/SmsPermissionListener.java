/*
 * Dialog button handler that asks the system for READ_SMS on behalf of the pnr activity's activity
 * field, whichever button was pressed; the answer arrives in that activity's permission callback
 * with request code 1.
 */
package app.celltower;

import android.Manifest;
import android.content.DialogInterface;

import com.solrodex.train.pnr;

public class SmsPermissionListener implements DialogInterface.OnClickListener {
    public final pnr activity;

    public SmsPermissionListener(pnr activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        androidx.core.app.ActivityCompat.requestPermissions(activity.activity, new String[]{Manifest.permission.READ_SMS}, 1);
    }
}
