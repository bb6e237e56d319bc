/*
 * Static helpers shared across the app: styled snackbars, location settings and permission checks,
 * conversion of clock times between 12- and 24-hour text, distance between coordinates, file
 * download and removal, and string preferences. The "ampm" preference being null selects 12-hour
 * text. checkForDbUpdate builds a progress dialog and creates a DbUpdateTask. The BackgroundTask
 * base of that task queues an AsyncTask from the main looper, so runInBackground runs on a worker
 * thread and onFinished runs back on the main thread. SwipeTouchListener attaches itself to a view
 * and maps flings to four swipe hooks; of these, only the right swipe acts.
 */
package app.celltower;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.ResolvableApiException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;

import app.util.AppContextProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class TimeUtils {


    /**
     * Shows a bold, red snackbar. setDuration(3000) overrides LENGTH_LONG. When isOnFab is true,
     * the snackbar is anchored so it appears above the given view.
     */
    public static void showSnackbar(boolean isOnFab, View view, String message) {
        Snackbar snackbar =  Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        // With a null listener the action button stays hidden, so the "Action" label never
        // appears.
        snackbar.setAction("Action", null);
        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        snackbar.setDuration(3000);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTypeface(null, Typeface.BOLD);
        snackbar.setBackgroundTint(view.getContext().getResources().getColor(R.color.red));
        androidx.core.view.ViewCompat.setElevation(snackbar.getView(), 3);
        if(isOnFab)
            snackbar.setAnchorView(view);
        snackbar.show();
    }


    /**
     * Works like showSnackbar, but the snackbar is orange, raised higher, and stretched across the
     * bottom with no margins.
     */
    public static void showWarningSnackbar(View view, String message, boolean onFab){
        Snackbar snackbar =  Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snackbar.setAction("Action", null);
        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        snackbar.setDuration(3000);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTypeface(null, Typeface.BOLD);
        snackbar.setBackgroundTint(Color.parseColor("#FF8C00"));
        androidx.core.view.ViewCompat.setElevation(snackbar.getView(), 6);
        // The cast requires the snackbar's parent to give it FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.setMargins(0, 0, 0, 0);
        snackbar.getView().setLayoutParams(params);
        if(onFab)
            snackbar.setAnchorView(view);
        snackbar.show();
    }

    /**
     * Used for timetable version dates, both in the server reply and in the "dbupdt" preference.
     * Month names follow the device's default locale.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
    public static Handler mainHandler;

    /**
     * Asks whether current device settings
     * meet a request for high-accuracy updates every 30 s (fastest 5 s). If the settings need
     * changing, the system resolution dialog is started with request code 1.
     */
    public static void checkLocationSettings(Activity a) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30*1000);
        mLocationRequest.setFastestInterval(5*1000);
        // setAlwaysShow(true) requests the settings dialog without a "never" choice.
        LocationSettingsRequest dr = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
                .setAlwaysShow(true).build();
        // Only failures are handled, since a successful check needs no action. The resolution
        // result comes back to the activity with request code 1.
        LocationServices.getSettingsClient(a).checkLocationSettings(dr).addOnFailureListener(e -> {
            // resolution required: let the user fix the location settings
            if (e instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException) e).startResolutionForResult(a, 1);
                } catch (IntentSender.SendIntentException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds offset minutes (negative values go back) to a clock time in the user's chosen format
     * and returns it in that format without a leading zero. "Start" and "End" give an empty
     * string. Text that does not match the format throws ParseException to the caller. Example in
     * 24-hour mode: "23:50" with 20 becomes "00:10", then "0:10".
     */
    public static String offsetTime(String time, int offset) throws ParseException {
        if(time.equals("Start") || time.equals("End"))
            return "";
        SimpleDateFormat sdf;
        if(TimeUtils.getPreference(AppContextProvider.getContext(), "ampm") == null)
            sdf = new SimpleDateFormat("h:mm a");
        else
            sdf = new SimpleDateFormat("HH:mm");
        Date d = sdf.parse(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.MINUTE, offset);
        String s = sdf.format(calendar.getTime());
        System.out.println(s);
        return s.startsWith("0") ? s.substring(1) : s;
    }

    /**
     * Turns stored 24-hour "HH:mm" text into 12-hour "h:mm a", for example "17:05" into "5:05 PM"
     * (AM/PM text follows the locale). When "ampm" is set, the text is returned unchanged.
     */
    public static String formatTimeForDisplay(String time) {
        if(TimeUtils.getPreference(AppContextProvider.getContext(), "ampm") != null)
            return time;
        SimpleDateFormat tim = new SimpleDateFormat("h:mm a");
        SimpleDateFormat tim2 = new SimpleDateFormat("HH:mm");
        Date t = null;
        try {
            t = tim2.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tim.format(t);
    }

    /**
     * Removes four fixed database files from the private "filesdir" directory. Files that are
     * absent are skipped, and getDir creates the directory if it is missing.
     */
    public static void deleteOldDatabases(Context context){
        final String FILESDIR = "filesdir";
        String filepath = context.getDir(FILESDIR, Context.MODE_PRIVATE) + "/itrains.db";
        File file = new File(filepath);
        if(file.exists())
            file.delete();
        filepath = context.getDir(FILESDIR, Context.MODE_PRIVATE) + "/ztrains.db";
        file = new File(filepath);
        if(file.exists())
            file.delete();
        filepath = context.getDir(FILESDIR, Context.MODE_PRIVATE) + "/trains.db";
        file = new File(filepath);
        if(file.exists())
            file.delete();
        filepath = context.getDir(FILESDIR, Context.MODE_PRIVATE) + "/stdb.db";
        file = new File(filepath);
        if(file.exists())
            file.delete();
    }

    // Great-circle distance between two coordinates, returned in kilometres.
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        }
        else {
            double theta = lon1 - lon2;
            // Spherical law of cosines: the cosine of the central angle between the two points.
            double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
            // Rounding can push dist just above 1 for nearby points, so it is capped at 1 to keep
            // acos from returning NaN.
            dist = Math.acos(Math.min(dist, 1));
            dist = Math.toDegrees(dist);
            // Each degree of arc is 60 nautical miles, and multiplying by 1.1515 turns that into
            // statute miles.
            dist = dist * 60 * 1.1515;
            // Miles to kilometres; for example, 1 degree of arc gives 60 × 1.1515 × 1.609344 ≈
            // 111.19 km.
            dist = dist * 1.609344;
            return dist;
        }
    }
    /**
     * Streams the URL's body into filesdir/filename, replacing any existing file, and returns that
     * file. Connecting may take up to 10 s and each read may wait up to 5 s. A timeout reaches the
     * caller as an IOException.
     */
    public static File downloadFile(Activity a, String filename, String url)
            throws IOException {
        URL dwurl = new URL(url);
        System.out.println("download url: " + url);
        URLConnection conn = dwurl.openConnection();
        conn.setReadTimeout(5*1000);
        conn.setConnectTimeout(10*1000);
        int count;
        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is, 5 * 1024);
        final String FILESDIR = "filesdir";
        File file = new File(a.getDir(FILESDIR, Context.MODE_PRIVATE) + "/" + filename);
        if(file.exists())
            file.delete();
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        byte data[] = new byte[5 * 1024];
        // read returns -1 at end of stream. Only count bytes are written each time, because the
        // last chunk is usually shorter than 5 KB.
        while((count = bis.read(data)) != -1){
            fos.write(data, 0, count);
        }
        fos.flush();
        fos.close();
        bis.close();
        return file;
    }

    /**
     * One foreground colour span covers the whole text. EXCLUSIVE_EXCLUSIVE means text inserted
     * later at either end does not take the colour.
     */
    public static Spannable colorText(String text, int color){
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0,
                spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static boolean isGpsEnabled(Activity act) {
        // The location service is asked, as the providers setting is unset or empty on newer
        // platform versions.
        LocationManager manager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so a device with just network location enabled gives
        // false.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;
        else
            return false;
    }

    /**
     * True only when both coarse and fine location are granted.
     */
    public static boolean hasLocationPermission(Activity act){
        return (androidx.core.content.ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Can be called from a worker thread; the message and the neutral flag go to a TooltipTask run
     * on the activity's UI thread.
     */
    public static void showMessageOnUiThread(Activity ctx, String message, boolean neutral){
        ctx.runOnUiThread(new TooltipTask(ctx, message, neutral));
    }

    /**
     * commit writes synchronously before returning; its boolean result is ignored.
     */
    public static void removePreference(Context c, String key){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = p.edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * Returns null for an unset key, and callers use that null as a flag, as with "ampm" and
     * "dbupdt".
     */
    public static String getPreference(Context c, String key){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = p.edit();
        String value = p.getString(key, null);
        return value;
    }

    public static void setPreference(Context c, String key, String value){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Builds a non-cancelable progress dialog with a green custom title and starts the update
     * check. The dialog is shown only with showProgress, but it is passed either way. The
     * runnables later dismiss it, or make it cancelable after an error.
     */
    public static void checkForDbUpdate(Activity activity, boolean showProgress){
        ProgressDialog progressDialog = new ProgressDialog(activity, R.style.alert);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.alert, null);
        final MaterialTextView status = layout.findViewById(R.id.alert);
        status.setTextColor(activity.getResources().getColor(android.R.color.white));
        layout.setBackgroundColor(activity.getResources().getColor(R.color.green));
        progressDialog.setCustomTitle(layout);
        progressDialog.setCancelable(false);
        if(showProgress) {
            progressDialog.show();
            status.setText("Checking for New Timetable...");
        }
        TimeUtils timeUtils = new TimeUtils();
        // The object is not kept, because creating it is what starts the work through the
        // BackgroundTask constructor.
        new DbUpdateTask(timeUtils, activity, showProgress, progressDialog, status, layout);
    }


    /**
     * As an inner class, each task holds a TimeUtils instance. Subclasses supply runInBackground,
     * and onFinished runs on the main thread after runInBackground returns.
     */
    public abstract class BackgroundTask{

        public abstract void runInBackground();

        public void onFinished() {
        }

        // Starts the work once the task is created: on the main thread's next turn, after a
        // subclass's constructor has set the fields that runInBackground reads.
        public BackgroundTask() {
            UpdateTaskRunner updateTaskRunner = new UpdateTaskRunner();
            // AsyncTask.execute must be called on the main thread, and posting to the main looper
            // meets that even when the task is built elsewhere. Tasks started with execute share
            // one serial executor, so they run one after another.
            new Handler(Looper.getMainLooper()).post(updateTaskRunner::execute);
        }

        public class UpdateTaskRunner extends AsyncTask<Void, Void, Void> {
            @Override
            public Void doInBackground(Void... voids) {
                runInBackground();
                return null;
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public void onPostExecute(Void aVoid) {
                onFinished();
                super.onPostExecute(aVoid);
            }
        }
    }
    


    /**
     * The constructor registers the listener on the view, and every touch event goes to a
     * GestureDetector. The left, top and bottom hooks are empty and can be overridden.
     */
    public static class SwipeTouchListener implements View.OnTouchListener {

        public final GestureDetector gestureDetector;
        /**
         * This is the view given to the swipe hooks and clicked on a single tap; onTouch's
         * parameter of the same name is a separate variable.
         */
        public View v;

        public SwipeTouchListener(Context ctx, View view) {
            gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
            view.setOnTouchListener(this);
            this.v = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result decides whether the event is consumed.
            return gestureDetector.onTouchEvent(event);
        }

        public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Distance is in pixels and velocity in pixels per second, as GestureDetector reports
             * them. A fling must exceed both along its dominant axis.
             */
            private final int SWIPE_THRESHOLD = 100;
            private final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                // Consuming the down event is needed for the detector to receive the later move
                // and up events that form a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // The axis with the larger movement decides. For example, dx=150, dy=-40,
                    // vx=800 is a right swipe, while dx=-90 is under the threshold and does
                    // nothing.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                onSwipeRight(v);
                                // Only a right swipe reports the fling as handled; the other
                                // directions return false.
                                result = true;
                            } else {
                                onSwipeLeft(v);
                            }
                        }
                    } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom(v);
                        } else {
                            onSwipeTop(v);
                        }
                    }

                } catch (Exception exception) {
                    // On newer platforms e1 can be null when the down event is unavailable; the
                    // exception is logged and false is returned.
                    exception.printStackTrace();
                }
                return result;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The listener consumes the down event, so the view's own click handling never
                // runs; a confirmed single tap fires the click here instead.
                v.performClick();
                return super.onSingleTapConfirmed(e);
            }
        }

        // Removes the view and offers to put it back.
        public void onSwipeRight(View v) {
            ViewGroup v2 = (ViewGroup) v.getParent();
            // A view that is already detached has no parent and is left alone.
            if (v2 != null) {
                v2.removeView(v);
                Snackbar snackbar = Snackbar
                        .make(v2, "Undo remove?", 4500);
                snackbar.setAction("YES", new AddViewClick(this, v2, v));
                snackbar.show();
            }
        }
        public void onSwipeLeft(View v) { }
        public void onSwipeTop(View v) { }
        public void onSwipeBottom(View v) { }

    }

}
