/*
 * Robolectric tests of train search and of the history of viewed trains. The first test walks the
 * real screen path: launcher, intro, Home and then search. Typing a name fills the suggestion
 * popup, and picking the one match starts the train screen with the train number. Viewing that
 * train adds it to the history, which the next search screen lists, opens from and clears after
 * confirmation. The second test seeds eleven history entries and checks that only the ten newest
 * show, with a revisited train moved to the top once.
 */
package com.solrodex.train;

import static com.solrodex.train.TrainScreenTest.open;
import static com.solrodex.train.TrainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.List;

import app.celltower.TimeUtils;

/** Job 4: find a train, and the history of viewed trains (the suggestion list shows with native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrainSearchTest {
    /**
     * The Robolectric application, used to read the intents the app starts and the preferences it
     * saves.
     */
    final Application app = RuntimeEnvironment.getApplication();

    static search openSearch(Intent intent) throws Exception {
        // AutoCompleteTextView shows its drop-down only while the view has both focus and window
        // focus, so window focus is given here.
        return Robolectric.buildActivity(search.class, intent).setup().windowFocusChanged(true).get();
    }

    /** The history rows' texts, top first (every other child is a separator). */
    static List<String> history(search screen) {
        LinearLayout his = screen.findViewById(R.id.his);
        List<String> rows = new ArrayList<>();
        // Starting at child 1 and stepping by 2 skips the separators, which sit at even positions.
        // No children, or one, gives an empty list.
        for (int i = 1; i < his.getChildCount(); i += 2) rows.add(text(his.getChildAt(i), R.id.co).trim());
        return rows;
    }

    @After
    public void noCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void pickASuggestionThenFindItInHistoryAndClearIt() throws Exception {
        Activity intro = StartApp.follow(Robolectric.buildActivity(launcher.class).setup().get());
        intro.findViewById(R.id.startapp).performClick();
        // Home is reached from the intro's start button, the same way a user gets there.
        Home home = (Home) StartApp.follow(intro);
        home.findViewById(R.id.findtrs).performClick();
        search screen = openSearch(shadowOf(app).getNextStartedActivity());
        AutoCompleteTextView box = screen.findViewById(R.id.search_view);
        // Focus is needed for the filter results to open the suggestion popup.
        box.requestFocus();
        // The lower-case query still finds exactly one train, the Kaveri Express.
        box.setText("kaveri");
        StartApp.settle();
        ListPopupWindow suggestions = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(1, suggestions.getListView().getCount());
        suggestions.getListView().getChildAt(0).performClick();
        Intent picked = shadowOf(app).getNextStartedActivity();
        assertEquals("16022", picked.getStringExtra("trno"));
        // The pick is also saved under "trno", the key the crash restart in TrainScreenTest relies
        // on.
        assertEquals("16022", TimeUtils.getPreference(app, "trno"));
        assertTrue(screen.isFinishing());
        // Opening and closing the picked train writes it to the history read by the next search
        // screen.
        open(picked).pause().stop().destroy();

        home.findViewById(R.id.findtrs).performClick();
        screen = openSearch(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("16022    Mysuru - Chennai Central Kaveri Express"), history(screen));
        ((LinearLayout) screen.findViewById(R.id.his)).getChildAt(1).findViewById(R.id.co).performClick();
        assertEquals("16022", shadowOf(app).getNextStartedActivity().getStringExtra("trno"));

        screen.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.his).getVisibility());
        screen.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.his).getVisibility());
        assertNull(TimeUtils.getPreference(app, "history"));
        box = screen.findViewById(R.id.search_view);
        // Focus loss is simulated by calling the listener directly; with the box unfocused, the
        // clear button hides.
        box.getOnFocusChangeListener().onFocusChange(box, false); // the box loses focus
        assertEquals(View.GONE, screen.findViewById(R.id.fab).getVisibility());
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void historyShowsTheTenNewestOnceEach() throws Exception {
        TrainScreenTest.firstRun();
        StringBuilder older = new StringBuilder("12657    Chennai Central - KSR Bengaluru Mail");
        // Adds ten entries, "90000    Old 1" up to "90009    Old 10", after 12657, giving eleven
        // in all, oldest first.
        for (int i = 1; i <= 10; i++) older.append(",9000").append(i - 1).append("    Old ").append(i);
        TimeUtils.setPreference(app, "history", older.toString());
        // viewing a train already in the history moves it to the top
        open(new Intent(app, oldoptscroll.class).putExtra("trno", "12657"));
        List<String> rows = history(openSearch(new Intent(app, search.class)));
        assertEquals(10, rows.size());
        assertEquals("12657    Chennai Central - KSR Bengaluru Mail", rows.get(0));
        assertEquals("90009    Old 10", rows.get(1));
        // The ten rows run from 12657 through Old 10 down to Old 2, newest first. Old 1 falls off,
        // and 12657 shows only once.
        assertEquals("90001    Old 2", rows.get(9));
    }
}
