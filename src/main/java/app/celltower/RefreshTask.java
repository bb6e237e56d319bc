/*
 * Runnable form of the same reload: it calls the static loadData with the fetch task's owner on
 * whatever thread runs it.
 */
package app.celltower;

import com.solrodex.train.oldoptscroll;

public class RefreshTask implements Runnable {
    public final com.solrodex.train.oldoptscroll.TrainFetchTask holder;

    public RefreshTask(com.solrodex.train.oldoptscroll.TrainFetchTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        oldoptscroll.loadData(holder.owner);
    }
}
