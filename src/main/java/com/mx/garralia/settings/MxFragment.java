/*
 * Holds the settings screens as static nested fragments, most of them preference fragments that
 * inflate a preference XML, run FeatureManager batch work on it and then pass the
 * PreferenceManager and screen to an interface the host activity must implement. Each callback is
 * cast from the activity in onAttach, which the fragment lifecycle calls before onCreate, so
 * onCreate can use it; an activity that lacks the interface throws ClassCastException on attach.
 * onResume methods refresh summaries from singletons and shared preferences. AboutFragment also
 * listens on the event bus to show update-check progress, and HomePageSettingFragment appends its
 * news entries in code.
 */
package com.mx.garralia.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.update.UpdateManager;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Locale;

import org.galvovo.android.BrowserAdBlocker;

public class MxFragment {

    /**
     * Top-level settings list; its summaries are rebuilt on every resume from current app state,
     * and back press always finishes the host activity.
     */
    public static class HeaderFragment extends MxPreferenceFragment {
        public interface HeaderCallback {
            void initPreferences(PreferenceManager manager, PreferenceScreen screen);
        }

        private HeaderCallback callback;
        /**
         * The rotation preference's stored string is compared against these two values; any other
         * value, including the empty default for a missing key, falls through to the user-rotation
         * summary.
         */
        private final String portraitValue = "Portrait";
        private final String landscapeValue = "Landscape";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.fragment_preference_screen_header);

            // Runs on the screen just inflated from the same XML id and before the callback, so
            // the callback sees the screen after this batch work.
            FeatureManager.getInstance(getActivity()).startBatchWorkForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_header);

            callback.initPreferences(getPreferenceManager(), getPreferenceScreen());
        }

        @Override
        public void onAttach(Activity context) {
            super.onAttach(context);
            callback = (HeaderCallback)context;
        }

        @Override
        public boolean handlerBackPress() {
            getActivity().finish();
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();

            // The summary is replaced only when both the default and current engines are non-null;
            // otherwise the summary keeps whatever it already had.
            final Preference searchEngine = getPreferenceManager().findPreference(getString(R.string.pref_key_header_search_engine));
            if (SearchEngineManager.getInstance().getDefaultEngine() != null
                && SearchEngineManager.getInstance().getCurrentEngine() != null)
                searchEngine.setSummary(SearchEngineManager.getInstance().getCurrentEngine().getName());

            final Preference defaultBrowser = getPreferenceManager().findPreference(getString(R.string.pref_key_header_default_browser));
            // Re-checked on each resume, so the summary follows any change to the default-browser
            // state made while this screen was hidden.
            if(!BitmapUtils.isDefaultBrowser(getActivity().getApplicationContext(), getString(R.string.default_browser_goto_url), null))
                defaultBrowser.setSummary(getString(R.string.pref_default_browser_unchecked));
            else
                defaultBrowser.setSummary(getString(R.string.pref_default_browser_checked));

            final Preference screenRotation = getPreferenceManager().findPreference(getString(R.string.pref_key_header_screen_rotation));
            String value =  screenRotation.getSharedPreferences().getString(getString(R.string.pref_key_header_screen_rotation), "").toString();
            String summaryString = getString(R.string.screen_rotation_user);
            if (TextUtils.equals(value, portraitValue)) {
                summaryString = getString(R.string.screen_rotation_portrait);
            } else if (TextUtils.equals(value, landscapeValue)) {
                summaryString = getString(R.string.screen_rotation_landscape);
            }
            screenRotation.setSummary(summaryString);

            final Preference adblock = getPreferenceManager().findPreference(getString(R.string.pref_key_header_adblock));
            // Locale.ENGLISH keeps the formatted count in ASCII digits whatever the device locale
            // is.
            String adblockTitle = String.format(Locale.ENGLISH, getString(R.string.adblock_month_count), BrowserAdBlocker.getInstance().getTotalBlockedCount());
            adblock.setSummary(adblockTitle);
        }
    }

    /**
     * Security screen with its own layout; after each resume it polls through the handler until
     * the clear-all preference has its button, then asks the activity to apply window settings.
     */
    public static class SafetyFragment extends MxPreferenceFragment {
        public interface SafetyCallback {
            void applyWindowSettings();
            void setupSafetyPreferences(PreferenceManager manager, PreferenceScreen screen);
        }

        private SafetyCallback callback;
        /**
         * Created with the no-argument constructor, so it is bound to the looper of the thread
         * that builds the fragment. Each message re-posts itself while the button is still null,
         * repeating the check on every pass of that looper. If the clear-all preference is absent,
         * polling stops without calling applyWindowSettings.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                ButtonPreference clearAll = (ButtonPreference)getPreferenceManager().findPreference(getString(R.string.pref_key_clear_all));
                if (null != clearAll) {
                    // keep polling until the button of the preference is available
                    if (null == clearAll.getButton())
                        handler.sendEmptyMessage(0);
                    else
                        callback.applyWindowSettings();
                }
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The custom layout must still contain android.R.id.list, because the base class looks
            // that list up in onActivityCreated.
            return inflater.inflate(R.layout.preference_fragment_layout, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.fragment_preference_screen_security);
            FeatureManager.getInstance(getActivity()).startBatchWorkForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_security);
            callback.setupSafetyPreferences(getPreferenceManager(), getPreferenceScreen());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            callback = (SafetyCallback) activity;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Starts a new polling round each time, so applyWindowSettings runs again after every
            // resume once the button exists.
            handler.sendEmptyMessage(0);
        }
    }


    /**
     * Ad-block screen; its back handling depends on the arguments it was opened with.
     */
    public static class AdBlockFragment extends MxPreferenceFragment {

        public interface AdBlockCallback {
            void setupAdBlockPreferences(PreferenceManager manager, PreferenceScreen screen);
        }

        private AdBlockCallback callback;
        /**
         * Captured in onCreate and read only by handlerBackPress.
         */
        Bundle arguments = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With readAgain false, the XML defaults are written only if defaults have not been
            // set before, so values the user already chose are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_preference_screen_adblock, false);
            this.addPreferencesFromResource(R.xml.fragment_preference_screen_adblock);

            FeatureManager.getInstance(getActivity()).startBatchWorkForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_adblock);

            callback.setupAdBlockPreferences(getPreferenceManager(), getPreferenceScreen());

            arguments = getArguments();
        }

        @Override
        public void onAttach(Activity context) {
            super.onAttach(context);
            callback = (AdBlockCallback) context;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public boolean handlerBackPress() {
            // Finishes the activity only when the arguments name the web title panel as the
            // source. With null arguments the title stays null, equals returns false, and false is
            // returned so the host handles the back press itself.
            boolean isHandledKeyBack = false;
            String targetPageTitle = null;
            if(arguments != null) {
                targetPageTitle = arguments.getString(getResources().getString(R.string.fragment_resource));
            }
            if(getResources().getString(R.string.fragment_resource_webtitlepanel).equals(targetPageTitle)){
                getActivity().finish();
                isHandledKeyBack = true;
            }
            return isHandledKeyBack;
        }
    }


    /**
     * Miscellaneous settings screen; guest-data entries are kept only while an anonymous user
     * exists.
     */
    public static class OtherFragment extends MxPreferenceFragment {
        public interface OtherCallback {
            void setupOtherPreferences(PreferenceManager manager, PreferenceScreen screen);
        }

        private OtherCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.fragment_preference_screen_others);
            FeatureManager.getInstance(getActivity()).startBatchWorkForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_others);
            callback.setupOtherPreferences(getPreferenceManager(), getPreferenceScreen());

            // Runs after setupOtherPreferences, so the callback still sees the guest-data entries.
            // Both are dropped when no anonymous user exists, and each is skipped if the XML lacks
            // it.
            if (!AccountManager.getInstance().hasAnonymousUser()) {
                Preference importGuestDataPreference = findPreference(getString(R.string.pref_key_import_guest_data));
                if (null != importGuestDataPreference) {
                    getPreferenceScreen().removePreference(importGuestDataPreference);
                }

                Preference importGuestDataDividerPreference = findPreference(getString(R.string.pref_key_import_guest_data_divider));
                if (null != importGuestDataDividerPreference) {
                    getPreferenceScreen().removePreference(importGuestDataDividerPreference);
                }
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            callback = (OtherCallback) activity;
        }
    }

    public static class AboutFragment extends MxPreferenceFragment {
        public interface AboutCallback {
            void setupAboutPreferences(PreferenceManager manager, PreferenceScreen screen);
        }

        private AboutCallback callback;

        /**
         * Stays -1 until onCreate records the current orientation; onConfigurationChanged compares
         * against it so that padding is recomputed only on a real orientation change.
         */
        private int lastOrientation = -1;
        /**
         * Looked up lazily in showCheckUpdateState; while it is still null, visibility changes are
         * skipped.
         */
        private ProgressWheel progressWheel;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            Logger.logInfo("AboutFragment", "onCreateView");
            View view = inflater.inflate(R.layout.settings_about, null);

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Logger.logInfo("AboutFragment", "onCreate");
            this.addPreferencesFromResource(R.xml.fragment_preference_about);
            FeatureManager.getInstance(getActivity()).startBatchWorkForFragment(getPreferenceManager(), R.xml.fragment_preference_about);
            callback.setupAboutPreferences(getPreferenceManager(), getPreferenceScreen());
            lastOrientation = getResources().getConfiguration().orientation;
            // Paired with unregister in onDetach; the bus handler still checks getActivity before
            // touching views.
            MxBusProvider.getInstance().register(this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Logger.logInfo("AboutFragment", "onActivityCreated");
            ((TextView) (getView().findViewById(R.id.copyright_id))).setText(getString(R.string.copyright, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

            TextView userAgreement = (TextView)getView().findViewById(R.id.user_agreement_id);
            userAgreement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String url=getActivity().getApplicationContext().getString(R.string.agreement_url);
                    BrowserNavigator.startBrowser(url,getActivity());
                }
            });

            // The listener is left registered, so every global layout pass re-reads
            // UpdateManager's status and resyncs the wheel and the summary.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Logger.logInfo("AboutFragment", "onActivityCreated2");
                    // The boolean status is passed on as shouldShow: true shows the wheel, false
                    // restores the version summary.
                    showCheckUpdateState(UpdateManager.getInstance().getStatus());
                }
            });
        }

        @Subscribe
        public void onCheckUpdateStatusChanged(UpdateManager event) {
            Logger.logInfo("AboutFragment", "onCheckUpdateStatusChanged: " + event.getStatus());
            if (null != getActivity()) {
                Logger.logInfo("AboutFragment", "activity != null");
                boolean shouldShow = false;
                if (event.getResultCode() == 1) {
                    shouldShow = true;
                }
                showCheckUpdateState(shouldShow);
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            callback = (AboutCallback) activity;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The about entry's icon, title and summary are set in code on each resume, with the
            // summary built as "Ver." followed by the version name. The padding is recomputed
            // afterwards.
            Preference aboutPref = getPreferenceManager().findPreference(getString(R.string.pref_key_about));
            aboutPref.setIcon(R.mipmap.icon);
            aboutPref.setTitle(R.string.app_name);
            aboutPref.setSummary("Ver." + AppConfig.getInstance().getVersionName());
            updateListBottomPadding();
        }

        public void updateListBottomPadding() {
            final ListView listView = (ListView) getView().findViewById(android.R.id.list);
            int totalHeight = 0;
            ListAdapter adapter = listView.getAdapter();
            // Without an adapter the layout is left unchanged.
            if (adapter != null) {
                for (int size = adapter.getCount(), i = 0; i < size; i++) {
                    // Passing a null convertView makes the adapter build a fresh row for each item
                    // just for measuring.
                    View listItem = adapter.getView(i, null, listView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                ViewGroup copyRightLayout = (ViewGroup)getView().findViewById(R.id.copy_preference_id);
                copyRightLayout.measure(0, 0);
                int copyItemHeight = copyRightLayout.getMeasuredHeight();
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int remainHeight = screenHeight - copyItemHeight - totalHeight - getResources().getDimensionPixelSize(R.dimen.toolbar_height) - BitmapUtils.getStatusBarHeight(getActivity().getApplicationContext());
                remainHeight = remainHeight < 0 ? 0 : remainHeight;
                // The cast requires the list's parent in settings_about to be a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                params.height = totalHeight;
                params.setMargins(0, 0, 0, remainHeight);
                listView.setLayoutParams(params);
            }
        }

        @Override
        public void onDetach() {
            MxBusProvider.getInstance().unregister(this);
            super.onDetach();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Configuration changes that keep the same orientation skip the remeasure.
            if (newConfig.orientation != lastOrientation) {
                updateListBottomPadding();
                lastOrientation = newConfig.orientation;
            }
            Logger.logInfo("AboutFragment", "onConfigurationChanged");
        }

        /**
         * Also called from the layout listener, so it returns early once the fragment is detached
         * and resolves the wheel only when a view exists.
         */
        private void showCheckUpdateState(boolean shouldShow) {
            Logger.logInfo("AboutFragment", "shouldShow:" + shouldShow);
            if (null == getActivity()) {
                return;
            }

            Logger.logInfo("AboutFragment", "1");

            if (null == progressWheel) {
                Logger.logInfo("AboutFragment", "2");
                View view = getView();
                if (null != view) {
                    progressWheel = (ProgressWheel) view.findViewById(R.id.check_progressbar);
                }
            }

            if (shouldShow) {
                Logger.logInfo("AboutFragment", "3");
                changeProgressBarVisibility(View.VISIBLE);
                // An empty string is non-null, so the summary is actually cleared while the check
                // runs.
                changeCheckUpdateSummary("");
            } else {
                Logger.logInfo("AboutFragment", "4");
                changeProgressBarVisibility(View.GONE);
                String updateSummary = AppConfig.appVersion;
                Logger.logInfo("AboutFragment", "" + AppConfig.appVersion);
                changeCheckUpdateSummary(updateSummary);
            }
        }

        private void changeCheckUpdateSummary(String updateSummary) {
            Logger.logInfo("AboutFragment", "changeCheckUpdateSummary: " + updateSummary);

            Preference checkUpdatePreference = getPreferenceManager().findPreference(getString(R.string.pref_key_check_update));
            if (null != checkUpdatePreference) {
                // A null summary leaves the existing summary in place.
                if (null != updateSummary) {
                    checkUpdatePreference.setSummary(updateSummary);
                }
            }
        }

        private void changeProgressBarVisibility(int visibility) {
            Logger.logInfo("AboutFragment", "changeProgressBarVisibility: " + visibility);
            Logger.logInfo("AboutFragment", "mProgressBar == null : " + (progressWheel == null) + "; ");
            if (null != progressWheel) {
                // Sets visibility only when it differs, which avoids redundant calls on frequent
                // layout passes.
                if (progressWheel.getVisibility() != visibility) {
                    Logger.logInfo("AboutFragment", "setVisibility : " + visibility);
                    progressWheel.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Web-browsing screen; it writes the XML defaults once and refreshes the gesture summary on
     * each resume.
     */
    public static class WebBrowsingFragment extends MxPreferenceFragment {
        public interface WebBrowsingCallback {
            void setupPreferences(PreferenceManager manager, PreferenceScreen screen);
        }

        private WebBrowsingCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_preference_screen_web_browing, false);
            this.addPreferencesFromResource(R.xml.fragment_preference_screen_web_browing);

            FeatureManager.getInstance(getActivity()).startBatchWorkForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_web_browing);

            callback.setupPreferences(getPreferenceManager(), getPreferenceScreen());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            callback = (WebBrowsingCallback) activity;
        }

        @Override
        public void onResume() {
            super.onResume();
            updateGestureSummary();
        }

        /**
         * Reads a boolean from the default SharedPreferences under pref_key_gesture, a different
         * key from the pref_key_web_gesture entry it labels. A missing value counts as false and
         * shows the disabled summary.
         */
        private void updateGestureSummary() {
            Preference webViewGesturePreference =
                    getPreferenceManager().findPreference(getString(R.string.pref_key_web_gesture));
            if (null != webViewGesturePreference) {
                SharedPreferences sp =
                        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                boolean isEnabled = sp.getBoolean(getString(R.string.pref_key_gesture), false);
                if (isEnabled) {
                    webViewGesturePreference.setSummary(getString(R.string.pref_web_gesture_enable));
                } else {
                    webViewGesturePreference.setSummary(getString(R.string.pref_web_gesture_disable));
                }
            }
        }

        /**
         * Plain fragment whose entire view is an auto-recommend edit text; the URL the user picks
         * goes to the host activity through HomePageSelectionCallback.
         */
        public static class HomePageFragment extends BaseAppFragment {

            private String homePageUrl;
            private HomePageSelectionCallback callback;

            @Override
            public void onCreate(Bundle savedInstance) {
                super.onCreate(savedInstance);
                loadHomePageUrl();
            }

            @Nullable
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // A new edit text is built on every onCreateView, filling the container.
                MxAutoRecommendEditText editText = new MxAutoRecommendEditText(getActivity());
                editText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                editText.setSelectedHomePageCallback(new MxAutoRecommendEditText.SelectedHomePageCallback() {
                    @Override
                    public void onSelected(String url) {
                        // Uses the activity cast in onAttach, so a selection is forwarded only to
                        // an activity implementing HomePageSelectionCallback.
                        callback.onHomePageSelected(url);
                    }
                });
                return editText;
            }

            @Override
            public void onAttach(Activity activity) {
                super.onAttach(activity);
                callback = (HomePageSelectionCallback) activity;

            }

            @Override
            public void onDetach() {
                super.onDetach();
            }

            /**
             * 加载主页地址
             */
            private void loadHomePageUrl() {
                BrowserSettings browserSettings = BrowserSettings.getInstance();
                homePageUrl = browserSettings.homepage;
            }


            public interface HomePageSelectionCallback {

                void onHomePageSelected(String url);
            }
        }
    }

    /**
     * Homepage settings screen made of the XML entries plus news entries built in code.
     */
    public static class HomePageSettingFragment extends MxPreferenceFragment {

        private static final String TAG = "HomePageFragment";

        public interface HomePageSettingCallback {
            void setupHomePagePreferences(PreferenceManager manager, PreferenceScreen screen);
        }

        private HomePageSettingCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.fragment_preference_screen_homepage);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_preference_screen_homepage, false);

            FeatureManager.getInstance(getActivity()).startBatchWorkForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_homepage);

            // Appended after the XML and feature work and before the callback, so
            // setupHomePagePreferences sees the news entries.
            this.addNewsPreferences();

            callback.setupHomePagePreferences(getPreferenceManager(), getPreferenceScreen());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            callback = (HomePageSettingCallback) activity;
        }

        /**
         * Appends entries only when NewsDataHelper reports isShowNews false. The order is a
         * recommended-websites switch and divider (Chinese locale only), then the news header and
         * divider, the not-show switch and divider, and finally the update-policy switch and its
         * keyed divider: 8 entries or 6.
         */
        private void addNewsPreferences() {
            PreferenceScreen screen = getPreferenceScreen();

            if (!NewsDataHelper.getInstance().isShowNews()) {
                // add show recommend_websites option  此行代码添加首页推荐控制设置显示
                if (AppConfig.isChineseLocale()) {
                    CheckBoxPreference showRecommendWSPref = new CheckBoxPreference(getActivity());
                    showRecommendWSPref.setTitle(getString(R.string.homepage_show_recommend_websites));
                    showRecommendWSPref.setLayoutResource(R.layout.checkbox_preference);
                    // This switch defaults to on, while the news switches below default to off; a
                    // default applies only when no value is stored under the key yet.
                    showRecommendWSPref.setDefaultValue(true);
                    showRecommendWSPref.setKey(getString(R.string.pref_key_homepage_recommend_websites));
                    showRecommendWSPref.setWidgetLayoutResource(R.layout.switchcompat_preference_widget);
                    screen.addPreference(showRecommendWSPref);
                    screen.addPreference(createDividerPreference());
                }

                // add news preference
                Preference newsPref = new Preference(getActivity());
                newsPref.setTitle(getString(R.string.homepage_news));
                newsPref.setLayoutResource(R.layout.text_preference_layout);
                screen.addPreference(newsPref);
                screen.addPreference(createDividerPreference());

                // add "not show news" preference
                CheckBoxPreference showNewsPref = new CheckBoxPreference(getActivity());
                showNewsPref.setTitle(getString(R.string.homepage_news_not_show));
                showNewsPref.setLayoutResource(R.layout.indent_checkbox_preference);
                showNewsPref.setDefaultValue(false);
                showNewsPref.setKey(getString(R.string.pref_key_homepage_news_show_policy));
                showNewsPref.setWidgetLayoutResource(R.layout.switchcompat_preference_widget);
                screen.addPreference(showNewsPref);
                screen.addPreference(createDividerPreference());

                addNewsUpdatePolicy(screen);
            }
        }

        /**
         * The keyed divider and the keyed policy switch are the only entries
         * removeNewsUpdatePolicy can find; the other dividers have no key.
         */
        public void addNewsUpdatePolicy(PreferenceScreen screen) {
            CheckBoxPreference autoUpdatePref = new CheckBoxPreference(getActivity());
            autoUpdatePref.setTitle(getString(R.string.homepage_news_update_policy));
            autoUpdatePref.setLayoutResource(R.layout.indent_checkbox_preference);
            autoUpdatePref.setDefaultValue(false);
            autoUpdatePref.setKey(getString(R.string.pref_key_homepage_news_update_policy));
            autoUpdatePref.setWidgetLayoutResource(R.layout.switchcompat_preference_widget);
            screen.addPreference(autoUpdatePref);

            Preference divider = createDividerPreference();
            divider.setKey(getString(R.string.pref_key_homepage_news_divider));
            screen.addPreference(divider);
        }

        /**
         * Removes the policy switch and its divider by key, skipping whichever is absent, so
         * calling it when neither is present does nothing.
         */
        public void removeNewsUpdatePolicy(PreferenceScreen screen) {
            Preference policy = screen.findPreference(getString(R.string.pref_key_homepage_news_update_policy));
            if (null != policy) {
                screen.removePreference(policy);
            }

            Preference divider = screen.findPreference(getString(R.string.pref_key_homepage_news_divider));
            if (null != divider) {
                screen.removePreference(divider);
            }
        }

        /**
         * Returns a new keyless divider row on each call, because one Preference object can be
         * added to a screen only once.
         */
        private Preference createDividerPreference() {
            Preference pref = new Preference(getActivity());
            pref.setLayoutResource(R.layout.preference_divider);
            return pref;
        }
    }
}
