/*
 * Robolectric tests of the coach screen, which lays out a train's coaches, shows the class of a
 * tapped coach, and describes the rake and any reversal. One test reaches the screen the way the
 * app does, through the info screen's coach button; the other builds it straight from an intent of
 * comma-separated codes. The static helpers read views by id, so they only work on an activity
 * that has already been set up.
 */
package com.solrodex.train;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.celltower.TrainDatabase;

/** Job 9: coach layout. */
@RunWith(RobolectricTestRunner.class)
public class InfoCoachTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Child 0 of trainlay is the engine row, so coach index i sits at child i + 1. The click
     * changes the txt view, and its text is returned.
     */
    static String tap(Activity coach, int index) {
        ((ViewGroup) coach.findViewById(R.id.trainlay)).getChildAt(index + 1).performClick();
        return ((TextView) coach.findViewById(R.id.txt)).getText().toString();
    }

    static int picture(Activity coach) {
        // Reads the Robolectric shadow of the coach image's drawable to get the resource id it was
        // created from, so it can be compared with a mipmap or colour id.
        return shadowOf(((ImageView) coach.findViewById(R.id.coach)).getDrawable()).getCreatedFromResId();
    }

    static Activity coach(String coaches, String rake) {
        // The reversals extra is the literal string "null", the value the info screen passes for a
        // train with no reversal data.
        return Robolectric.buildActivity(coach.class, new Intent(RuntimeEnvironment.getApplication(), coach.class)
                .putExtra("coach", coaches).putExtra("rake", rake).putExtra("reversals", "null")).setup().get();
    }

    @Test
    public void coachScreenShowsTheTrainAndTheClassOfATappedCoach() {
        // Copies the station database asset to files before any screen opens, since the expected
        // reversal line turns the code SBC into the name KSR Bengaluru.
        new TrainDatabase(app).copyAssetToFiles("stdb.db");
        Activity info = InfoTrainInfoTest.info("SHT", "1101111", "", "[EOG, C1, C2, E1, EOG]", "[SBC]", "LHB");
        info.findViewById(R.id.coach).performClick();
        // The info screen's click only queues an intent; building the coach screen from that
        // intent gives it exactly the extras the info screen sent.
        coach screen = Robolectric.buildActivity(coach.class, shadowOf(app).getNextStartedActivity()).setup().get();

        ViewGroup train = screen.findViewById(R.id.trainlay);
        // Five coach codes plus the engine row make 6 children.
        assertEquals(6, train.getChildCount());
        assertEquals("Engine", ((TextView) ((ViewGroup) train.getChildAt(0)).getChildAt(1)).getText());
        assertEquals("AC Chair Car", tap(screen, 1));
        TextView c1 = screen.coachViews.get(1);
        // Right after its own tap, C1's label is white. Tapping E1 (index 3) turns it green again,
        // so the highlight moves to the last coach tapped.
        assertEquals(app.getColor(android.R.color.white), c1.getCurrentTextColor());
        assertEquals("Executive Chair Car", tap(screen, 3));
        assertEquals(app.getColor(R.color.green), c1.getCurrentTextColor());
        // Rake LHB and reversal [SBC] combine into a single line that also names the reversal
        // station.
        assertEquals("This Train uses LHB Type of Rake and this Coach layout  and train direction will be reversed at KSR Bengaluru",
                ((TextView) screen.findViewById(R.id.rev)).getText());
    }

    @Test
    public void eachCoachCodeGivesItsClassAndPicture() {
        // Each row holds a code, its expected class name and its picture: a mipmap name, or
        // "white" for the plain white colour. XY1 stands for a code with no known class.
        String[][] classes = {
                {"EOG", "Engine Generator", "coach_engine"}, {"SLR", "Luggage", "coach_luggage"}, {"L1", "Luggage", "coach_luggage"},
                {"UR2", "General Sitting (Unreserved)", "coach_gs"}, {"D1", "Reserved Second Sitting", "coach_gs"},
                {"SE12", "Sleeper", "coach_sl_icf"}, {"H1", "AC 1-tier (First Class AC)", "coach_1a"},
                {"A2", "AC 2-tier (Second Class AC)", "coach_2a"}, {"B4", "AC 3-tier (Third Class AC)", "coach_3a"},
                {"CE1", "AC Chair Car", "coach_3a"}, {"G1", "GaribRath AC 3-tier", "coach_3a"}, {"J1", "GaribRath Chair Car", "coach_3a"},
                {"HA1", "Half AC 1-tier and 2-tier", "coach_ha"}, {"HB1", "Half AC 1-tier and 3-tier", "coach_ha"},
                {"AB1", "Half AC 2-tier and 3-tier", "coach_ha"}, {"EC1", "Executive Chair Car", "coach_ha"},
                {"FC1", "Non-AC First Class", "coach_ha"}, {"HCP1", "High Capacity Parcel Van", "coach_parcel"},
                {"PC", "Pantry Car", "white"}, {"XY1", "Unknown Class", "white"}};
        // The codes are joined with a trailing comma, as in "EOG,SLR,...,XY1,", so row i of the
        // table is coach i on screen.
        StringBuilder codes = new StringBuilder();
        for (String[] c : classes) {
            codes.append(c[0]).append(',');
        }
        Activity screen = coach(codes.toString(), "ICF");
        for (int i = 0; i < classes.length; i++) {
            assertEquals(classes[i][0], classes[i][1], tap(screen, i));
            // Rows marked "white" are compared with the colour resource id; the others look up the
            // mipmap id by name at run time.
            int id = classes[i][2].equals("white") ? R.color.white : app.getResources().getIdentifier(classes[i][2], "mipmap", app.getPackageName());
            assertEquals(classes[i][0], id, picture(screen));
        }
        // With an LHB rake the Sleeper picture differs from the ICF one used for SE12 above. With
        // no reversal station, the rake line ends right after the rake type.
        screen = coach("S1", "LHB");
        assertEquals("Sleeper", tap(screen, 0));
        assertEquals(R.mipmap.coach_sl_lhb, picture(screen));
        assertEquals("This Train uses LHB Type of Rake", ((TextView) screen.findViewById(R.id.rev)).getText());
    }
}
