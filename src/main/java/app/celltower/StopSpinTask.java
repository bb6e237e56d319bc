/*
 * Runnable that stops the owner's button spin by clearing its animation.
 */
package app.celltower;

import com.solrodex.train.optscroll;

public class StopSpinTask implements Runnable {
    public final optscroll owner;

    public StopSpinTask(optscroll owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.fab.clearAnimation();
    }
}
