/*
 * Shows the dialog telling the user to turn on Location for cell tower mode. getCellIds posts it
 * to the UI thread when no GSM cell location is available. The given TelephonyManager is queried
 * again when the Ok button is pressed.
 */
package app.celltower;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;

public class LocationOffAlert implements Runnable {
    public final Activity activity;
    public final TelephonyManager telephony;

    public LocationOffAlert(Activity act, TelephonyManager tel) {
        activity = act;
        telephony = tel;
    }

    @Override
    public void run() {
        // This creates and shows a dialog, so it has to run on the UI thread. The red title view
        // comes from the alert layout.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        LayoutInflater inf = activity.getLayoutInflater();
        View vue = inf.inflate(R.layout.alert, null);
        MaterialTextView text = vue.findViewById(R.id.alert);
        text.setText("⚠ Unable to fetch Cell Towers");
        vue.setBackgroundColor(activity.getResources().getColor(R.color.red));
        text.setTextColor(activity.getResources().getColor(android.R.color.white));
        dialog.setCustomTitle(vue);
        dialog.setMessage("You need to turn on Location to use Cell Tower mode");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);


        // Ok closes the dialog and then reads the cell location again. The system location
        // settings screen opens only if that location is still null.
        dialog.setButton(dialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog2, int which) {
                dialog2.cancel();
                dialog2.dismiss();
                dialog.cancel();
                dialog.dismiss();
                CellLocation location = telephony.getCellLocation();
                if (location == null) {
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        });


        dialog.show();
        // The message view can be found only after show(), so its gravity is set here. If the view
        // is missing the lookup throws, the error is ignored, and the message keeps its default
        // alignment.
        try {
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            // Ignore
        }
    }
}
