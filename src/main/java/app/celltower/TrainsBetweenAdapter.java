/*
 * RecyclerView adapter that lists trains as cards with number, name, departure, arrival, timing,
 * validity and running days. The constructor unpacks eight parallel lists by index and switches an
 * empty-result image on the UI thread. onBindViewHolder fills each card and attaches a
 * TrainsBetweenClickListener, which opens the chosen train. getItemViewType returns the position,
 * so each row has its own view type.
 */
package app.celltower;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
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
import java.util.Arrays;
import java.util.List;

public class TrainsBetweenAdapter extends RecyclerView.Adapter {

    /**
     * Parallel per-train lists, all indexed by row position; the constructor replaces each one
     * with the list from its input.
     */
    public List<String> trainNames = new ArrayList<>();
    public List<String> trainNumbers = new ArrayList<>();
    public List<String> timings = new ArrayList<>();
    public Activity activity;
    public List<String> departstime = new ArrayList<>();

    public List <String> arrtime = new ArrayList<>();
    public List <String> validity = new ArrayList<>();
    public List <String> rundays = new ArrayList<>();

    public List <String> statuses = new ArrayList<>();


    public class TrainViewHolder extends RecyclerView.ViewHolder {
        // Define views here

        public MaterialTextView trainName, departureView, arrivalView, trainNo, daysView, validityView, timeView;
        public View rowView;

        public TrainViewHolder(View itemView) {

            super(itemView);

            //Initialize views here
            rowView = itemView;
            trainName = itemView.findViewById(R.id.trname);
            trainNo = itemView.findViewById(R.id.trno);
            departureView = itemView.findViewById(R.id.tdep);
            arrivalView = itemView.findViewById(R.id.tarr);
            daysView = itemView.findViewById(R.id.tdays);
            validityView = itemView.findViewById(R.id.tvalid);
            timeView = itemView.findViewById(R.id.ttime);
        }
    }

    /**
     * list must hold at least eight lists in this order: names, numbers, timings, departures,
     * arrivals, validity, run days, statuses.
     */
    public TrainsBetweenAdapter(Activity activity, String from, String to, List list) {
        new SimpleDateFormat("dd HH:mm");
        this.activity = activity;
        float scale = activity.getResources().getDisplayMetrics().density;

        trainNames = (List)list.get(0);
        trainNumbers = (List)list.get(1);
        timings = (List)list.get(2);
        departstime = (List)list.get(3);
        arrtime = (List)list.get(4);
        validity = (List)list.get(5);
        rundays = (List)list.get(6);
        statuses = (List)list.get(7);

        // The ntg image shows only when there are no trains; runOnUiThread keeps that view change
        // on the UI thread even if the adapter is built on another thread.
        ImageView ntg = activity.findViewById(R.id.ntg);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ntg.setVisibility(trainNumbers.size()==0 ? View.VISIBLE : View.GONE);
            }
        });
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Inflate Layout
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.trainlistitem, parent, false);

        // Cards get 20-pixel left, right and bottom margins; these are raw pixels, not scaled by
        // density.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        int p = 20;
        layoutParams.leftMargin = p;
        layoutParams.rightMargin = p;
        layoutParams.bottomMargin = p;
        view.setLayoutParams(layoutParams);

        TrainViewHolder viewHolder = new TrainViewHolder(view);
        int sizez = trainNumbers.size();
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        TrainViewHolder viewHolder = (TrainViewHolder) holder;

        System.out.println("started for pos:" + position + " " + String.valueOf(System.currentTimeMillis() - newtrainlist.lastLoadTime));

        viewHolder.arrivalView.setText(arrtime.get(position));
        viewHolder.departureView.setText(departstime.get(position));
        viewHolder.trainNo.setText(trainNumbers.get(position));
        viewHolder.trainName.setText(trainNames.get(position));
        viewHolder.timeView.setText((timings.get(position)));
            MaterialTextView vz = viewHolder.validityView;
            // A status of "covid" shows Cancelled in bold in place of the validity text.
            if (statuses.get(position).equals("covid")) {
                vz.setText("Cancelled");
                vz.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                vz.setTypeface(null, Typeface.NORMAL);
                vz.setTextColor(Color.GRAY);
                // Validity text is shortened: "Valid Between A and B" becomes "Runs Between A and
                // B" and then "A and B".
                vz.setText(validity.get(position).replaceAll("Valid", "Runs").replaceAll("Runs Between ", ""));
            }
            // Run days: null shows a dash, "1111111" shows Daily, and any other pattern clears the
            // text so the per-day letters below can be appended.
            viewHolder.daysView.setText(this.rundays.get(position)==null ? "-" : this.rundays.get(position).equals("1111111") ? "Daily" : null);
            if (!(this.rundays.get(position)==null)) {
                if (!this.rundays.get(position).equals("1111111")) {
                    int trueAlpha = Color.parseColor("#AAA9AD");
                    viewHolder.daysView.setTextColor(trueAlpha);
                    int trueColor = Color.parseColor("#008000");

                    // The pattern has one '1' or '0' per day, index 0 Monday through 6 Sunday;
                    // visiting 6 first puts Sunday in front. Each letter is green when its day is
                    // '1' and grey otherwise, so "1000001" lights only S and M. A pattern shorter
                    // than seven characters throws ArrayIndexOutOfBoundsException.
                    char[] c = rundays.get(position).toCharArray();
                    List<Integer> ls = Arrays.asList(6, 0, 1, 2, 3, 4, 5);
                    viewHolder.daysView.setText("");
                    for (int i : ls) {
                        if (i==6) {
                            viewHolder.daysView.append(TimeUtils.colorText("S ", c[i]=='1' ? trueColor : trueAlpha));
                        }
                        if (i==0) {
                            viewHolder.daysView.append(TimeUtils.colorText("M ", c[i]=='1' ? trueColor : trueAlpha));
                        }
                        if (i==1) {
                            viewHolder.daysView.append(TimeUtils.colorText("T ", c[i]=='1' ? trueColor : trueAlpha));
                        }
                        if (i==2) {
                            viewHolder.daysView.append(TimeUtils.colorText("W ", c[i]=='1' ? trueColor : trueAlpha));
                        }
                        if (i==3) {
                            viewHolder.daysView.append(TimeUtils.colorText("Th ", c[i]=='1' ? trueColor : trueAlpha));
                        }
                        if (i==4) {
                            viewHolder.daysView.append(TimeUtils.colorText("F ", c[i]=='1' ? trueColor : trueAlpha));
                        }
                        if (i==5) {
                            viewHolder.daysView.append(TimeUtils.colorText("Sa", c[i]=='1' ? trueColor : trueAlpha));
                        }
                    }
                }
            }
        // The listener keeps this row's position, so a tap opens this row's train.
        viewHolder.rowView.setOnClickListener(new TrainsBetweenClickListener(this, position));

        System.out.println("ended for pos:" + position + " " + String.valueOf(System.currentTimeMillis() - newtrainlist.lastLoadTime));
    }


    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return trainNumbers.size();
    }

}
