/*
 * Starts an endless spin on oldoptscroll's fab: one full turn around its centre every 1100 ms at a
 * steady speed. It changes a view, so run it on the UI thread.
 */
package app.celltower;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.solrodex.train.oldoptscroll;

public class SpinAnimationRunnable implements Runnable {
    public final oldoptscroll activity;

    public SpinAnimationRunnable(oldoptscroll activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final RotateAnimation rotate = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(1100);
        rotate.setRepeatCount(Animation.INFINITE);
        // A linear interpolator keeps the speed steady, so each repeat joins the next without
        // easing.
        rotate.setInterpolator(new LinearInterpolator());
        activity.fab.startAnimation(rotate);
    }
};
