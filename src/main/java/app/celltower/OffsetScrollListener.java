/*
 * Moves optscroll's shared constraintLayout up as a RecyclerView scrolls. The running scroll total
 * is kept in the first slot of a float array owned by the caller, so it lasts between callbacks.
 */
package app.celltower;

import androidx.recyclerview.widget.RecyclerView;

import com.solrodex.train.optscroll;

public class OffsetScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Only index 0 is read or written; sharing the array lets its owner read or reset the total.
     */
    public final float[] offsets;

    public OffsetScrollListener(optscroll optscroll, float[] offsets) {
        this.offsets = offsets;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        offsets[0] += (float) dy;
        // The total is clamped at 0: dy 50 then dy -80 gives 50, then -30, clamped to 0, so the
        // translation is 0. A total of 120 gives a translation of -120.
        offsets[0] = Math.max(offsets[0], 0);
        optscroll.constraintLayout.setTranslationY(Math.min(-offsets[0], 0));
    }
};
