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

import c.b.a.a.c.j.k.j2;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.location.LocationRequest;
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

/**
 * Static helpers for snackbars, location settings, time strings, preferences, file download and
 * the timetable update check; most methods need a live Activity or View.
 */
public class TimeUtils {


    /**
     * Shows a red, bold error snackbar for 3000 ms; when isOnFab is true the snackbar is anchored
     * to the given view instead of the bottom edge.
     */
    public static void showSnackbar(boolean isOnFab, View view, String message) {
        Snackbar snackbar =  Snackbar.l(view, message, 0);
        snackbar.m("Action", null);
        snackbar.g.setAnimationMode(1);
        snackbar.i = 3000;
        TextView tv = snackbar.g.findViewById(R.id.snackbar_text);
        tv.setTypeface(null, Typeface.BOLD);
        snackbar.n(view.getContext().getResources().getColor(R.color.red));
        b.h.j.r.P(snackbar.g, 3);
        if(isOnFab)
            snackbar.g(view);
        snackbar.o();
    }


    /**
     * Same as showSnackbar but orange, and forced to span the full width at the bottom with no
     * margins.
     */
    public static void showWarningSnackbar(View view, String message, boolean onFab){
        Snackbar snackbar =  Snackbar.l(view, message, 0);
        snackbar.m("Action", null);
        snackbar.g.setAnimationMode(1);
        snackbar.i = 3000;
        TextView tv = snackbar.g.findViewById(R.id.snackbar_text);
        tv.setTypeface(null, Typeface.BOLD);
        snackbar.n(Color.parseColor("#FF8C00"));
        b.h.j.r.P(snackbar.g, 6);
        // The cast assumes the snackbar's parent lays it out with FrameLayout params; any other
        // parent type throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.g.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.setMargins(0, 0, 0, 0);
        snackbar.g.setLayoutParams(params);
        if(onFab)
            snackbar.g(view);
        snackbar.o();
    }

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
    public static Handler mainHandler;

    /**
     * Builds a location API client by hand, connects it, and asks whether current device settings
     * meet a request for high-accuracy updates every 30 s (fastest 5 s). If the settings need
     * changing, the system resolution dialog is started with request code 1.
     */
    public static void connectGoogleApi(Activity a) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.j = true;
        mLocationRequest.j(100);
        mLocationRequest.h(30*1000);
        mLocationRequest.g(5*1000);
        ArrayList<LocationRequest> requests = new ArrayList<>();
        requests.add(mLocationRequest);
        // Client for the location API, built step by step
        Set scopes = new HashSet<>();
        Set requiredScopes = new HashSet<>();
        b.e.a_2 optionalApis = new b.e.a_2<>();
        Map apis = new b.e.a_2<>();
        Object availabilityLock = c.b.a.a.c.d_2.b_4;
        c.b.a.a.c.d_2 availability = c.b.a.a.c.d_2.c_4;
        c.b.a.a.c.j.a_2.a_3<c.b.a.a.g.b.a_2, c.b.a.a.g.a_2> signInClientBuilder = c.b.a.a.g.d_2.c_4;
        ArrayList<c.b.a.a.c.j.d_2.a_2> connectionCallbacks = new ArrayList<>();
        ArrayList<c.b.a.a.c.j.d_2.b_2> failedListeners = new ArrayList<>();
        Looper mainLooper = a.getMainLooper();
        String packageName = a.getPackageName();
        String name = a.getClass().getName();
        c.b.a.a.c.j.a_2 locationApi = c.b.a.a.f.c_2.a;
        c.b.a.a.b.a_2.g(locationApi, "Api must not be null");
        apis.put(locationApi, null);
        c.b.a.a.b.a_2.g(locationApi.a, "Base client builder must not be null");
        List emptyScopes = Collections.emptyList();
        requiredScopes.addAll(emptyScopes);
        scopes.addAll(emptyScopes);
        // Always passes here, because the location API was put into apis just above.
        c.b.a.a.b.a_2.b(!apis.isEmpty(), "must call addApi() to add at least one API");
        c.b.a.a.g.a_2 defaultSignInOptions = c.b.a.a.g.a_2.b;
        c.b.a.a.c.j.a_2<c.b.a.a.g.a_2> signInApi = c.b.a.a.g.d_2.e;
        c.b.a.a.g.a_2 signInOptions = apis.containsKey(signInApi) ? (c.b.a.a.g.a_2) apis.get(signInApi) : defaultSignInOptions;
        c.b.a.a.c.k.d_2 clientSettings = new c.b.a.a.c.k.d_2(null, scopes, optionalApis, 0, null, packageName, name, signInOptions);
        Map clientOptionalApis = clientSettings.d;
        b.e.a_2 apiOptionalFlags = new b.e.a_2<>();
        b.e.a_2 clients = new b.e.a_2<>();
        ArrayList<j2> callbackWrappers = new ArrayList<>();
        Iterator iterator = apis.keySet().iterator();
        c.b.a.a.c.j.a_2 signInModeApi = null;
        // Only one API that reports i() as true may be present; a second one throws
        // IllegalStateException naming both.
        while (iterator.hasNext()) {
            boolean isOptional = false;
            c.b.a.a.c.j.a_2 api = (c.b.a.a.c.j.a_2) iterator.next();
            Object options = apis.get(api);
            if (clientOptionalApis.get(api) != null) {
                isOptional = true;
            }
            apiOptionalFlags.put(api, isOptional);
            j2 callbackWrapper = new j2(api, isOptional);
            callbackWrappers.add(callbackWrapper);
            c.b.a.a.c.j.a_2.a_3 clientBuilder = api.a;
            c.b.a.a.b.a_2.f(clientBuilder);
            c.b.a.a.c.j.a_2.f apiClientInstance = clientBuilder.a(a, mainLooper, clientSettings, options, callbackWrapper, callbackWrapper);
            clients.put(api.b, apiClientInstance);
            if (apiClientInstance.i()) {
                if (signInModeApi == null) {
                    signInModeApi = api;
                    continue;
                }
                String apiName = api.c_4;
                String otherApiName = signInModeApi.c_4;
                // The 21 is the length of " cannot be used with ", so the builder is sized to fit
                // the whole message.
                int nameLength = String.valueOf(apiName).length() + 21;
                int capacity = String.valueOf(otherApiName).length() + nameLength;
                String s = new StringBuilder(capacity).append(apiName).append(" cannot be used with ").append(otherApiName).toString();
                throw new IllegalStateException(s);
            }
        }
        if (signInModeApi != null) {
            // Both scope sets stay empty here, so this check cannot throw.
            boolean equals = scopes.equals(requiredScopes);
            Object[] formatArgs = {signInModeApi.c_4};
            if (!equals) {
                String s = String.format("Must not set scopes in GoogleApiClient.Builder when using %s. Set account in GoogleSignInOptions.Builder instead.",
                        formatArgs);
                throw new IllegalStateException(s);
            }
        }
        int signInMode = c.b.a.a.c.j.k.j0.i(clients.values(), true);
        ReentrantLock lock = new ReentrantLock();
        c.b.a.a.c.j.k.j0 apiClient = new c.b.a.a.c.j.k.j0(a, lock, mainLooper, clientSettings, availability, signInClientBuilder,
                apiOptionalFlags, connectionCallbacks, failedListeners, clients, -1, signInMode, callbackWrappers);
        Set<c.b.a.a.c.j.d_2> allClients = c.b.a.a.c.j.d_2.a;
        // The global client set is shared, so additions are made under its own lock.
        synchronized (allClients) {
            allClients.add(apiClient);
        }
        // The client must be connecting before the settings check is queued on it.
        apiClient.e();
        c.b.a.a.f.d_2 dr = new c.b.a.a.f.d_2(requests,  true,
                false, null);
        BasePendingResult result = apiClient.h(new c.b.a.a.e.c.x(apiClient, dr));
        c.b.a.a.c.j.i res = r -> {
            Status status = ((c.b.a.a.f.e)r).b;
            switch (status.g){
                // resolution required: let the user fix the location settings
                case 6:
                    try {
                        PendingIntent resolution = status.i;
                        if (resolution != null) {
                            c.b.a.a.b.a_2.f(resolution);
                            // Request code 1 comes back to this activity's onActivityResult; any
                            // other status code is ignored.
                            a.startIntentSenderForResult(resolution.getIntentSender(), 1, null, 0, 0, 0);
                        }
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        };
        Object resultLock = result.b;
        // If the result is already available the callback runs right away; otherwise it is stored
        // and called later. A cancelled result gets no callback.
        synchronized (resultLock) {
            c.b.a.a.b.a_2.i(!result.k, "Result has already been consumed.");
            c.b.a.a.b.a_2.i(true, "Cannot set callbacks if then() has been called.");
            boolean canceled;
            synchronized (result.b) {
                canceled = result.l;
            }
            if (!canceled) {
                if (result.d()) {
                    result.c_4.a(res, result.i());
                } else {
                    result.g = res;
                }
            }
        }
    }

    /**
     * Adds offset minutes (may be negative) to a clock string. "Start" and "End" give an empty
     * string. The format depends on the "ampm" preference: unset means "h:mm a", set means
     * "HH:mm". Example: "23:50" + 20 gives "00:10", which becomes "0:10" after the leading zero is
     * dropped. Throws ParseException if time does not match the chosen format.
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
     * Turns "HH:mm" into "h:mm a" unless the "ampm" preference is set, in which case the input
     * comes back unchanged. Example: "14:05" becomes "2:05 PM".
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
        // If parsing failed, t is still null and format throws NullPointerException.
        return tim.format(t);
    }

    /**
     * Deletes the four known database files from the private "filesdir" directory; files that are
     * missing are skipped.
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
    public static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        }
        else {
            // Spherical law of cosines. Each degree of arc is 60 nautical miles, times 1.1515
            // gives statute miles, times 1.609344 gives km. Example: 1 degree is about 111.2 km.
            double theta = lon1 - lon2;
            double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
            // Rounding can push dist just above 1 for nearby points, which makes acos return NaN;
            // the equal-points case above avoids that only for exact matches.
            dist = Math.acos(dist);
            dist = Math.toDegrees(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;
            return dist;
        }
    }
    /**
     * Downloads url into filesdir/filename, replacing any existing file, with a 10 s connect
     * timeout and a 5 s read timeout. On an IOException partway through, the streams are left
     * unclosed.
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
        while((count = bis.read(data)) != -1){
            fos.write(data, 0, count);
        }
        fos.flush();
        fos.close();
        bis.close();
        return file;
    }

    public static Spannable colorText(String text, int color){
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0,
                spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static boolean isGpsEnabled(Activity act) {
        String provider = android.provider.Settings.Secure.getString(
                act.getContentResolver(),
                android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Throws NullPointerException if the setting is unset; on newer platform versions this
        // setting may be empty.
        if (provider.contains("gps"))
            return true;
        else
            return false;
    }

    public static boolean hasLocationPermission(Activity act){
        // Returns true only if both coarse and fine location are granted.
        return (b.h.c.a_2.a(act, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                b.h.c.a_2.a(act, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }

    public static void showMessageOnUiThread(Activity ctx, String message, boolean showIt){
        ctx.runOnUiThread(new TooltipTask(ctx, message, showIt));
    }

    public static void removePreference(Context c, String key){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = p.edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * Returns null when the key is absent; callers use null to mean "unset".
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
     * Builds a non-cancelable progress dialog, shown only when showProgress is true, then starts
     * the update check. The task begins running when it is constructed.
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
        new DbUpdateTask(timeUtils, activity, showProgress, progressDialog, status, layout);
    }


    /**
     * Inner class, so every instance needs an enclosing TimeUtils. runInBackground runs on an
     * AsyncTask thread and onFinished runs afterwards on the UI thread.
     */
    public abstract class BackgroundTask{

        public abstract void runInBackground();

        public void onFinished() {
        }

        // Starts the work as soon as the task is created.
        public BackgroundTask() {
            // A subclass's fields are not yet assigned when this runs, so runInBackground must not
            // rely on anything set after super() returns.
            UpdateTaskRunner updateTaskRunner = new UpdateTaskRunner();
            updateTaskRunner.execute();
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
     * Attaches itself to the view on construction. Flings are classified by their dominant axis
     * and must exceed 100 px and 100 px/s.
     */
    public static class SwipeTouchListener implements View.OnTouchListener {

        public final GestureDetector gestureDetector;
        public View v;

        public SwipeTouchListener(Context ctx, View view) {
            gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
            view.setOnTouchListener(this);
            this.v = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

            private final int SWIPE_THRESHOLD = 100;
            private final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is required, or the detector never reports the fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                onSwipeRight(v);
                                // Only a right swipe reports the fling as consumed.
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
                    exception.printStackTrace();
                }
                return result;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps are forwarded as clicks, because this listener takes over touch
                // handling for the view.
                v.performClick();
                return super.onSingleTapConfirmed(e);
            }
        }

        // Removes the view and offers to put it back.
        public void onSwipeRight(View v) {
            // Removes the view from its parent and offers a 4.5 s undo. A view that is already
            // detached is ignored.
            ViewGroup v2 = (ViewGroup) v.getParent();
            if (v2 != null) {
                v2.removeView(v);
                Snackbar snackbar = Snackbar
                        .l(v2, "Undo remove?", 4500);
                snackbar.m("YES", new AddViewClick(this, v2, v));
                snackbar.o();
            }
        }
        public void onSwipeLeft(View v) { }
        public void onSwipeTop(View v) { }
        public void onSwipeBottom(View v) { }

    }

}
