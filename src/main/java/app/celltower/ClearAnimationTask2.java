/*
 * Runnable that stops any animation on the given screen's fab view when run; call it on the UI
 * thread, as it changes a view.
 */
package app.celltower;

import com.solrodex.train.oldoptscroll;

public class ClearAnimationTask2 implements Runnable {

    public final oldoptscroll activity;

    public ClearAnimationTask2(oldoptscroll activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
            activity.fab.clearAnimation();
    }
}
