/*
 * Click handler for a TrainsBetweenAdapter row: it opens the oldoptscroll screen for the train at
 * the row's position and passes that train's number as the "trno" extra.
 */
package app.celltower;

import android.content.Intent;
import android.view.View;

import com.solrodex.train.oldoptscroll;

public class TrainsBetweenClickListener implements View.OnClickListener {

    public final TrainsBetweenAdapter adapter;
    public final int position;
    public TrainsBetweenClickListener(TrainsBetweenAdapter adapter, int pos) {
        this.adapter = adapter;
        position = pos;
    }


    @Override
    public void onClick(View v) {
        Intent intent = new Intent(adapter.activity, oldoptscroll.class);
        intent.putExtra("trno", adapter.trainNumbers.get(position));
        adapter.activity.startActivity(intent);
    }
}
