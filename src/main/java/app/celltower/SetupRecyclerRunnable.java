/*
 * Configures newtrainlist's trainList with a vertical LinearLayoutManager, a fixed size, nested
 * scrolling and a high-quality drawing cache. It then calls the activity's showTrains with the
 * activity's shownColumns. It touches views, so run it on the UI thread.
 */
package app.celltower;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.solrodex.train.newtrainlist;

/**
 * Attaches the adapter of trains between two stations and then shows trains from index 0.
 */
public class SetupRecyclerRunnable implements Runnable {
    public final newtrainlist activity;
    public final TrainsBetweenAdapter adapter;

    public SetupRecyclerRunnable(newtrainlist activity, TrainsBetweenAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        // A fixed size tells RecyclerView that adapter changes do not change the list's own size,
        // so it can skip measuring the list again.
        activity.trainList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(activity.activity);
        activity.trainList.setLayoutManager(llm);
        activity.trainList.setNestedScrollingEnabled(true);
        activity.trainList.setAdapter(adapter);
        activity.trainList.setDrawingCacheEnabled(true);
        activity.trainList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        activity.showTrains(0, activity.shownColumns, activity.trainList);
    }
};
