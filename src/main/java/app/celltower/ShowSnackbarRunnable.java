/*
 * Sets up livestn's trainList the way SetupRecyclerRunnable does, attaches a TrainListAdapter, and
 * then shows a bold, tinted, full-width Snackbar that reports trainCount trains within the next
 * hours hours. It touches views, so it must run on the UI thread.
 */
package app.celltower;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.solrodex.train.R;
import com.solrodex.train.livestn;

public class ShowSnackbarRunnable implements Runnable {
    public final livestn activity;
    public final TrainListAdapter adapter;
    public final int trainCount;
    public final int hours;

    public ShowSnackbarRunnable(livestn activity, TrainListAdapter adapter, int trainCount, int hours) {
        this.activity = activity;
        this.adapter = adapter;
        this.trainCount = trainCount;
        this.hours = hours;
    }

    @Override
    public void run() {
        activity.trainList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(activity.activity);
        activity.trainList.setLayoutManager(llm);
        activity.trainList.setNestedScrollingEnabled(true);
        activity.trainList.setAdapter(adapter);
        activity.trainList.setDrawingCacheEnabled(true);
        activity.trainList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // With trainCount 5 and hours 2, the text is " Showing 5 Trains within Next 2 Hrs ".
        Snackbar snackbar = Snackbar.make(activity.trainList, " Showing " + trainCount + " Trains within Next " + hours + " Hrs ", Snackbar.LENGTH_LONG);
        // With a null listener, Snackbar hides the action button, so only the message shows.
        snackbar.setAction("Action", null);
        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        // This replaces the LENGTH_LONG passed to make, so the bar stays for 3000 ms.
        snackbar.setDuration(3000);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTypeface(null, Typeface.BOLD);
        snackbar.setBackgroundTint(Color.parseColor("#0269A4"));
        // Elevation is given in pixels, so 6 here is 6 px.
        androidx.core.view.ViewCompat.setElevation(snackbar.getView(), 6);
        // full-width bar pinned to the bottom without margins
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.setMargins(0, 0, 0, 0);
        snackbar.getView().setLayoutParams(params);
        snackbar.show();
    }
}
