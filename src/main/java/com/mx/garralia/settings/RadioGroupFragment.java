/*
 * Shows a single-choice list in a RecyclerView, optionally below an on/off switch, and writes the
 * chosen value into an EntryPreference found through the hosting activity. onCreate reads labels,
 * values, a preference key and switch settings from the arguments. When the activity is a
 * PageCallback, onCreate also copies the stored value into that preference and borrows its choices
 * and values if the arguments lack them. onCreateView builds the list and switch. The adapter
 * takes its first checked row from defaultValue, so onCreate must run before it. A tap updates the
 * checked row, selectedIndex and the preference; toggling the switch saves a boolean, shows or
 * hides the list, and starts or stops SyncManager.
 */
package com.mx.garralia.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.widget.DividerDecoration;
import com.mx.garralia.widget.TextRadioButton;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

public class RadioGroupFragment extends BaseAppFragment {
    /**
     * These argument keys are read in onCreate; the three switch keys are read only when
     * KEY_SHOW_SWITCH is true.
     */
    public static final String KEY_CHOICE_ARR = "choices";
    public static final String KEY_VALUE_ARR = "values";
    public static final String KEY_PREF_KEY = "key";
    public static final String KEY_SHOW_SWITCH = "key_show_switch";
    public static final String KEY_SWITCH_KEY = "key_switch_key";
    public static final String KEY_SWITCH_TITLE = "key_switch_title";
    public static final String KEY_SWITCH_EVENT = "key_switch_envent";
    private static final String LOGTAG = "RadioGroupFragment";
    /**
     * These are the row labels, which match values by index; getItemCount uses their length.
     */
    private CharSequence[] choices;

    private CharSequence[] values;

    private String key;

    private RecyclerView recyclerView;

    private RadioAdapter adapter;

    /**
     * Null unless the activity is a PageCallback whose preference for key is an EntryPreference;
     * while it is null, a tap changes only the rows on screen.
     */
    private EntryPreference entryPreference;

    private String defaultValue;

    /**
     * Set by findCheckedPosition only when a value matches, otherwise left at 0; onItemChecked
     * compares against it to skip writing a value that is already selected.
     */
    private int selectedIndex;

    //---------------------------switch begin----------------------------
    private SwitchCompat switchCompat = null;
    private ViewGroup switchLayout = null;
    private TextView switchTitleView = null;
    private boolean showSwitch = false;
    private String switchKey = "";
    private String switchEventName = "";
    private String switchTitle = "";
    private boolean switchChecked = false;

    //---------------------------switch end----------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        //从arguments中或取值
        if (bundle != null) {
            choices = bundle.getStringArray(KEY_CHOICE_ARR);
            values = bundle.getStringArray(KEY_VALUE_ARR);
            key = bundle.getString(KEY_PREF_KEY);
            //switch
            showSwitch = bundle.getBoolean(KEY_SHOW_SWITCH, false);
            // The switch fields keep their empty defaults unless the switch is requested.
            if (showSwitch) {
                switchKey = bundle.getString(KEY_SWITCH_KEY);
                switchTitle = bundle.getString(KEY_SWITCH_TITLE);
                switchEventName = bundle.getString(KEY_SWITCH_EVENT);

            }
        }
        //从sharedpreference中获取Key对应的值
        if (!TextUtils.isEmpty(key)) {
            // Reached only with a non-empty key; otherwise defaultValue stays null and
            // findCheckedPosition checks row 0.
            Activity activity = getActivity();
            if (activity instanceof PageCallback) {
                PageCallback prefenrence = (PageCallback) activity;
                Preference pref = prefenrence.findPreference(key);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext());

                // The stored string, or "" when the key is absent, is pushed into the preference,
                // and defaultValue is then read back from the preference.
                String value = preferences.getString(key, "");
                //传入的是entryPreference
                if (pref != null && pref instanceof EntryPreference) {
                    entryPreference = EntryPreference.class.cast(pref);
                    //将保存的值设为选中值
                    entryPreference.setSelectedValue(value);

                    //如果choice跟value没数据则从entryPreference中获取
                    if (choices == null || choices.length == 0) {
                        // Choices and values from the arguments take precedence; the preference
                        // supplies them only when they are null or empty.
                        choices = entryPreference.getChoices();
                    }
                    if (values == null || values.length == 0) {
                        values = entryPreference.getChoiceValues();
                    }

                    //defaultValue是entryPreference当前选中的值
                    defaultValue = entryPreference.getSelectedValue();
                    Logger.logInfo(LOGTAG, "defaultValue: " + defaultValue);
                    // When the preference reports no selection, the first value is used; for
                    // example, with values {"0","1"} defaultValue becomes "0" and row 0 is
                    // checked.
                    if (TextUtils.isEmpty(defaultValue) && values != null && values.length > 0 && !TextUtils.isEmpty(values[0])) {
                        defaultValue = values[0].toString();
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_radio_layout, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_id);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        DividerDecoration dividerItemDecoration = new DividerDecoration(getActivity(),R.drawable.common_divider_shape_bg);
        dividerItemDecoration.setMargin((int)getResources().getDimension(R.dimen.common_horizontal_margin));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter constructor computes the checked row at this point from the defaultValue set
        // in onCreate.
        adapter = new RadioAdapter();
        recyclerView.setAdapter(adapter);
        //---------switch begin-------------
        switchLayout = (ViewGroup) rootView.findViewById(R.id.switch_linear_id);
        if (showSwitch) {
            switchLayout.setVisibility(View.VISIBLE);

            switchCompat = (SwitchCompat) rootView.findViewById(R.id.switch_id);
            switchCompat.setThumbResource(R.drawable.switch_thumb_icon);
            switchCompat.setTrackResource(R.drawable.switch_track_icon);
            switchTitleView = (TextView) rootView.findViewById(R.id.switch_title_id);
            switchTitleView.setText(switchTitle);

            // The switch defaults to on when switchKey was never saved, so on first display the
            // list is visible.
            switchChecked = PreferenceUtils.getPreferences(getActivity().getApplicationContext()).getBoolean(switchKey, true);
            switchCompat.setChecked(switchChecked);
            // The listener is attached after setChecked, so setting the initial state does not
            // save the value, start sync or report stats.
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    onSwitchChanged(b);
                }
            });

        } else {
            switchLayout.setVisibility(View.GONE);
        }
        // Without a switch, the list keeps the visibility given by the layout.
        if (showSwitch) {
            if (switchChecked) {
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }
        //---------switch end-------------

        return rootView;
    }

    /**
     * Saves the switch state first. Turning it on writes "1" under the list's key, rebinds the
     * rows with the adapter's unchanged checkedPosition, shows the list and starts sync. Turning
     * it off hides the list and stops sync. Each toggle reports "true" or "false".
     */
    public void onSwitchChanged(boolean isOn) {
        switchChecked = isOn;
        PreferenceUtils.putBoolean(getActivity().getApplicationContext(), switchKey, switchChecked);
        if (switchChecked) {
            PreferenceUtils.putString(getActivity().getApplicationContext(), key, "1");
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            SyncManager.getInstance().start();
        } else {
            recyclerView.setVisibility(View.GONE);
            SyncManager.getInstance().stop();
        }

        Map<String, String > statsMap = new HashMap<String, String> ();
        statsMap.put("value", String.valueOf(switchChecked));
        StatsReporter.report(switchEventName,statsMap);
    }

    /**
     * The item view is itself the TextRadioButton built in createRadioViewHolder.
     */
    class RadioViewHolder extends RecyclerView.ViewHolder {
        protected TextRadioButton radioButton;

        public RadioViewHolder(View itemView) {
            super(itemView);
            radioButton = (TextRadioButton) itemView;
        }
    }

    /**
     * Extends the raw Adapter type, so onBindViewHolder casts each holder to RadioViewHolder.
     */
    class RadioAdapter extends RecyclerView.Adapter {

        /**
         * Set from findCheckedPosition and updated on every tap, so rebinding shows the current choice.
         */
        private int checkedPosition;

        public RadioAdapter() {
            // The initial checked row is computed once here; later changes come only from
            // onItemChecked.
            checkedPosition = findCheckedPosition();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRadioViewHolder((RadioViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRadioViewHolder(parent, viewType);
        }

        public RadioViewHolder createRadioViewHolder(ViewGroup parent, int type) {
            // Each row is a bare full-width TextRadioButton with a left padding equal to the
            // common horizontal margin.
            TextRadioButton radioButton = new TextRadioButton(parent.getContext());
            radioButton.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setPadding((int) getResources().getDimension(R.dimen.common_horizontal_margin), 0, 0, 0);
            return new RadioViewHolder(radioButton);
        }

        /**
         * position indexes choices for the label; values are used only when a row is tapped.
         */
        public void bindRadioViewHolder(RadioViewHolder holder, final int position) {
            holder.radioButton.setText(choices[position]);
            holder.radioButton.setPosition(position);
            // The listener is cleared before setChecked so that rebinding a recycled button does
            // not fire its old listener and report a stale position.
            holder.radioButton.setOnCheckedChangeListener(null);
            if (checkedPosition == position) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }
            holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Uncheck events are ignored, including those caused by the loop below
                    // unchecking other rows.
                    if (isChecked) {
                        //ensure only one is selected
                        int childCount = recyclerView.getChildCount();
                        // Only attached child views are visited; rows off screen get their state
                        // from checkedPosition when they are next bound.
                        for (int i = 0; i < childCount; i++) {
                            View v = recyclerView.getChildAt(i);
                            if (v instanceof TextRadioButton) {
                                TextRadioButton vradio = TextRadioButton.class.cast(v);
                                if (vradio.getPosition() != position && vradio.isChecked()) {
                                    vradio.setChecked(false);
                                }
                            }
                        }
                        // Runs after the other visible rows are unchecked, so only the tapped row
                        // stays checked on screen.
                        onItemChecked(position);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // With null choices the list has no rows.
            return choices != null ? choices.length : 0;
        }

        /**
         * 根据defaultValue和values找到该选中哪项
         */
        private int findCheckedPosition() {
            // Returns the first index whose value equals defaultValue and also stores it in
            // selectedIndex; for example, values {"a","b","c"} with "b" give 1. An empty
            // defaultValue or no match returns 0 and leaves selectedIndex as it was.
            if (!TextUtils.isEmpty(defaultValue) && values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    if (defaultValue.equals(values[i])) {
                        selectedIndex = i;
                        return selectedIndex;
                    }
                }
            }
            return 0;
        }

        /**
         * checkedPosition is always updated. The preference is written only when the position
         * differs from selectedIndex, lies inside values and entryPreference exists; for example,
         * tapping row 3 with three values updates only checkedPosition and selectedIndex.
         */
        public void onItemChecked(int position) {
            checkedPosition = position;
            if (selectedIndex != position) {
                selectedIndex = position;
                if (position < values.length && entryPreference != null) {
                    Logger.logInfo(LOGTAG, values[position].toString() + "");
                    entryPreference.setSelectedValue(values[position].toString());
                }
            }
        }
    }

}
