package com.solrodex.train;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app on the phone stand-in (Robolectric) as a phone's home screen does: the launcher
 * activity, then every activity that it starts. -Dtap=id1,id2 taps the views with those ids, one
 * after the other, on the screen that shows. Prints which screen and dialog show and saves the
 * screen's picture in target/screen.png, and prints the notifications. The stand-ins for the
 * app's servers (stubs/) serve it.
 *   mvn -q test -Dtest=StartApp -Dtap=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        stubs.Servers.start();
        // The same action and category that a phone's home screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), launcher.class.getName());
        Activity screen = follow(Robolectric.buildActivity(launcher.class, intent).setup().get());
        // An unset property splits into one empty string, which isEmpty skips.
        for (String id : System.getProperty("tap", "").split(",")) {
            if (!id.isEmpty()) {
                System.out.println("Tap: " + id);
                // An id name missing from the app's resources gives 0 from getIdentifier.
                screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName())).performClick();
                screen = follow(screen);
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog already dismissed, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        for (android.app.Notification shown : shadowOf(screen.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + shadowOf(shown).getContentText());
        }
        View view = screen.getWindow().getDecorView();
        // The qualifiers give 360 x 640 dp at xhdpi (x2), so 720 x 1280 px. createBitmap throws if
        // the window was never laid out (zero size).
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // The path is relative to the working directory, the module's root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /** Lets the screen's work run, then opens each activity that it starts, as the phone does. */
    static Activity follow(Activity screen) throws Exception {
        settle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component, such as a store link, are printed and skipped. The loop
            // still drains the rest.
            if (next.getComponent() == null) {
                System.out.println("Started outside the app: " + next);
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The last activity started becomes the screen that is returned.
            screen = Robolectric.buildActivity(type, next).setup().get();
            settle();
        }
        return screen;
    }

    /** Runs the main looper for 3 s and on (up to 30 s) while the app's AsyncTasks are busy. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // 30 rounds of 100 ms give 3 s at least. It goes on to 300 rounds (30 s) while a pool task
        // runs or the main looper has work. The sleep lets background threads post their results.
        for (int i = 0; i < 30 || (i < 300 && (tasks.getActiveCount() > 0
                || !shadowOf(Looper.getMainLooper()).isIdle())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
