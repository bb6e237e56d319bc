/*
 * Uses the holder's expanded flag as the toggle state. When the row is collapsed, the click passes
 * the parent adapter's station codes, distances and times to StationListAdapter.loadIntermediate
 * and marks the row expanded. When it is expanded, the click hides and empties trackList and hides
 * upIcon. On collapse it may also move oldoptscroll's contentLayout back to scrollOffset.
 */
package app.celltower;

import android.view.View;

import com.solrodex.train.oldoptscroll;

/**
 * Expands or collapses a station row's intermediate stops.
 */
public class ToggleClickListener implements View.OnClickListener {
    public final StationListAdapter.StationViewHolder holder;
    public final int position;
    public final StationListAdapter parent;

    public ToggleClickListener(StationListAdapter parent, StationListAdapter.StationViewHolder holder, int position) {
        this.parent = parent;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (!holder.expanded) {
            StationListAdapter.loadIntermediate(holder, position, parent.stationCodes, parent.activity, parent.distances, parent.arrivalTimes, parent.departureTimes);
            // The flag is set after loading, so if loadIntermediate throws, the row stays marked
            // collapsed.
            holder.expanded = true;
        } else {
            holder.expanded = false;
            holder.trackList.setVisibility(View.GONE);
            holder.upIcon.setVisibility(View.GONE);
            // Detaching the adapter and removing the views drops the nested rows; the next expand
            // loads them again.
            holder.trackList.setAdapter(null);
            holder.trackList.removeAllViewsInLayout();

            // contentLayout is moved back only when oldoptscroll.selectedIndex is not -1.
            if (oldoptscroll.selectedIndex != -1) {

                oldoptscroll.contentLayout.setY(oldoptscroll.scrollOffset);
            }
        }
    }
};
