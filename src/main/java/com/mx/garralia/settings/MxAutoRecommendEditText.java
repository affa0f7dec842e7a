/*
 * Builds the homepage editor from its layout in the constructor and wires three ways of confirming
 * into select: the keyboard's done action, the start page button and the save button. select trims
 * and normalizes the address. It then writes the result both to the default preferences and to the
 * BrowserSettings singleton, hides the keyboard and passes the final url to the callback. The
 * callback is optional and is read at each selection, so it may be set at any time after
 * construction.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.utils.InputMethodUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Homepage editor: an address field that recommends the start page and the current homepage,
 * with buttons to use the start page or save the typed address. The chosen address is stored as
 * the homepage (pref_key_set_homepage) and reported to the callback.
 */
public class MxAutoRecommendEditText extends LinearLayout {
    public static final String START_PAGE = "mx://home";

    public interface SelectedHomePageCallback {
        void onSelected(String url);
    }

    private final AutoCompleteTextView editText;
    private SelectedHomePageCallback callback;

    public MxAutoRecommendEditText(Context context) {
        super(context);
        inflate(context, R.layout.auto_recommend_edit_layout, this);
        editText = (AutoCompleteTextView) findViewById(R.id.homepage_edit);
        String current = BrowserSettings.getInstance().homepage;
        // The start page appears as an empty field, since select turns empty input back into
        // START_PAGE.
        editText.setText(START_PAGE.equals(current) ? "" : current);
        List<String> recommended = new ArrayList<>();
        recommended.add(START_PAGE);
        // The current homepage is added only when it is set and differs from the start page, so
        // the list holds one or two entries and never a duplicate.
        if (!TextUtils.isEmpty(current) && !START_PAGE.equals(current)) {
            recommended.add(current);
        }
        editText.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, recommended));
        // With a threshold of 1, suggestions appear after the first typed character.
        editText.setThreshold(1);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    select(editText.getText().toString());
                    return true;
                }
                // Other editor actions are left to the default handling.
                return false;
            }
        });
        ((Button) findViewById(R.id.homepage_use_start_page)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(START_PAGE);
            }
        });
        ((Button) findViewById(R.id.homepage_save)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(editText.getText().toString());
            }
        });
    }

    public void setSelectedHomePageCallback(SelectedHomePageCallback callback) {
        this.callback = callback;
    }

    /**
     * Stores the address (empty means the start page) as homepage and reports it.
     */
    void select(String input) {
        // Example: "  example.org " becomes "example.org" and goes through normalizeUrl. Input of
        // "   " trims to empty and becomes START_PAGE. A null input is also treated as empty.
        String url = input == null ? "" : input.trim();
        if (TextUtils.isEmpty(url)) {
            url = START_PAGE;
        } else if (!url.startsWith("mx://")) {
            url = AppConfig.getInstance().normalizeUrl(url);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putString(getContext().getString(R.string.pref_key_set_homepage), url).apply();
        // The singleton field is set along with the preference so both hold the same address.
        BrowserSettings.getInstance().homepage = url;
        InputMethodUtils.hideSoftInput(editText);
        if (callback != null) {
            callback.onSelected(url);
        }
    }
}
