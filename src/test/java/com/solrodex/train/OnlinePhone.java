package com.solrodex.train;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.TimeZone;

import app.celltower.TrainDatabase;

/**
 * For the Online tests: the phone's clock, its databases as the first run leaves them, and what its
 * screen shows. The stand-in servers (stubs/) run on the same clock, so setting the phone's time
 * zone decides which trains are due and how far each journey has got.
 */
class OnlinePhone {
    /**
     * The zone in force before the first clockAt; null while the clock is not moved.
     */
    static TimeZone original;

    /** Sets the time zone so that the clock shows hour:minute now (within a minute). */
    static void clockAt(int hour, int minute) {
        // Only the first call records the zone, so clockBack restores the real one even after
        // several clockAt calls.
        if (original == null) {
            original = TimeZone.getDefault();
        }
        // Minutes since midnight UTC, with seconds dropped, hence "within a minute".
        long now = Math.floorMod(System.currentTimeMillis() / 60000, 1440);
        // Example: at 21:30 UTC (1290) for 03:00 (180), (180 - 1290) mod 1440 = 330, giving
        // GMT+05:30.
        int offset = (int) Math.floorMod(hour * 60 + minute - now, 1440);
        // Keeps the offset within -11:59 to +12:00. At 05:00 UTC for 03:00, 1320 becomes -120,
        // giving GMT-02:00.
        offset = offset > 720 ? offset - 1440 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    static void clockBack() {
        if (original != null) {
            TimeZone.setDefault(original);
            original = null;
        }
    }

    /** The databases as the first run copies and extracts them (intro). */
    static void databases() throws Exception {
        new TrainDatabase(RuntimeEnvironment.getApplication()).copyAssetToFiles("stdb.db");
        new TrainDatabase(RuntimeEnvironment.getApplication()).copyAssetToFiles("app.bin");
        // Extracts from app.bin, so it must follow the copy above.
        TrainDatabase.extractArchiveIfMissing("app.bin", "minfile.db");
    }

    /** Runs the main looper until the app's background work has made shown hold (20 s at most). */
    static void until(java.util.function.BooleanSupplier shown) throws InterruptedException {
        // 200 rounds of 0.1 s make the 20 s. The sleep lets background threads run, and the idle
        // runs what they post to the main thread.
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Runs anything posted once shown holds. A timeout returns without failing, so callers
        // assert afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Lets the clock run on by span at most, in steps of 0.1 s so that nothing shown for a while is
     * missed, until the app's background work has made shown hold; then waits as until does.
     */
    static void until(java.time.Duration span, java.util.function.BooleanSupplier shown) throws InterruptedException {
        for (long ms = 0; ms < span.toMillis() && !shown.getAsBoolean(); ms += 100) {
            // idleFor moves the paused main looper's clock on, firing delayed posts such as
            // timers.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        until(shown);
    }

    /** Waits until no "Fetching ..." progress dialog shows any more. */
    static void fetched() throws InterruptedException {
        // Also holds at once when no progress dialog has been shown yet.
        until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
    }

    /** Whether a text view under root (a screen, a snackbar) shows text. */
    static boolean shows(View root, String text) {
        // Matches any text view whose text contains text, not only an equal one.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    /** Whether the screen comes to show text; a snackbar shows only once the one before it has gone. */
    static boolean showsSoon(Activity screen, String text) throws InterruptedException {
        until(() -> shows(screen, text));
        return shows(screen, text);
    }

    /** The message of the dialog showing last, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Also null for a dismissed dialog or one without a message view.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps a button of the dialog showing last. */
    static void tap(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the button's handler posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Saves the screen's picture when the run asks for it (-Dpicture=file.png). */
    static void picture(Activity screen, String name) throws Exception {
        // The property is compared with name: -Dpicture=livestn writes target/livestn.png.
        if (!System.getProperty("picture", "").equals(name)) {
            return;
        }
        View view = screen.getWindow().getDecorView();
        // The window must be laid out first, since a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
