/*
 * Robolectric tests of the train info screen and the pages its buttons open. The screen is opened
 * either through the app's own path (launcher, intro, train screen, info button) or straight from
 * an intent holding a trains row's extras. started() takes one intent off the application's queue
 * per call, so every click is followed by at most one read. The dialog helpers always act on the
 * latest dialog shown.
 */
package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.celltower.TrainDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8 (train info) and 17 (web page). */
@RunWith(RobolectricTestRunner.class)
public class InfoTrainInfoTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removes and returns the next started intent, or null when nothing was started; each call
     * uses up one entry.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the app as on a first run (it copies the databases), then a train and its info screen. */
    Activity infoOf(String trno) throws Exception {
        // Launcher starts intro, and intro is built from that queued intent. StartApp.settle is
        // called before the train screen opens and again after it.
        Robolectric.buildActivity(launcher.class).setup();
        Robolectric.buildActivity(intro.class, started()).setup();
        StartApp.settle();
        Activity train = Robolectric.buildActivity(oldoptscroll.class,
                new Intent(app, oldoptscroll.class).putExtra("trno", trno)).setup().get();
        StartApp.settle();
        // Drops the intents queued while the train screen loaded, so the next started() returns
        // the info button's intent.
        shadowOf(app).clearNextStartedActivities();
        train.findViewById(R.id.info).performClick();
        return Robolectric.buildActivity(info.class, started()).setup().get();
    }

    /** The info screen with the extras oldoptscroll.info passes, as read from a trains row. */
    static Activity info(String type, String runsondays, String alert, String coach, String reversals, String rake) {
        // trno, trname and runsondates are fixed; the other extras are the values each test
        // varies.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), info.class).putExtra("trno", "1").putExtra("trname", "T")
                .putExtra("type", type).putExtra("runsondays", runsondays).putExtra("runsondates", "Valid From 01-Jan-2024")
                .putExtra("alert", alert).putExtra("coach", coach).putExtra("reversals", reversals).putExtra("rake", rake);
        return Robolectric.buildActivity(info.class, i).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        // Reads the message text view of the latest AlertDialog.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void yes(AlertDialog dialog) {
        // A click only posts the dialog's work; idling the main looper runs it, so the next
        // started() or dialog can be read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoShowsTheTrainAndItsButtonsOpenTheirPages() throws Exception {
        Activity info = infoOf("12657");
        // For 12657 the running days come out as "All days", and with an empty alert the alert
        // view is gone.
        assertEquals("Train Type : Super Fast\nThis Train Runs  From 01-Jan-2024\nOn \nAll days", text(info, R.id.vtext));
        assertEquals(View.GONE, info.findViewById(R.id.alert).getVisibility());

        info.findViewById(R.id.coach).performClick();
        Intent coach = started();
        assertEquals(coach.class.getName(), coach.getComponent().getClassName());
        // The coach extra is a comma list with no spaces, and this train's reversals arrive as the
        // string "null".
        assertEquals("EOG,GS,GS,S1,S2,S3,S4,S5,S6,S7,S8,B1,B2,B3,B4,A1,A2,H1,GS,GS,EOG", coach.getStringExtra("coach"));
        assertEquals("null", coach.getStringExtra("reversals"));

        info.findViewById(R.id.web).performClick();
        assertEquals("https://www.irctc.co.in/online-charts/", started().getStringExtra("url"));
        info.findViewById(R.id.complaint).performClick();
        // The complaint button asks first; the web page intent is started only after the positive
        // button is pressed.
        yes(dialog());
        assertEquals("http://cleanmycoach.com/PNRFORM/", started().getStringExtra("url"));

        info.findViewById(R.id.mail).performClick();
        // With no app that handles mail, the click starts nothing.
        assertNull(started());
        HomeMenuTest.installMailApp(app);
        info.findViewById(R.id.mail).performClick();
        // Once a mail app is installed, the started intent carries the mailto intent in
        // EXTRA_INTENT, with the address, subject and body URL-encoded (%40, %20, %3A).
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:feedback%40support.example?subject=feedback%20for%20SMT%20v40&body=Train%20No%3A%2012657"));

        info.findViewById(R.id.share).performClick();
        // The shared text ends with the store page id of the app's package.
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.solrodex.train"));
    }

    @Test
    public void helplineShowsTheBundledHelpPage() {
        info("SUF", "1111111", "", "[EOG]", "[no reversals]", "LHB").findViewById(R.id.helpline).performClick();
        Activity web = Robolectric.buildActivity(web.class, started()).setup().get();
        // The web activity's WebView is the first child of the content view, and its shadow
        // records the last URL loaded, here a bundled asset page.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void infoNamesTheTypeAndRunningDaysAndShowsTheCovidAlert() {
        Activity info = info("RAJ", "1010100", " covid ", "[EOG]", "[no reversals]", "LHB");
        // Run-days flags "1010100" set positions 0, 2 and 4, which give "Mon Wed Fri " with a
        // trailing space.
        assertEquals("Train Type : Rajadhani\nThis Train Runs  From 01-Jan-2024\nOn \nMon Wed Fri ", text(info, R.id.vtext));
        // An alert extra of " covid " makes the alert view visible with the government-orders
        // text.
        assertTrue(text(info, R.id.alert).startsWith("As per Orders of Central Government"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.alert).getVisibility());
    }

    @Test
    public void missingCoachDataGivesTheDialogOfWhatIsKnownAndYesOpensTheCharts() {
        new TrainDatabase(app).copyAssetToFiles("stdb.db");
        // In each case row: reversals, rake, and the expected start of the message. na, "[not
        // available]", marks an unknown value.
        String na = "[not available]", more = "\n \n You may get coach details";
        // The rows cover: rake and one reversal known; two reversal stations, which the message
        // joins with a comma and no space; no reversals but a rake; nothing known. The double
        // space in "Coach Data  is" is expected exactly.
        String[][] cases = {
                {"[SBC]", "ICF", "Coach Data is unavailable for this train.\n But it is known that this Train uses ICF Type of Rake and it reverses its coach positions at KSR Bengaluru." + more},
                {"[SBC, MAS]", na, "Coach Data and Rake type is unavailable for this train.\n But it is known that this Train reverses its coach positions at KSR Bengaluru,Chennai Central." + more},
                {"[no reversals]", "ICF", "Coach Data is unavailable for this train.\n But it is known that this train uses ICF Type of Rake. " + more},
                {na, na, "Coach Data  is unavailable for this train." + more}};
        for (String[] c : cases) {
            info("MEX", "1111111", "", na, c[0], c[1]).findViewById(R.id.coach).performClick();
            // With coach data not available, the click starts no screen and only shows a dialog.
            assertNull(started());
            assertTrue(message(), message().startsWith(c[2]));
        }
        // The positive button on the last case's dialog opens the charts page.
        yes(dialog());
        assertEquals("https://www.irctc.co.in/online-charts/", started().getStringExtra("url"));

        // Once there is no active network, pressing the same dialog's positive button again starts
        // nothing and shows an internet message instead.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        yes(dialog());
        assertNull(started());
        assertEquals("Please Connect to internet and try again", message());
    }
}
