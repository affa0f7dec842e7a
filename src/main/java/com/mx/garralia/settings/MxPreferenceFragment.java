/*
 * Base class for the settings fragments: once the activity is created it removes the list's
 * scrollbar, padding and dividers and paints the root with the skin's background color. Its
 * default back press returns false, and on view destruction it drops this fragment's views from
 * the skin manager of a SkinBaseActivity host.
 */
package com.mx.garralia.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.base.SkinBaseActivity;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.BackPressHandler;

public class MxPreferenceFragment extends PreferenceFragment implements BackPressHandler {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every subclass layout must contain android.R.id.list, or this cast-and-call fails.
        ListView listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setVerticalScrollBarEnabled(false);
        listView.setPadding(0, 0, 0, 0);
        listView.setDividerHeight(0);
        getView().setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
    }

    @Override
    public boolean handlerBackPress() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() instanceof SkinBaseActivity) {
            SkinBaseActivity activity = (SkinBaseActivity) getActivity();
            activity.getSkinViewManager().removeFragmentViews(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
