/*
 * Wires a screen's RecyclerView to a vertical LinearLayoutManager and the screen's adapter, then
 * puts the screen's trainName and the static trainNo into two labels.
 */
package app.celltower;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;
import com.solrodex.train.oldoptscroll;

public class ListSetupRunnable implements Runnable {
    public final oldoptscroll screen;

    public ListSetupRunnable(oldoptscroll screen){
        this.screen = screen;
    }
    @Override
    public void run() {
        // A fixed size lets the list skip relayout of itself when the adapter's contents change.
        screen.recycler.setHasFixedSize(true);
        LinearLayoutManager rg = new LinearLayoutManager(screen.activity);
        screen.recycler.setLayoutManager(rg);
        screen.recycler.setNestedScrollingEnabled(true);
        screen.recycler.setAdapter(screen.adapter);
        ((MaterialTextView) screen.findViewById(R.id.trname)).setText(screen.trainName);
        ((MaterialTextView) screen.findViewById(R.id.trno)).setText(oldoptscroll.trainNo);
    }
}
