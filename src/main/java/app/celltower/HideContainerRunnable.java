/*
 * Sets the livestn activity's lscontainer layout to GONE, so it is hidden and takes no space; it
 * changes a view, so run it on the UI thread.
 */
package app.celltower;

import android.view.View;
import android.widget.LinearLayout;

import com.solrodex.train.R;
import com.solrodex.train.livestn;

public class HideContainerRunnable implements Runnable {
    public final livestn activity;

    public HideContainerRunnable(livestn activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LinearLayout c = activity.findViewById(R.id.lscontainer);
        c.setVisibility(View.GONE);
    }
};
