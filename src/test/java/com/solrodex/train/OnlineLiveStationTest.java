/*
 * Robolectric tests of the live station screen and of TrainDataFetcher's enquiry calls. Each test
 * starts stubs.Servers and OnlinePhone.databases(). tearDown puts the clock back and clears
 * https.proxyHost, which one test points at an unresolvable host to break the connection. Native
 * graphics and a fixed screen size give the layout the picture and visibility checks need.
 */
package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.celltower.TrainDataFetcher;

/** Job 10, live station, and the railway enquiry service it asks (stubs/stubs/EnquiryServer.java). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineLiveStationTest {
    @Before
    public void setUp() throws Exception {
        stubs.Servers.start();
        OnlinePhone.databases();
    }

    @After
    public void tearDown() {
        // Undoes clockAt, so later tests do not run at the set time.
        OnlinePhone.clockBack();
        // Without this, the unresolvable proxy would stay in force for later tests in the same
        // JVM.
        System.clearProperty("https.proxyHost");
    }

    @Test
    public void trainsDueAtTheStationListedWithTheirNames() throws Exception {
        OnlinePhone.clockAt(3, 0);
        livestn screen = Robolectric.buildActivity(livestn.class).setup().get();
        MaterialAutoCompleteTextView station = screen.findViewById(R.id.src);
        // a picked suggestion is cut back to the station's name
        station.setText("Krishnarajapuram    KJM ");
        // Suggestion text in the form name, spaces, code, as in "Krishnarajapuram    KJM ", is cut
        // to the name when set.
        assertEquals("Krishnarajapuram", station.getText().toString());
        screen.findViewById(R.id.load).performClick();
        // The progress view going GONE marks the end of the load.
        OnlinePhone.until(() -> screen.findViewById(R.id.prog).getVisibility() == View.GONE);

        // within 8 hours of 03:00 at KJM: the Mail of yesterday, 15 min late, and a train that the
        // bundled timetable does not know
        RecyclerView list = screen.findViewById(R.id.trll);
        // The two trains are the Mail, 15 minutes late, and train 12028.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(OnlinePhone.showsSoon(screen, "Showing 2 Trains within Next 8 Hrs"));
        View mail = list.findViewHolderForAdapterPosition(0).itemView;
        View unknown = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(OnlinePhone.shows(mail, "Chennai Central - KSR Bengaluru Mail"));
        assertTrue(OnlinePhone.shows(mail, "04:33") && OnlinePhone.shows(mail, "Delayed By 00:15 hr"));
        assertTrue(OnlinePhone.shows(unknown, "12028") && OnlinePhone.shows(unknown, "Unknown Train"));
        OnlinePhone.picture(screen, "livestn");

        mail.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(oldoptscroll.class.getName(), next.getComponent().getClassName());
        assertEquals("12657", next.getStringExtra("trno"));
        // A train missing from the timetable gives the update dialog instead of a screen.
        unknown.performClick();
        assertEquals("Please Update Train Timetables from settings and Try Again", OnlinePhone.dialogMessage());
    }

    @Test
    public void noConnectionHidesTheListAndSaysSo() throws Exception {
        // Hosts under the reserved .invalid domain never resolve, so every HTTPS request through
        // this proxy fails.
        System.setProperty("https.proxyHost", "offline.invalid");
        livestn screen = Robolectric.buildActivity(livestn.class).setup().get();
        ((MaterialAutoCompleteTextView) screen.findViewById(R.id.src)).setText("KSR Bengaluru");
        screen.findViewById(R.id.load).performClick();
        OnlinePhone.until(() -> OnlinePhone.shows(screen, "Connect To Internet and Try Again !"));
        assertEquals(View.GONE, screen.findViewById(R.id.lscontainer).getVisibility());
        assertTrue(OnlinePhone.shows(screen, "Connect To Internet and Try Again !"));
    }

    @Test
    public void delayTextsAndOrderOfTheTrainsAtAStation() throws Exception {
        // 22:00: after noon times count from 12:00, so the night's trains sort after the evening's
        OnlinePhone.clockAt(22, 0);
        List<List<String>> rows = TrainDataFetcher.fetchTrainsAtStation("SBC", 10, true);
        // [number, from, to, platform, scheduled, expected, delay text, sort key, name]
        assertEquals(3, rows.size());
        // At 22:00, times after noon count from 12:00: 23:25 becomes 11:25, 05:05 becomes 17:05
        // and 06:00 becomes 18:00. Rows sort by that key, which uses the expected time; 23:25
        // against 23:30 is written "Ahead By -00:05 hr".
        assertEquals("[16022, MYS, MAS, 3, 23:30, 23:25, Ahead By -00:05 hr, 11:25, trname]", rows.get(0).toString());
        // Train 12028, which starts at SBC, comes last with 06:00 for both times and "On Time".
        assertEquals("[12657, MAS, SBC, 5, 04:50, 05:05, Delayed By 00:15 hr, 17:05, trname]", rows.get(1).toString());
        // a train that starts here is shown by its departure
        assertEquals("[12028, SBC, MAS, 1, 06:00, 06:00, On Time, 18:00, trname]", rows.get(2).toString());
    }

    @Test
    public void requestAndReplyCrossInTheServiceEncoding() throws Exception {
        // requests of odd and even length: the service reads each back and names what was asked
        for (String service : new String[]{"FareJson", "FaresJson"}) {
            // FareJson has 8 letters and FaresJson 9, so the two requests differ in length by one
            // and cover both odd and even lengths.
            String reply = TrainDataFetcher.enquire("service=TrainRunningMob&subService=" + service);
            // The reply's ErrorMessage names the service that was asked for, showing the request
            // was read back correctly.
            assertEquals("No such service: " + service, new JSONObject(reply).getString("ErrorMessage"));
        }
    }
}
