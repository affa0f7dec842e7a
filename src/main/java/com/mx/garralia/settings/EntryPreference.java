package com.mx.garralia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A preference with a list of choices (android:entries) and their stored values
 * (android:entryValues). The choice is made on a separate page (RadioGroupFragment), which calls
 * {@link #setSelectedValue(String)}; the new value goes through the change listener and is stored
 * under the key.
 */
public class EntryPreference extends Preference {
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.entryValues};
    private CharSequence[] choices;
    private CharSequence[] choiceValues;
    private String selectedValue;

    public EntryPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public EntryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        choices = a.getTextArray(0);
        choiceValues = a.getTextArray(1);
        a.recycle();
    }

    public CharSequence[] getChoices() {
        return choices;
    }

    public CharSequence[] getChoiceValues() {
        return choiceValues;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    /**
     * Selects a value. A different, non-empty value is offered to the change listener and stored
     * when accepted.
     */
    public void setSelectedValue(String value) {
        if (TextUtils.isEmpty(value) || TextUtils.equals(value, selectedValue)) {
            if (!TextUtils.isEmpty(value)) {
                selectedValue = value;
            }
            return;
        }
        if (callChangeListener(value)) {
            selectedValue = value;
            persistString(value);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        selectedValue = restorePersistedValue ? getPersistedString(selectedValue) : (String) defaultValue;
    }
}
