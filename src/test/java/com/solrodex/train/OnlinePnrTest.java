package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Job 11, PNR status, asked of the PNR service (stubs/stubs/PnrServer.java). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlinePnrTest {
    /**
     * The activity under test, built anew by setUp for each test.
     */
    pnr screen;

    /**
     * Servers and database files must be ready before setup() creates and resumes the activity, so
     * anything the screen reads as it starts finds them.
     */
    @Before
    public void setUp() throws Exception {
        stubs.Servers.start();
        OnlinePhone.databases();
        screen = Robolectric.buildActivity(pnr.class).setup().get();
    }

    @After
    public void tearDown() {
        // The offline test points HTTPS at an unresolvable proxy; clearing the property keeps that
        // from leaking into later tests in the same JVM.
        System.clearProperty("https.proxyHost");
    }

    /**
     * Types the number, taps load and blocks until no progress dialog shows. The container is
     * looked up after the wait, so callers see the cards the reply added. Nothing here checks the
     * number's format, so malformed numbers reach the screen exactly as typed.
     */
    LinearLayout check(String number) throws Exception {
        ((EditText) screen.findViewById(R.id.pnr)).setText(number);
        screen.findViewById(R.id.load).performClick();
        OnlinePhone.fetched();
        return screen.findViewById(R.id.lscontainer);
    }

    @Test
    public void typedPnrShowsItsCardWhichLeadsToCoachesAndTrackingAndSwipesAway() throws Exception {
        // The first child is the card for this PNR, and each assertion below searches every text
        // view inside it.
        View card = check("4521376890").getChildAt(0);
        assertTrue(OnlinePhone.shows(card, "PNR:   4521376890"));
        assertTrue(OnlinePhone.shows(card, "Chennai Central - KSR Bengaluru Mail") && OnlinePhone.shows(card, "12657"));
        assertTrue(OnlinePhone.shows(card, "MAS  Chennai Central") && OnlinePhone.shows(card, "SBC  KSR Bengaluru"));
        // The journey date is expected one day after today's local date, in the card's own format,
        // so the assertion holds on whatever day the run happens.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertTrue(OnlinePhone.shows(card, new SimpleDateFormat("EEE  dd MMM yyyy").format(tomorrow.getTime())));
        assertTrue(OnlinePhone.shows(card, "22:40") && OnlinePhone.shows(card, "CNF/S4/24") && OnlinePhone.shows(card, "RAC 12"));
        assertTrue(OnlinePhone.shows(card, "Train chart is not prepared yet!"));
        // Saves a picture only when the run passes -Dpicture=pnr.
        OnlinePhone.picture(screen, "pnr");

        card.findViewById(R.id.seat).performClick();
        // getNextStartedActivity removes the intent it returns, so the track tap below is checked
        // against its own intent and not the coach one.
        Intent coaches = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(coach.class.getName(), coaches.getComponent().getClassName());
        assertEquals("12657", coaches.getStringExtra("trno"));
        card.findViewById(R.id.track).performClick();
        assertEquals("12657", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("trno"));

        // swiped right, the card goes; the snackbar's YES brings it back
        long t = SystemClock.uptimeMillis();
        // Down, move and up share the down time t, as MotionEvent.obtain expects, and sweep x from
        // 20 to 300 over 40 ms with y nearly flat, which is a rightward swipe of 280 px.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 42, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 44, 0));
        LinearLayout cards = screen.findViewById(R.id.lscontainer);
        // The card leaves the container as soon as the up event is handled, before any snackbar
        // appears.
        assertEquals(0, cards.getChildCount());
        // The snackbar appears only after the main looper has run, so the test waits for its text.
        OnlinePhone.until(() -> OnlinePhone.shows(screen, "Undo remove?"));
        assertTrue(OnlinePhone.shows(screen, "Undo remove?"));
        View yes = screen.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        yes.performClick();
        // After both taps the same card must be the first child again.
        yes.performClick(); // a second tap before the bar goes
        assertEquals(card, cards.getChildAt(0));
    }

    @Test
    public void repliesOfThePnrService() throws Exception {
        // Nine digits are one too few, and the screen must answer with the 10-digit message.
        check("452137689");
        assertTrue(OnlinePhone.showsSoon(screen, "PNR Should be a valid 10 digit number"));
        // A well-formed number that the service does not know adds no card.
        assertEquals(0, check("4521376891").getChildCount());
        assertTrue(OnlinePhone.showsSoon(screen, "PNR not generated yet or Invalid PNR!"));
        // the journey of two days ago: its train was cancelled, its chart made
        View card = check("6012345678").getChildAt(0);
        assertTrue(OnlinePhone.shows(card, "⚠ Your Train is Cancelled!"));
        assertTrue(OnlinePhone.shows(card, "Train Chart is prepared") && OnlinePhone.shows(card, "WL 4"));
        // a new typed PNR replaces the cards shown
        assertEquals(1, check("8234567012").getChildCount());
        assertTrue(OnlinePhone.shows(screen, "CNF/B1/12"));
    }

    @Test
    public void offlineOffersToAskBySms() throws Exception {
        // the phone's messaging app, its default for SMS
        ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.Main");
        // Registers a launcher activity for com.android.messaging and names that package the
        // default SMS app, so the screen can aim its SMS intent at it.
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(messaging);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(messaging, launcher);
        Settings.Secure.putString(screen.getContentResolver(), "sms_default_application", "com.android.messaging");
        // Names under .invalid never resolve, so every HTTPS request made through this proxy
        // fails.
        System.setProperty("https.proxyHost", "offline.invalid");
        check("4521376890");
        OnlinePhone.until(() -> OnlinePhone.dialogMessage() != null); // shown after the progress goes
        assertTrue(OnlinePhone.dialogMessage().startsWith("Your Internet is off."));
        // The first positive tap answers the Internet-off dialog; the second answers whichever
        // dialog shows last after it, and only then is the SMS intent checked.
        OnlinePhone.tap(AlertDialog.BUTTON_POSITIVE);
        OnlinePhone.tap(AlertDialog.BUTTON_POSITIVE);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.messaging", sms.getPackage());
        // The intent must carry the SMS MIME type, the number in the address extra and the
        // prefixed PNR in sms_body.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("+91 139", sms.getStringExtra("address"));
        assertEquals("PNR 4521376890", sms.getStringExtra("sms_body"));
    }

    /** The phone's SMS store (content://sms), answering in the order asked. */
    public static class SmsStore extends ContentProvider {
        /**
         * Created by create(null), so the table lives in memory and each provider instance starts
         * with an empty inbox.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms (body text, date integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("sms", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The keys of values must be table columns (body, date). The given uri is returned
            // rather than a uri for the new row.
            db.insert("sms", null, values);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting is a no-op that reports no rows removed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updating is a no-op that reports no rows changed.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any uri.
            return null;
        }
    }

    @Test
    public void pnrsReadFromTheSmsInboxOnceAllowed() throws Exception {
        // Registers SmsStore under the authority "sms", so Telephony.Sms.Inbox.CONTENT_URI
        // resolves to it.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        // The eight messages include a repeated PNR, a number of all zeros, a text with no number,
        // one with no digits at all and a PNR the service does not know.
        String[] inbox = {"Booked PNR 4521376890 Trn 12657 MAS-SBC", "PNR: 8234567012, TRAIN 16022", "Hello",
                "Your PNR 0000000000 is void", "PNR status: send PNR and the number to 139", "PNR 1111111111 booked",
                "PNR 6012345678 WL", "Booked PNR 4521376890 Trn 12657 MAS-SBC"};
        for (int i = 0; i < inbox.length; i++) {
            ContentValues sms = new ContentValues();
            sms.put("body", inbox[i]);
            // date rises with position, from 0 to 7, giving each message a distinct key for
            // sorting.
            sms.put("date", i);
            screen.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        }
        screen.findViewById(R.id.sst).performClick();
        // The first tap must not read the inbox; it only asks for permission through a dialog.
        assertEquals("Permission required to fetch PNR Status from your sms", OnlinePhone.dialogMessage());
        OnlinePhone.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen).grantPermissions(Manifest.permission.READ_SMS);
        // Robolectric does not deliver the permission result itself, so the test grants READ_SMS
        // and then calls onRequestPermissionsResult with request code 1 and grant result 0, which
        // is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_SMS}, new int[]{0});
        OnlinePhone.fetched();

        // one card each for the three PNRs the service knows; no snackbar for the unknown one
        LinearLayout cards = screen.findViewById(R.id.lscontainer);
        // 4521376890 appears twice in the inbox yet must produce a single card.
        assertEquals(3, cards.getChildCount());
        for (String number : new String[]{"4521376890", "8234567012", "6012345678"}) {
            assertTrue(OnlinePhone.shows(cards, "PNR:   " + number));
        }
        assertFalse(OnlinePhone.shows(screen, "Invalid PNR"));
    }
}
