/*
 * Positions the overlay content layout over a list row and scrolls the page so that the row sits
 * near the top. It reads the row's Y, the distance stored for that row and the screen density. It
 * writes the shared selectedIndex, contentLayout position and scrollOffset on oldoptscroll.
 */
package app.celltower;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.solrodex.train.R;
import com.solrodex.train.oldoptscroll;

public class ScrollTask implements Runnable {
    public final oldoptscroll owner;
    public final int position;
    public final int factor;
    public final int offset;

    public ScrollTask(oldoptscroll owner, int position, int factor, int offset) {
        this.owner = owner;
        this.position = position;
        this.factor = factor;
        this.offset = offset;
    }

    @Override
    public void run() {
        // The row must already be laid out. Otherwise findViewHolderForAdapterPosition returns
        // null and reading itemView throws.
        final View itemView = owner.recycler.findViewHolderForAdapterPosition(this.position).itemView;
        oldoptscroll.selectedIndex = this.position;
        itemView.getY();

        String trainNo = oldoptscroll.trainNo;

        // The distance at this position must parse as an integer, or parseInt throws
        // NumberFormatException.
        int trainLen = Integer.parseInt(owner.distances.get(this.position));
        float newScrollPointval = itemView.getY();
        float totaloff1 = 0;
        if (trainLen != 0) {
            // All operands are integers, so offset / trainLen truncates first. For example, offset
            // 300, trainLen 120, factor 10 and density 3 give 2 * 30 = 60 pixels.
            long distCalcd = ((offset / trainLen) * (factor * oldoptscroll.density));
            newScrollPointval += distCalcd;
            // A non-zero distance lifts the layout by 90 dp. A zero distance uses 33 dp instead
            // and adds no offset.
            totaloff1 = (oldoptscroll.density * 90);


        } else {
            totaloff1 = (oldoptscroll.density * 33);
        }


        // Continuing the example with row Y 500: 500 + 60 - 270 = 290, truncated to int and stored
        // as scrollOffset.
        int val = (int) (newScrollPointval - totaloff1);
        oldoptscroll.contentLayout.setY(val);
        oldoptscroll.scrollOffset = val;
        androidx.core.view.ViewCompat.setTranslationZ(oldoptscroll.contentLayout, 1000.0F);

        final NestedScrollView scroll = owner.findViewById(R.id.scroll);
        int origAdd = 150;
        int newset = val - (oldoptscroll.density * origAdd);
        // smoothScrollBy takes deltas, so subtracting the current scroll moves to the absolute
        // point (0, val - 150 dp) over 250 ms. With val 290 and density 3, that point is y = -160.
        scroll.smoothScrollBy(0 - scroll.getScrollX(), newset - scroll.getScrollY(), 250);
    }
}
