/*
 * Runs the first start and the Home start against servers whose timetable and release list are
 * chosen per test through the stubs.timetable and stubs.releases system properties, then checks
 * notifications, stored preferences, the timetable file and dialogs. firstRunToHome replays
 * launcher, intro and Home the way the app chains them, using StartApp.settle after each step to
 * drain background tasks; drawer then taps menu entries on that Home. homeStartWithReleases writes
 * a release list to a temporary file and builds Home on its own, to see which dialog its version
 * check leaves showing. serversAsTheyWere clears both properties so that each test starts from the
 * default server content.
 */
package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import app.celltower.TimeUtils;

/** Jobs 14 (timetable update) and 15 (app update check), against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerUpdateTest {
    /**
     * The application shared by every activity these tests build, whose started intents,
     * notifications and preferences are the ones read back.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void servers() {
        stubs.Servers.start();
    }

    @After
    public void serversAsTheyWere() {
        // Both properties select what the servers send; clearing them restores the defaults for
        // the next test.
        System.clearProperty("stubs.timetable");
        System.clearProperty("stubs.releases");
    }

    /** First run: launcher, intro, Start, then Home as the app opens it. */
    Home firstRunToHome() throws Exception {
        // The launcher is built only for the intent it starts, which is then handed to intro so
        // that intro sees the same extras the app gave it.
        Robolectric.buildActivity(launcher.class).setup();
        intro screen = Robolectric.buildActivity(intro.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Intro's background work must finish before Start is tapped.
        StartApp.settle();
        screen.findViewById(R.id.startapp).performClick();
        Home home = Robolectric.buildActivity(Home.class, shadowOf(app).getNextStartedActivity()).setup().get();
        StartApp.settle();
        return home;
    }

    /** Taps a drawer entry, as the drawer's menu does. */
    static void drawer(Home home, int item) throws Exception {
        ViewGroup drawer = home.findViewById(R.id.drawerlay);
        ((NavigationView) drawer.getChildAt(drawer.getChildCount() - 1)).getMenu().performIdentifierAction(item, 0);
        StartApp.settle();
    }

    static String title(Dialog dialog) {
        // The title sits in the dialog's own R.id.alert view, not in the standard title.
        return ((TextView) dialog.findViewById(R.id.alert)).getText().toString();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void homeStartDownloadsANewerTimetableAndTheDrawerFindsItLatest() throws Exception {
        Home home = firstRunToHome();
        assertEquals("Latest Time Table Updated Successfully",
                shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
        // After the download, dbupdt holds the date of the server's timetable; the tests without a
        // download keep the bundled value.
        assertEquals("10 Dec 2026 06:30", TimeUtils.getPreference(app, "dbupdt"));
        try (RandomAccessFile minfile = new RandomAccessFile(new File(app.getDir("filesdir", Context.MODE_PRIVATE), "minfile.db"), "r")) {
            // SQLite stores user_version as a 4-byte big-endian integer at offset 60 of the file
            // header, which is exactly what readInt reads.
            minfile.seek(60); // the server's timetable is version 1 (SQLite user_version), the bundled one 0
            assertEquals(1, minfile.readInt());
        }
        assertNull(ShadowDialog.getLatestDialog()); // the automatic check is silent

        drawer(home, R.id.updatett); // the same date as the server's: nothing to download
        Dialog latest = ShadowDialog.getLatestDialog();
        assertEquals("You are Using Latest Timetable", message(latest));
        // The first dialog ever shown must be closed by now.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing()); // "Checking for New Timetable..."
        // Checking by hand adds no second notification.
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void aServerWithoutItsTimetableIsANetworkErrorShownOnlyWhenAsked() throws Exception {
        // Points the server at a timetable file it cannot serve.
        System.setProperty("stubs.timetable", "stubs/none.bin");
        Home home = firstRunToHome();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("01 Dec 2026 10:00", TimeUtils.getPreference(app, "dbupdt"));

        drawer(home, R.id.updatett);
        // The progress dialog itself is reused to show the error, so the latest dialog must still
        // be showing, now with the error title.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Network Error \u26A0", title(progress));
        assertEquals("Please Connect to Internet and Try Again....",
                ((TextView) ReflectionHelpers.getField(progress, "mMessageView")).getText().toString());
        assertTrue(shadowOf(progress).isCancelable());
    }

    @Test
    public void aNewerTimetableIsNotFetchedOnStartWhenAutomaticUpdatesAreOff() throws Exception {
        // Switched off before the first run, so the Home start skips the automatic download and
        // dbupdt keeps its bundled value.
        TimeUtils.setPreference(app, "auto", "false");
        firstRunToHome();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("01 Dec 2026 10:00", TimeUtils.getPreference(app, "dbupdt"));
    }

    Dialog homeStartWithReleases(String releases) throws Exception {
        // Each line of the list holds a version number and a version name; the file's path is
        // given to the server through stubs.releases.
        File list = File.createTempFile("releases", ".txt");
        Files.writeString(list.toPath(), releases);
        System.setProperty("stubs.releases", list.getPath());
        // Home is built on its own, with no first run, so the version check is the only thing that
        // can leave a dialog; null means none is showing.
        Robolectric.buildActivity(Home.class).setup();
        StartApp.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeStartShowsTheObsoleteVersionDialogForANewerRelease() throws Exception {
        // A list that ends at 41 must bring the dialog, while one ending at 40 must not.
        AlertDialog dialog = (AlertDialog) homeStartWithReleases("40 4.0\n41 4.1\n");
        assertEquals(" Update App", title(dialog));
        // Not cancelable, so the user cannot dismiss it without choosing an action.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The positive button opens the store page for this package, aimed at the store's package.
        assertEquals("market://details?id=com.solrodex.train", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void updateOnAPhoneWithoutTheStoreKeepsTheAppRunning() throws Exception {
        AlertDialog dialog = (AlertDialog) homeStartWithReleases("41 4.1\n");
        // With checkActivities on, starting an activity that nothing resolves throws, and the
        // click must still return with nothing recorded as started.
        shadowOf(app).checkActivities(true); // no app takes the store's link
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSameVersionShowsNoDialog() throws Exception {
        assertNull(homeStartWithReleases("39 3.9\n40 4.0\n"));
    }

    @Test
    public void anUnreadableVersionShowsTheDialog() throws Exception {
        // An empty list gives no version to compare against and must still bring the dialog.
        assertEquals(" Update App", title(homeStartWithReleases("")));
    }
}
