/*
 * Click listener that puts a stored child view back into its container when tapped. The child is
 * added only while it has no parent, because adding a view that already has a parent throws
 * IllegalStateException.
 */
package app.celltower;

import android.view.View;
import android.view.ViewGroup;

public class AddViewClick implements View.OnClickListener {
    public final ViewGroup container;
    public final View child;

    /**
     * The swipe listener argument is not kept; only the container and child are stored.
     */
    public AddViewClick(TimeUtils.SwipeTouchListener listener, ViewGroup container, View child) {
        this.container = container;
        this.child = child;
    }

    @Override
    public void onClick(View view) {
        // A second click finds the child already back in place.
        if (child.getParent() == null) {
            container.addView(child);
        }

    }
}
