/*
 * Train search screen with an autocomplete list and a recent-history panel. onCreate reads every
 * train number and name from the minfile database into rows of one space, the number, four spaces
 * and the name, for the suggestion dropdown. Tapping a suggestion stores its number in the trno
 * preference, opens oldoptscroll and finishes this screen. Up to ten entries of the
 * comma-separated history preference are listed newest first, each opening oldoptscroll. The
 * history panel and fab hide while the search field has focus, and del clears the history.
 */
package com.solrodex.train;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.celltower.TrainDatabase;
import app.celltower.TimeUtils;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class search extends AppCompatActivity {
    public Activity activity;
    public MaterialAutoCompleteTextView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.search);
        this.activity = this;
        this.searchView = (MaterialAutoCompleteTextView) this.findViewById(R.id.search_view);
        // Suggestions appear after one typed character.
        this.searchView.setThreshold(1);
        final Activity activity = this.activity;
        final Dialog dialog = new Dialog(activity);
        // Screen density, used to turn dp sizes into pixels for the history rows and dividers.
        float approx = this.getResources().getDisplayMetrics().density;
        Context context = this.getApplicationContext();
        TrainDatabase cm = new TrainDatabase(context);
        final ArrayList<String> trainnames = new ArrayList<>();
        try {
            TrainDatabase.openDatabase("minfile");
            // Both columns come from the same statement and are paired by index, so row i of each
            // list is the same train.
            ArrayList<String> tnos = TrainDatabase.queryColumn("select trname,trno from trains;", "trno");
            ArrayList<String> tnames = TrainDatabase.queryColumn("select trname,trno from trains;", "trname");
            for (int i = 0; i < tnames.size(); i++) {
                // e.g. number 12345 and name Sample Express become " 12345    Sample Express".
                trainnames.add(i, " " + tnos.get(i) + "    " + tnames.get(i));
            }
        } catch (Exception e) {
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.suggestitem, trainnames) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                MaterialTextView textView = (MaterialTextView) super.getView(position, convertView, parent);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setGravity(4);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setBackgroundColor(search.this.getResources().getColor(R.color.white));
                String text = (String) textView.getText();
                try {
                    // highlight the train number in front of the name
                    int splitIndex = text.indexOf("   ");
                    SpannableString commmn = new SpannableString(text);
                    ForegroundColorSpan clr = new ForegroundColorSpan(activity.getResources().getColor(android.R.color.white));
                    BackgroundColorSpan bgclr = new BackgroundColorSpan(activity.getResources().getColor(R.color.newblue));
                    commmn.setSpan(clr, 0, splitIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commmn.setSpan(bgclr, 0, splitIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(commmn);
                } catch (Exception e_1) {
                    e_1.printStackTrace();
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) search.this.getSystemService("input_method");
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        Intent intent = new Intent(search.this.activity, oldoptscroll.class);
                        // Characters 1 to 5, the five characters after the leading space; " 12345
                        // Sample Express" gives 12345.
                        String trno = text.substring(1, 6);
                        System.out.println("putting intent... " + trno);
                        intent.putExtra("trno", trno);
                        TimeUtils.setPreference(search.this.activity, "trno", trno);
                        search.this.startActivity(intent);
                        // Finishing removes the search screen, so back from oldoptscroll skips it.
                        search.this.finish();
                    }
                });
                return textView;
            }
        };
        this.searchView.setAdapter(arrayAdapter);
        // The dropdown spans the full screen width in pixels.
        this.searchView.setDropDownWidth(this.getResources().getDisplayMetrics().widthPixels);
        this.searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    findViewById(R.id.his).setVisibility(View.GONE);
                    findViewById(R.id.fab).setVisibility(View.GONE);
                }
                // The panel comes back on losing focus only while a history preference exists, so
                // it stays hidden after del.
                if (!hasFocus && TimeUtils.getPreference(search.this, "history") != null) {
                    findViewById(R.id.his).setVisibility(View.VISIBLE);
                    findViewById(R.id.fab).setVisibility(View.VISIBLE);
                }
            }
        });

        if (TimeUtils.getPreference(this, "history") != null) {
            LinearLayout alres = (LinearLayout) this.findViewById(R.id.his);
            // Entries are split on commas; the copy below is what gets reversed, so the last
            // stored entry shows first.
            List<String> list_history = Arrays.asList(TimeUtils.getPreference(this, "history").split(","));
            List<String> primary_list = new ArrayList<String>(list_history);
            int ls = primary_list.size();
            // newest entries first
            Collections.reverse(primary_list);

            this.findViewById(R.id.his).setVisibility(View.VISIBLE);
            this.findViewById(R.id.fab).setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The row height is 65 dp.
            lp.height = (int) (65 * approx);
            // A half-dp black divider above the first entry; the loop adds another after every
            // entry.
            if (primary_list.size() > 0) {
                TableRow t = new TableRow(this);
                t.setBackgroundColor(activity.getResources().getColor(R.color.black));
                t.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.5 * (double) approx)));
                alres.addView(t);
            }
            // At most ten entries are shown, however long the history is.
            for (int i = 0; i < primary_list.size() && i < 10; i++) {
                View the_view = inflater.inflate(R.layout.suggestitem, null);
                MaterialTextView textView = (MaterialTextView) the_view.findViewById(R.id.co);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setBackgroundColor(this.getResources().getColor(R.color.white));
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(1);
                // The entry is trimmed and given one leading space to match the suggestion format.
                String entry = " " + primary_list.get(i).trim();
                // First space after the leading one, e.g. " 12345 Sample" gives 6, so the span
                // covers the number and one space.
                int splitIndex = entry.indexOf(" ", 1);
                SpannableString commmn = new SpannableString(entry);
                ForegroundColorSpan clr = new ForegroundColorSpan(activity.getResources().getColor(android.R.color.white));
                BackgroundColorSpan bgclr = new BackgroundColorSpan(activity.getResources().getColor(R.color.newblue));
                commmn.setSpan(clr, 0, splitIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commmn.setSpan(bgclr, 0, splitIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(commmn);
                the_view.setLayoutParams(lp);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View root) {
                        Intent intent = new Intent(search.this.activity, oldoptscroll.class);
                        // Unlike a suggestion tap, this neither stores the trno preference nor
                        // finishes the search screen.
                        intent.putExtra("trno", entry.substring(1, 6));
                        search.this.startActivity(intent);
                    }
                });
                alres.addView(the_view);
                TableRow t = new TableRow(this);
                t.setBackgroundColor(activity.getResources().getColor(R.color.black));
                t.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.5 * (double) approx)));
                alres.addView(t);
            }
        }
    }

    public void back(final View root) {
        this.finish();
    }

    public void del(final View root) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View the_view = this.getLayoutInflater().inflate(R.layout.alert, null);
        ((MaterialTextView) the_view.findViewById(R.id.alert)).setText("Do you want to clear History?");
        builder.setCustomTitle(the_view);
        builder.setMessage("This will delete all previous searched trains from history.");
        builder.setNegativeButton("No", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Removes the stored history; the rows already added stay in the panel but are
                // hidden with it.
                TimeUtils.removePreference(search.this.activity, "history");
                ((LinearLayout) search.this.findViewById(R.id.his)).setVisibility(View.GONE);
                search.this.findViewById(R.id.fab).setVisibility(View.GONE);
            }
        });
        builder.show();
    }
}
