package app.util;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: keeps the application context, set when the app starts, for code that has no
 * activity at hand, and a map of values shared between screens.
 */
public class AppContextProvider extends Application {
    /**
     * Null until onCreate runs.
     */
    private static Context context;
    /**
     * A plain static HashMap, not synchronized; it lives as long as the process does.
     */
    public static Map<String, String> extras = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
