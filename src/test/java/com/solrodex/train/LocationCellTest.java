/*
 * Robolectric tests of locating the phone by its serving cell: the train screen's cell tower mode,
 * and CellTowerLocator's order of sources. That order is the local cache localtow.db, then the
 * online lookup, then the operator's tower file 404-45.db, which is fetched once and recorded in
 * the "tower404-45" preference. stubs.Servers.start() runs before each test. servingCell replaces
 * the telephony shadow's cell list, so each call sets the cell the next locateCell sees.
 */
package com.solrodex.train;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import app.celltower.CellTowerLocator;
import app.celltower.LocationOffAlert;
import app.celltower.TimeUtils;

/** Job 7: cell tower mode of the train screen, against the cell lookup and tower-file stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LocationCellTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * getDir gives the app's private directory "filesdir", where the tests look for localtow.db
     * and 404-45.db.
     */
    final File files = app.getDir("filesdir", Context.MODE_PRIVATE);

    @Before
    public void servers() {
        stubs.Servers.start();
    }

    /** Makes the phone's serving cell a registered LTE cell of operator 404-45. */
    void servingCell(int tac, int ci) {
        // Builds a single registered LTE cell. MCC 404 and MNC 45 make the key "404-45" seen in
        // the preference and file names; tac and ci vary per test, while PCI and RSRP stay fixed.
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("404").setMnc("45").setTac(tac).setCi(ci).setPci(7).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(cell));
    }

    @Test
    public void cellTowerModeFindsTheTrainFromTheServingCellAndFetchesTheTowerFileOnce() throws Exception {
        servingCell(1000, 11031);
        oldoptscroll screen = LocationGpsTest.open(app);
        TextView status = screen.findViewById(R.id.tooltip_container);
        // Saves the status text before the mode change, so the wait ends when the status changes.
        String internet = status.getText().toString();
        // List position 2 in the mode dialog is cell tower mode.
        LocationGpsTest.chooseMode(screen, 2);
        OnlinePhone.until(() -> !status.getText().toString().equals(internet));
        assertEquals("Arrived Arakkonam Jn", status.getText().toString());
        assertEquals(1, oldoptscroll.selectedIndex);

        // After placing the train, the screen shows an "Important!" dialog; pressing Yes sets the
        // preference and downloads the operator's file.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(LocationGpsTest.shows(ask.getWindow().getDecorView(), "Important!"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals("true", TimeUtils.getPreference(app, "tower404-45"));
        assertTrue(new File(files, "404-45.db").length() > 0);
        // A second refresh through the fab shows no new dialog once the file is held.
        int shown = ShadowDialog.getShownDialogs().size();
        screen.findViewById(R.id.fab).performClick();
        StartApp.settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theCacheComesBeforeTheLookupWhoseAnswersItKeeps() throws Exception {
        Activity phone = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Sets the preference as though this operator's tower file had already been fetched.
        TimeUtils.setPreference(app, "tower404-45", "true");
        servingCell(1000, 11021);
        // The first call answers from the lookup: 13.0850, 80.2700 for cell 11021.
        assertArrayEquals(new double[]{13.0850, 80.2700}, CellTowerLocator.locateCell(phone, true), 0);
        try (SQLiteDatabase cache = SQLiteDatabase.openDatabase(new File(files, "localtow.db").getPath(), null, 0)) {
            // The cached row is rewritten to 13.1, 80.2, so the next call shows whether the cache
            // was read. The update is retried until it hits a row, because the caching thread may
            // not have written it yet.
            ContentValues moved = new ContentValues();
            moved.put("lat", 13.1);
            moved.put("lon", 80.2);
            // the answer is cached by a thread of its own
            OnlinePhone.until(() -> cache.update("localtow", moved, "cid = ?", new String[]{"11021"}) > 0);
        }
        // The edited values come back, so the cache is read before the lookup.
        assertArrayEquals(new double[]{13.1, 80.2}, CellTowerLocator.locateCell(phone, true), 0);
    }

    @Test
    public void theLookupComesBeforeTheTowerFileWhichGivesTheNearestCellOfTheArea() throws Exception {
        Activity phone = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        servingCell(1000, 11030); // a cell the lookup doesn't know
        // Cell 11030 sends the locator to the tower file, and settle lets the download finish.
        assertNull(CellTowerLocator.locateCell(phone, true)); // the operator's tower file is fetched
        StartApp.settle();
        assertEquals("true", TimeUtils.getPreference(app, "tower404-45"));
        // With no answer for 11030, the locator returns cell 11031's position from the same area
        // (tac 1000).
        assertArrayEquals(new double[]{13.0800, 79.6750}, CellTowerLocator.locateCell(phone, true), 0); // cell 11031
        servingCell(1000, 11024); // known online, newer than the tower file
        // A cell the lookup knows, 11024, is answered online rather than from the tower file.
        assertArrayEquals(new double[]{13.1120, 79.7900}, CellTowerLocator.locateCell(phone, true), 0);
    }

    @Test
    public void aCdmaPhoneWithNoCellListGivesNoPositionAndItsAlertsLeaveItOutOfTheSettings() throws Exception {
        Activity phone = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(tm).setCellLocation(new CdmaCellLocation());
        assertNull(CellTowerLocator.locateCell(phone, true)); // alerts to turn location on
        // With a null cell list, getCellIds returns null.
        shadowOf(tm).setAllCellInfo(null);
        assertNull(CellTowerLocator.getCellIds(phone, false));
        new LocationOffAlert(phone, tm).run();
        // Presses every shown alert's positive button and idles the looper; the check is that the
        // phone activity then started nothing.
        for (Dialog alert : ShadowDialog.getShownDialogs()) ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(phone).getNextStartedActivity());
    }
}
