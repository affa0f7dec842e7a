/*
 * The activity creates its fragments once and finds them again by tag after recreation, then
 * registers on the event bus so that SwitchFragmentEvent reaches onSwitchFragment until onDestroy
 * unregisters it. Intents are read in onPostCreate on first launch and in onNewIntent later; a URL
 * found there becomes an OpenUrlEvent posted on the bus rather than being loaded here. Back and
 * other keys go first to the visible fragment chosen by currentFragment. getWebView reaches the
 * current page through the client view manager of the tablet or web fragment.
 */
package com.mx.garralia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.mx.garralia.address.SearchPageLauncher;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.core.Interface.WebViewHost;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.SwitchFragmentEvent;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.quickdial.applications.presentation.view.AppPlusActivity;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.tablet.TabletBrowserFragment;
import com.mx.garralia.web.WebViewFragment;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

/**
 * The browser screen. On a phone it holds the home page (MainFragment) and the web pages
 * (WebViewFragment) in android.R.id.content and shows one of them, switching on
 * SwitchFragmentEvent; on a tablet it holds TabletBrowserFragment. A "url" extra (or the data of
 * an ACTION_VIEW intent) opens in a new tab; "appid" tells where it came from. The two shortcut
 * actions open the search page and the App Plus page.
 */
public class MxBrowserActivity extends MxActivity implements WebViewHost {
    private static final String LOG_TAG = "MxBrowserActivity";
    public static final String ACTION_OPEN_SEARCH_PAGE = "action_open_search_page";
    public static final String ACTION_OPEN_APPLICATIONS_PAGE = "action_open_applications_page";
    private static final String TAG_HOME = "home";
    private static final String TAG_WEBVIEW = "webview";
    private static final String TAG_TABLET = "tablet";

    private MainFragment mainFragment;
    private WebViewFragment webViewFragment;
    private TabletBrowserFragment tabletFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Only one layout is built; the other layout's fields stay null, and later methods test
        // tabletFragment or mainFragment to tell which layout is in use.
        if (AppConfig.getInstance().isTablet()) {
            tabletFragment = (TabletBrowserFragment) fm.findFragmentByTag(TAG_TABLET);
            if (tabletFragment == null) {
                tabletFragment = new TabletBrowserFragment();
                // commitNow attaches the fragment before onCreate returns, so onPostCreate and the
                // other handlers find it in place.
                fm.beginTransaction().add(android.R.id.content, tabletFragment, TAG_TABLET).commitNow();
            }
        } else {
            webViewFragment = (WebViewFragment) fm.findFragmentByTag(TAG_WEBVIEW);
            mainFragment = (MainFragment) fm.findFragmentByTag(TAG_HOME);
            // Fragments restored under their tags are reused; a new pair is added when either tag
            // is not found.
            if (webViewFragment == null || mainFragment == null) {
                // The home page is added last, so findFragmentById(android.R.id.content) finds it.
                webViewFragment = new WebViewFragment();
                mainFragment = new MainFragment();
                fm.beginTransaction()
                        .add(android.R.id.content, webViewFragment, TAG_WEBVIEW)
                        .hide(webViewFragment)
                        .add(android.R.id.content, mainFragment, TAG_HOME)
                        .commitNow();
            }
        }
        // Paired with the unregister in onDestroy; bus events posted before this line are not
        // delivered here.
        MxBusProvider.getInstance().register(this);
    }

    /** The fragments have their views (and their tab managers) only once the activity has started. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        handleIntent(getIntent(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads; start is false here, so the homepage
        // fallback applies only on first launch.
        setIntent(intent);
        handleIntent(intent, false);
    }

    @Override
    protected void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    private void handleIntent(Intent intent, boolean start) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Logger.logInfo(LOG_TAG, "handleIntent: " + action);
        if (ACTION_OPEN_SEARCH_PAGE.equals(action)) {
            // The tablet layout and the phone layout open the search page through different
            // launcher calls.
            if (tabletFragment != null) {
                SearchPageLauncher.getInstance().show(this);
            } else {
                SearchPageLauncher.getInstance().showAtPosition(this);
            }
            return;
        }
        if (ACTION_OPEN_APPLICATIONS_PAGE.equals(action)) {
            startActivity(new Intent(this, AppPlusActivity.class));
            return;
        }
        String url = intent.getStringExtra("url");
        if (url == null && Intent.ACTION_VIEW.equals(action)) {
            url = intent.getDataString();
        }
        if (url == null && start && !"mx://home".equals(BrowserSettings.getInstance().homepage)) {
            url = BrowserSettings.getInstance().homepage;
        }
        if (url != null) {
            String appId = intent.getStringExtra("appid");
            OpenUrlEvent event = new OpenUrlEvent(url, true);
            // Only these two appid values set a flag; any other appid, or none, leaves both false.
            event.mIsShare = "com.mx.garralia.share".equals(appId);
            event.mIsOutside = "com.mx.garralia.outside".equals(appId);
            MxBusProvider.getInstance().post(event);
        }
    }

    @Subscribe
    public void onSwitchFragment(SwitchFragmentEvent event) {
        // A null mainFragment means the tablet layout, where there is nothing to switch; a
        // finishing activity gets no new transaction.
        if (mainFragment == null || isFinishing()) {
            return;
        }
        boolean web = TAG_WEBVIEW.equals(event.tag);
        Fragment show = web ? webViewFragment : mainFragment;
        Fragment hide = web ? mainFragment : webViewFragment;
        // Commits only when the state differs. Example: tag "webview" while the web fragment is
        // hidden and home is shown hides home and shows web. Allowing state loss lets a bus event
        // that arrives after state was saved still switch the fragments.
        if (show.isHidden() || !hide.isHidden()) {
            getSupportFragmentManager().beginTransaction().hide(hide).show(show).commitAllowingStateLoss();
        }
    }

    /** The fragment that the user sees now. */
    private MxFragment<?> currentFragment() {
        if (tabletFragment != null) {
            return tabletFragment;
        }
        // In the phone layout exactly one of the pair is shown, so a hidden web fragment means the
        // home page is visible.
        return webViewFragment.isHidden() ? mainFragment : webViewFragment;
    }

    @Override
    public void onBackPressed() {
        MxFragment<?> fragment = currentFragment();
        // A fragment that implements BackPressHandler and returns true consumes the press;
        // otherwise the activity's default back handling runs.
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).handlerBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is left out here so that it reaches onBackPressed through the default key
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK && currentFragment().handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public WebView getWebView() {
        MxFragment<?> fragment = tabletFragment != null ? tabletFragment : webViewFragment;
        Object view = fragment.getClientViewManager().getCurrentView();
        // Returns null when the current client view is not an MxWebClientView.
        return view instanceof MxWebClientView ? ((MxWebClientView) view).getWebView() : null;
    }
}
