/*
 * Shows a train's coach sequence as a horizontal strip and explains the class of whichever coach
 * the user taps. onCreate reads the train number, name, comma-separated coach list, rake type and
 * reversal text from the launching intent's extras. It adds an engine block to trainlay, then one
 * image-plus-label block per coach code, in list order. Each label is kept in coachViews at the
 * same index as its position, and selectedIndex tracks the highlighted one so the next tap can
 * restore it. A tap strips the coach number from the label and maps the remaining class code to a
 * picture in coachImage and a description in txt, and a rake and reversal summary is written once
 * at the end of onCreate.
 */
package com.solrodex.train;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

public class coach extends AppCompatActivity {
    /**
     * All three come from intent extras in onCreate; rake is also read by the click handler to
     * pick the sleeper picture.
     */
    public String reversals,coachList,rake;
    public ImageView coachImage;
    public LinearLayout trainLayout;
    /**
     * Index into coachViews of the highlighted label, or -1 before any coach has been tapped.
     */
    public int selectedIndex = -1;
    /**
     * Filled in the same order as the coach blocks are added, so an entry's index equals the
     * position captured by its click listener.
     */
    public List<SquareTextView> coachViews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.coach);
        // getExtras and the strings are used without null checks, so the launching intent has to
        // carry these extras; coach and reversals are dereferenced below.
        Bundle details = getIntent().getExtras();
        reversals = details.getString("reversals");
        coachList = details.getString("coach");
        rake = details.getString("rake");
        MaterialTextView trNo = findViewById(R.id.trno);
        trNo.setText(details.getString("trno"));
        MaterialTextView trName = findViewById(R.id.trname);
        trName.setText(details.getString("trname"));
        MaterialTextView txt = findViewById(R.id.txt);


        trainLayout = (LinearLayout) findViewById(R.id.trainlay);

        // Each comma-separated entry becomes one coach block; an empty list string still yields
        // one entry, with an empty label.
        String coaches[] = coachList.split(",");
        coachImage = findViewById(R.id.coach);

        ImageView engine = new ImageView(this);
        engine.setImageResource(R.drawable.engine);
        float conv = getResources().getDisplayMetrics().density;
        float conv2 = getResources().getDisplayMetrics().density;
        // Shared size for every coach image, in dp converted to pixels: at density 2.0 this is 136
        // x 96 px.
        LinearLayout.LayoutParams im = new LinearLayout.LayoutParams((int) (68.0 * getResources().getDisplayMetrics().density), (int) (48.0 * getResources().getDisplayMetrics().density));
        // Engine image is 100 x 85 dp, and the negative top margin set next raises it by 22 dp.
        LinearLayout.LayoutParams ngnim = new LinearLayout.LayoutParams((int) ((100.0F) * conv2), (int) (85.0F * conv));
        ngnim.setMargins(0, (int) (-22.0F * getResources().getDisplayMetrics().density), 0, 0);
        LinearLayout engineLay = new LinearLayout(this);
        engineLay.setOrientation(LinearLayout.VERTICAL);
        engineLay.addView(engine, ngnim);


        TextView ngnText = new TextView(this);
        ngnText.setText("Engine");
        // setTextSize treats the value as sp, so multiplying by density makes the size depend on
        // the screen: density 2.0 gives 10 sp.
        ngnText.setTextSize((int) (5.0F * getResources().getDisplayMetrics().density));
        ngnText.setTypeface(Typeface.DEFAULT_BOLD);
        ngnText.setTextColor(getResources().getColor(R.color.green));
        // Label box is a fixed 40 x 40 dp, centred under the engine; the -15 dp top margin pulls
        // it up against the picture.
        LinearLayout.LayoutParams d = new LinearLayout.LayoutParams((int) (40.0F * getResources().getDisplayMetrics().density), (int) (40.0F * getResources().getDisplayMetrics().density));
        d.gravity = Gravity.CENTER_HORIZONTAL;
        ngnText.setGravity(Gravity.CENTER);
        d.setMargins(0, (int) (-15.0F * getResources().getDisplayMetrics().density), 0, 0);

        engineLay.addView(ngnText, d);
        trainLayout.addView(engineLay);

        for (int i = 0; i < coaches.length; i++) {
            final String one = coaches[i];

            // Copied into a final local so each anonymous listener keeps its own coach position.
            final int position = i;
            final ImageView coanim = new ImageView(this);
            coanim.setImageResource(R.drawable.coach);

            // coim is the same LayoutParams object as im, not a copy, so every coach image shares
            // one set of params and the margin call below repeats the same values on each pass.
            LinearLayout.LayoutParams coim = im;
            float conv1 = getResources().getDisplayMetrics().density;
            // Slight negative margin so neighbouring coaches touch
            coim.setMargins(0, 0, (int) (-3.0F * conv1), 0);
            LinearLayout coachLay = new LinearLayout(this);
            coachLay.setOrientation(LinearLayout.VERTICAL);
            coachLay.addView(coanim, coim);
            // The label is a SquareTextView, so its measured box is square whatever the text
            // length.
            SquareTextView coachText = new SquareTextView(this);
            coachText.setText(one);
            coachText.setTextSize((int) (5.0F * getResources().getDisplayMetrics().density));
            coachText.setTypeface(Typeface.DEFAULT_BOLD);
            coachText.setTextColor(getResources().getColor(R.color.green));
            LinearLayout.LayoutParams c = new LinearLayout.LayoutParams((int) (40.0F * getResources().getDisplayMetrics().density), (int) (40.0F * getResources().getDisplayMetrics().density));
            c.gravity = Gravity.CENTER_HORIZONTAL;
            coachText.setGravity(Gravity.CENTER);
            coachViews.add(coachText);
            coachLay.addView(coachText, c);
            // The whole block, image and label, takes the tap, not just the label.
            coachLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the previously highlighted label to the unselected look (white
                    // background, green bold text) before moving the highlight; tapping the same
                    // coach twice resets and then re-highlights it.
                    if (selectedIndex != -1) {
                        SquareTextView selectedView = coachViews.get(selectedIndex);
                        selectedView.setBackgroundResource(android.R.color.white);
                        selectedView.setTextColor(getResources().getColor(R.color.green));
                        selectedView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    selectedIndex = position;
                    SquareTextView selectedView = coachViews.get(position);
                    selectedView.setBackgroundResource(R.drawable.circledraw);
                    selectedView.setTextColor(getResources().getColor(android.R.color.white));
                    selectedView.setTypeface(Typeface.DEFAULT);
                    String cl = selectedView.getText().toString();
                    // Drop the coach number to keep only the class code, e.g. "B2" -> "B"
                    if (cl.matches("^[A-Za]+[0-9]+")) {
                        // The split point is the zero-width boundary between a non-digit and a
                        // digit, so "SE12" gives ["SE", "12"] and index 0 keeps "SE". Codes with
                        // no digits, such as "EOG", skip this step and are looked up whole.
                        cl = cl.split("(?<=\\D)(?=\\d)")[0];
                    }
                    String property;
                    // Exact, case-sensitive comparisons: each branch sets the description and most
                    // also swap the picture; a code that reaches no branch falls to Unknown Class
                    // with a white picture.
                    if (cl.equals("EOG")) {
                        coachImage.setImageResource(R.mipmap.coach_engine);
                        property = "Engine Generator";
                    } else if (cl.equals("L") || cl.equals("SLR")) {
                        coachImage.setImageResource(R.mipmap.coach_luggage);
                        property = "Luggage";
                    } else if (cl.equals("GS") || cl.equals("UR") || cl.equals("GN")||cl.equals("GEN") || cl.equals("SC")) {
                        coachImage.setImageResource(R.mipmap.coach_gs);
                        property = "General Sitting (Unreserved)";
                    } else if (cl.equals("D") || cl.equals("DL") || cl.equals("DE") || cl.equals("DR")) {
                        coachImage.setImageResource(R.mipmap.coach_gs);
                        property = "Reserved Second Sitting";
                    } else if (cl.equals("S") || cl.equals("SE")) {
                        // Sleeper picture depends on rake: any rake text containing "LHB" gets the
                        // LHB image, everything else the ICF one.
                        if (rake.contains("LHB")) {
                            coachImage.setImageResource(R.mipmap.coach_sl_lhb);
                        } else {
                            coachImage.setImageResource(R.mipmap.coach_sl_icf);
                        }

                        property = "Sleeper";
                    } else if (cl.equals("H") || cl.equals("HE")) {
                        coachImage.setImageResource(R.mipmap.coach_1a);
                        property = "AC 1-tier (First Class AC)";
                    } else if (cl.equals("A") || cl.equals("AE")) {
                        coachImage.setImageResource(R.mipmap.coach_2a);
                        property = "AC 2-tier (Second Class AC)";
                    } else if (cl.equals("B") || cl.equals("BE")) {
                        coachImage.setImageResource(R.mipmap.coach_3a);
                        property = "AC 3-tier (Third Class AC)";
                    } else if (cl.equals("C") || cl.equals("CE")) {
                        // This branch and several below (G, J, HB, AB, EC, FC) set only the
                        // description, so coachImage keeps the picture from the previous tap.
                        property = "AC Chair Car";
                    } else if (cl.equals("G") || cl.equals("GE") || cl.equals("GD")) {
                        property = "GaribRath AC 3-tier";
                    } else if (cl.equals("J")) {
                        property = "GaribRath Chair Car";
                    } else if (cl.equals("HA") || cl.equals("HAE")) {
                        coachImage.setImageResource(R.mipmap.coach_ha);
                        property = "Half AC 1-tier and 2-tier";
                    } else if (cl.equals("HB") || cl.equals("HBE")) {
                        property = "Half AC 1-tier and 3-tier";
                    } else if (cl.equals("AB")) {
                        property = "Half AC 2-tier and 3-tier";
                    } else if (cl.equals("EC") || cl.equals("E")) {
                        property = "Executive Chair Car";
                    } else if (cl.equals("FC")) {
                        property = "Non-AC First Class";
                    } else if (cl.equals("PC")) {
                        // A colour resource is used as the image, which leaves a plain white
                        // picture.
                        coachImage.setImageResource(R.color.white);
                        property = "Pantry Car";
                    } else if (cl.equals("HCP")) {
                        coachImage.setImageResource(R.mipmap.coach_parcel);
                        property = "High Capacity Parcel Van";
                    } else {
                        coachImage.setImageResource(R.color.white);
                        property = "Unknown Class";
                    }
                    MaterialTextView txt = (MaterialTextView) findViewById(R.id.txt);
                    txt.setText(property);
                }
            });
            trainLayout.addView(coachLay);
        }
        // "null" is passed when the train has no reversals
        if (!reversals.equals("null")) {
            // The message names the rake and, when present, the station list that
            // info.showCoachDialog built.
            MaterialTextView revText = (MaterialTextView) findViewById(R.id.rev);
            revText.setText("This Train uses " + rake + " Type of Rake and this Coach layout  and train direction will be reversed at " + reversals);

        } else {
            MaterialTextView revText = (MaterialTextView) findViewById(R.id.rev);
            revText.setText("This Train uses " + rake + " Type of Rake");
        }
    }
    /**
     * TextView whose measured size is squared to the larger side: a label measured 40 x 30 px ends
     * up 40 x 40. The lint suppression covers extending the plain TextView rather than an
     * AppCompat one.
     */
    @SuppressLint("AppCompatCustomView")
    public class SquareTextView extends TextView {

        public SquareTextView(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super.onMeasure runs first so getMeasuredWidth and getMeasuredHeight hold the
            // layout's result; setMeasuredDimension then replaces that result with the square
            // size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int size = Math.max(width, height);
            setMeasuredDimension(size, size);
        }
    }
}
