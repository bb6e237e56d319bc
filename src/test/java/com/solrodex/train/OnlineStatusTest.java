/*
 * Checks the running-status screen oldoptscroll and TrainStatusFetcher against the enquiry server,
 * with the local clock moved by OnlinePhone.clockAt so that which journeys are running, finished
 * or not yet started stays the same at any real time. The screen tests open oldoptscroll with a
 * train number, wait until the status line shows, and then read it along with the station rows of
 * the RecyclerView and their colours; dates and refresh periods are picked from list dialogs.
 * statusAndDelaysAnswered calls the fetcher directly and checks the arrays and delay JSON it
 * returns. tearDown restores the real time zone and drops the proxy that the no-connection checks
 * set.
 */
package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.celltower.TrainStatusFetcher;

/** Job 5 in Internet mode: the running status from the railway enquiry service (stubs/stubs/EnquiryServer.java). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineStatusTest {
    /**
     * The servers and databases are ready before the clock moves, and every screen in these tests
     * is opened after it.
     */
    @Before
    public void setUp() throws Exception {
        stubs.Servers.start();
        OnlinePhone.databases();
        // 02:00: yesterday's Kaveri Express has left Bangarapet, the Mail starts tonight
        OnlinePhone.clockAt(2, 0);
    }

    @After
    public void tearDown() {
        // Restores the original default time zone; without it, later tests in the same JVM would
        // run at the shifted local time.
        OnlinePhone.clockBack();
        System.clearProperty("https.proxyHost");
    }

    oldoptscroll open(String trainNo) {
        // The train number travels in the trno extra; the screen starts fetching on its own, so
        // callers only need to wait for the status.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), oldoptscroll.class).putExtra("trno", trainNo);
        return Robolectric.buildActivity(oldoptscroll.class, intent).setup().get();
    }

    static String status(oldoptscroll screen) {
        TextView status = screen.findViewById(R.id.tooltip_container);
        // A hidden status reads as empty, and both the waits and hide rely on that.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Picks option of the dialog showing last, as a tap on it does. */
    static void pick(int option) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Runs the main looper so the pick's click handler and everything it posts have run before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the status hide (it shows for 2.5 s). */
    static void hide(oldoptscroll screen) {
        // Three seconds of looper time is more than the 2.5 s the status stays up, so the next
        // wait can only see a fresh status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", status(screen));
    }

    @Test
    public void internetModeShowsWhereTheTrainIsAndRefreshes() throws Exception {
        oldoptscroll screen = open("16022");
        OnlinePhone.until(() -> !status(screen).isEmpty());
        assertEquals("Departed from Bangarapet Jn, 22 min late", status(screen));
        // scrolled to Bangarapet, its expected times late (red); none yet at Jolarpettai
        assertEquals(5, oldoptscroll.selectedIndex);
        RecyclerView rows = screen.findViewById(R.id.rec);
        // Row 5 has a view holder because the list scrolled to it.
        View bwt = rows.findViewHolderForAdapterPosition(5).itemView;
        TextView departure = bwt.findViewById(R.id.departureexp);
        assertEquals("1:52 AM", departure.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.red), departure.getCurrentTextColor());
        // Row 6 has no expected arrival yet, so its text is empty.
        assertEquals("", ((TextView) rows.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.arrivalexp)).getText().toString());
        OnlinePhone.picture(screen, "status");
        // stations shown under a row above it: the train stays on Bangarapet's row
        View train = screen.findViewById(R.id.consl);
        // The marker's offset from row 5. Tapping row 0 opens stations under it and pushes the
        // rows below downward, and the marker must move with row 5 to within 1 px.
        float onRow = bwt.getY() - train.getY();
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(onRow, bwt.getY() - train.getY(), 1);

        // auto refresh every 10 seconds, and the refresh button
        hide(screen);
        screen.findViewById(R.id.autorefresh).performClick();
        pick(6);
        OnlinePhone.until(() -> !status(screen).isEmpty());
        hide(screen);
        // Advances the looper in 0.1 s steps for up to 10 s with no tap, so the status can only
        // return through the auto refresh picked above.
        OnlinePhone.until(Duration.ofSeconds(10), () -> !status(screen).isEmpty());
        assertEquals("Departed from Bangarapet Jn, 22 min late", status(screen));
        hide(screen);
        // The fab triggers an immediate fetch.
        screen.findViewById(R.id.fab).performClick();
        OnlinePhone.until(() -> !status(screen).isEmpty());
        assertEquals("Departed from Bangarapet Jn, 22 min late", status(screen));

        // the journey of the day before yesterday did not run
        screen.findViewById(R.id.date).performClick();
        pick(3);
        // The wait matches on "Cancelled" because the previous date's status could otherwise
        // satisfy it.
        OnlinePhone.until(() -> status(screen).contains("Cancelled"));
        assertEquals("Train is Cancelled for this Date", status(screen));
    }

    @Test
    public void divertedTrainsDatesNotRunAndNoConnection() throws Exception {
        oldoptscroll screen = open("12657");
        OnlinePhone.until(() -> !status(screen).isEmpty());
        screen.findViewById(R.id.date).performClick();
        pick(3);
        OnlinePhone.until(() -> status(screen).contains("Diverted"));
        // A diverted journey puts the diversion on a second line below the arrival text.
        assertEquals("Arrived at KSR Bengaluru, 40 min late\nTrain is Diverted Between AJJ and JTJ", status(screen));
        TextView start = ((RecyclerView) screen.findViewById(R.id.rec)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.departureexp);
        // The starting station's expected departure is coloured green on this journey.
        assertEquals(screen.getResources().getColor(R.color.green), start.getCurrentTextColor());

        // the Salem Special runs on Fridays only
        oldoptscroll special = open("06081");
        // dataLoaded must be true before the date dialog opens, so that the dialog offers this
        // train's dates.
        OnlinePhone.until(() -> special.dataLoaded);
        special.findViewById(R.id.date).performClick();
        // Which option is picked depends on whether today is a Friday, so that the chosen date is
        // one on which the special does not run.
        pick(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY ? 0 : 1);
        OnlinePhone.until(() -> OnlinePhone.shows(special, "Choose Correct Date"));
        assertTrue(OnlinePhone.shows(special, "Choose Correct Date"));

        // From here on, every HTTPS request fails to resolve its host, so the fab's fetch must end
        // in the Internet message.
        System.setProperty("https.proxyHost", "offline.invalid");
        special.findViewById(R.id.fab).performClick();
        OnlinePhone.until(() -> OnlinePhone.shows(special, "Turn on Internet when you are not inside train"));
        assertTrue(OnlinePhone.shows(special, "Turn on Internet when you are not inside train"));
    }

    @Test
    public void statusAndDelaysAnswered() throws Exception {
        List<String> kaveri = Arrays.asList("MYS,SRP,MYA,MAD,CPT,RMGM,KGI,SBC,BNC,KJM,WFD,MLO,BWT,KPN,JTJ,VN,AB,GYM,KPD,WJR,AJJ,TRL,PER,MAS".split(","));
        // The Mail's stations are the Kaveri Express's in reverse order, from MAS up to SBC.
        List<String> mail = Arrays.asList("MAS,PER,TRL,AJJ,WJR,KPD,GYM,AB,VN,JTJ,KPN,BWT,MLO,WFD,KJM,BNC,SBC".split(","));
        long oneDay = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        TrainStatusFetcher fetcher = new TrainStatusFetcher();
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");

        String[] running = fetcher.fetchStatus("16022", day.format(new Date(now - oneDay)), kaveri);
        // Element 0 is the status text and element 1 the current station code; elements 3 and 4
        // are the diversion ends, which stay null on a journey that is not diverted.
        assertEquals("[Departed from BWT, 22 min late, BWT]", Arrays.asList(running).subList(0, 2).toString());
        assertEquals("[null, null]", Arrays.asList(running).subList(3, 5).toString());
        // One object per station in the reply, with arr and dep as strings of late minutes, ending
        // at the current station BWT with the 22 minutes shown in the status.
        assertEquals("[{\"stc\":\"MYS\",\"arr\":\"5\",\"dep\":\"5\"},{\"stc\":\"MYA\",\"arr\":\"8\",\"dep\":\"8\"},"
                + "{\"stc\":\"SBC\",\"arr\":\"12\",\"dep\":\"15\"},{\"stc\":\"BNC\",\"arr\":\"15\",\"dep\":\"15\"},"
                + "{\"stc\":\"KJM\",\"arr\":\"18\",\"dep\":\"20\"},{\"stc\":\"BWT\",\"arr\":\"20\",\"dep\":\"22\"}]", fetcher.getDelayJson());

        // diverted off Katpadi and Ambur, arrived
        String[] diverted = fetcher.fetchStatus("12657", day.format(new Date(now - 2 * oneDay)), mail);
        assertEquals("[Arrived at SBC, 40 min late, SBC]", Arrays.asList(diverted).subList(0, 2).toString());
        assertEquals("[AJJ, JTJ]", Arrays.asList(diverted).subList(3, 5).toString());
        // KPD was bypassed by the diversion, so it has no delay entry, while JTJ carries the 40
        // minutes of the arrival.
        assertTrue(!fetcher.getDelayJson().contains("KPD") && fetcher.getDelayJson().contains("{\"stc\":\"JTJ\",\"arr\":\"40\",\"dep\":\"40\"}"));

        assertEquals("Train is yet to start from MAS", fetcher.fetchStatus("12657", day.format(new Date(now)), mail)[0]);
        // A journey that has not started has no delays, which gives an empty JSON array.
        assertEquals("[]", fetcher.getDelayJson());

        // no journey on a day the train does not run, nor without a connection
        Calendar notFriday = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the date to the Monday of the current week, a day on which
        // 06081 does not run.
        notFriday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        try {
            fetcher.fetchStatus("06081", day.format(notFriday.getTime()), Arrays.asList("MAS", "SA"));
            fail();
        } catch (JSONException expected) {
            // The reply has no TrainRunningStatus, and the fetcher lets the JSONException through
            // rather than returning an array.
            assertEquals("No value for TrainRunningStatus", expected.getMessage());
        }
        System.setProperty("https.proxyHost", "offline.invalid");
        try {
            fetcher.fetchStatus("16022", day.format(new Date(now)), kaveri);
            fail();
        } catch (IOException expected) {
            // The failed lookup comes back as an IOException whose message names
            // UnknownHostException.
            assertTrue(expected.getMessage().contains("UnknownHostException"));
        }
    }
}
