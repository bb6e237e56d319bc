/*
 * Shows trains in a RecyclerView from parallel string lists that the constructor fills. Each input
 * row is a List<String>: index 0 is the number, 1 from, 2 to, 3 platform, 4 scheduled time, 5
 * expected time, 6 delay status and 8 name; index 7 is not read. onCreateViewHolder inflates
 * livestnitem with margins. onBindViewHolder copies one index from each list into the text views,
 * colours delayed rows red and attaches a TrainClickListener. The constructor also shows or hides
 * the ntg image on the UI thread, depending on whether any train was loaded.
 */
package app.celltower;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;
import com.solrodex.train.newtrainlist;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TrainListAdapter extends RecyclerView.Adapter {
    /**
     * All eight lists are parallel: index i in each one belongs to the same train, and the size of
     * trainNumbers is the item count.
     */
    public List<String> trainNumbers = new ArrayList<>();
    public List<String> scheduledTimes = new ArrayList<>();
    public List<String> expectedTimes = new ArrayList<>();
    public List<String> fromStations = new ArrayList<>();
    public List<String> toStations = new ArrayList<>();
    public List<String> platforms = new ArrayList<>();
    public List<String> delayStatuses = new ArrayList<>();
    public List<String> trainNames = new ArrayList<>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd HH:mm");
    /**
     * It supplies resources for colours, and TrainClickListener uses it to inflate views and start
     * activities.
     */
    public Activity activity;

    /**
     * Holds the row's text views, so binding does not search the layout each time.
     */
    public class TrainViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public MaterialTextView trainNo, trainName, scheduledView, expectedView, delayView, fromView, toView, platformView;

        public TrainViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            trainName = itemView.findViewById(R.id.trname);
            trainNo = itemView.findViewById(R.id.trno);
            fromView = itemView.findViewById(R.id.from);
            toView = itemView.findViewById(R.id.to);
            platformView = itemView.findViewById(R.id.tpfno);
            scheduledView = itemView.findViewById(R.id.tsch);
            expectedView = itemView.findViewById(R.id.texp);
            delayView = itemView.findViewById(R.id.tdelay);
        }
    }

    /**
     * Returning the position gives each row its own view type, so a holder is reused only for the
     * same position; styling such as the red delay colour never carries over to another row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrainViewHolder viewHolder = (TrainViewHolder) holder;
        // Debug timing: the milliseconds since newtrainlist.lastLoadTime, printed at the start and
        // end of each bind.
        System.out.println("started for pos:" + position + " " + (System.currentTimeMillis() - newtrainlist.lastLoadTime));
        viewHolder.toView.setText(toStations.get(position));
        viewHolder.fromView.setText(fromStations.get(position));
        viewHolder.trainNo.setText(trainNumbers.get(position));
        String trainName = trainNames.get(position);
        viewHolder.trainName.setText(trainName);
        viewHolder.expectedView.setText(expectedTimes.get(position));
        viewHolder.scheduledView.setText(scheduledTimes.get(position));
        String delayText = delayStatuses.get(position);
        viewHolder.delayView.setText(delayText);

        // This is a case-sensitive substring test; rows without "Delayed" keep the layout's
        // colours.
        if (delayText.contains("Delayed")) {
            viewHolder.delayView.setTextColor(activity.getResources().getColor(R.color.red));
            viewHolder.expectedView.setTextColor(activity.getResources().getColor(R.color.red));
        }

        viewHolder.platformView.setVisibility(View.VISIBLE);
        // A platform value of "3" is shown as "Platform : 3".
        viewHolder.platformView.setText("Platform : " + platforms.get(position));


        // A new listener is attached on each bind and captures this row's name and position.
        viewHolder.itemView.setOnClickListener(new TrainClickListener(this, trainName, position));
        System.out.println("ended for pos:" + position + " " + (System.currentTimeMillis() - newtrainlist.lastLoadTime));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.livestnitem, parent, false);
        // Inflating with the parent and attachToRoot false gives the view params made by the
        // RecyclerView, so this cast holds.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        trainNumbers.size();
        // Raw pixel margins of 20 are set on the left, right and bottom; the top margin keeps its
        // layout value.
        params.leftMargin = 20;
        params.rightMargin = 20;
        params.bottomMargin = 20;
        view.setLayoutParams(params);
        return new TrainViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return trainNumbers.size();
    }

    /**
     * lst is a raw List, and each element is cast to List<String>; an element with fewer than nine
     * entries makes get(8) throw.
     */
    public TrainListAdapter(Activity activity, String stationCode, String stationName, List lst) {
        this.activity = activity;
        float density = activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < lst.size(); i++) {
            List<String> t = (List<String>) lst.get(i);
            trainNumbers.add(t.get(0));
            trainNames.add(t.get(8));
            scheduledTimes.add(t.get(4));
            expectedTimes.add(t.get(5));
            fromStations.add(t.get(1));
            toStations.add(t.get(2));
            platforms.add(t.get(3));
            delayStatuses.add(t.get(6));
        }
        for (String train : trainNumbers) {
            System.out.println(train);
        }


        // ntg is looked up in the activity's current content view. If the constructor runs on the
        // UI thread, runOnUiThread runs the block at once; otherwise it is posted.
        final ImageView emptyView = activity.findViewById(R.id.ntg);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty input list shows the ntg image; any loaded train hides it.
                if (trainNumbers.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }
}
