/*
 * Robolectric tests of the train screen's GPS mode, its speed readout and its nearest-station
 * text. open() runs the first-run path and waits for the first Internet-mode load. chooseMode
 * picks a mode from the mode dialog, and fix() waits for the next GPS request before feeding a
 * location through the LocationManager shadow. Because app.celltower classes are instrumented,
 * their clock follows the paused looper, so idleFor sets the seconds the speed is measured over.
 * Each test sets the screen field before fix or text use it.
 */
package com.solrodex.train;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.celltower.LocationTracker;
import app.celltower.LocationUpdateCallback;
import app.celltower.TimeUtils;

/** Job 6: GPS mode of the train screen, fed by the phone's GPS through the Play services stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.celltower") // its System.currentTimeMillis() follows the looper clock
public class LocationGpsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The system LocationManager; its shadow records listeners and delivers simulated fixes.
     */
    final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    oldoptscroll screen;

    /** The train screen of 12657 as the app opens it, after the first run has copied the databases. */
    static oldoptscroll open(Application app) throws Exception {
        // Both location permissions are granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(launcher.class).setup();
        Robolectric.buildActivity(intro.class, shadowOf(app).getNextStartedActivity()).setup();
        StartApp.settle();
        oldoptscroll screen = Robolectric.buildActivity(oldoptscroll.class,
                new Intent(app, oldoptscroll.class).putExtra("trno", "12657")).setup().get();
        StartApp.settle();
        OnlinePhone.until(() -> !screen.isRefreshing); // the first load (Internet mode) has ended
        return screen;
    }

    /** Picks a mode in the screen's mode dialog. */
    static void chooseMode(Activity screen, int mode) {
        // The item is clicked at position mode, so mode is a list position: 1 is GPS and 2 is cell
        // tower.
        screen.findViewById(R.id.mode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, mode);
    }

    static Location at(double lat, double lng) {
        // A GPS-provider Location with only latitude and longitude set.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** Waits for the next refresh (every 10 s in GPS mode) to ask for a fix, then gives it one. */
    void fix(double lat, double lng) throws InterruptedException {
        OnlinePhone.until(() -> !screen.isRefreshing); // the refresh before has asked
        // Takes a snapshot of the listeners from the previous refresh. After 10 s of looper time,
        // the fix is delivered only once a listener outside the snapshot appears, so it reaches
        // the new request; the final idle runs the posted screen updates.
        List<LocationListener> asked = new ArrayList<>(shadowOf(gps).getLocationUpdateListeners());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        OnlinePhone.until(() -> !asked.containsAll(shadowOf(gps).getLocationUpdateListeners()));
        shadowOf(gps).simulateLocation(at(lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shows(View view, String text) {
        // A TextView with exactly this text counts only when isShown() holds. Otherwise every
        // child of a ViewGroup is searched depth first.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void gpsModeChecksTheSettingsThenShowsSpeedAndNearestStation() throws Exception {
        // With the GPS provider off, choosing GPS mode asks for a settings resolution (request
        // code 1), and sending it opens the location source settings.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen = open(app);
        chooseMode(screen, 1);
        OnlinePhone.until(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest resolution = shadowOf(screen).getLastIntentSenderRequest();
        assertEquals(1, resolution.requestCode);
        resolution.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(13.0827, 80.2757);
        assertEquals("Arrived Chennai Central", text(R.id.tooltip_container));
        // The Chennai Central fix selects the first station, index 0.
        assertEquals(0, oldoptscroll.selectedIndex);
        // the status shows inside the list, on the first station's row
        View status = screen.findViewById(R.id.tooltip_container), first = ((RecyclerView) screen.findViewById(R.id.rec)).getChildAt(0);
        // The status's top is at or below the list's top, and its middle is above the bottom of
        // the first row, so the status overlaps that row inside the scroll.
        int[] at = new int[2], list = new int[2], row = new int[2];
        status.getLocationOnScreen(at);
        screen.findViewById(R.id.scroll).getLocationOnScreen(list);
        first.getLocationOnScreen(row);
        assertTrue(at[1] >= list[1] && at[1] + status.getHeight() / 2 < row[1] + first.getHeight());
        fix(13.0852, 80.2757); // 277 m in 10 s (the background refresh may take a little longer)
        // 277 m in 10 s is 27.7 m/s, about 99.7 km/h; a slower refresh lowers it, so any value
        // from 80 to 99 is accepted.
        assertTrue(text(R.id.speed), text(R.id.speed).matches("(8|9)\\d Km/h"));
        // A fix far from the route brings up the inside-train warning.
        fix(20.0, 85.0);
        assertTrue(shows(screen.getWindow().getDecorView(), "Use This Mode Inside Train Only!"));
    }

    @Test
    public void speedNeedsTwoFixesMoreThan8SecondsApartAndNearestStationFollowsTheRoute() throws Exception {
        screen = open(app);
        // Drives the screen's callback directly, with no LocationManager listener.
        LocationUpdateCallback callback = new LocationUpdateCallback(screen);
        callback.onLocationResult(LocationResult.create(Collections.singletonList(at(13.0827, 80.2757))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        callback.onLocationResult(LocationResult.create(Collections.singletonList(at(13.0852, 80.2757))));
        // The second fix comes 5 s after the first, under the 8 s needed, so speed is not yet
        // shown.
        assertEquals("Finding Speed....", text(R.id.speed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        callback.onLocationResult(LocationResult.create(Collections.singletonList(at(13.0852, 80.2757))));
        // The third fix, at 9 s, is measured from the first fix, not from the 5 s one.
        assertEquals("110 Km/h", text(R.id.speed)); // 277 m in 9 s since the first fix
        // the second version of the screen: its first fix keeps its time too
        optscroll second = Robolectric.buildActivity(optscroll.class, new Intent(app, optscroll.class).putExtra("trno", "12657")).setup().get();
        // optscroll with its LocationTracker gets the same two fixes 5 s apart and must also hold
        // off.
        StartApp.settle();
        LocationTracker tracker = new LocationTracker(second);
        tracker.onLocationResult(LocationResult.create(Collections.singletonList(at(13.0827, 80.2757))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tracker.onLocationResult(LocationResult.create(Collections.singletonList(at(13.0852, 80.2757))));
        assertEquals("Finding Speed....", ((TextView) second.findViewById(R.id.speed)).getText().toString());
        // GPS mode asks every 10 s without a fix: one request stays, renewed each time
        chooseMode(second, 1);
        // 30 s of looper time covers three 10 s refreshes; the listener count settling at 1 shows
        // each refresh replacing its request rather than adding one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        OnlinePhone.until(() -> shadowOf(gps).getLocationUpdateListeners().size() == 1);
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());

        // findNearestStation returns the status text and a station index. Points around Arakkonam
        // Jn give 2 before it ("to") and 3 at or past it ("Near", "Departed", "from").
        assertArrayEquals(new String[]{"Near Arakkonam Jn", "3"}, screen.findNearestStation(13.0874, 79.6839));
        assertArrayEquals(new String[]{"Departed Arakkonam Jn", "3"}, screen.findNearestStation(13.0777, 79.6583));
        assertArrayEquals(new String[]{"10 Kms to Arakkonam Jn", "2"}, screen.findNearestStation(13.1075, 79.7644));
        assertArrayEquals(new String[]{"10 Kms from Arakkonam Jn", "3"}, screen.findNearestStation(13.0397, 79.5849));
    }

    @Test
    public void gpsIsOnWhenThePhoneKeepsNoProvidersSetting() {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The providers-allowed setting is null while the GPS provider is on, and isGpsEnabled
        // still reports true.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, null);
        assertTrue(TimeUtils.isGpsEnabled(Robolectric.buildActivity(Activity.class).setup().get()));
    }
}
