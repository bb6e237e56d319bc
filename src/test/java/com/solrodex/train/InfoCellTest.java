package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: cell info. */
@RunWith(RobolectricTestRunner.class)
public class InfoCellTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** The phone reports this network and serving cell; stats opens as Home's button opens it. */
    String stats(String operator, int lac, int cid) {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperator(operator);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        shadowOf(phone).setCellLocation(cell);
        return stats();
    }

    String stats() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity stats = Robolectric.buildActivity(stats.class, new Intent(app, stats.class)).setup().get();
        return ((TextView) stats.findViewById(R.id.stat)).getText().toString();
    }

    @Test
    public void statsListsTheCellsOfTheNetworkAndAreaFromTheCountrysDatabase() {
        assertEquals("\n11021\n11022\n11023\n11031\n11032\n11041", stats("40445", 1000, 11022));
    }

    @Test
    public void aPhoneWithNoSimOrACountryWithNoBundledDatabaseLeavesNoCellInformation() {
        assertEquals("No cell information", stats());
        assertEquals("No cell information", stats("310260", 7, 70));
    }
}
