package com.mx.garralia.settings;

import android.preference.Preference;

/**
 * Implemented by the settings activity for pages that are not preference screens themselves
 * (RadioGroupFragment): leaves the page, and finds a preference on the page shown last or on the
 * header page.
 */
public interface PageCallback {
    /** Leaves the current page; the activity finishes when it was the first one. */
    void goBack();

    Preference findPreference(String key);
}
