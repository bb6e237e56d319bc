/*
 * Runnable that clears the animation on the given screen's fab view; since it touches a view, run
 * it on the UI thread.
 */
package app.celltower;

import com.solrodex.train.oldoptscroll;

public class ClearAnimationRunnable implements Runnable {

    public final oldoptscroll activity;

    public ClearAnimationRunnable(oldoptscroll activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.fab.clearAnimation();
    }
}
