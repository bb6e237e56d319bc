/*
 * Main screen for picking a source and destination station and starting a train search between
 * them. Both autocomplete fields share an adapter built from the stdb table, whose entries read
 * "name    code ". Each field's watcher resolves the typed name to a station code shown in the
 * label beside it, with "X" meaning unresolved. The search reads those labels, not the raw text.
 * onCreate must run first, since it sets activity, the views and the watchers that the click and
 * menu handlers use. It also copies the database asset, restores the last stations, starts an
 * update check and may fetch a tower file for the network operator.
 */
package com.solrodex.train;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.celltower.TimeUtils;
import app.celltower.TrainDatabase;
import app.celltower.UpdateChecker;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;

public class Home extends AppCompatActivity {

    public DrawerLayout drawer;

    /**
     * This uses the activity field, which is set in onCreate.
     */
    public void comingsoon(View view)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Coming Soon....");
        builder.setPositiveButton("Ok", null);
        builder.show();

    }

    /**
     * Tracks the drawer state by hand, changed only by the drawer method. The button asks the
     * drawer itself, as a swipe also opens or closes it.
     */
    public boolean drawerOpen=false;

    /**
     * The open check asks the drawer itself, so the button behaves correctly after a swipe has
     * changed the drawer.
     */
    public void drawer(View view)
    {
        if(!drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.openDrawer(Gravity.LEFT);
            drawerOpen=true;
        }
        else {
            drawer.closeDrawer(Gravity.LEFT);
            drawerOpen=false;
        }
    }

    @Override
    public void onBackPressed() {

        // While no "rated" preference is stored, back shows a rating dialog instead of leaving.
        // Once it is stored, back exits through AppExit.exit.
        String rated=TimeUtils.getPreference(this,"rated");
        if(rated==null)
        {
            AlertDialog builder = new AlertDialog.Builder(activity).create();
            View alt = activity.getLayoutInflater().inflate(R.layout.alert,null);
            MaterialTextView title = alt.findViewById(R.id.alert);
            title.setText("Rate Us");

            int col = activity.getResources().getColor(android.R.color.white);
            title.setTextColor(col);
            final String msg = "If you like our app,Encourage us by Rating this Ad free app with 5 \u2B50 in Play Store";
            // custom title view and message
            builder.setCustomTitle(alt);
            builder.setMessage(msg);
            // The dialog can't be cancelled and has only the positive button, so the user leaves
            // it through "Rate Now".
            builder.setCancelable(false);
            builder.setButton(DialogInterface.BUTTON_POSITIVE, "Rate Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The intent is bound to the Play Store package, so a device without that app
                    // throws ActivityNotFoundException, which is caught.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    intent.setPackage("com.android.vending");
                    // The preference is only saved after the store page is opened, so the prompt
                    // appears again when the phone has no store.
                    try {
                        startActivity(intent);
                        TimeUtils.setPreference(activity,"rated","yes");
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.show();

        }
        else {
            AppExit.exit();
        }

    }

    /**
     * Set to this in onCreate and used by the handlers and anonymous listeners as their context.
     */
    public Activity activity;
    public MaterialTextView srcCode,destCode;
    public MaterialAutoCompleteTextView srcInput,destInput;
    /**
     * Guards against re-entry. setText inside a watcher calls the same watcher again
     * synchronously, and this flag stops the nested call from trimming again.
     */
    public boolean swapping = false;
    public TextWatcher srcWatcher,destWatcher;

    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        setContentView(R.layout.home);


        srcInput=findViewById(R.id.src);
        destInput = findViewById(R.id.dest);

        srcCode = findViewById(R.id.srccode);
        destCode = findViewById(R.id.destcode);



        activity = this;



        // Suggestions appear after the first typed character.
        srcInput.setThreshold(1);
        destInput.setThreshold(1);

        drawer = findViewById(R.id.drawerlay);




        final float fromDpToPix = getResources().getDisplayMetrics().density;


        TrainDatabase db = new TrainDatabase(getApplicationContext());
        // The asset is copied before stdb is opened, so the queries below read the copied file.
        db.copyAssetToFiles("stdb.db");



        // If loading stations fails, stlist stays empty and the adapter is built with no items.
        ArrayList<String> stlist = new ArrayList<String>();
        try
        {
            TrainDatabase.openDatabase("stdb");
            stlist = new ArrayList<String>();
            // Names and codes come from two separate queries and are paired by index. This relies
            // on both returning rows in the same order, and codes.size() bounds the loop.
            ArrayList<String> codes = TrainDatabase.queryColumn("select * from stdb;", "stcode");
            ArrayList<String> names = TrainDatabase.queryColumn("select * from stdb;", "stname");

            for (int i = 0; i < codes.size(); i++)
            {
                stlist.add(i, names.get(i) + "    " + codes.get(i) + " ");
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.suggestitem, stlist)
        {
            @Override
            public int getCount() {
                // The dropdown shows at most the first six matching entries. Filtering still runs
                // over the whole list.
                int limit=6;
                int count = super.getCount()>limit?limit:super.getCount();
                return count;
            }
            @Override
            public View getView(int p, View c, ViewGroup t)
            {
                MaterialTextView txt = (MaterialTextView) super.getView(p, c, t);
                String txttxt=(String)txt.getText();
                try
                {
                    // highlight the station code after the name
                    int st = txttxt.indexOf("   ");
                    // indexOf finds the first space of the four-space gap, so st + 3 is its last
                    // space. In "AB    XY ", st is 2 and the span covers indices 5 to 9, " XY ".
                    // Without a gap, st is -1 and colouring starts at index 2.
                    Spannable spannableString = new SpannableString(txttxt);
                    ForegroundColorSpan forecol = new ForegroundColorSpan(activity.getResources().getColor(android.R.color.white));
                    BackgroundColorSpan backcol = new BackgroundColorSpan(activity.getResources().getColor(R.color.newblue));
                    spannableString.setSpan(forecol, st + 3, txttxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(backcol, st + 3, txttxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txt.setText(spannableString);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return txt;
            }
        };
        srcInput.setAdapter(adapter);
        destInput.setAdapter(adapter);


        // Both dropdowns are made the screen width minus 65 dp, for example 1080 - 195 = 885 px at
        // density 3.
        int size = srcInput.getDropDownWidth();
        int sc = getResources().getDisplayMetrics().widthPixels;
        int dep=(int)(65 * getResources().getDisplayMetrics().density);
        srcInput.setDropDownWidth(sc -dep);
        srcInput.setDropDownHorizontalOffset(0);
        size = destInput.getDropDownWidth();
        destInput.setDropDownWidth(sc -dep);
        destInput.setDropDownHorizontalOffset(0);


        srcWatcher = new TextWatcher() {
            // "X" marks the code as unresolved until onTextChanged finds a match.
            public void beforeTextChanged(CharSequence charSeq, int start, int before, int count) {
                srcCode.setText("X");

            }
            @Override
            public void afterTextChanged(Editable editable) {

            }

            public void onTextChanged(CharSequence charSeq, int start, int before, int count) {
                srcCode.setVisibility(View.VISIBLE);
                System.out.println("changed src");

                try
                {
                    TrainDatabase.openDatabase("stdb");
                    // LIKE with no wildcards matches only a whole station name, and quotes are
                    // doubled to keep the SQL literal intact. With no match, result.get(0) throws,
                    // the catch swallows it, and the label keeps "X".
                    ArrayList<String> result = TrainDatabase.queryColumn("select stcode from stdb where stname like '" + charSeq.toString().replace("'", "''") + "';", "stcode");
                    srcCode.setText(result.get(0));


                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
                // A picked suggestion first arrives as "name    code ", which matches no name.
                // Trimming it calls this watcher again with the bare name. That nested call
                // resolves the code and, because swapping is true, skips the trim.
                if (!swapping) {
                    String stName = charSeq.toString();
                    int pos = stName.indexOf("   ");
                    swapping = true;

                    // keep only the station name of a picked suggestion

                    if (pos != -1)
                        srcInput.setText(stName.substring(0, pos));

                    swapping = false;
                }

            }
        };

        // Same logic as srcWatcher, applied to the destination field and its code label.
        destWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence charSeq, int start, int before, int count) {
                destCode.setText("X");

            }
            @Override
            public void afterTextChanged(Editable editable) {

            }

            public void onTextChanged(CharSequence charSeq, int start, int before, int count) {
                destCode.setVisibility(View.VISIBLE);
                try
                {

                    TrainDatabase.openDatabase("stdb");
                    ArrayList<String> result = TrainDatabase.queryColumn("select stcode from stdb where stname like '" + charSeq.toString().replace("'", "''") + "';", "stcode");
                    destCode.setText(result.get(0));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (!swapping) {
                    String stName = charSeq.toString();
                    int pos = stName.indexOf("   ");
                    swapping = true;

                    // keep only the station name of a picked suggestion

                    if (pos != -1)
                        destInput.setText(stName.substring(0, pos));

                    swapping = false;
                }
            }

        };

        // The watchers are attached before the saved names are restored, so restoring also
        // resolves their codes.
        srcInput.addTextChangedListener(srcWatcher);
        destInput.addTextChangedListener(destWatcher);

        String prevsrc=TimeUtils.getPreference(this,"prevsrc");
        if(prevsrc!=null)
            srcInput.setText(prevsrc);

        String prevdest=TimeUtils.getPreference(this,"prevdest");
        if(prevdest!=null)
            destInput.setText(prevdest);




        MaterialAlertDialogBuilder updatebar;

        updatebar = new MaterialAlertDialogBuilder(activity);
        updatebar.create();
        // The update check runs on its own thread so onCreate does not wait for it.
        Thread updatecheck = new Thread(new UpdateChecker(this));
        updatecheck.start();

        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Respond when the drawer's position changes

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                String date = TimeUtils.getPreference(activity,"dbupdt");
                ((MaterialTextView)findViewById(R.id.updt)).setText("Timetable last synced on "+date);
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });

        // checkForDbUpdate runs here with false only while no "auto" preference is stored. The
        // menu's updatett passes true.
        String auto=TimeUtils.getPreference(activity,"auto");
        if(auto==null)
            TimeUtils.checkForDbUpdate(activity,false);
        final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is MCC followed by MNC. For example, "310260" gives MCC 310 and MNC
        // 260.
        String networkOperator = tm.getNetworkOperator();//get MCC + MNC

        int mcc=0,mnc=0;
        if (!TextUtils.isEmpty(networkOperator)) //Double Check if MCC+MNC available
        {
            mcc = Integer.parseInt(networkOperator.substring(0, 3)); // Take MCC: substring 0 to 3
             mnc = Integer.parseInt(networkOperator.substring(3)); // Take MNC: String from index 3

        }

        // 0 and 0 mean no operator was reported, so no tower file is requested.
        if(mcc!=0 || mnc!=0)
        {
            // The tower file is requested only while no preference exists under
            // "tower<mcc>-<mnc>", for example "tower310-260".
            if(TimeUtils.getPreference(activity,"tower"+mcc+"-"+mnc)==null)
                c.b.a.b.AppHelpers.getTowerFile(activity,mcc,mnc,true);
        }

    }
    /**
     * The view argument is not read, which lets the menu overload pass null.
     */
    public void rate(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
        Toast.makeText(activity.getApplicationContext(),"Rate us 5 Star!",Toast.LENGTH_LONG).show();
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void rate(MenuItem menuItem)
    {
        rate((View) null);
    }


    @Override
    public void onResume()
    {
        LinearLayout ll = findViewById(R.id.his);
        super.onResume();
    }
    /**
     * The keyboard is hidden first, using the tapped view's window token.
     */
    public void searchtr(View view)
    {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        String src = srcCode.getText().toString();
        String dest = destCode.getText().toString();
        // "X" means the watcher found no code, so it counts as an empty station.
        if(src.equals("X"))
            src="";
        if(dest.equals("X"))
            dest="";

        // This is true only when both are empty, so a search with just one station still goes
        // ahead.
        if(src.equals("") && dest.equals("") && src.equals(dest))
        {
            TimeUtils.showSnackbar(false, view,"Enter all details properly!");
        }
        else {
            TextView Src = findViewById(R.id.src);
            TextView Dest = findViewById(R.id.dest);
            Intent intent = new Intent(activity, newtrainlist.class);

            // Names are sent and saved only for a resolved station; both codes are always sent,
            // possibly empty. The saved names are restored into the fields by the next onCreate.
            if(!src.equals(""))
            {
                intent.putExtra("src",Src.getText().toString());
                TimeUtils.setPreference(activity,"prevsrc",Src.getText().toString());

            }
            intent.putExtra("srccode",src);

            if(!dest.equals(""))
            {
                intent.putExtra("dest",Dest.getText().toString());
                TimeUtils.setPreference(activity,"prevdest",Dest.getText().toString());

            }
            intent.putExtra("destcode",dest);


            startActivity(intent);
        }
    }
    public void findtrs(View v)
    {
        Intent openMain = new Intent(activity, search.class);

        startActivity(openMain);
    }

    public void ls(View view)
    {
        Intent openMain = new Intent(activity, livestn.class);

        startActivity(openMain);
    }
    public void pnr(View v)
    {
        Intent openMain = new Intent(activity, pnr.class);

        startActivity(openMain);
    }

    public void stats(View v)
    {
        Intent openMain = new Intent(activity, stats.class);

        startActivity(openMain);
    }

    public void web(View v)
    {
        Intent openMain = new Intent(activity,web.class);
        // The charts page opens only when online. Otherwise a dialog asks the user to connect.
        if(app.network.Send.isOnline())
        {
            openMain.putExtra("url","https://www.irctc.co.in/online-charts/");
            startActivity(openMain);

        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Please Connect to internet and try again");
            builder.setPositiveButton("Ok", null);
            builder.show();
        }
    }
    public void updatett(MenuItem item)
    {
        drawer.closeDrawer(Gravity.LEFT);
        // true is passed here, unlike the startup call, which passes false.
        TimeUtils.checkForDbUpdate(activity,true);
    }

    public void themetoggle(MenuItem item)
    {
        themetoggle((View)null);
        drawer.closeDrawer(Gravity.LEFT);

    }

    /**
     * The night bits of the current configuration decide the target: light switches to dark and
     * dark to light. An undefined mode returns without change. setDefaultNightMode applies
     * app-wide.
     */
    public void themetoggle(View v)
    {
        Configuration config = activity.getResources().getConfiguration();

        int currentNightMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int mode;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // switch to the dark theme (night mode yes)
                mode=AppCompatDelegate.MODE_NIGHT_YES;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // switch to the light theme (night mode no)
                mode=AppCompatDelegate.MODE_NIGHT_NO;
                break;
            default:
                return;
        }
        AppCompatDelegate.setDefaultNightMode(mode);



    }

    public void sett(MenuItem item)
    {
        Intent openMain = new Intent(this, settings.class);

        startActivity(openMain);
    }

    public void share(MenuItem item) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey! Try out this Awesome App on Play Store: https://play.google.com/store/apps/details?id="+this.getPackageName());
        shareIntent.setType("text/plain");
        startActivity(shareIntent);

    }



    /**
     * Setting both texts fires both watchers, which re-resolve the swapped codes before the slts
     * view is clicked.
     */
    public void toggle(View view)
    {
        TextView src = srcInput;
        TextView dest = destInput;
        String v1 = src.getText().toString();
        String v2 = dest.getText().toString();
        dest.setText(v1);
        src.setText(v2);
        View slt = findViewById(R.id.slts);
        slt.performClick();

        ImageView im = (ImageView)view;
        AnimationSet leftSwipe = new AnimationSet(true);

            leftSwipe.setInterpolator(new DecelerateInterpolator());
            leftSwipe.setFillAfter(true);
            leftSwipe.setFillEnabled(true);

        // Fill-after keeps the icon at 180 degrees. Each press starts a fresh rotation from 0, so
        // the icon ends at 180 every time.
        RotateAnimation rot = new RotateAnimation(0, 180,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) ;
        rot.setFillAfter(true);
        int duration = 250;
        rot.setDuration(duration);
        leftSwipe.addAnimation(rot);
        im.startAnimation(leftSwipe);



    }

    public void mail(MenuItem item) throws PackageManager.NameNotFoundException {


        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The installed versionCode goes into the mail subject, so feedback shows which build sent
        // it.
        int version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

        intent.setData(Uri.parse("mailto:" + Uri.encode("feedback@apps.example") + "?subject=" +
                Uri.encode("feedback for SMT v"+(version)) + "&body=" + Uri.encode("")));

        // The chooser opens only if some app handles mailto. Otherwise the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, "Send feedback"));
        }
    }
    /**
     * Tapping a code label clears its field only while the label shows "X", that is, when the
     * typed name matched no station.
     */
    public void clear(View view)
    {
        if(view.getId()==R.id.srccode && srcCode.getText().equals("X"))
        {
            srcInput.setText("");
        }
        if(view.getId()==R.id.destcode && destCode.getText().equals("X"))
        {
            destInput.setText("");
        }
    }



}
