/*
 * Starts an endless linear spin of the owner's floating button: one full turn around its own
 * centre every 1100 ms. The spin runs until clearAnimation is called, which LocationTracker and
 * the two stop tasks do.
 */
package app.celltower;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.solrodex.train.optscroll;

public class SpinStart implements Runnable {
    public final optscroll owner;

    public SpinStart(optscroll owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1100);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        owner.fab.startAnimation(anim);
    }
}
