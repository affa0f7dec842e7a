/*
 * Hosts every settings screen as a stack of fragments in one container and acts as the shared
 * listener for their preferences. Each screen fragment builds its preference tree and calls back
 * into one of the setup or init methods with its PreferenceManager. Those methods bind this
 * activity as click and change listener and fill two maps from preference key to analytics event
 * name. The maps decide which clicks are reported and which changes are reported and accepted in
 * onPreferenceChange. A title stack of (fragment tag, title) pairs is pushed in showFragment and
 * popped together with the fragment back stack, and it drives the toolbar title. onPause pushes
 * the current values into the browser and web view settings holders and posts a
 * SettingChangeEvent.
 */
package com.mx.garralia.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.AppsFlyerManager;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.event.SettingChangeEvent;
import com.mx.garralia.guide.GuidePageFragment;
import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.garralia.update.MxVersionHandler;
import com.mx.garralia.web.config.WebViewSettings;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.galvovo.android.BrowserAdBlocker;

/**
 * Implements the callback interface of each screen fragment, so whichever page is shown hands its
 * PreferenceManager here and all pages share the same click and change handling below.
 */
public class SettingPage extends MxActivity implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, MxFragment.AboutFragment.AboutCallback,
        MxFragment.AdBlockFragment.AdBlockCallback,
        MxFragment.HeaderFragment.HeaderCallback,
        MxFragment.HomePageSettingFragment.HomePageSettingCallback,
        MxFragment.OtherFragment.OtherCallback,
        MxFragment.SafetyFragment.SafetyCallback, MxFragment.WebBrowsingFragment.HomePageFragment.HomePageSelectionCallback,
        MxFragment.WebBrowsingFragment.WebBrowsingCallback,
        PageCallback {

    private final String tag = "SettingPage";

    /**
     * Assigned in onCreate right after setContentView; updateTitle dereferences it, so
     * showFragment must not run before that point.
     */
    private MxToolBar toolBar = null;

    /**
     * preferenceManager is overwritten by every sub-page setup callback, so it always refers to
     * the sub-page set up most recently. headerPreferenceManager is set only in initPreferences
     * and refers to the root header page. findPreference searches the first, then the second.
     */
    private PreferenceManager preferenceManager, headerPreferenceManager;

    /**
     * One pair per showFragment call: first is the fragment tag, second is the toolbar title. The
     * top pair is the visible page, so it is also used to locate the current fragment by tag. It
     * must stay the same depth as the fragment back stack; each pop of one is matched by a pop of
     * the other.
     */
    private Stack<Pair<String, String>> titleStack = new Stack<>();

    /**
     * Key to event name for clicks; a key missing here is handled in onPreferenceClick without any
     * report.
     */
    private Map<String, String> clickEventNames = new HashMap<>();
    /**
     * Key to event name for value changes; a key present here makes onPreferenceChange report the
     * change and return true, which lets the framework store the new value.
     */
    private Map<String, String> changeEventNames = new HashMap<>();

    /**
     * Created at most once, in registerPreferenceListener, and removed in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener;

    /**
     * Builds the toolbar and shows the first page. The first page is either the ad block page,
     * when the launching intent names the web title panel as its source, or the root header page
     * otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        Logger.logDebug(tag, "onCreate");
        // The title stack is a plain field and starts empty on every creation, so any restored
        // fragment back stack is dropped to keep both stacks at the same depth.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        setContentView(R.layout.settings_activity);
        toolBar = (MxToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.settings);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // The extra's name and the value it is compared against both come from string resources.
        // When the ad block page is opened this way it is the only back-stack entry, so one step
        // back finishes the activity.
        String result = getIntent().getStringExtra(getResources().getString(R.string.intent_resource));
        if (getResources().getString(R.string.intent_resource_webtitlepanel).equals(result)) {
            MxFragment.AdBlockFragment f = new MxFragment.AdBlockFragment();
            Bundle bundle = new Bundle();
            // Passes the source marker on to the fragment under the fragment_resource key so the
            // page can tell how it was reached.
            bundle.putString(getResources().getString(R.string.fragment_resource), getResources().getString(R.string.fragment_resource_webtitlepanel));
            f.setArguments(bundle);
            showFragment(f, getString(R.string.pref_ad_block), getString(R.string.pref_key_header_adblock));
        } else {
            showFragment(new MxFragment.HeaderFragment(), getString(R.string.settings), getString(R.string.pref_key_header));
        }

        // Runs on every creation. The fragment transaction queued just above is committed
        // asynchronously, so the fragment's own setup callbacks run after this line.
        BrowserAdBlocker.getInstance().syncBlockedRequestCount();
    }

    /**
     * Saving happens only once a sub-page has handed over its manager; while only the root header
     * page has been shown, preferenceManager is null and nothing is synced or posted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logDebug(tag, "onPause");
        if (preferenceManager != null) {
            BrowserSettings.getInstance().syncPreferences(
                    preferenceManager.getSharedPreferences());

            WebViewSettings.getInstance()
                    .syncPreferences(preferenceManager.getSharedPreferences());

            // Posted after both settings holders have synced, so subscribers that react to the
            // event read the new values.
            MxBusProvider.getInstance().post(new SettingChangeEvent());
        }
    }

    /**
     * Unregisters the shared-preference listener before the activity goes away; the listener is an
     * inner class holding a reference to this activity.
     */
    @Override
    protected void onDestroy() {
        Logger.logInfo(tag, "onDestroy!");
        android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(
                        sharedPreferenceListener);
        FeatureManager.getInstance(getApplicationContext()).clearPreferencesToRemove();
        super.onDestroy();
    }

    /**
     * Handler of the toolbar's navigation button. A count above one means a sub-page sits above
     * the root entry, so that entry and its title are removed; for example root plus Safety gives
     * a count of 2, and after the pop the toolbar again shows the root title. popBackStack is
     * asynchronous, but the title is updated at once from the title stack. With only the root
     * entry left the activity finishes.
     */
    @Override
    public void goBack() {
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
            if (!titleStack.empty()) {
                titleStack.pop();
            }
            updateTitle();
        } else {
            finish();
        }
    }

    /**
     * First offers the press to the visible fragment, found by the tag on top of the title stack;
     * if that fragment implements BackPressHandler and returns true, the press is consumed and no
     * stack changes.
     */
    @Override
    public void onBackPressed() {
        int count = getFragmentManager().getBackStackEntryCount();
        Logger.logDebug(tag, "onBackPressed:" + count);
        if (count >= 0) {
            String key = titleStack.peek().first;
            Fragment f = getFragmentManager().findFragmentByTag(key);
            if (f != null) {
                if (f instanceof com.mx.garralia.widget.BackPressHandler) {
                    if (((com.mx.garralia.widget.BackPressHandler) f).handlerBackPress()) {
                        return;
                    }
                }
            }
        }
        // The root page is never popped; when only it is left, or nothing is left to pop, the
        // activity finishes with its exit transition.
        if (getFragmentManager().getBackStackEntryCount() <= 1
                || !getFragmentManager().popBackStackImmediate()) {
            // Finishes with the exit transition instead of plain finish.
            supportFinishAfterTransition();
        } else {
            // Reached only after popBackStackImmediate has removed the fragment, so dropping the
            // matching title pair here keeps both stacks at the same depth.
            titleStack.pop();
            updateTitle();
        }
    }

    /**
     * Replaces the content of the single fragment container and records the step. Every call adds
     * exactly one back-stack entry and one title pair, including the root page's call, which is
     * why one remaining entry counts as the root in goBack and onBackPressed. The tag is also the
     * fragment tag used by findFragmentByTag elsewhere, so callers pass the preference key of the
     * page being opened.
     */
    protected void showFragment(Fragment f, String title, String tag) {
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        // The root header page is shown without an animation; every other page uses the close
        // transition.
        if (!tag.equals(getString(R.string.pref_key_header))) {
            tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }
        tran.replace(R.id.fragment_container_id, f, tag);
        tran.addToBackStack(null);
        tran.commit();
        // Pushed right after commit; the title changes at once while the fragment swap itself runs
        // later.
        titleStack.push(new Pair<>(tag, title));
        updateTitle();
    }

    /**
     * Peeks without checking, so it needs at least one pair on the title stack.
     */
    private void updateTitle() {
        toolBar.setTitle(titleStack.peek().second);
    }

    /**
     * Registers one listener on the shared preferences behind the header manager; later calls,
     * such as a second initPreferences, reuse the existing listener. Apart from the two ad block
     * keys handled specially, every change only re-syncs BrowserSettings.
     */
    private void registerPreferenceListener(PreferenceManager preferenceManager) {
        Logger.logDebug(tag, "setOnSharedPreferenceChangedListener");
        if (sharedPreferenceListener == null) {
            sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    Logger.logDebug(tag, "onSharedPreferenceChanged key=" + key);
                    // Switching ad blocking on loads the native part, starts the blocker and then
                    // its engine, but only when the system is reported compatible. Switching it
                    // off only turns filtering off, under the same check. The event is reported
                    // either way; for example enabling on an incompatible system still reports
                    // adblock_enable.
                    if (key.equals(SettingPage.this.getApplicationContext().getString(R.string.pref_key_ad_block_switch))) {
                        // A missing value counts as off.
                        boolean enableBlock = sharedPreferences.getBoolean(key, false);
                        boolean isSystemCompatibleForAdblock = BrowserAdBlocker.getInstance().checkSystemCompatible();
                        String event = "adblock_";
                        if (enableBlock) {
                            if (isSystemCompatibleForAdblock) {
                                BrowserAdBlocker.getInstance().loadAdBlockJNI(SettingPage.this.getApplicationContext());
                                BrowserAdBlocker.getInstance().start();
                                BrowserAdBlocker.getInstance().startEngine(SettingPage.this.getBaseContext());
                            }
                            event += "enable";
                        } else {
                            if (isSystemCompatibleForAdblock) {
                                BrowserAdBlocker.getInstance().setFilteringEnabled(false);
                            }
                            event += "disable";
                        }
                        StatsReporter.report(event);
                    } else if (getString(R.string.pref_key_adblock_enable_acceptable_ads).equals(key)) {
                        // A missing value counts as on, unlike the ad block switch above.
                        BrowserAdBlocker.getInstance().setAcceptableAdsEnabled(sharedPreferences.getBoolean(key, true));
                    }

                    // Runs for every changed key, including the two ad block keys handled above.
                    BrowserSettings.getInstance().syncPreferences(sharedPreferences);
                }
            };
            preferenceManager.getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(sharedPreferenceListener);
        }
    }

    /**
     * The return value decides whether the framework stores the new value. Only keys registered in
     * changeEventNames, plus the default homepage key, return true; any other key returns false.
     * For registered keys a data map with a single value entry is built according to the key, then
     * the key's event is reported with that map.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        String prefKey = preference.getKey();
        Logger.logDebug(tag, "onPreferenceChange prefkey:" + prefKey + "objValue=" + newValue);
        if (changeEventNames.get(prefKey) != null) {
            Map<String, String> data = new HashMap<String, String>();
            // The summary is updated only when an engine is already current; the raw new value is
            // reported in either case.
            if (prefKey.equals(getString(R.string.pref_key_header_search_engine))) {
                SearchEngineManager.SearchEngine oldengine = SearchEngineManager.getInstance().getCurrentEngine();
                if (oldengine != null) {
                    SearchEngineManager.getInstance().setEngine((String) newValue);
                    preference.setSummary(SearchEngineManager.getInstance().getCurrentEngine().getName());
                }
                data.put("value", newValue.toString());
            } else if (prefKey.equals(getString(R.string.pref_key_header_screen_rotation))) {
                preference.setSummary(SettingsHelper.getInstance()
                        .getScreenRotationLabel((String) newValue));
                data.put("value", newValue.toString());

                // Stored here explicitly as well, then the orientation is applied to this activity
                // straight away. Portrait and Landscape map to their fixed orientations; any other
                // value, such as the automatic choice, maps to SCREEN_ORIENTATION_USER.
                PreferenceUtils.putString(AppContext.getAppContext(), prefKey, newValue.toString());
                String screenMode = (String) newValue;
                if ("Portrait".equals(screenMode)) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ("Landscape".equals(screenMode)) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            } else if (prefKey.equals(getString(R.string.pref_key_text_size))) {
                preference.setSummary(SettingsHelper.getInstance().getTextSizeLabel((String) newValue));
                data.put("value", newValue.toString());
            } else if (prefKey.equals(getString(R.string.pref_key_ua_type))) {
                // Stored under the literal key ua_type, not the resource key. The summary uses the
                // selection label, while the reported value is the user agent label derived from
                // the same raw value.
                PreferenceUtils.putString(AppContext.getAppContext(), "ua_type", newValue.toString());
                preference.setSummary(SettingsHelper.getInstance()
                        .getUserAgentSelectionLabel((String) newValue));
                data.put("value", SettingsHelper.getInstance()
                        .getUserAgentLabel((String) newValue).toString());
            } else if (prefKey.equals(getString(R.string.pref_key_homepage_temperature_unit))) {
                // The reported value is the readable label rather than the stored raw value, so
                // stored value 0 is reported under whatever label it maps to.
                PreferenceUtils.putString(AppContext.getAppContext(), prefKey, newValue.toString());
                CharSequence label = SettingsHelper.getInstance().getTemperatureUnitLabel((String) newValue);
                preference.setSummary(label);
                data.put("value", label.toString());
            } else if (prefKey.equals(getString(R.string.pref_key_homepage_news_show_policy))) {
                // Adds or removes the news update-policy row in the visible home page settings
                // fragment: true removes the row, false adds it back. This branch puts no value
                // entry, so the event is reported with an empty map.
                boolean isShowNews = (boolean) newValue;
                String key = titleStack.peek().first;
                Fragment f = getFragmentManager().findFragmentByTag(key);
                if (f instanceof MxFragment.HomePageSettingFragment) {
                    MxFragment.HomePageSettingFragment hpSetting = (MxFragment.HomePageSettingFragment) f;
                    PreferenceScreen preferenceScreen = hpSetting.getPreferenceScreen();
                    if (isShowNews) {
                        hpSetting.removeNewsUpdatePolicy(preferenceScreen);
                    } else {
                        hpSetting.addNewsUpdatePolicy(preferenceScreen);
                    }
                }
            } else if (prefKey.equals(getString(R.string.pref_key_clear_cache))
                    || prefKey.equals(getString(R.string.pref_key_clear_form_data))
                    || prefKey.equals(getString(R.string.pref_key_clear_molebox))
                    || prefKey.equals(getString(R.string.pref_key_clear_cookies))
                    || prefKey.equals(getString(R.string.pref_key_clear_history))
                    || prefKey.equals(getString(R.string.pref_key_auto_update))
                    || prefKey.equals(getString(R.string.pref_key_improve_experience))
                    || prefKey.equals(getString(R.string.pref_key_notify_push))
                    || prefKey.equals(getString(R.string.pref_key_ad_block_switch))
                    || prefKey.equals(getString(R.string.pref_key_adblock_enable_acceptable_ads))
                    || prefKey.equals(getString(R.string.pref_key_homepage_recommend_websites))
                    || prefKey.equals(getString(R.string.pref_key_homepage_news_update_policy))) {
                // Two-state keys report 1 for true and 0 for anything else; for example
                // Boolean.TRUE gives the text true and therefore 1. Registered keys that match
                // none of these branches, such as quick scroll by volume, are reported with an
                // empty map.
                if (newValue.toString().equals("true")) {
                    data.put("value", "1");
                } else {
                    data.put("value", "0");
                }
            }
            StatsReporter.report(changeEventNames.get(prefKey), data);
            result = true;
        } else if (prefKey.equals(getString(R.string.pref_default_homepage))) {
            preference.setSummary(AppConfig.getInstance().normalizeUrl((String) newValue));
            result = true;
        }

        return result;
    }

    /**
     * Reports the click when the key has an event, then routes it: keys containing the header
     * prefix open a page from the root screen, all others are marked as read and dispatched by
     * key. Always returns true, telling the framework the click was handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String prefKey = preference.getKey();
        Logger.logDebug(tag, "preference " + prefKey + " clicked");
        if (clickEventNames.get(prefKey) != null) {
            StatsReporter.report(clickEventNames.get(prefKey));
            if ("setting_default_browser".equals(clickEventNames.get(prefKey))) {
                // An extra tracking call made only for the default browser entry, with a fixed
                // tag.
                AppsFlyerManager.getInstance().trackFirstClick("appsflyer_tag_set_default_browser_success");
            }
        }

        // Matches the prefix anywhere in the key, not only at its start.
        if (prefKey.indexOf(getString(R.string.pref_key_header_prefix)) >= 0) {
            openHeaderPreference(preference);
        } else {
            // Receives both managers so the read mark can be applied on whichever page holds the
            // key.
            FeatureManager.getInstance(this).markPreferenceAsRead(prefKey, preferenceManager, headerPreferenceManager);
            if (getString(R.string.pref_key_evaluate).equals(prefKey)) {
                // Opens this package's store page through a market URI; when no installed app
                // handles that view intent, the exception is caught and a toast is shown instead.
                String marketUrl = "market://details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    ToastManager.getInstance().show(
                            R.string.pref_evaluate_not_found);
                }
            } else if (getString(R.string.pref_key_text_size).equals(prefKey)) {
                // Opens a radio list for text size, passing only the key; the temperature unit
                // branch below also passes choice and value arrays.
                String key = getString(R.string.pref_key_text_size);
                Fragment f = new RadioGroupFragment();
                Bundle bundle = new Bundle();
                bundle.putString("key", key);
                f.setArguments(bundle);
                showFragment(f,
                        getString(R.string.pref_text_size_title),
                        key);
            } else if (getString(R.string.pref_key_set_homepage).equals(prefKey)) {
                showFragment(
                        new MxFragment.WebBrowsingFragment.HomePageFragment(),
                        getString(R.string.pref_default_homepage),
                        getString(R.string.pref_key_set_homepage));
            } else if (getString(R.string.pref_key_ua_type).equals(prefKey)) {
                String key = getString(R.string.pref_key_ua_type);
                RadioGroupFragment f = new RadioGroupFragment();
                Bundle bundle = new Bundle();
                bundle.putString("key", key);
                f.setArguments(bundle);
                showFragment(f,
                        getString(R.string.pref_set_ua_type), getString(R.string.pref_key_ua_type));
            } else if (getString(R.string.pref_key_clear_all).equals(prefKey)) {
                // Collects the checked clear options and clears them, asking first when account
                // data is involved.
                clearSelectedData();
            } else if (preference.getKey().equals(getString(R.string.pref_key_clear_form_data))
                    || preference.getKey().equals(getString(R.string.pref_key_clear_cookies))
                    || preference.getKey().equals(getString(R.string.pref_key_clear_cache))
                    || preference.getKey().equals(getString(R.string.pref_key_clear_history))
                    || preference.getKey().equals(getString(R.string.pref_key_clear_molebox))) {
                // Refresh the "clear all" button shortly after the checkbox has changed.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-evaluates whether the clear-all button should be enabled.
                        applyWindowSettings();
                    }
                }, 500L);
            } else if (getString(R.string.pref_key_introduction).equals(prefKey)) {
                // Shown through the support fragment manager, so the guide never enters the page
                // back stack or the title stack.
                GuidePageFragment guidePageFragment = new GuidePageFragment();
                guidePageFragment.show(getSupportFragmentManager(), "guide");
            } else if (getString(R.string.pref_key_check_update).equals(prefKey)) {
                MxVersionHandler.getInstance().checkUpdate(this);
            } else if (getString(R.string.pref_key_import_guest_data).equals(prefKey)) {
                ImportAlertController.getInstance().startManualImport();
            } else if (getString(R.string.pref_key_homepage_temperature_unit).equals(prefKey)) {
                String key = preference.getKey();
                RadioGroupFragment f = new RadioGroupFragment();
                Bundle bundle = new Bundle();
                bundle.putString("key", key);
                // Choices and values come from two parallel resource arrays; they are expected to
                // have the same length and order.
                bundle.putStringArray("choices", getResources().getStringArray(R.array.pref_temperature_unit_choices));
                bundle.putStringArray("values", getResources().getStringArray(R.array.pref_temperature_unit_values));
                f.setArguments(bundle);
                showFragment(f, getString(R.string.homepage_temperature_unit), key);
            } else if (getString(R.string.pref_key_web_gesture).equals(prefKey)) {
                showFragment(new GestureFragment(), getString(R.string.pref_web_gesture), getString(R.string.pref_key_web_gesture));
            }
        }

        return true;
    }

    /**
     * Opens a page from the root screen. Three keys are handled without a generic fragment:
     * default browser opens its own page with the detected package, reset shows a confirmation
     * dialog, and feedback opens the bug report URL in the browser activity and finishes settings.
     * Every other key instantiates the fragment class named by the preference, attaches arguments
     * for three specific keys, and shows it under the preference's title with its key as tag.
     */
    public void openHeaderPreference(Preference preference) {
        FeatureManager.getInstance(getApplicationContext()).markHeaderAsRead(preference.getKey(), headerPreferenceManager);
        String key = preference.getKey();
        if (key.equals(getString(R.string.pref_key_header_default_browser))) {
            openDefaultBrowserSettings();
        } else if (getString(R.string.pref_key_header_reset).equals(key)) {
            showResetDialog();
        } else if (getString(R.string.pref_key_header_feedback).equals(key)) {
            Intent it = new Intent(this, MxBrowserActivity.class);
            it.putExtra("url", AppConfig.getBugReportUrlWithParams());
            startActivity(it);
            // Settings is closed after launching the feedback page, so returning from it does not
            // come back here.
            finish();
        } else {
            // The class comes from the preference's fragment attribute. Arguments must be attached
            // before the fragment is committed in showFragment, which is why the bundles below are
            // set first.
            Fragment f = Fragment.instantiate(this,
                    preference.getFragment(), null);

            if (preference.getKey().equals(getString(R.string.pref_key_header_search_engine))) {
                Bundle bundle = new Bundle();
                bundle.putString("key", preference.getKey());
                bundle.putStringArray("choices",
                        SearchEngineManager.getInstance().getEngineNames());
                bundle.putStringArray("values",
                        SearchEngineManager.getInstance().getEngineValues());
                f.setArguments(bundle);
            } else if (preference.getKey().equals(getString(R.string.pref_key_header_molebox))) {
                Bundle bundle = new Bundle();
                bundle.putString("key", preference.getKey());
                // Tells the opened page to show an extra switch, with its title, stored key and
                // event name passed in the following entries.
                bundle.putBoolean("key_show_switch", true);
                bundle.putString("key_switch_title", getString(R.string.pref_molebox_auto_sync));
                bundle.putString("key_switch_key", getString(R.string.pref_key_molebox_auto_sync));
                bundle.putString("key_switch_envent", "setting_molebox_auto_sync");
                f.setArguments(bundle);
            } else if (preference.getKey().equals(getString(R.string.pref_key_header_screen_rotation))) {
                Bundle bundle = new Bundle();
                bundle.putString("key", preference.getKey());
                bundle.putStringArray("choices", getResources().getStringArray(R.array.pref_screen_rotation_choices));
                bundle.putStringArray("values", getResources().getStringArray(R.array.pref_screen_rotation_values));
                f.setArguments(bundle);
            }

            // The preference title becomes the toolbar title and the key becomes the fragment tag
            // that back handling looks up.
            showFragment(f, preference.getTitle().toString(),
                    preference.getKey());
        }
    }

    /**
     * Binds only the click listener, with no summary change and no change listener.
     */
    private final void bindPreference(PreferenceManager preferenceManager, int id) {
        bindPreferenceSummary(preferenceManager, getString(id), null);
    }

    private final void bindPreferenceSummary(PreferenceManager preferenceManager, String key,
                                             CharSequence summary) {
        bindPreferenceListener(preferenceManager, key, summary, null);
    }

    /**
     * A key missing from the manager is skipped silently. The click listener is always this
     * activity. A null summary keeps the summary the preference already has, and a null change
     * listener leaves the current change listener in place.
     */
    private final void bindPreferenceListener(PreferenceManager preferenceManager, String key,
                                              CharSequence summary, Preference.OnPreferenceChangeListener defaultListener) {
        Preference pf = preferenceManager.findPreference(key);
        if (pf != null) {
            if (summary != null) {
                pf.setSummary(summary);
            }
            pf.setOnPreferenceClickListener(this);
            if (defaultListener != null) {
                pf.setOnPreferenceChangeListener(defaultListener);
            }
        }
    }

    /**
     * Sets the checked state from the app-wide preferences with the given default, so a key never
     * stored shows the default; for example recommended websites, bound with true, appears checked
     * on first use.
     */
    private final void bindCheckBoxPreference(PreferenceManager preferenceManager, String key, boolean defaultValue, Preference.OnPreferenceChangeListener listener) {
        Preference pf = preferenceManager.findPreference(key);
        if (pf instanceof CheckBoxPreference && pf != null) {
            SharedPreferences prefs = PreferenceUtils.getPreferences(getApplicationContext());
            boolean isSwitchOn = prefs.getBoolean(key, defaultValue);
            ((CheckBoxPreference) pf).setChecked(isSwitchOn);
            pf.setOnPreferenceClickListener(this);
            if (listener != null) {
                pf.setOnPreferenceChangeListener(listener);
            }
        }
    }

    /**
     * Called by the web browsing page. It makes that page's manager current, fills summaries from
     * stored values and registers event names. Text size, homepage and user agent are registered
     * for both clicks and changes. Gesture is registered for clicks only, and the quick scroll,
     * restore, fullscreen, back-close and cookie switches for changes only.
     */
    @Override
    public void setupPreferences(PreferenceManager preferenceManager, PreferenceScreen rootScreen) {
        this.preferenceManager = preferenceManager;

        String str = PreferenceUtils.getPreferences(getApplicationContext())
                .getString(getString(R.string.pref_key_text_size), "");
        // An empty stored value is passed through as is; the label helper decides what it shows
        // for it.
        str = SettingsHelper.getInstance().getTextSizeLabel(str).toString();
        bindPreferenceListener(this.preferenceManager,
                getString(R.string.pref_key_text_size), str, this);
        clickEventNames.put(getString(R.string.pref_key_text_size), "setting_web_text_size");
        changeEventNames.put(getString(R.string.pref_key_text_size), "setting_web_text_size");

        str = BrowserSettings.getInstance().homepage;
        str = StringUtils.getShortUrl(str);
        if (!BrowserSettings.getInstance().homepage.endsWith(str)) {
            str = str + this.getString(R.string.ellipsis);
        }

        bindPreferenceListener(this.preferenceManager,
                getString(R.string.pref_key_set_homepage), str, this);
        clickEventNames.put(getString(R.string.pref_key_set_homepage), "setting_default_homepage");
        changeEventNames.put(getString(R.string.pref_key_set_homepage), "setting_default_homepage");

        str = PreferenceUtils.getPreferences(getApplicationContext()).getString(
                getString(R.string.pref_key_ua_type), "");
        str = SettingsHelper.getInstance().getUserAgentSelectionLabel(str).toString();
        bindPreferenceListener(this.preferenceManager,
                getString(R.string.pref_key_ua_type), str, this);
        clickEventNames.put(getString(R.string.pref_key_ua_type), "setting_web_ua");
        changeEventNames.put(getString(R.string.pref_key_ua_type), "setting_web_ua");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_web_gesture), null, this);
        clickEventNames.put(getString(R.string.pref_key_web_gesture), "setting_web_gesture");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_quick_scroll_by_volume), null, this);
        changeEventNames.put(getString(R.string.pref_key_quick_scroll_by_volume),
                "setting_web_quick_scroll_by_volume");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_start_redo_Page), null, this);
        changeEventNames.put(getString(R.string.pref_key_start_redo_Page), "setting_start_redo_page");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_auto_fullscreen), null, this);
        changeEventNames.put(getString(R.string.pref_key_auto_fullscreen), "web_menu_fullscreen");
        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_back_close), null, this);
        changeEventNames.put(getString(R.string.pref_key_back_close), "setting_back_close");
        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_accept_cookie), null, this);
        changeEventNames.put(getString(R.string.pref_key_accept_cookie), "setting_accept_cookie");
    }

    /**
     * Called by the home page settings page. The temperature unit summary is read with default 0.
     * The recommended websites switch defaults to true, and its change event is registered only
     * when AppConfig.isChineseLocale() returns true. The two news switches are bound only when
     * shouldHideNewsModule returns true.
     */
    @Override
    public void setupHomePagePreferences(PreferenceManager preferenceManager, PreferenceScreen rootScreen) {
        this.preferenceManager = preferenceManager;

        String key = getString(R.string.pref_key_homepage_temperature_unit);
        String defaultValue = "0";
        SharedPreferences prefs = PreferenceUtils.getPreferences(getApplicationContext());
        String value = prefs.getString(key, defaultValue);

        CharSequence label = SettingsHelper.getInstance().getTemperatureUnitLabel(value);
        bindPreferenceListener(this.preferenceManager, key, label.toString(), this);
        clickEventNames.put(key, "setting_homepage_temperature_unit");
        changeEventNames.put(key, "setting_homepage_temperature_unit");

        String switchKey = getString(R.string.pref_key_homepage_recommend_websites);
        bindCheckBoxPreference(preferenceManager, switchKey, true, this);

        if (AppConfig.isChineseLocale()) {
            changeEventNames.put(switchKey, "setting_homepage_show_recommend_website");
        }

        if (NewsDataHelper.getInstance().shouldHideNewsModule()) {
            switchKey = getString(R.string.pref_key_homepage_news_show_policy);
            bindCheckBoxPreference(preferenceManager, switchKey, false, this);
            changeEventNames.put(switchKey, "setting_homepage_news_show_policy");

            switchKey = getString(R.string.pref_key_homepage_news_update_policy);
            // When news is hidden, the update-policy row is removed from the page instead of being
            // bound. The page is found by the tag on top of the title stack, which showFragment
            // pushed before this callback ran. This local tag hides the log tag field.
            if (BrowserSettings.getInstance().hideNews) {
                String tag = titleStack.peek().first;
                Fragment f = getFragmentManager().findFragmentByTag(tag);
                if (f instanceof MxFragment.HomePageSettingFragment) {
                    MxFragment.HomePageSettingFragment hpSetting = (MxFragment.HomePageSettingFragment) f;
                    hpSetting.removeNewsUpdatePolicy(rootScreen);
                }
            } else {
                bindCheckBoxPreference(preferenceManager, switchKey, false, this);
                changeEventNames.put(switchKey, "setting_homepage_news_update_policy");
            }
        }
    }

    /**
     * Called by the safety page: the five clear checkboxes report their changes as 1 or 0 through
     * onPreferenceChange, and the clear-all entry reports only its click.
     */
    @Override
    public void setupSafetyPreferences(PreferenceManager preferenceManager, PreferenceScreen rootScreen) {
        this.preferenceManager = preferenceManager;

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_clear_cache), null, this);
        changeEventNames.put(getString(R.string.pref_key_clear_cache), "setting_clear_cache_data");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_clear_history), null, this);
        changeEventNames.put(getString(R.string.pref_key_clear_history), "setting_clear_history_data");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_clear_cookies), null, this);
        changeEventNames.put(getString(R.string.pref_key_clear_cookies), "setting_clear_cookie_data");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_clear_form_data), null, this);
        changeEventNames.put(getString(R.string.pref_key_clear_form_data), "setting_clear_form_data");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_clear_molebox), null, this);
        changeEventNames.put(getString(R.string.pref_key_clear_molebox), "setting_clear_molebox");

        bindPreference(preferenceManager, R.string.pref_key_clear_all);
        clickEventNames.put(getString(R.string.pref_key_clear_all), "setting_clear_clear_select_data");

    }

    /**
     * Called by the other-options page; all four keys report changes, and none report clicks.
     */
    @Override
    public void setupOtherPreferences(PreferenceManager preferenceManager, PreferenceScreen rootScreen) {
        this.preferenceManager = preferenceManager;
        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_improve_experience), null, this);
        changeEventNames.put(getString(R.string.pref_key_improve_experience), "setting_experience_improved");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_auto_update), null, this);
        changeEventNames.put(getString(R.string.pref_key_auto_update), "setting_enable_auto_update");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_notify_push), null, this);
        changeEventNames.put(getString(R.string.pref_key_notify_push), "setting_notify_push");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_import_guest_data), null, this);
        changeEventNames.put(getString(R.string.pref_key_import_guest_data), "setting_import_guest");
    }

    /**
     * Called by the about page with no change listener; the about entry itself gets no event,
     * while the other three report clicks.
     */
    @Override
    public void setupAboutPreferences(PreferenceManager preferenceManager, PreferenceScreen rootScreen) {
        this.preferenceManager = preferenceManager;
        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_about), null, null);
        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_evaluate), null, null);
        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_introduction), null, null);
        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_check_update), null, null);
        clickEventNames.put(getString(R.string.pref_key_evaluate), "setting_evaluate");
        clickEventNames.put(getString(R.string.pref_key_introduction), "setting_introduction");
        clickEventNames.put(getString(R.string.pref_key_check_update), "setting_check_new_version");
    }

    /**
     * Called by the root header page. This is the only place headerPreferenceManager and the
     * shared-preference listener are set up. Only search engine, screen rotation and the molebox
     * entry get a change listener; the others only route clicks to openHeaderPreference through
     * the header prefix.
     */
    @Override
    public void initPreferences(PreferenceManager preferenceManager, PreferenceScreen rootScreen) {
        this.headerPreferenceManager = preferenceManager;
        registerPreferenceListener(preferenceManager);

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_search_engine), null, this);
        clickEventNames.put(getString(R.string.pref_key_header_search_engine), "setting_search_engine");
        changeEventNames.put(getString(R.string.pref_key_header_search_engine), "setting_search_engine");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_homepage), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_homepage), "setting_homepage");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_web_browsing), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_web_browsing), "setting_web_browser");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_screen_rotation), null, this);
        clickEventNames.put(getString(R.string.pref_key_header_screen_rotation), "setting_screen_rotation");
        changeEventNames.put(getString(R.string.pref_key_header_screen_rotation), "setting_screen_rotation");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_download_path), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_download_path), "setting_download_path");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_safety), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_safety), "setting_clear_data");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_adblock), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_adblock), "setting_adblock");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_molebox), null, this);
        clickEventNames.put(getString(R.string.pref_key_header_molebox), "setting_molebox");
        changeEventNames.put(getString(R.string.pref_key_header_molebox), "setting_molebox_sync_type");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_about), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_about), "setting_about");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_others), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_others), "setting_others");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_default_browser), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_default_browser), "setting_default_browser");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_feedback), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_feedback), "setting_feedback");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_header_reset), null, null);
        clickEventNames.put(getString(R.string.pref_key_header_reset), "setting_reset_default");
    }

    /**
     * Called by the ad block page: both switches report changes, and the count entry's title is
     * filled in from the blocker.
     */
    @Override
    public void setupAdBlockPreferences(PreferenceManager preferenceManager, PreferenceScreen rootScreen) {
        this.preferenceManager = preferenceManager;
        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_ad_block_switch), null, this);
        changeEventNames.put(getString(R.string.pref_key_ad_block_switch), "setting_adblock_enable");

        bindPreferenceListener(preferenceManager,
                getString(R.string.pref_key_adblock_enable_acceptable_ads), null, this);
        changeEventNames.put(getString(R.string.pref_key_adblock_enable_acceptable_ads), "setting_adblock_acceptable");

        // The count entry is used without a null check, so the ad block screen must contain it.
        // English locale keeps the digits in the format independent of the device locale.
        preferenceManager.findPreference(getString(R.string.pref_key_ad_block_count)).setTitle(
                String.format(Locale.ENGLISH, getString(R.string.adblock_month_count_block), BrowserAdBlocker.getInstance().getTotalBlockedCount()));
    }

    /**
     * The summary is rebuilt from the stored homepage with the same shortening and ellipsis rule
     * as in setupPreferences, while the reported value is the URL passed in.
     */
    @Override
    public void onHomePageSelected(String url) {
        Logger.logInfo(tag, "homePageUrl: " + url);
        Preference prefernece = preferenceManager
                .findPreference(getString(R.string.pref_key_set_homepage));
        if (prefernece != null) {
            String text = BrowserSettings.getInstance().homepage;
            text = StringUtils.getShortUrl(text);
            if (!BrowserSettings.getInstance().homepage.endsWith(text)) {
                text = text + this.getString(R.string.ellipsis);
            }
            prefernece.setSummary(text);
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put("value", url);
        StatsReporter.report("setting_default_homepage", data);

    }

    /**
     * Looks up the package currently handling a fixed URL and hands it to the default browser page
     * under key_package_name.
     */
    private void openDefaultBrowserSettings() {
        String packageName = BitmapUtils.getDefaultBrowserPackage(getApplicationContext(), getString(R.string.default_browser_goto_url));
        Logger.logDebug(tag, "handleDefault:defaultPackageName:" + packageName);
        Fragment fragment = new DefaultBrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_package_name", packageName);
        fragment.setArguments(bundle);
        showFragment(fragment, getString(R.string.pref_default_browser), getString(R.string.pref_key_header_default_browser));
    }

    /**
     * Builds a centered text body for a confirmation dialog. Cancel only dismisses; OK resets all
     * preferences, then calls the root header fragment's onResume so its entries are refreshed,
     * dismisses, and reports the confirmation.
     */
    private void showResetDialog() {
        TextView view = new TextView(this);
        view.setText(R.string.pref_reset_default_dlg_message);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.common_text_size_normal));
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.dialog_reset_defalut_setting_height)));

        new MxAlertDialog.Builder(this)
                .setCancelable(true)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsHelper.getInstance().resetPreferences(
                                SettingPage.this.getApplicationContext());
                        ((MxFragment.HeaderFragment) getFragmentManager().findFragmentByTag(
                                SettingPage.this.getString(R.string.pref_key_header))).onResume();
                        dialog.dismiss();
                        StatsReporter.report("setting_reset_default_ok");

                    }
                })
                .setView(view)
                .setFlags(MxAlertDialog.LAYOUT_STACKED | MxAlertDialog.LAYOUT_DEFAULT)
                .setOwnerActivity(this)
                .create()
                .show();
    }

    // Ensure the "Clear all" button is set
    // properly according to the content of data clear checkboxes.
    @Override
    public void applyWindowSettings() {
        // Check if there is any checkbox file to be cleared.
        boolean hasAnyToClear = false;
        // Stops at the first checked box; for example, cache unchecked and history checked gives
        // true without looking up cookies. Each later lookup needs the earlier preference to
        // exist, so if the cache box cannot be found the result stays false. The lookups go
        // through this class's findPreference, which checks both managers.
        CheckBoxPreference clearCache = (CheckBoxPreference) findPreference(getString(R.string.pref_key_clear_cache));
        if (clearCache != null) {
            hasAnyToClear = clearCache.isChecked();
            if (!hasAnyToClear) {
                CheckBoxPreference clearHistory = (CheckBoxPreference) findPreference(getString(R.string.pref_key_clear_history));
                if (clearHistory != null) {
                    hasAnyToClear = clearHistory.isChecked();
                    if (!hasAnyToClear) {
                        CheckBoxPreference clearCookies = (CheckBoxPreference) findPreference(getString(R.string.pref_key_clear_cookies));
                        if (clearCookies != null) {
                            hasAnyToClear = clearCookies.isChecked();
                            if (!hasAnyToClear) {
                                CheckBoxPreference clearForms = (CheckBoxPreference) findPreference(getString(R.string.pref_key_clear_form_data));
                                if (clearForms != null) {
                                    hasAnyToClear = clearForms.isChecked();
                                    if (!hasAnyToClear) {
                                        CheckBoxPreference clearMolebox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_clear_molebox));
                                        if (clearMolebox != null) {
                                            hasAnyToClear = clearMolebox.isChecked();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Looked up only in the current sub-page manager, unlike the checkboxes above.
        ButtonPreference clearAll = (ButtonPreference) preferenceManager.findPreference(getString(R.string.pref_key_clear_all));
        if (clearAll != null) {
            if (clearAll.getButton() == null) {
                // The button is not bound to the preference yet; try again later.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        applyWindowSettings();
                    }
                });
                // Returns so the button is not touched while it is null; the posted retry runs
                // again on the next pass of the view queue until the button exists.
                return;
            }
            // The button is enabled only when at least one checkbox is checked.
            if (hasAnyToClear) {
                clearAll.getButton().setEnabled(true);
            } else {
                clearAll.getButton().setEnabled(false);
            }
        }
    }

    /**
     * Gathers the checked clear options in the fixed order molebox, cache, history, cookies, form
     * data. The casts and lookups assume the safety page is the current preferenceManager. When
     * molebox is among them and the account is online anonymous, clearing waits for OK in a
     * confirmation dialog; otherwise it runs at once.
     */
    private void clearSelectedData() {
        // Final so the dialog's OK handler can use the same list after this method returns.
        final List<String> selectedKeys = new ArrayList<>();
        if (((CheckBoxPreference) preferenceManager.findPreference(getString(R.string.pref_key_clear_molebox))).isChecked()) {
            selectedKeys.add(getString(R.string.pref_key_clear_molebox));
        }
        if (((CheckBoxPreference) preferenceManager.findPreference(getString(R.string.pref_key_clear_cache))).isChecked()) {
            selectedKeys.add(getString(R.string.pref_key_clear_cache));
        }
        if (((CheckBoxPreference) preferenceManager.findPreference(getString(R.string.pref_key_clear_history))).isChecked()) {
            selectedKeys.add(getString(R.string.pref_key_clear_history));
        }
        if (((CheckBoxPreference) preferenceManager.findPreference(getString(R.string.pref_key_clear_cookies))).isChecked()) {
            selectedKeys.add(getString(R.string.pref_key_clear_cookies));
        }
        if (((CheckBoxPreference) preferenceManager.findPreference(getString(R.string.pref_key_clear_form_data))).isChecked()) {
            selectedKeys.add(getString(R.string.pref_key_clear_form_data));
        }

        if (selectedKeys.contains(getString(R.string.pref_key_clear_molebox)) && AccountManager.getInstance().isOnlineAnonymous()) {
            TextView view = new TextView(this);
            view.setText(R.string.pref_privacy_clear_molebox_hint);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.common_text_size_normal));
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.dialog_reset_defalut_setting_height)));

            MxAlertDialog dialog = new MxAlertDialog.Builder(this)
                    .setCancelable(true)
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SettingsHelper.getInstance().clearSelectedData(selectedKeys);
                            dialog.dismiss();
                        }
                    })
                    .setView(view)
                    .setFlags(MxAlertDialog.LAYOUT_STACKED | MxAlertDialog.LAYOUT_DEFAULT)
                    .setOwnerActivity(this)
                    .create();
            dialog.show();
        } else {
            // Runs even when nothing is checked, with an empty list.
            SettingsHelper.getInstance().clearSelectedData(selectedKeys);
        }
    }

    /**
     * Searches the current sub-page first, then the root header page, and returns null if neither
     * holds the key. A key present on both pages resolves to the sub-page's preference.
     */
    @Override
    public Preference findPreference(String key) {
        Preference preference = null;
        if (preferenceManager != null) {
            preference = preferenceManager.findPreference(key);
        }
        if (preference == null && headerPreferenceManager != null) {
            preference = headerPreferenceManager.findPreference(key);
        }
        return preference;
    }
}
