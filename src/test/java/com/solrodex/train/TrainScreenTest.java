/*
 * Robolectric tests of the train timetable screen (oldoptscroll) on a 360×640 dp screen. Each test
 * that needs data first runs the launcher once through firstRun. The open helper then builds the
 * screen and holds back its background work until the window has shown. The tests check the
 * timetable rows, the stations between two stops, and the refresh, mode and date choices, which
 * are read back by a reopened screen and by optscroll. They also check the restart after an
 * uncaught exception, the static buildSchedule interpolation and the distance bands of
 * findNearestStation. The @After method clears the JVM-wide default exception handler, so a
 * handler set while one test ran does not catch another test's exceptions.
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
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.celltower.TimeUtils;

/** Jobs 5 (train screen without the Internet status) and 18 (crash restart), and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // labels wrap as on a phone
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrainScreenTest {
    /**
     * The Robolectric application, used to build intents, grant permissions and read and write the
     * app's preferences.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** First run: launcher → intro, which copies stdb and extracts minfile. */
    static void firstRun() throws Exception {
        // Builds the launcher through create, start and resume and hands it to StartApp.follow, so
        // each test that calls this starts with the intro's first-run setup done.
        StartApp.follow(Robolectric.buildActivity(launcher.class).setup().get());
    }

    /**
     * Opens a train screen with the intent the app built. The screen's task fills its lists and
     * button labels after the window shows, as on a phone where the databases answer late.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
        // AsyncTask.execute(Runnable) uses the default serial executor, so while this task waits
        // on the latch, any AsyncTask started during setup queues behind it and cannot deliver
        // data early.
        CountDownLatch shown = new CountDownLatch(1);
        AsyncTask.execute(() -> { try { shown.await(); } catch (InterruptedException e) { } });
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Runs the main-looper messages due within one second of simulated time while the data is
        // still held back, so the window shows first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Releases the blocking task, and the queued work runs after it; settle is relied on to
        // finish that work, since the callers assert on filled lists right after.
        shown.countDown();
        StartApp.settle();
        return screen;
    }

    /**
     * Shorthand for the oldoptscroll screen, which most of these tests drive.
     */
    static ActivityController<oldoptscroll> open(Intent intent) throws Exception {
        return open(oldoptscroll.class, intent);
    }

    /**
     * The id must name a TextView under root; another view type throws ClassCastException, and a
     * missing id throws NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Taps a button that opens a single-choice list dialog and clicks position item, passing the
     * same number as the row id. The dialog is returned so a caller can read its checked item.
     */
    static AlertDialog choose(Activity screen, int button, int item) {
        screen.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        return dialog;
    }

    @After
    public void noCrashHandler() {
        // The default uncaught-exception handler is JVM-wide and would otherwise outlive this
        // test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void trainScreenShowsTheTimetableAndRemembersModeAndDate() throws Exception {
        // The timetable and preferences need the databases that the first run copies in.
        firstRun();
        // location allowed, so that the cell tower mode chosen below asks for no permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only the train number is passed; the screen looks up the name and stops itself.
        Intent intent = new Intent(app, oldoptscroll.class).putExtra("trno", "16022");
        ActivityController<oldoptscroll> controller = open(intent);
        oldoptscroll screen = controller.get();
        assertEquals("Mysuru - Chennai Central Kaveri Express", text(screen, R.id.trname));
        RecyclerView rows = screen.findViewById(R.id.rec);
        assertEquals(10, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Mysuru Jn", text(first, R.id.stationname));
        assertEquals("Start", text(first, R.id.arrival));
        assertEquals("9:00 PM", text(first, R.id.departure));
        assertEquals("0 Kms", text(first, R.id.kms));
        assertEquals("56 Km/hr", text(first, R.id.speed));
        assertEquals("1", text(first, R.id.platformnum));
        // the journey date moves the labels of day 1 (Mysuru) and day 2 (Bengaluru Cantt)
        choose(screen, R.id.date, 3);
        StartApp.settle();
        SimpleDateFormat day = new SimpleDateFormat("EEE  dd-MMM");
        // Two days are 2 × 86,400,000 ms. The label has one or more spaces after the day number,
        // hence " +" in the pattern.
        long begun = System.currentTimeMillis() - 2 * 86400000L; // the day before yesterday
        assertTrue(text(first, R.id.d).matches("Day 1 +" + day.format(new Date(begun))));
        View bnc = rows.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Bengaluru Cantt", text(bnc, R.id.stationname));
        // Bengaluru Cantt is reached on day 2, so its label carries the start date plus 86,400,000
        // ms.
        assertTrue(text(bnc, R.id.d).matches("Day 2 +" + day.format(new Date(begun + 86400000L))));

        // a row tap shows the stations up to the next stop, with interpolated times; a second hides them
        first.performClick();
        StartApp.settle();
        // The in-between list is nested inside the tapped row's own view, not in the screen's main
        // list.
        RecyclerView between = first.findViewById(R.id.trackrec);
        View srp = between.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(1, between.getAdapter().getItemCount());
        assertEquals("Srirangapatna", text(srp, R.id.stationname));
        assertEquals("9:16 PM", text(srp, R.id.arrival));
        assertEquals("15 Kms", text(srp, R.id.kms));
        first.performClick();
        // The second tap on the same row hides the nested list instead of removing it.
        assertEquals(View.GONE, between.getVisibility());

        choose(screen, R.id.autorefresh, 2);
        assertEquals(60, screen.refreshPeriod);
        // Reopening the dialog and picking item 2 again changes nothing, so the checked position
        // shows that the first choice was kept.
        assertEquals(2, choose(screen, R.id.autorefresh, 2).getListView().getCheckedItemPosition());
        // Mode item 2 is the cell tower mode, as the reopened screen's label shows; the permission
        // granted above keeps a permission request from appearing here.
        choose(screen, R.id.mode, 2);
        assertEquals(2, screen.mode);
        StartApp.settle();
        controller.pause().stop().destroy();
        // The history preference gets the newest entry appended at its end, as the number, four
        // spaces and the train name.
        assertTrue(TimeUtils.getPreference(app, "history").endsWith("16022    Mysuru - Chennai Central Kaveri Express"));

        oldoptscroll again = open(intent).get();
        assertEquals(2, again.mode);
        // Only letters and spaces are kept before comparing, so any other characters in the button
        // label do not matter.
        assertEquals("Cell Tower Mode", text(again, R.id.mode).replaceAll("[^A-Za-z ]", "").trim());
        assertEquals("Day Before Yesterday", text(again, R.id.date));
        assertEquals(day.format(new Date(begun)), day.format(again.journeyDate));
        // A fresh optscroll screen reads the same saved mode 2, so both screens share that
        // setting.
        assertEquals(2, open(optscroll.class, new Intent(app, optscroll.class).putExtra("trno", "16022")).get().mode);
    }

    @Test
    public void anUncaughtExceptionRestartsTheTrainScreenWithTheStackTrace() throws Exception {
        firstRun();
        // The restarted screen shows the train stored under this key, which is why its name is
        // checked at the end.
        TimeUtils.setPreference(app, "trno", "12657"); // the train last picked in search
        open(new Intent(app, oldoptscroll.class).putExtra("trno", "12657"));
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        // CrashHandler ends the process with System.exit: the tests' JVM refuses it here (Java 17)
        SecurityManager noExit = new SecurityManager() {
            // An empty check lets every other permission through, including the
            // setSecurityManager(null) in the finally block.
            @Override
            public void checkPermission(Permission perm) {
            }

            // System.exit calls checkExit first, so the handler's exit throws a SecurityException
            // on the crashing thread and the JVM keeps running.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test's JVM stays");
            }
        };
        System.setSecurityManager(noExit);
        try {
            crash.start();
            // Waits until the handler has finished on that thread, so the kill and the restart
            // intent are recorded before the checks below.
            crash.join();
        } finally {
            // Removed even if the thread fails, so later tests run without this manager.
            System.setSecurityManager(null);
        }
        // The handler must have killed the app's own process id, as recorded by Robolectric.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertTrue(restart.getStringExtra("stacktrace").contains("IllegalStateException: broken on purpose"));
        oldoptscroll screen = open(restart).get();
        assertEquals("Chennai Central - KSR Bengaluru Mail", text(screen, R.id.trname));
    }

    @Test
    public void buildScheduleInterpolatesBetweenTwoStopsByDistance() throws Exception {
        firstRun();
        // Set before the calls because buildSchedule is static and is given no train number.
        oldoptscroll.trainNo = "12657";
        // Chennai 22:40 (km 0) to Arakkonam 23:38 (km 69): Perambur km 5, Tiruvallur km 42
        List<String>[] s = oldoptscroll.buildSchedule("MAS", "AJJ", "0 22:40", "0 23:38", 69, 0);
        // The result holds four lists: station codes, km, names and times, one entry per station
        // between the two stops.
        assertEquals(Arrays.asList("PER", "TRL"), s[0]);
        assertEquals(Arrays.asList("5", "42"), s[1]);
        assertEquals(Arrays.asList("Perambur", "Tiruvallur"), s[2]);
        // Times are shared out by distance over the 58 minutes: Perambur gets 5/69 × 58 ≈ 4.2 min,
        // so 22:44, and Tiruvallur gets 42/69 × 58 ≈ 35.3 min, so 23:15.
        assertEquals(Arrays.asList("31 22:44", "31 23:15"), s[3]);
        // over midnight, from km 69: Arakkonam 23:40 to Katpadi 00:38 next day (km 130), Walajah km 105
        s = oldoptscroll.buildSchedule("AJJ", "KPD", "0 23:40", "1 00:38", 61, 69);
        // Walajah is 105 − 69 = 36 km in, and 36/61 × 58 ≈ 34.2 min after 23:40 gives 00:14. The
        // day prefix changes from "31" to "01" across midnight.
        assertEquals(Arrays.asList("01 00:14"), s[3]);
        // neighbours on the route: nothing between
        assertTrue(oldoptscroll.buildSchedule("BNC", "SBC", "1 04:35", "1 04:50", 5, 357)[0].isEmpty());
    }

    @Test
    public void findNearestStationBands() {
        // Built without setup, so onCreate does not run and the route lists are filled directly
        // below.
        oldoptscroll screen = Robolectric.buildActivity(oldoptscroll.class).get();
        // three stations on one parallel, 10.8 km apart; 0.00923 degrees of longitude is 1 km there
        screen.stationLats.addAll(Arrays.asList(13.0, 13.0, 13.0));
        screen.stationLngs.addAll(Arrays.asList(80.0, 80.1, 80.2));
        screen.routeStationNames.addAll(Arrays.asList("A", "B", "C"));
        // At 13° latitude, 1° of longitude is about 108.5 km, so 0.1° between stations is about
        // 10.8 km, and 1 km is about 0.0092°.
        double km = 0.00923;
        assertArrayEquals(new String[]{"Arrived B", "1"}, screen.findNearestStation(13.0, 80.1 - 0.5 * km));
        assertArrayEquals(new String[]{"Near B", "1"}, screen.findNearestStation(13.0, 80.1 - 1.5 * km));
        assertArrayEquals(new String[]{"Departed B", "1"}, screen.findNearestStation(13.0, 80.1 + 1.5 * km));
        // A point 4.5 km away reads as "4 Kms", and the second element differs with the side the
        // point is on: "0" before B, "1" after it.
        assertArrayEquals(new String[]{"4 Kms to B", "0"}, screen.findNearestStation(13.0, 80.1 - 4.5 * km));
        assertArrayEquals(new String[]{"4 Kms from B", "1"}, screen.findNearestStation(13.0, 80.1 + 4.5 * km));
        // before the first station, after the last, or over 50 km from the route: no answer
        assertNull(screen.findNearestStation(13.0, 80.0 - 1.5 * km));
        assertNull(screen.findNearestStation(13.0, 80.2 + 4.5 * km));
        // 0.6° of latitude north is about 67 km, beyond the 50 km limit.
        assertNull(screen.findNearestStation(13.6, 80.1));
    }
}
