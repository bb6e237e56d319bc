package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.celltower.TimeUtils;

/** Jobs 13 (settings) and 16 (drawer and the rest of Home). */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next started activity off the queue; null when none is left.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Puts a mail app on the phone, one that answers mailto: links. */
    static void installMailApp(Application app) {
        // The mail item's intent is read from inside a chooser, so a mailto: handler is installed
        // first.
        ComponentName mailApp = new ComponentName("org.mail", "org.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
    }

    String trainScreen() throws Exception {
        // Opens train 12657 and returns its texts joined by "|".
        Intent intent = new Intent(app, oldoptscroll.class).putExtra("trno", "12657");
        oldoptscroll train = Robolectric.buildActivity(oldoptscroll.class, intent).setup().get();
        StartApp.settle();
        return HomeTrainsTest.texts(train.getWindow().getDecorView());
    }

    @Test
    public void settingsSwitchesChangeThePreferencesAndTheTimesShown() throws Exception {
        Home home = HomeTrainsTest.home();
        ((NavigationView) home.findViewById(R.id.nav)).getMenu().performIdentifierAction(R.id.sett, 0);
        settings screen = Robolectric.buildActivity(settings.class, started()).setup().get();
        SwitchMaterial ampm = screen.findViewById(R.id.amsw), auto = screen.findViewById(R.id.upamsw);
        // With no preferences stored, both switches start checked.
        assertTrue(ampm.isChecked() && auto.isChecked());
        // 12657 leaves at 22:40, shown as "10:40 PM" while the am/pm switch is on.
        assertTrue(trainScreen().contains("|10:40 PM|"));

        ampm.performClick();
        auto.performClick();
        // Turning a switch off stores "no".
        assertEquals("no", TimeUtils.getPreference(app, "ampm"));
        assertEquals("no", TimeUtils.getPreference(app, "auto"));
        String times = trainScreen();
        assertTrue(times.contains("|22:40|") && !times.contains(" PM|"));

        ampm.performClick();
        // Turning it back on removes the preference rather than storing "yes".
        assertNull(TimeUtils.getPreference(app, "ampm"));
        // A fresh settings screen shows the stored state: am/pm on, auto still off.
        screen = Robolectric.buildActivity(settings.class).setup().get();
        assertTrue(((SwitchMaterial) screen.findViewById(R.id.amsw)).isChecked());
        assertFalse(((SwitchMaterial) screen.findViewById(R.id.upamsw)).isChecked());
    }

    @Test
    public void drawerButtonsAndBack() throws Exception {
        // The drawer shows this stored value after "Timetable last synced on ".
        TimeUtils.setPreference(app, "dbupdt", "01 Jan 2024 10:00");
        TimeUtils.setPreference(app, "auto", "no");
        Home home = HomeTrainsTest.home();
        DrawerLayout drawer = home.findViewById(R.id.drawerlay);
        home.findViewById(R.id.drawer).performClick();
        for (int frame = 0; frame < 50; frame++) { // the frames that slide the drawer in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals("Timetable last synced on 01 Jan 2024 10:00", ((TextView) home.findViewById(R.id.updt)).getText().toString());

        NavigationView nav = home.findViewById(R.id.nav);
        nav.getMenu().performIdentifierAction(R.id.rate, 0);
        Intent store = started();
        // Rate opens the store's details link for this package, in the store app's package.
        assertEquals("market://details?id=com.solrodex.train com.android.vending", store.getData() + " " + store.getPackage());
        nav.getMenu().performIdentifierAction(R.id.share, 0);
        Intent share = started();
        assertTrue(share.getAction().equals(Intent.ACTION_SEND) && share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.solrodex.train"));
        installMailApp(app);
        nav.getMenu().performIdentifierAction(R.id.mail, 0);
        // The started intent is a chooser; the mail intent is its EXTRA_INTENT, with "@" encoded
        // as %40.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback%40apps.example?subject=feedback%20for%20SMT%20v40&body=", mail.getDataString());

        // Parallel arrays: each button id opens the screen at the same index.
        String[] buttons = {"findtrs", "ls", "pnr", "stats"}, screens = {".search", ".livestn", ".pnr", ".stats"};
        for (int i = 0; i < buttons.length; i++) {
            // Ids are looked up by name at run time.
            home.findViewById(home.getResources().getIdentifier(buttons[i], "id", home.getPackageName())).performClick();
            Intent screen = started();
            assertEquals(screens[i], screen.getComponent().getShortClassName());
        }
        home.findViewById(R.id.web).performClick();
        Intent web = started();
        assertEquals(".web https://www.irctc.co.in/online-charts/", web.getComponent().getShortClassName() + " " + web.getStringExtra("url"));
        home.findViewById(R.id.comingsoon).performClick();
        assertTrue(HomeTrainsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Coming Soon...."));

        // While "rated" is unset, back shows the rate dialog. Accepting opens the store and stores
        // "yes", so the next back goes straight to the home screen.
        home.onBackPressed();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(HomeTrainsTest.texts(rate.getWindow().getDecorView()).contains("Rate Us|"));
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.vending", started().getPackage());
        assertEquals("yes", TimeUtils.getPreference(app, "rated"));
        home.onBackPressed();
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));

        // last: the night mode is shared by every activity of the run, and they are all recreated;
        // back to the launcher's mode, or a later launcher recreates them (settings writes "auto")
        nav.getMenu().performIdentifierAction(R.id.themetoggle, 0);
        // The toggle sets night mode on for every activity of the run.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
