package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.celltower.TimeUtils;

/** Job 1: first run and app update. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory where the tests expect stdb.db, minfile.db and app.bin.
     */
    final File files = app.getDir("filesdir", Context.MODE_PRIVATE);

    /**
     * Takes the next started activity off the queue and fails unless it is expected, so each call
     * checks the following start.
     */
    Intent nextStarted(Class<?> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstRunCopiesTheDatabasesAndStartOpensHome() throws Exception {
        Robolectric.buildActivity(launcher.class).setup();
        // intro is built from the intent the launcher started, as the real flow would.
        intro screen = Robolectric.buildActivity(intro.class, nextStarted(intro.class)).setup().get();
        StartApp.settle();
        assertTrue(new File(files, "stdb.db").length() > 0);
        assertTrue(new File(files, "minfile.db").length() > 0);
        // "init40" set to "done" marks the copy finished for this version.
        assertEquals("done", TimeUtils.getPreference(app, "init40"));

        screen.findViewById(R.id.startapp).performClick();
        Home home = Robolectric.buildActivity(Home.class, nextStarted(Home.class)).setup().get();
        ListAdapter suggestions = ((MaterialAutoCompleteTextView) home.findViewById(R.id.src)).getAdapter();
        // Six suggestions show before anything is typed.
        assertEquals(6, suggestions.getCount());
        // Each suggestion is a name, four spaces, an upper-case code and a trailing space.
        assertTrue(suggestions.getItem(0).toString().matches(".+    [A-Z]+ "));
    }

    @Test
    public void aDamagedArchiveEndsTheCopyAfterAFewTries() throws Exception {
        // A damaged archive is put in place before the first run; the copy must still end and mark
        // itself done.
        try (FileWriter damaged = new FileWriter(new File(files, "app.bin"))) {
            damaged.write("damaged");
        }
        Robolectric.buildActivity(launcher.class).setup();
        Robolectric.buildActivity(intro.class, nextStarted(intro.class)).setup();
        StartApp.settle();
        assertEquals("done", TimeUtils.getPreference(app, "init40"));
        // and so does an update's
        TimeUtils.setPreference(app, "init", "done");
        TimeUtils.removePreference(app, "init40");
        Robolectric.buildActivity(launcher.class).setup();
        StartApp.settle();
        assertEquals("done", TimeUtils.getPreference(app, "init40"));
    }

    @Test
    public void aNewVersionCodeCopiesTheDatabasesAgain() throws Exception {
        TimeUtils.setPreference(app, "init", "done");
        TimeUtils.setPreference(app, "init39", "done");
        File stdb = new File(files, "stdb.db");
        // "old" is three bytes, so a length over 3 shows the file was copied again.
        try (FileWriter old = new FileWriter(stdb)) {
            old.write("old");
        }
        Robolectric.buildActivity(launcher.class).setup();
        StartApp.settle();
        assertTrue(stdb.length() > 3);
        assertEquals("done", TimeUtils.getPreference(app, "init40"));
        // After the copy the launcher moves on to Home.
        nextStarted(Home.class);
    }
}
