/*
 * Click listener that reloads train data on a new background thread, passing the owner screen held
 * by the fetch task to the static loadData. Every click starts its own thread.
 */
package app.celltower;

import android.view.View;

import com.solrodex.train.oldoptscroll;

public class RefreshClick implements View.OnClickListener {
    public final com.solrodex.train.oldoptscroll.TrainFetchTask holder;

    public RefreshClick(com.solrodex.train.oldoptscroll.TrainFetchTask holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                oldoptscroll.loadData(RefreshClick.this.holder.owner);
            }
        }).start();

    }
}
