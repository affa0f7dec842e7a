/*
 * Lets the user choose a dialing country from a resource array. The constructor splits each item
 * into a code and a short name, kept in two parallel lists that share an index. onCreate turns
 * each short name into a localized country name, builds single-choice rows and checks the row of
 * the current code. A tapped row's pair is reported to the listener before the dialog is
 * dismissed.
 */
package com.mx.garralia.account.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mx.garralia.R;
import com.mx.garralia.core.MxDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks the country of a mobile number from R.array.shortname_countrycode_map ("CODE,SHORT"
 * items). The current code is checked; choosing a row tells the listener and closes the dialog.
 */
public class CountryCodeDialog extends MxDialog {

    public interface OnCountrySelectedListener {
        void onCountrySelected(String shortName, String countryCode);
    }

    private final String currentCode;
    /**
     * Parallel with shortNames: index i in both lists comes from the same array item.
     */
    private final List<String> codes = new ArrayList<String>();
    private final List<String> shortNames = new ArrayList<String>();
    private OnCountrySelectedListener listener;

    public CountryCodeDialog(Context context, String currentCode) {
        super(context);
        this.currentCode = currentCode;
        for (String item : context.getResources().getStringArray(R.array.shortname_countrycode_map)) {
            String[] parts = item.split(",");
            // Items without a comma are skipped so both lists stay the same length; anything after
            // the second part is ignored.
            if (parts.length >= 2) {
                codes.add(parts[0].trim());
                shortNames.add(parts[1].trim());
            }
        }
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_select_country);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < codes.size(); i++) {
            // An empty language with the short name as region gives the country name in the device
            // language. For example, the item "86,CN" yields a row such as "China  +86".
            String name = new Locale("", shortNames.get(i)).getDisplayCountry();
            rows.add(name + "  +" + codes.get(i));
        }
        ListView listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_single_choice, rows));
        // indexOf compares with equals against the trimmed codes, so the current code must match
        // exactly, without a plus sign. If there is no match, no row is checked.
        int checked = codes.indexOf(currentCode);
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
            listView.setSelection(checked);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position indexes the rows, which were built in the same order as the two
                    // lists.
                    listener.onCountrySelected(shortNames.get(position), codes.get(position));
                }
                // The dialog closes even when no listener is set.
                dismiss();
            }
        });
        setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
