package app.celltower;

import android.view.View;
import android.view.ViewGroup;

/**
 * Click listener that adds a fixed child view to a container; the swipe listener argument is
 * ignored.
 */
public class AddViewClick implements View.OnClickListener {
    public final ViewGroup container;
    public final View child;

    public AddViewClick(TimeUtils.SwipeTouchListener listener, ViewGroup container, View child) {
        this.container = container;
        this.child = child;
    }

    @Override
    public void onClick(View view) {
        // Adding a child that already has a parent throws IllegalStateException, so a second click
        // on the same view fails.
        container.addView(child);

    }
}
