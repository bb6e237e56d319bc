/*
 * Settings screen with two switches mirrored to the ampm and auto preferences. A missing
 * preference shows the switch on. Turning a switch on writes null for its key, and turning it off
 * writes "no". The listeners are attached after the initial setChecked calls, so loading the
 * screen writes nothing.
 */
package com.solrodex.train;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import app.celltower.TimeUtils;
import app.util.AppContextProvider;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class settings extends AppCompatActivity {

    public SwitchMaterial ampmSwitch;
    public SwitchMaterial autoSwitch;
    public AppCompatActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_activity);
        this.ampmSwitch = (SwitchMaterial) this.findViewById(R.id.amsw);
        this.autoSwitch = (SwitchMaterial) this.findViewById(R.id.upamsw);
        this.context = this;
        // a missing preference means the option is on
        if (TimeUtils.getPreference(AppContextProvider.getContext(), "ampm") == null) {
            // The switch is unchecked for any stored value, not only "no".
            this.ampmSwitch.setChecked(true);
        } else {
            this.ampmSwitch.setChecked(false);
        }
        if (TimeUtils.getPreference(AppContextProvider.getContext(), "auto") == null) {
            this.autoSwitch.setChecked(true);
        } else {
            this.autoSwitch.setChecked(false);
        }
        // Registered after the setChecked calls above, so showing the stored state does not write
        // it back.
        this.ampmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                final AppCompatActivity activity = settings.this.context;
                // Off stores "no"; on stores null, which reads back as on at the next onCreate.
                String val = "no";
                if (isChecked) {
                    val = null;
                }
                TimeUtils.setPreference(activity, "ampm", val);
            }
        });
        this.autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                final AppCompatActivity activity = settings.this.context;
                String val = "no";
                if (isChecked) {
                    val = null;
                }
                // Same rule as ampm: null when on, "no" when off.
                TimeUtils.setPreference(activity, "auto", val);
            }
        });
    }
}
