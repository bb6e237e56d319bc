package com.solrodex.train;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.celltower.TrainDatabase;
import c.b.a.b.AppHelpers;

/** Jobs 2 (trains between two stations) and 3 (train list), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class HomeTrainsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Home on a phone whose databases are in place, as after the first run. */
    static Home home() {
        // Copies the app.bin asset and extracts minfile.db, leaving the files a first run would.
        new TrainDatabase(RuntimeEnvironment.getApplication()).copyAssetToFiles("app.bin");
        try {
            TrainDatabase.extractArchiveIfMissing("app.bin", "minfile.db");
        } catch (Exception e) {
            // Wrapped so home() can be called with no throws clause.
            throw new RuntimeException(e);
        }
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /** The texts of a view and its children, joined by "|". */
    static String texts(View view) {
        // A TextView ends the walk. Texts come in child order, each followed by "|", so a row
        // reads "12007|...|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** The rows that the train list shows, one string each. */
    static List<String> rows(newtrainlist list) {
        RecyclerView view = list.findViewById(R.id.trll);
        // Laid out at 720 by 1800 px so every row has a holder; a row never laid out gives null
        // from findViewHolderForAdapterPosition.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getItemCount(); i++)
            rows.add(texts(view.findViewHolderForAdapterPosition(i).itemView));
        return rows;
    }

    static void pick(int item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // View, position and id are all item; idling runs what the click posted.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stationsArePickedClearedSwappedSearchedAndRemembered() throws Exception {
        Home home = home();
        MaterialAutoCompleteTextView src = home.findViewById(R.id.src), dest = home.findViewById(R.id.dest);
        // "J" gives six suggestions; srcCode stays "X" until the text is a known station.
        src.setText("J");
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter suggestions = src.getAdapter();
        assertEquals(6, suggestions.getCount());
        String item = suggestions.getItem(1).toString();
        Spanned shown = (Spanned) ((TextView) suggestions.getView(1, null, null)).getText();
        BackgroundColorSpan code = shown.getSpans(0, shown.length(), BackgroundColorSpan.class)[0];
        // The highlight starts at the last of the four spaces and runs to the end: the code with a
        // space on each side.
        assertEquals(item.substring(item.indexOf("    ") + 3), shown.subSequence(shown.getSpanStart(code), shown.length()).toString());
        assertEquals("X", home.srcCode.getText().toString());

        // Setting the whole suggestion leaves only the name in the field and puts the code in
        // srcCode.
        src.setText(item); // what picking the suggestion does
        assertEquals(item.substring(0, item.indexOf("    ")), src.getText().toString());
        // trim, then drop everything up to the last space, leaves the code.
        assertEquals(item.trim().replaceAll(".* ", ""), home.srcCode.getText().toString());
        src.setText("Chennai Central");
        assertEquals("MAS", home.srcCode.getText().toString());
        // Clicking the code keeps a known station's name but clears one whose code is "X".
        home.findViewById(R.id.srccode).performClick();
        assertEquals("Chennai Central", src.getText().toString());
        dest.setText("Katpadi");
        assertEquals("X", home.destCode.getText().toString());
        home.findViewById(R.id.destcode).performClick();
        assertEquals("", dest.getText().toString());
        dest.setText("Katpadi Jn");
        // Toggle swaps the names and the codes together.
        home.findViewById(R.id.toggle).performClick();
        assertEquals("Katpadi Jn KPD Chennai Central MAS", src.getText() + " " + home.srcCode.getText() + " " + dest.getText() + " " + home.destCode.getText());

        home.findViewById(R.id.searchtr).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(newtrainlist.class.getName(), search.getComponent().getClassName());
        assertEquals("Katpadi Jn KPD Chennai Central MAS", search.getStringExtra("src") + " " + search.getStringExtra("srccode") + " " + search.getStringExtra("dest") + " " + search.getStringExtra("destcode"));

        // A new Home restores the last searched stations.
        Home next = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals("Katpadi Jn KPD Chennai Central MAS", next.srcInput.getText() + " " + next.srcCode.getText() + " " + next.destInput.getText() + " " + next.destCode.getText());
        next.srcInput.setText("");
        next.destInput.setText("Nowhere");
        next.findViewById(R.id.searchtr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty or unknown station shows the message and starts nothing.
        assertTrue(texts(next.getWindow().getDecorView()).contains("Enter all details properly!"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    newtrainlist list(String src, String srccode, String dest, String destcode) throws Exception {
        home();
        Intent intent = new Intent(app, newtrainlist.class).putExtra("src", src).putExtra("srccode", srccode)
                .putExtra("dest", dest).putExtra("destcode", destcode);
        newtrainlist list = Robolectric.buildActivity(newtrainlist.class, intent).setup().get();
        StartApp.settle();
        return list;
    }

    @Test
    public void theListShowsTrainsInOrderSortsFiltersByDateAndOpensATrain() throws Exception {
        newtrainlist list = list("Chennai Central", "MAS", "Katpadi Jn", "KPD");
        // Rows come in departure order. A run-days string of all ones reads "Daily", and 06081's
        // validity loses its "Runs Between " prefix.
        assertEquals(Arrays.asList(
                "12007|Chennai Central - Mysuru Shatabdi Express|06:00|1 h 23 m|07:23|S M T W Th F Sa|Runs From 01-Jan-2024|",
                "12657|Chennai Central - KSR Bengaluru Mail|22:40|1 h 58 m|00:38|Daily|Runs From 01-Jan-2024|",
                "06081|Chennai Central - Salem Special|23:30|2 h 5 m|01:35|S M T W Th F Sa|05-Dec-2025 and 25-Dec-2027|"),
                rows(list));

        list.findViewById(R.id.sort).performClick();
        pick(2); // Reaching time
        assertEquals(Arrays.asList("12657", "12007", "06081"), list.shownColumns.get(1));

        list.findViewById(R.id.date).performClick();
        pick(5); // Select Other Date
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based: 5 is June, shown as "12-6-2024".
        picker.updateDate(2024, 5, 12); // a Wednesday
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12-6-2024", ((TextView) list.findViewById(R.id.date)).getText().toString());
        List<String> rows = rows(list);
        // Of the three trains, only 12657 runs on a Wednesday.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("12657|"));

        ((RecyclerView) list.findViewById(R.id.trll)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent train = shadowOf(app).getNextStartedActivity();
        assertEquals(oldoptscroll.class.getName(), train.getComponent().getClassName());
        assertEquals("12657", train.getStringExtra("trno"));
    }

    @Test
    public void runDaysShiftToTheBoardingStation() throws Exception {
        // Shifting by 1 carries the Sunday '1' round to Monday: "1000001" becomes "1100000".
        char[] days = "1000001".toCharArray();
        AppHelpers.shiftDays(days, 1);
        assertEquals("1100000", new String(days));
        AppHelpers.shiftDays(days, 0);
        assertEquals("1100000", new String(days));
        AppHelpers.shiftDays(days, 2);
        // Shifting by 0 changes nothing; shifting by 2 then moves both days: "1100000" becomes
        // "0011000".
        assertEquals("0011000", new String(days));

        // 06081 runs on Fridays from Chennai and reaches Arakkonam after midnight: Saturday there.
        newtrainlist list = list("Arakkonam Jn", "AJJ", "", "");
        assertEquals(Arrays.asList("16022", "12657", "06081"), list.shownColumns.get(1));
        assertEquals(Arrays.asList("1111111", "1111111", "0000010"), list.shownColumns.get(6));
        // with no source, the days are those at the destination
        list = list("", "", "Katpadi Jn", "KPD");
        assertEquals("0000010", list.shownColumns.get(6).get(list.shownColumns.get(1).indexOf("06081")));
    }

    @Test
    public void filterByDayKeepsTheTrainsRunningThatDayFromTheWholeList() throws Exception {
        newtrainlist list = list("Chennai Central", "MAS", "Katpadi Jn", "KPD");
        String[] byDay = new String[7];
        for (int day = 0; day < 7; day++) { // Sunday first
            // Each call filters the whole list, not the previous result, so the days do not narrow
            // one another. -1 shows every train again.
            newtrainlist.filterByDay(list, day);
            byDay[day] = String.join(",", list.shownColumns.get(1));
        }
        assertArrayEquals(new String[]{"12007,12657", "12007,12657", "12007,12657", "12657",
                "12007,12657", "12007,12657,06081", "12007,12657"}, byDay);
        newtrainlist.filterByDay(list, -1);
        assertEquals(3, list.shownColumns.get(1).size());
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.trll)).getAdapter().getItemCount());
    }

    static List<String> column(String... values) {
        return Arrays.asList(values);
    }

    @Test
    public void eachSortModeKeepsMaybeTrainsLastInTheirOwnOrder() throws Exception {
        newtrainlist list = list("Chennai Central", "MAS", "Katpadi Jn", "KPD");
        // Eight columns in the adapter's order; "maybe" in the last column marks a train that is
        // kept last.
        List<List<String>> trains = Arrays.asList(column("a", "b", "c", "d", "e"),
                column("1", "2", "3", "4", "5"),
                column("2 h 5 m", "1 h 40 m", "5 h 20 m", "3 h", "1 h 10 m"),
                column("09:00", "08:00", "09:10", "07:30", "06:10"),
                column("06:55", "06:20", "03:50", "04:30", "05:00"),
                column("", "", "", "", ""), column("1111111", "1111111", "1111111", "1111111", "1111111"),
                column("maybe", "", "maybe", "", ""));
        // Mode 0 orders by the fifth column, 1 by journey time, 2 by the fourth column. The
        // "maybe" trains 1 and 3 follow, ordered among themselves by the same key.
        String[] expected = {"4,5,2,3,1", "5,2,4,1,3", "5,4,2,1,3"};
        for (int mode = 0; mode < 3; mode++) {
            list.showTrains(mode, trains, list.trainList);
            assertEquals("mode " + mode, expected[mode], String.join(",", list.shownColumns.get(1)));
        }
        // journey times by their length, days and hours and minutes alike
        List<String> four = column("", "", "", ""), times = column("09:00", "09:00", "09:00", "09:00");
        // "1 d 2 h " counts as 26 h, so it is the longest; 58 m is the shortest, giving 3,4,2,1.
        list.showTrains(1, Arrays.asList(four, column("1", "2", "3", "4"), column("1 d 2 h ", "10 h 5 m", "58 m", "3 h "),
                times, times, four, column("1111111", "1111111", "1111111", "1111111"), four), list.trainList);
        assertEquals("3,4,2,1", String.join(",", list.shownColumns.get(1)));
    }
}
