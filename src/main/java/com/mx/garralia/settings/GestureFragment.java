/*
 * A single switch that turns web page gestures on or off. The switch starts from the stored
 * boolean, which is false when never set. Each toggle writes the new value with apply and reports
 * an on or off event to the stats reporter.
 */
package com.mx.garralia.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.BaseAppFragment;

/**
 * Web page gestures on or off (pref_key_gesture), with what the gestures do.
 */
public class GestureFragment extends BaseAppFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_gesture_layout, null);
        final String key = getString(R.string.pref_key_gesture);
        SwitchCompat gestureSwitch = (SwitchCompat) root.findViewById(R.id.switch_id);
        // The checked state is set before the listener is attached, so this initial value neither
        // writes back nor reports an event.
        gestureSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(key, false));
        gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply makes the value visible to in-process readers at once and writes it to
                // disk in the background.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(key, isChecked).apply();
                StatsReporter.report(isChecked ? "setting_web_gesture_on" : "setting_web_gesture_off");
            }
        });
        return root;
    }
}
