/*
 * Builds the home page settings screen and shows the stored temperature unit as the summary of a
 * ripple row. When the ripple finishes, it opens a RadioGroupFragment through the hosting
 * SettingPage activity, passing the preference key and the choice arrays. Three switches send
 * their check changes back to this fragment's onCheckedChanged.
 */
package com.mx.garralia.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.R;
import com.mx.garralia.widget.RippleView;

public class HomePageFragment extends MxPreferenceFragment implements CompoundButton.OnCheckedChangeListener{

	private static final String TAG = "HomePageFragment";
	private LinearLayout layout;
	private TextView temperatureUnitView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout_ attributes from the XML are not applied.
		// The inflated root must be a LinearLayout or the cast throws.
		layout = (LinearLayout) inflater.inflate(R.layout.setting_homepage_layout, null);
		initViews();
		return layout;
	}

	private void initViews() {
		RippleView rp_temperatureUnit = (RippleView) layout.findViewById(R.id.rippleview_container_id);
		TextView title = TextView.class.cast(rp_temperatureUnit.findViewById(android.R.id.title));
		title.setText(R.string.homepage_temperature_unit);
		temperatureUnitView = (TextView) rp_temperatureUnit.findViewById(android.R.id.summary);
		// The summary is read from preferences only here, when the view is built. With no stored
		// value the unit falls back to "0" before it is turned into a label.
		String unit = PreferenceUtils.getPreferences(getActivity()).getString(getString(R.string.pref_key_homepage_temperature_unit), "0");
		temperatureUnitView.setText(SettingsHelper.getInstance().getTemperatureUnitLabel(unit));
		rp_temperatureUnit.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
			@Override
			public void onComplete(RippleView rippleView) {
				showTemperatureUnitPicker();
			}
		});

		SwitchCompat recommendWebsitesSwitch = SwitchCompat.class.cast(layout.findViewById(R.id.homepage_recommend_websites_sc));
		recommendWebsitesSwitch.setOnCheckedChangeListener(this);

		// 推送设置
		SwitchCompat homepage_news_update_policy = SwitchCompat.class.cast(layout.findViewById(R.id.homepage_news_update_policy_sc));
		homepage_news_update_policy.setOnCheckedChangeListener(this);

		// 不显示资讯
		SwitchCompat homepage_news_switch = SwitchCompat.class.cast(layout.findViewById(R.id.homepage_news_not_show_sc));
		homepage_news_switch.setOnCheckedChangeListener(this);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()){
			case R.id.homepage_recommend_websites_sc:
				break;
		}

	}



	private void showTemperatureUnitPicker() {
		// Works only when the hosting activity is a SettingPage, since the cast before
		// showFragment throws otherwise. The same preference key goes into the arguments and into
		// showFragment.
		Fragment fragment = Fragment.instantiate(getActivity(), RadioGroupFragment.class.getName(), null);
		String key = getString(R.string.pref_key_homepage_temperature_unit);
		Bundle bundle = new Bundle();
		// The picker gets its arguments under the names key, choices and values; choices and
		// values are two resource arrays passed as they are.
		bundle.putString("key", key);
		bundle.putStringArray("choices", getResources().getStringArray(R.array.pref_temperature_unit_choices));
		bundle.putStringArray("values", getResources().getStringArray(R.array.pref_temperature_unit_values));
		fragment.setArguments(bundle);
		((SettingPage)getActivity()).showFragment(fragment, getString(R.string.homepage_temperature_unit), key);
	}
}
