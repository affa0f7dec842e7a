package com.mx.garralia.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.mx.garralia.R;

/**
 * A preference shown as a button (layout R.layout.button_preference); pressing the button counts
 * as a click on the preference. The button exists once the row has been bound.
 */
public class ButtonPreference extends Preference {
    private Button button;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.button_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        button = (Button) view.findViewById(R.id.pref_button);
        button.setText(getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnPreferenceClickListener listener = getOnPreferenceClickListener();
                if (listener != null) {
                    listener.onPreferenceClick(ButtonPreference.this);
                }
            }
        });
    }

    /** The button of the bound row, null before the row has been shown. */
    public Button getButton() {
        return button;
    }
}
