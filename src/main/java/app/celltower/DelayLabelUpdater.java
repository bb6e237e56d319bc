/*
 * Writes an expected arrival or departure time into one row of the oldoptscroll station list. The
 * time is the row's scheduled text shifted by a delay, and it is coloured red for a positive delay
 * and green otherwise.
 */
package app.celltower;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;
import com.solrodex.train.oldoptscroll;

public class DelayLabelUpdater implements Runnable {
    /**
     * column picks the field: 0 is arrival, 1 is departure, and any other value changes nothing.
     * delay is handed to TimeUtils.offsetTime together with the scheduled text.
     */
    public final int position,column,delay;
    public final oldoptscroll screen;
    public DelayLabelUpdater(oldoptscroll scree, int pos, int isArrOrDep,int delayD){
        screen=scree;
        position=pos;
        column=isArrOrDep;
        delay=delayD;
    }
    @Override
    public void run() {
        // A row that is not currently laid out has no holder, so the update is skipped rather than
        // kept for later.
        RecyclerView.ViewHolder holder = screen.recycler.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            return;
        }
        // The row's view is stored in the shared screen.trainView field, replacing whatever that
        // field held before.
        screen.trainView = holder.itemView;
        MaterialTextView arrivalexp = screen.trainView.findViewById(R.id.arrivalexp);
        MaterialTextView departureexp = screen.trainView.findViewById(R.id.departureexp);
        MaterialTextView arrival = screen.trainView.findViewById(R.id.arrival);
        MaterialTextView departure = screen.trainView.findViewById(R.id.departure);
        // The views are looked up on the calling thread but changed only inside runOnUiThread. A
        // delay of zero counts as on time and is shown in green.
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any error from offsetTime or the views is printed, and the label keeps its
                // previous text.
                try {
                    if (column==0) {
                        arrivalexp.setText(TimeUtils.offsetTime(arrival.getText().toString(), delay));
                        if (delay > 0) {
                            arrivalexp.setTextColor(screen.getResources().getColor(R.color.red));
                        } else {
                            arrivalexp.setTextColor(screen.getResources().getColor(R.color.green));
                        }
                    }
                    if (column==1) {
                        departureexp.setText(TimeUtils.offsetTime(departure.getText().toString(), delay));
                        if (delay > 0) {
                            departureexp.setTextColor(screen.getResources().getColor(R.color.red));
                        } else {
                            departureexp.setTextColor(screen.getResources().getColor(R.color.green));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
