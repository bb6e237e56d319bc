package com.solrodex.train;

import android.content.Intent;

import app.util.AppContextProvider;

/**
 * Leaves the app: the phone's home screen comes to the front.
 */
public class AppExit {

    public static void exit() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Needed because the start comes from the application context, not an activity.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextProvider.getContext().startActivity(home);
    }
}
