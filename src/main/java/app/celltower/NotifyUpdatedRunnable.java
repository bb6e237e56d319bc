/*
 * Runs on the UI thread after a successful download. It records the new version date, closes the
 * progress dialog when one was shown, and posts a notification that opens Home when tapped. On
 * Android O and later it first creates the high-importance channel the notification belongs to.
 */
package app.celltower;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.solrodex.train.Home;
import com.solrodex.train.R;

public class NotifyUpdatedRunnable implements Runnable {
    public final String dbVersion;
    public final DbUpdateTask task;

    public NotifyUpdatedRunnable(DbUpdateTask task, String dbVersion) {
        this.task = task;
        this.dbVersion = dbVersion;
    }

    @Override
    public void run() {
        // Stores the part after the first comma of the reply, which DbUpdateTask already parsed,
        // so the next check compares against this date.
        TimeUtils.setPreference(task.activity, "dbupdt", dbVersion.split(",")[1]);
        if (task.showProgress)
            task.dialog.dismiss();
        String NOTIFICATION_CHANNEL_ID = "10001";
        Context context = task.activity;
        Intent notificationIntent = new Intent(context, Home.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // replaces its extras.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // The one-argument builder has no channel; on O and later setChannelId below supplies it.
        NotificationCompat.Builder dBuilder = new NotificationCompat.Builder(context);

        Uri defaultSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        dBuilder.setSmallIcon(R.mipmap.icontransp);
        dBuilder.setContentTitle("Spot My Train");
        dBuilder.setContentText("Latest Time Table Updated Successfully");
        dBuilder.setAutoCancel(false);
        dBuilder.setSound(defaultSoundUri); // sets the stream type to -1 and the audio attributes

        dBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. Creating a channel whose id already
        // exists keeps its first importance, lights and vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME",
                    importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The values are millisecond timings that alternate between off and on, starting with
            // a 100 ms pause.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            dBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // With the fixed id 0, a later update replaces this notification rather than adding
        // another.
        notificationManager.notify(0, dBuilder.build());
        System.out.println("created notificaton: " + "Latest Time Table Updated Successfully");

    }
}
