/*
 * Adds one view to a LinearLayout, first emptying the layout when clearFirst is set, and gives the
 * view full width, wrapped height and fixed margins. It also builds a TimeUtils.SwipeTouchListener
 * from the pnr activity's activity field and the view. It touches views, so it must run on the UI
 * thread.
 */
package app.celltower;

import android.view.View;
import android.widget.LinearLayout;

import com.solrodex.train.pnr;

public class AddViewRunnable implements Runnable {
    public final pnr activity;
    public final View view;
    public final boolean clearFirst;
    public final LinearLayout container;

    public AddViewRunnable(pnr activity, View view, boolean clearFirst, LinearLayout container) {
        this.activity = activity;
        this.view = view;
        this.clearFirst = clearFirst;
        this.container = container;
    }

    @Override
    public void run() {
        // Only the constructor is called; the listener object is not kept here.
        new TimeUtils.SwipeTouchListener(activity.activity, view);
        if (clearFirst) {
            // Any exception from clearing is swallowed, so the new view is still added.
            try {
                container.removeAllViews();
            } catch (Exception e) {
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Margins are raw pixels: 15 on the left and right, 35 below and none above.
        params.setMargins(15, 0, 15, 35);
        view.setLayoutParams(params);

        container.addView(view);
    }
};
