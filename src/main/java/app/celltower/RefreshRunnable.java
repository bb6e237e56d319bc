/*
 * Calls optscroll.refreshData with the FetchTrainTask holder's outer field on whichever thread
 * runs it; unlike RefreshClickListener, it starts no thread of its own.
 */
package app.celltower;

import com.solrodex.train.optscroll;

public class RefreshRunnable implements Runnable {
    public final com.solrodex.train.optscroll.FetchTrainTask holder;

    public RefreshRunnable(com.solrodex.train.optscroll.FetchTrainTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        optscroll.refreshData(holder.outer);
    }
}
