/*
 * Scrolls the oldoptscroll screen to a given route station and moves its contentLayout to that
 * station. The route index is mapped to a row of mainStations, and that row's nested track list is
 * loaded. On a later post, contentLayout is placed at the matching track item and the
 * NestedScrollView is smooth-scrolled to it. The static oldoptscroll fields contentLayout and
 * scrollOffset are written as shared state.
 */
package app.celltower;

import android.app.Activity;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.solrodex.train.R;
import com.solrodex.train.oldoptscroll;

public class TrackScrollRunnable implements Runnable {
    public final int index;
    public final Activity activity;
    public final oldoptscroll screen;
    public final int rowCount;
    public TrackScrollRunnable(oldoptscroll scr,int indice,Activity act,int rowcount){
    index=indice;
    screen=scr;
    activity=act;
    rowCount=rowcount;
    }
    @Override
    public void run() {
        // Maps a route station to its row in mainStations. A station not listed (pos -1) or a row
        // not laid out has no holder, and nothing is scrolled.
        int val = screen.mainStations.indexOf(screen.routeStations.get(index));
        int pos=val;
        if (screen.recycler.findViewHolderForAdapterPosition(pos) == null) return;
        View conv = screen.recycler.findViewHolderForAdapterPosition(pos).itemView;
        StationListAdapter.StationViewHolder holde = (StationListAdapter.StationViewHolder) screen.recycler.findViewHolderForAdapterPosition(pos);
        // loadIntermediate fills the row's nested track list before the posted task below reads
        // its child views.
        StationListAdapter.loadIntermediate(holde, pos, screen.mainStations, activity, screen.distances, screen.arrivals, screen.departures);
        RecyclerView your_recycler_view = conv.findViewById(R.id.trackrec);

        // The nested list is indexed from the opposite end. For example, rowCount 10 with index 2
        // gives position 7.
        final int val1 = (rowCount - index - 1);
        System.out.println("val" + val1);
        // post runs the placement later, after the current message, which gives the freshly loaded
        // nested list a chance to lay out before its item positions are read.
        your_recycler_view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(your_recycler_view==null){
                        return;
                    }

                // If the position has no holder this line throws, and the catch below ends the run
                // without any change.
                View vie = your_recycler_view.findViewHolderForAdapterPosition(val1).itemView;
                if(vie==null){
                    return;
                }

                // offset is the station's y inside the outer content: the row's top plus the
                // item's top, minus 20 dp. At density 2, a row at 400 and an item at 60 give 400 +
                // 60 - 40 = 420.
                int offset = (int) (conv.getY() + vie.getY() - 20 * oldoptscroll.density);
                oldoptscroll.contentLayout.setY(offset);
                oldoptscroll.scrollOffset = offset;
                androidx.core.view.ViewCompat.setTranslationZ(oldoptscroll.contentLayout, 1000.0F);
                NestedScrollView scrol = screen.findViewById(R.id.scroll);
                // The scroll target sits 150 dp above the marker. Subtracting getScrollX cancels
                // any horizontal change, so the scroll is purely vertical and lasts 250 ms.
                offset = offset - (int) (oldoptscroll.density * 150);
                scrol.smoothScrollBy(0 - scrol.getScrollX(), offset - scrol.getScrollY(), 250);
                }catch (Exception ignored){}
            }
        });
    }
}
