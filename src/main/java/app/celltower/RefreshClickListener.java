/*
 * On each click, starts a new thread that calls optscroll.refreshData with the FetchTrainTask
 * holder's outer field, so the refresh runs off the UI thread; each click starts its own thread.
 */
package app.celltower;

import android.view.View;

import com.solrodex.train.optscroll;

public class RefreshClickListener implements View.OnClickListener {
    public final com.solrodex.train.optscroll.FetchTrainTask holder;

    public RefreshClickListener(com.solrodex.train.optscroll.FetchTrainTask holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                optscroll.refreshData(holder.outer);
            }
        }).start();
    }
};
