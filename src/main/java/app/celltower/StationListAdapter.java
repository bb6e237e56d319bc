/*
 * RecyclerView adapter that shows a train's stops as rows, read from parallel column lists: name,
 * code, arrival, departure, platform, distance and speed to the next stop. Mode 0 is the main
 * timetable, with day banners and tappable rows. Mode 1 is a compact nested list of intermediate
 * stations, which loadIntermediate builds with a new adapter inside an expanded row's trackList.
 * The column fields are filled when a holder is created, so binding relies on onCreateViewHolder
 * having run first. getItemViewType returns the position, so each row has its own view type and
 * holders are not shared between positions.
 */
package app.celltower;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;
import com.solrodex.train.oldoptscroll;
import com.solrodex.train.optscroll;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StationListAdapter extends RecyclerView.Adapter {

    /**
     * Lists indexed by row, read by index in onCreateViewHolder: 0 names, 1 arrivals, 2
     * departures, 3 platforms, 4 codes, 5 distances; a null arrival, departure or platform list
     * hides that view.
     */
    public List <List> columns;
    public List<String> stationNames;
    public List<String> stationCodes;
    public List<String> distances;
    public List<String> arrivalTimes;
    public List<String> departureTimes;
    public List<String> platforms;
    public Activity activity;
    /**
     * Row count cached from column 4 in onCreateViewHolder; used to recognise the last row.
     */
    public int stationCount;
    /**
     * 0 for the main timetable, 1 for the nested intermediate list.
     */
    public int mode;
    /**
     * Maps a row position to its zero-based day offset; only listed rows get a day banner, and
     * only in mode 0, so it may be null in mode 1.
     */
    public HashMap<Integer, Integer> dayOffsets = new HashMap<>();
    public SimpleDateFormat sdf = new SimpleDateFormat("EEE  dd-MMM");
    /**
     * Date of day 1; each banner's date is this plus the row's offset in days.
     */
    public Date baseDate;

    public StationListAdapter(Activity activity, List columns, int mode, HashMap<Integer, Integer> dayOffsets, Date baseDate) {
        this.columns = columns;
        this.activity = activity;
        this.mode = mode;
        this.dayOffsets = dayOffsets;
        this.baseDate = baseDate;
    }

    public class StationViewHolder extends RecyclerView.ViewHolder {
        // Define views here

        public MaterialTextView stationName, arrival, departure, arrivalExpected, departureExpected, stationCode, platform, distance, speed;

        public RecyclerView trackList;
        public boolean expanded;
        public View rowView;

        public AppCompatImageView upIcon;

        public StationViewHolder(final View itemView) {

            super(itemView);

            //Initialize views here
            rowView = itemView;
            stationName = itemView.findViewById(R.id.stationname);

            arrival = itemView.findViewById(R.id.arrival);
            departure = itemView.findViewById(R.id.departure);

            arrivalExpected = itemView.findViewById(R.id.arrivalexp);
            departureExpected = itemView.findViewById(R.id.departureexp);

            stationCode = itemView.findViewById(R.id.stationcode);
            platform = itemView.findViewById(R.id.platformnum);
            distance = itemView.findViewById(R.id.kms);
            MaterialTextView dayView = itemView.findViewById(R.id.day);
            speed = itemView.findViewById(R.id.speed);
            trackList = itemView.findViewById(R.id.trackrec);
            upIcon = itemView.findViewById(R.id.up);
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Inflate Layout
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.repeatoriginal, parent, false);

        // Nested rows get a fixed 70dp height, converted to pixels by screen density: at density
        // 2.0 that is 140 px.
        if (mode == 1) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            final float scale = activity.getResources().getDisplayMetrics().density;
            layoutParams.height = (int) (70 * scale);
            view.setLayoutParams(layoutParams);
        }

        StationViewHolder viewHolder = new StationViewHolder(view);

        // Column fields are set here rather than in the constructor; since a holder is created
        // before it is bound, they are ready for onBindViewHolder.
        stationNames = columns.get(0);
        arrivalTimes = columns.get(1);
        departureTimes = columns.get(2);
        platforms = columns.get(3);
        stationCodes = columns.get(4);
        distances = columns.get(5);

        stationCount = columns.get(4).size();

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        StationViewHolder viewHolder = (StationViewHolder) holder;

        // Nested rows use the default typeface on every text view except platform and speed.
        if (mode==1) {
            viewHolder.stationName.setTypeface(Typeface.DEFAULT);
            viewHolder.arrival.setTypeface(Typeface.DEFAULT);

            viewHolder.departure.setTypeface(Typeface.DEFAULT);

            viewHolder.arrivalExpected.setTypeface(Typeface.DEFAULT);
            viewHolder.departureExpected.setTypeface(Typeface.DEFAULT);

            viewHolder.stationCode.setTypeface(Typeface.DEFAULT);
            viewHolder.distance.setTypeface(Typeface.DEFAULT);
        }

        System.out.println("started for pos:" + position + " " + String.valueOf(System.currentTimeMillis() - oldoptscroll.startTime));
        viewHolder.stationName.setText(stationNames.get(position));
        if (arrivalTimes != null) {
            // The first main row shows Start instead of an arrival time.
            if (position == 0 && mode != 1) {
                viewHolder.arrival.setText("Start");
            } else {
                // Times are stored as "dd HH:mm", so split(" ")[1] keeps only the clock part: "02
                // 14:35" becomes "14:35" before formatting.
                viewHolder.arrival.setText(TimeUtils.formatTimeForDisplay(arrivalTimes.get(position).split(" ")[1]));
            }
        } else {
            viewHolder.arrival.setVisibility(View.GONE);
        }
        if (departureTimes != null) {
            // The last main row shows End instead of a departure time.
            if (position == stationCount-1 && mode != 1) {
                viewHolder.departure.setText("End");
            } else {
                viewHolder.departure.setText(TimeUtils.formatTimeForDisplay(departureTimes.get(position).split(" ")[1]));
            }
        } else {
            viewHolder.departure.setVisibility(View.GONE);
        }
        if (platforms != null) {
            // A platform of "0" is shown as a dash.
            if (platforms.get(position).equals("0")) {
                viewHolder.platform.setText("-");
            } else {
                viewHolder.platform.setText(platforms.get(position));
            }
        } else {
            viewHolder.rowView.findViewById(R.id.plat).setVisibility(View.GONE);
        }
        viewHolder.stationCode.setText(stationCodes.get(position));
        viewHolder.distance.setText(distances.get(position) + " Kms");
        // Speed needs a following stop, so the last row, and any list without platforms, hides the
        // speed view.
        if (platforms != null && position!=(stationCount-1)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd HH:mm");
            // Kilometre gap to the next stop: distances "120" then "150" give 30.
            int distance = Integer.valueOf(distances.get(position+1)) - Integer.valueOf(distances.get(position));
            try {
                // Minutes from this departure to the next arrival, both parsed with the day so a
                // change of date counts: "01 23:50" to "02 00:20" is 30 minutes, and 30 km in 30
                // minutes gives 30 * 60 / 30 = 60 Km/hr, truncated to a whole number. Zero minutes
                // leaves the speed blank rather than dividing by zero; a parse failure is only
                // logged.
                Date d1 = simpleDateFormat.parse(arrivalTimes.get(position+1));
                Date d2 = simpleDateFormat.parse(departureTimes.get(position));
                long timediff = d1.getTime() - d2.getTime();
                timediff = timediff / 60000;
                if (timediff != 0) {
                    int speed = (int) (distance * 60 / timediff);
                    viewHolder.speed.setText(speed + " Km/hr");
                } else {
                    viewHolder.speed.setText("");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            viewHolder.rowView.findViewById(R.id.speed).setVisibility(View.GONE);
        }
        viewHolder.expanded = false;

        // Row 0 of any list that has platforms shows Start, whatever the mode.
        if (position == 0 && platforms != null) {
            viewHolder.arrival.setText("Start");
        }

        // The last row gets a fixed 72dp height.
        if (position == (stationCount-1)) {
            final float scale = activity.getResources().getDisplayMetrics().density;
            int pixels = (int) (72 * scale);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
            viewHolder.rowView.setLayoutParams(layoutParams);
        }

        // Only main-list rows other than the last get the toggle listener; no row follows the last
        // one to form a segment.
        if (!(position == stationCount-1) && mode==0) {
            viewHolder.rowView.setOnClickListener(new ToggleClickListener(this, viewHolder, position));
        }

        ImageView trackImage = viewHolder.rowView.findViewById(R.id.track);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) trackImage.getLayoutParams();

            if (mode == 0) {
                // A banner shows only for rows in dayOffsets: a stored offset of 1 displays "Day
                // 2" and the date baseDate plus one day as weekday and dd-MMM, and that date is
                // kept as the view's tag. The raised translationZ draws the banner above
                // neighbouring views.
                if (dayOffsets.containsKey(position)) {
                    View v = viewHolder.rowView.findViewById(R.id.dayid);
                    v.setVisibility(View.VISIBLE);
                    androidx.core.view.ViewCompat.setTranslationZ(v, 5000.0F);
                    MaterialTextView dayView = v.findViewById(R.id.d);
                    int offset = dayOffsets.get(position) + 1;
                    Date copyDate = new Date(baseDate.getTime() + ((offset-1) * 86400000));
                    v.setTag(copyDate);
                    dayView.setText("Day " + offset + "                       " + sdf.format(copyDate));
                }
            }


        System.out.println("ended for pos:" + position + " " + String.valueOf(System.currentTimeMillis() - oldoptscroll.startTime));
    }


    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return columns.get(4).size();
    }

    /**
     * Expands one segment of the main list. It asks oldoptscroll.buildSchedule for the stops
     * between row position and position + 1, passing the segment length and the starting distance,
     * and shows them in the holder's nested trackList. A failed build is logged and nothing is
     * shown; an empty result shows a warning snackbar instead. If a row is selected, the content
     * is then shifted so that row keeps its place on screen.
     */
    public static void loadIntermediate(StationViewHolder holder, int position, List<String> stationNames, Activity activity, List<String> distances, List<String> stationCodes, List<String> runningLabels) {
        holder.upIcon.setVisibility(View.VISIBLE);
        // Segment length in km: distances "120" and "150" give 30.
        int distanceG = Integer.parseInt(distances.get(position+1)) - Integer.parseInt(distances.get(position));
        List[] schedule = null;
        try {
            schedule = oldoptscroll.buildSchedule(stationNames.get(position), stationNames.get(position+1), runningLabels.get(position), stationCodes.get(position+1), distanceG, Integer.parseInt(distances.get(position)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (schedule==null) return;
        System.out.println(Arrays.toString(schedule));
        if (schedule[0].size()==0) {
            TimeUtils.showWarningSnackbar(activity.findViewById(R.id.bottomp), "There are No Intermediate stations here", true);
            return;
        }
        List<String> stationNamesG = schedule[0];
        List<String> stationCodesG = schedule[1];

        List<String> arrivalTimes = schedule[2];
        List<String> departureTimes = schedule[3];
        List<String> platforms = schedule[4];

        // The nested adapter reads these by index as onCreateViewHolder does, so this order
        // decides which list fills which view. Index 3 is null, which makes the nested platforms
        // null and hides the platform and speed views in every nested row.
        List <List> columns = new ArrayList<>();
        columns.add(arrivalTimes);
        columns.add(departureTimes);
        columns.add(platforms);
        columns.add(null);
        columns.add(stationNamesG);
        columns.add(stationCodesG);

        // Mode 1 never reads dayOffsets or baseDate, so both are passed as null.
        StationListAdapter stationListAdapter = new StationListAdapter(activity, columns, 1, null, null);
        holder.trackList.setVisibility(View.VISIBLE);
        holder.trackList.setAdapter(stationListAdapter);
        holder.trackList.setHasFixedSize(true);
        holder.trackList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        holder.trackList.setNestedScrollingEnabled(true);
        holder.trackList.setBackgroundResource(R.color.backg);

        // Each screen keeps its own selected row; the old screen's row is read before it moves.
        int selectedIndex = activity instanceof optscroll ? optscroll.selectedIndex : oldoptscroll.selectedIndex;

        if (selectedIndex != -1) {
            RecyclerView recView = activity.findViewById(R.id.rec);
            View selectedRow = recView.getLayoutManager().findViewByPosition(selectedIndex);
            // a selected row that is not laid out has no place on screen to keep
            if (selectedRow == null) {
                return;
            }
            int selectedRowY = activity instanceof optscroll ? optscroll.selectedRowY : (int) selectedRow.getY();
            // The post defers the second measurement to a later pass on the UI thread, after the
            // nested rows were attached. contentLayout then moves by new y minus old y: old 400
            // and new 520 move it down by 120.
            recView.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView recView = activity.findViewById(R.id.rec);
                    RecyclerView.LayoutManager manager = recView.getLayoutManager();
                    View view = manager.findViewByPosition(selectedIndex);
                    // If the selected row is no longer laid out by then, nothing is moved.
                    if (view == null) {
                        return;
                    }

                    float y2 = view.getY();
                    int tt = (int) y2;

                    System.out.println(" bef: " + selectedRowY + " Aft: " + tt);

                    oldoptscroll.contentLayout.setY(oldoptscroll.contentLayout.getY() + tt - selectedRowY);
                }
            });
        }
    }
}
