/*
 * Finds the row at targetPosition and stores its index and Y in optscroll's static fields. It then
 * moves the static constraintLayout marker to a Y worked out from the row's Y, that row's route
 * distance and the screen density. Finally it raises the marker above the rows with a large
 * translation Z.
 */
package app.celltower;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solrodex.train.optscroll;

public class ScrollRunnable implements Runnable {
    public final optscroll scroller;
    public final int targetPosition;
    public final int offsetStep;
    public final int offsetDelta;

    public ScrollRunnable(optscroll scroller, int targetPosition, int offsetStep, int offsetDelta) {
        this.scroller = scroller;
        this.targetPosition = targetPosition;
        this.offsetStep = offsetStep;
        this.offsetDelta = offsetDelta;
    }

    @Override
    public void run() {
        // When that row is not laid out, the lookup returns null and the dereference throws; the
        // catch then leaves the marker and the stored index unchanged.
        try {
            RecyclerView.ViewHolder vh = scroller.recyclerView.findViewHolderForAdapterPosition(targetPosition);
            View v = vh.itemView;

            optscroll.selectedIndex = targetPosition;
            optscroll.selectedRowY = (int) v.getY();

            // The route distance string is parsed as an int. A distance of 0 takes the else
            // branch, so it is never used as a divisor.
            int d = Integer.parseInt(scroller.routeDistances.get(targetPosition));
            float newY;
            // place the marker relative to the target row
            if (d != 0) {
                // The marker moves past the row in proportion to offsetDelta / d, e.g. 30 / 40 gives
                // 0.75 of offsetStep.
                newY = v.getY() + offsetStep * optscroll.screenDensity * ((float) offsetDelta / d);
                // The marker is then lifted by 90 dp. With density 2, offsetStep 40, offsetDelta
                // 30, d 40 and row Y 500, this gives 500 + 40·2·0.75 = 560, minus 180 = 380.
                newY = newY - 90 * optscroll.screenDensity;
            } else {
                // With a distance of 0, the marker sits 33 dp above the row's top edge.
                newY = v.getY();
                newY = newY - 33 * optscroll.screenDensity;
            }

            optscroll.constraintLayout.setY((int) newY);

            String trn = optscroll.trainNumber;


            // A translation Z of 1000 keeps the marker drawn above the list rows.
            androidx.core.view.ViewCompat.setTranslationZ(optscroll.constraintLayout, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};
