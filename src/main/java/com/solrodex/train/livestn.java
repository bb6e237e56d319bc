/*
 * Shows live trains at a station. onCreate loads every station name and code from the stdb
 * database into autocomplete suggestions shared by two fields, sizes and styles the dropdown, and
 * wires the load button. load turns the typed station name into its code. A background task then
 * fetches the trains due there, fills in each train's name from the minfile database, and hands
 * the rows to a TrainListAdapter through a UI-thread runnable. A null result instead hides the
 * list container and shows a connection message.
 */
package com.solrodex.train;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.celltower.HideContainerRunnable;
import app.celltower.ShowSnackbarRunnable;
import app.celltower.TimeUtils;
import app.celltower.TrainDataFetcher;
import app.celltower.TrainDatabase;
import app.celltower.TrainListAdapter;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textview.MaterialTextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class livestn extends AppCompatActivity {
    /**
     * Filled in onCreate with entries of the form "name    code ". It stays null if opening stdb
     * throws before it is created.
     */
    public ArrayList<String> suggestions = null;
    public RecyclerView trainList;
    public Activity activity;
    public static final int DEFAULT_VALUE = 0;
    public MaterialAutoCompleteTextView sourceField;

    /**
     * Exceptions from the station lookup reach the button's click handler, which only prints them.
     * The lookup comes before any view changes, so a failed lookup leaves the screen as it was.
     */
    public void load(View view) throws ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException {
        String input_stn = sourceField.getText().toString();
        TrainDatabase.openDatabase("stdb");
        // double quotes are escaped so the input stays inside the literal
        List<String> code = TrainDatabase.queryColumn("select stcode from stdb where stname like \"" + input_stn.replace("\"", "\"\"") + "\";", "stcode");
        // Only the first matching code is used, with surrounding spaces trimmed.
        String stationCode = code.get(0).trim();

        TimeUtils tm = new TimeUtils();
        ProgressBar progressBar = findViewById(R.id.prog);
        progressBar.setVisibility(View.VISIBLE);
        LinearLayout lscontainer = findViewById(R.id.lscontainer);
        lscontainer.setVisibility(View.VISIBLE);

        // Both the bar and the container are shown before the task starts. onFinished hides only
        // the bar; on a failed fetch, HideContainerRunnable hides the container.
        tm.new BackgroundTask() {
            @Override
            public void onFinished() {
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void runInBackground() {
                InputMethodManager imm = (InputMethodManager) livestn.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(trainList.getWindowToken(), 0);

                List<List<String>> list = null;
                try {
                    // The fetch asks for the trains of the next 8 hours. Any failure leaves list null,
                    // which is treated the same as having no connection.
                    list = TrainDataFetcher.fetchTrainsAtStation(stationCode, 8, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(list == null) {
                    runOnUiThread(new HideContainerRunnable(livestn.this));
                    TimeUtils.showSnackbar(false, trainList,   " Connect To Internet and Try Again ! ");
                } else {
                    try {
                        // The constructor is called with the application context before the static
                        // openDatabase, as in onCreate; the object itself is not kept.
                        new TrainDatabase(getApplicationContext());
                        TrainDatabase.openDatabase("minfile");
                        // Each row holds the train number at index 0, and the name looked up for
                        // it is written into index 8. Any exception stops the loop, leaving later
                        // rows with their fetched index-8 value, but the list is still shown.
                        for (int i = 0; i < list.size(); i++) {
                            List<String> l = list.get(i);
                            String number = l.get(0);
                            // single quotes are escaped so the number stays inside the literal
                            List<String> name_list = TrainDatabase.queryColumn("select trname from trains where trno like '"+number.replace("'", "''")+"';", "trname");
                            String name = name_list.get(0);

                            if (name.equals("X")) {
                                name = "Unknown Train";
                            }
                            l.set(8, name);
                            list.set(i,l);

                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The adapter is built on the background thread. It is passed with the row
                    // count and 8 to ShowSnackbarRunnable, which runOnUiThread executes on the UI
                    // thread.
                    TrainListAdapter trainListAdapter = new TrainListAdapter(activity, stationCode, "", list);
                    int stack_size = list.size();
                    runOnUiThread(new ShowSnackbarRunnable(livestn.this, trainListAdapter, stack_size,8));
                }
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_livestn);
        sourceField = findViewById(R.id.src);

        MaterialAutoCompleteTextView destinationField = findViewById(R.id.dest);

        // A threshold of 1 makes suggestions appear after the first typed character.
        sourceField.setThreshold(1);
        activity = this;
        destinationField.setThreshold(1);
        trainList = findViewById(R.id.trll);

        // The asset copy runs before openDatabase("stdb") so that the file being read is in place.
        TrainDatabase trainDatabase = new TrainDatabase(getApplicationContext());
        trainDatabase.copyAssetToFiles("stdb.db");
        List<String> stcode_list;
        List<String> stname_list;
        try {
            TrainDatabase.openDatabase("stdb");
            suggestions=new ArrayList<>();
             // The two queries run separately and are paired by index, so they must return rows in
             // the same order. Row 0 of each becomes entry 0.
             stcode_list=TrainDatabase.queryColumn("select * from stdb;","stcode");
             stname_list=TrainDatabase.queryColumn("select * from stdb;","stname");
            for(int i=0;i<stcode_list.size();i++) {
                suggestions.add(i,stname_list.get(i) + "    " + stcode_list.get(i) + " ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // getCount caps the dropdown at six rows; for example, 40 matches still show 6.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.suggestitem, suggestions) {
            @Override
            public int getCount() {
                int count = super.getCount();
                return count > 6 ? 6 : count;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MaterialTextView textView = (MaterialTextView) super.getView(position, convertView, parent);
                String text = (String) textView.getText();
                try {
                    // For "ABC    XYZ ", the first triple space starts at index 3, so the span
                    // starts at 6, the last padding space, and runs to the end, colouring " XYZ "
                    // white on blue. With no triple space the index is -1 and the span starts at
                    // 2.
                    int spaceIndex = text.indexOf("   ");
                    SpannableString spannableString = new SpannableString(text);
                    int fcolor = activity.getResources().getColor(android.R.color.white);
                    int bcolor = activity.getResources().getColor(R.color.newblue);

                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(fcolor);
                    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(bcolor);

                    spannableString.setSpan(foregroundColorSpan, spaceIndex + 3, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(backgroundColorSpan, spaceIndex + 3, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textView.setText(spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return textView;
            }
        };
        sourceField.setAdapter(adapter);
        destinationField.setAdapter(adapter);

        sourceField.getDropDownWidth();
        float density = getResources().getDisplayMetrics().density;
        // The dropdown width is the screen width less 61 dp. At density 2.75, 61 dp is 167 px, so
        // on a 1080 px screen the dropdown is 913 px wide.
        int horizontalPadding = (int) (61 * density);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int customWidth = screenWidth - horizontalPadding;
        sourceField.setDropDownWidth(customWidth);
        sourceField.setDropDownHorizontalOffset(0);
        destinationField.getDropDownWidth();
        destinationField.setDropDownWidth(customWidth);
        destinationField.setDropDownHorizontalOffset(0);

        // Picking a suggestion inserts the whole "name    code " entry, and this watcher keeps
        // only the text before the first triple space, e.g. "ABC". setText fires the watcher
        // again, but the trimmed text has no triple space, so it stops there. Only the source
        // field is trimmed this way.
        sourceField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int spaceIndex = text.indexOf("   ");
                if (spaceIndex != -1) {
                    sourceField.setText(text.substring(0, spaceIndex));
                }
            }
        });

        // load declares checked exceptions, so the listener catches and prints anything it throws.
        findViewById(R.id.load).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               try{
                   load(view);
               }catch (Exception e) {
                   e.printStackTrace();
               }
            }
        });
    }
}
