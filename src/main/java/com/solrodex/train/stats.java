/*
 * Shows the cell ids known for the phone's current network and location area. onCreate requests
 * coarse and fine location permissions if missing, splits the network operator code into country
 * and network codes, and reads the GSM cell location when the fine permission is held. It then
 * copies the per-country database asset, opens it and lists the cells of table m plus the country
 * code that match the network and area codes. Without a GSM location the screen is left as laid
 * out.
 */
package com.solrodex.train;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.celltower.TrainDatabase;

import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;

public class stats extends AppCompatActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.stats);
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.d("TAG", "checkMyPermissionMaps: Goto Execute OnMapReady");
        } else {
            // The request is asynchronous; onCreate carries on with the grant state as it is now.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1);
        }
        permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.d("TAG", "checkMyPermissionMaps: Goto Execute OnMapReady");
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        }
        MaterialTextView stats = (MaterialTextView) this.findViewById(R.id.stat);
        String trim = ((TelephonyManager) this.getSystemService("phone")).getNetworkOperator();
        // operator code is the mobile country code followed by the network code
        int mcc = 0;
        int mnc = 0;
        if (!TextUtils.isEmpty(trim)) {
            // The first three characters are the country code and the rest the network code, e.g.
            // "12345" gives mcc 123 and mnc 45.
            mcc = Integer.parseInt(trim.substring(0, 3));
            mnc = Integer.parseInt(trim.substring(3));
        }
        // The cell location is read only with the location permission (permissionCheck now holds
        // the fine one). With none, or one that is not GSM, the screen keeps "No cell information".
        CellLocation cellLocation = permissionCheck == PackageManager.PERMISSION_GRANTED ? ((TelephonyManager) this.getSystemService("phone")).getCellLocation() : null;
        // Returns before any database work, so the stat view keeps its layout text.
        if (!(cellLocation instanceof GsmCellLocation)) return;
        GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
        int cellId = gsmCellLocation.getCid();
        int lacId = gsmCellLocation.getLac();

        TrainDatabase am = new TrainDatabase(this.getApplicationContext());
        // The asset is named after the country code, e.g. mcc 123 copies "123.db" and opens
        // database "123".
        String tname = mcc + ".db";
        am.copyAssetToFiles(tname);
        try {
            TrainDatabase.openDatabase(String.valueOf(mcc));
            // Matches rows whose net equals the network code and whose area equals the location
            // area code, ordered by cell.
            ArrayList<String> res = TrainDatabase.queryColumn("select cell from m" + mcc + " where net like '" + mnc + "' and area like '" + lacId + "' order by cell;", "cell");
            String cellNo = "";
            for (final String cell : res) {
                // Each cell is preceded by a newline, so the text begins with an empty line.
                cellNo = cellNo + "\n" + cell;
            }
            stats.setText(cellNo);
        } catch (Exception e_2) {
            e_2.printStackTrace();
        }
    }

}
