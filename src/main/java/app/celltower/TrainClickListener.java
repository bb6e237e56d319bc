/*
 * Handles a tap on a TrainListAdapter row. A row named exactly "Unknown Train" gets an alert
 * asking the user to update timetables. Any other row opens oldoptscroll and passes that
 * position's train number as the "trno" extra.
 */
package app.celltower;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;
import com.solrodex.train.oldoptscroll;

public class TrainClickListener implements View.OnClickListener {
    public final TrainListAdapter adapter;
    public final String trainName;
    public final int position;

    public TrainClickListener(TrainListAdapter adapter, String trainName, int position) {
        this.adapter = adapter;
        this.trainName = trainName;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The match is exact and case-sensitive, so any other spelling goes to the else branch.
        if (trainName.equals("Unknown Train")) {
            // It is inflated with no parent and used only as the dialog's custom title.
            View alert = adapter.activity.getLayoutInflater().inflate(R.layout.alert, null);
            MaterialTextView titleView = alert.findViewById(R.id.alert);
            titleView.setText("  Unknown Train  ");
            titleView.setTextColor(adapter.activity.getResources().getColor(android.R.color.white));

            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
            builder.setCustomTitle(alert);
            builder.setMessage("Please Update Train Timetables from settings and Try Again");
            // The null listener means "Ok" only closes the dialog.
            builder.setPositiveButton("Ok", null);
            builder.show();
        } else {
            Intent intent = new Intent(adapter.activity, oldoptscroll.class);
            // The number is read from the adapter when the row is clicked, using the position
            // captured when the row was bound.
            intent.putExtra("trno", adapter.trainNumbers.get(position));
            adapter.activity.startActivity(intent);
        }
    }
};
