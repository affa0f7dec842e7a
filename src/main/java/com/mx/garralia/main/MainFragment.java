/*
 * Builds the browser home screen: a container holding three page fragments (quick dial, notes,
 * account), the bottom MainToolbar, a FloatToolbar tied to the toolbar's home item, and a
 * mode-setting menu. Only one page is visible at a time. switchPage hides the others and records
 * the shown page in currentFragment, which receives forwarded back presses, key events and
 * visibility changes. Between registering on the Otto bus in onCreate and unregistering in
 * onDestroy, bus events switch pages, run the container scale animation, refresh quick dial after
 * search and show push popups. Menu items toggle night skin, keep-screen-on and traceless mode,
 * and the last two are persisted in preferences.
 */
package com.mx.garralia.main;

import android.animation.Animator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.R;
import com.mx.garralia.account.usercenter.AccountPager;
import com.mx.garralia.address.SearchPageLauncher;
import com.mx.garralia.address.model.SuggestionStub;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.event.ScaleViewEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.menu.MxModeSettingMenu;
import com.mx.garralia.menu.core.MenuBuilder;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.note.note.NotePager;
import com.mx.garralia.quickdial.QuickDialStateListener;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.listener.ILoaderListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.skinlib.utils.SkinUtils;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.melvirex.PushException;
import com.mx.melvirex.PushMessage;
import com.mx.melvirex.PushPopupView;
import com.squareup.otto.Subscribe;

public class MainFragment extends MxFragment
        implements FloatToolbar.FloatListener,
        MainToolbar.ToolbarActionListener, BackPressHandler {
    private static final String LOG_TAG = "MainFragment";
    private static final int RESTORETHEME = 1;
    protected ViewGroup containerView;
    protected MainToolbar mainToolbar;
    private MxModeSettingMenu mxMenu;
    private Fragment noteFragment;
    private Fragment accountFragment;
    private Fragment quickDialFragment;
    /**
     * The page currently shown. It starts as quick dial, and switchPage updates it before running
     * its transaction, so delegates read the intended page even while that transaction is pending.
     */
    private Fragment currentFragment = null;
    /**
     * True from the start of the shrink half of the scale animation until the return half begins.
     * While it is set, refreshHomePage skips starting another scale.
     */
    private boolean isScaling;
    private FloatToolbar floatToolbar;
    private FrameLayout rootLayout;

    @Override
    @Nullable
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootLayout is assigned before initViews runs, because initViews ends by attaching the
        // multi-window page to this field.
        rootLayout = (FrameLayout) View.inflate(getContext(), R.layout.fragment_main2, null);
        initViews(rootLayout);
        return rootLayout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the @Subscribe methods below receive bus
        // events from creation until destruction.
        MxBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        if (mxMenu != null)
            mxMenu.destroy();
        if (floatToolbar != null)
            floatToolbar.unregisterEventBus();
        // Releases the singleton import controller that initViews started with startAutoImport.
        ImportAlertController.getInstance().release();
        MxBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs only when news is not hidden. After 100 ms on the background executor, it posts a
     * SwitchHomePageEvent with the home tag, the same event onSwitchHomePage reacts to, through
     * BrowserNavigator.
     */
    private void scheduleHomePageSwitch() {
        if (!BrowserSettings.getInstance().hideNews) {
            BackgroundExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    BrowserNavigator.postEventOnUi(new SwitchHomePageEvent("home"));
                }
            }, 100);
        }
    }

    @Subscribe
    public void onSwitchHomePage(SwitchHomePageEvent event) {
        // Tags: home shows quick dial, reselects the home item and asks the import controller to
        // refresh quick dial; moerku shows notes; user_center shows account; any other tag is
        // ignored.
        if (event.tag.equals("home")) {
            switchPage(quickDialFragment);
            mainToolbar.selectItem(R.id.max_home);
            ImportAlertController.getInstance().postQuickDialRefresh();
        } else if (event.tag.equals("moerku")) {
            switchPage(noteFragment);
        } else if (event.tag.equals("user_center")) {
            switchPage(accountFragment);
        }
    }

    /**
     * Called from onDragEnd. When quick dial is resumed, it is shown again, its first page's
     * scroll is locked and a stat is sent. If it is also visible, not mid-scale and scrolled to
     * the top, an open folder gets locked; otherwise the container plays the scale animation with
     * a fresh ScaleViewEvent. When quick dial is not resumed, it is only shown.
     */
    private void refreshHomePage() {
        if (quickDialFragment.isResumed()) {
            switchPage(quickDialFragment);
            ((QuickDialPager)quickDialFragment).lockFirstPageScroll();
            StatsReporter.report("home_mx_button");

            if (quickDialFragment.isVisible()
                && !isScaling
                && ((QuickDialPager)quickDialFragment).isFirstPageAtTop()) {
                if (((QuickDialPager)quickDialFragment).isAnyFolderShown()) {
                    ((QuickDialPager)quickDialFragment).setFolderLocked(true);
                    StatsReporter.report("home_mx_from_news");
                } else {
                    onScaleView(new ScaleViewEvent());
                }
            }
        } else {
            switchPage(quickDialFragment);
        }
    }

    /**
     * Creates the three pages before initPagers adds them, and sets the toolbar listener before
     * setupFloatToolbar reads the toolbar's home item.
     */
    private void initViews(FrameLayout v) {
        containerView = (ViewGroup) v.findViewById(R.id.main_container);
        mainToolbar = (MainToolbar)v.findViewById(R.id.main_toolbar);
        quickDialFragment = new QuickDialPager();
        currentFragment = quickDialFragment;
        noteFragment = new NotePager();
        accountFragment = new AccountPager();

        setupMenu();
        mainToolbar.setToolbarListener(this);

        ImportAlertController.getInstance().startAutoImport();

        initPagers();

        setupFloatToolbar(v);

        MultiWindowPage.getInstance().attachTo(rootLayout);
    }

    /**
     * Anchors the floating toolbar to the bottom toolbar's home item; this fragment receives the
     * drag and menu callbacks. onConfigurationChanged calls this again after unregistering the old
     * toolbar.
     */
    private void setupFloatToolbar(FrameLayout parent) {
        floatToolbar = new FloatToolbar(getContext());
        floatToolbar.setupView(parent);
        floatToolbar.setTargetView(mainToolbar.getHomeView());
        floatToolbar.setFloatListener(this);
    }

    private void setupMenu() {
        mxMenu = new MxModeSettingMenu((FrameLayout) containerView, -1, -1);
        // Only item clicks do work; the show and dismiss callbacks just log.
        mxMenu.setListener(new MxMenuImpl.MxMenuListener() {
            @Override
            public void onMenuDismiss() {
                Logger.logInfo("MxModeSettingMenu", "onMenuDismiss");
            }

            @Override
            public void onItemClick(int menuId, MenuBuilder item) {
                Logger.logInfo("MxModeSettingMenu", "onItemClickListener");
                handleMenuItem(menuId, item);
            }

            @Override
            public void onMenuShow() {
                Logger.logInfo("MxModeSettingMenu", "onMenuShow");
            }
        });
    }

    /**
     * Rebuilds the menu and float toolbar for the new configuration. A showing menu is dismissed
     * first, then the old menu is destroyed and the old float toolbar is taken off the event bus
     * before the replacements are created.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mxMenu.isShowing())
            mxMenu.dismiss();
        mxMenu.destroy();
        if (floatToolbar != null)
            floatToolbar.unregisterEventBus();

        setupMenu();
        setupFloatToolbar(rootLayout);
    }

    /**
     * Dispatches on the clicked item's string id. Ids other than moon, bulb and ghost do nothing.
     */
    private void handleMenuItem(int menuId, MenuBuilder item) {
        if (menuId == R.string.menu_moon) {
            String newTheme = "";
            // Leaving night mode restores the saved previous skin, and a previous skin equal to
            // the night skin falls back to default. Example: a previous blue.skin is loaded below,
            // while a previous nightskin.skin becomes skin_default and is restored after 600 ms
            // instead of loaded.
            if(BrowserSettings.getInstance().isNightSkin()) {
                GeoPermissionDialogs.getInstance().showSkinTransition(getActivity(), containerView, false);
                newTheme = SkinUtils.getPreviousSkinName(getContext());
                if ("nightskin.skin".equals(newTheme))
                    newTheme = "skin_default";

                if (newTheme.equals("skin_default")) {
                    final String n1 = newTheme;
                    // new Handler() binds to the calling thread's looper, so the restore runs on
                    // the thread that handled the click, after the 600 ms transition.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logError(LOG_TAG, Thread.currentThread().getName());
                            SkinLoader.getInstance().restoreDefaultSkin();
                            MxBusProvider.getInstance().post(new SkinEvent(n1));
                        }
                    }, 600);
                }

            } else {
                // Entering night mode stores the current skin so the next toggle can return to it.
                String preNormalTheme = SkinUtils.getCurrentSkinName(getContext());
                SkinUtils.setPreviousSkinName(getContext(), preNormalTheme);

                newTheme = "nightskin.skin";
            }

            // Any skin other than default goes through the asynchronous loader. The SkinEvent and
            // update notification are posted 600 ms after a successful load, and a failed load
            // changes nothing.
            if (!newTheme.equals("skin_default")) {
                final String n = newTheme;
                SkinLoader.getInstance().loadSkin(newTheme, new ILoaderListener() {
                    @Override
                    public void onStart() {
                        GeoPermissionDialogs.getInstance().showSkinTransition(getActivity(), containerView, true);
                    }

                    @Override
                    public void onSuccess() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logError(LOG_TAG, Thread.currentThread().getName());
                                MxBusProvider.getInstance().post(new SkinEvent(n));
                                SkinLoader.getInstance().notifySkinUpdate();
                            }
                        }, 600);
                    }

                    @Override
                    public void onFailed() {
                    }
                });
            }

            // Mirrors isNightSkin as read when this handler runs, not after the skin load
            // completes.
            if (item != null) {
                item.setSelectState(BrowserSettings.getInstance().isNightSkin());
            }

        } else if (menuId == R.string.menu_bulb) {
            // Toggles keep-screen-on, persists it under browser_default_wakelock, shows a changed
            // or canceled toast, and applies it at once to the activity window through
            // FLAG_KEEP_SCREEN_ON.
            BrowserSettings.getInstance().defaultWakelock = !BrowserSettings.getInstance().defaultWakelock;
            PreferenceUtils.getPreferences(getContext()).edit().putBoolean(
                    "browser_default_wakelock", BrowserSettings.getInstance().defaultWakelock)
                    .apply();
            String message = getString(R.string.common_changed, getString(R.string.menu_bulb));

            if (!BrowserSettings.getInstance().defaultWakelock)
                message = getString(R.string.common_canceled, getString(R.string.menu_bulb));

            ToastManager.getInstance().show(message);

            if (item != null) {
                item.setSelectState(BrowserSettings.getInstance().defaultWakelock);
            }
            if (BrowserSettings.getInstance().defaultWakelock) {
                getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            StatsReporter.report("web_menu_blub");
        } else if (menuId == R.string.menu_ghost) {
            // Toggles traceless mode, persists it, and posts a TracelessEvent so subscribers learn
            // of the change.
            GhostModeState.getInstance().traceless = !GhostModeState.getInstance().traceless;
            PreferenceUtils.getPreferences(getContext()).edit().putBoolean("traceless", GhostModeState.getInstance().traceless).apply();
            String message = getString(R.string.common_changed, getString(R.string.menu_ghost));
            if (!GhostModeState.getInstance().traceless)
                message = getString(R.string.common_canceled, getString(R.string.menu_ghost));

            ToastManager.getInstance().show(message);
            MxBusProvider.getInstance().post(new TracelessEvent());
            if (item != null) {
                item.setSelectState(GhostModeState.getInstance().traceless);
            }
            StatsReporter.report("web_menu_ghost");
        }
    }

    /**
     * Adds every page to main_container through the activity's fragment manager, not a child
     * manager, and hides notes and account so quick dial is the only page shown. Quick dial is
     * added last and so sits on top.
     */
    private void initPagers() {
        currentFragment = quickDialFragment;
        getActivity().getSupportFragmentManager().
            beginTransaction().
            add(R.id.main_container, noteFragment).
            add(R.id.main_container, accountFragment).
            add(R.id.main_container, quickDialFragment).
            hide(noteFragment).
            hide(accountFragment).
            commitAllowingStateLoss();
    }

    /**
     * currentFragment is set even when p is none of the three pages; in that case no transaction
     * runs.
     */
    public void switchPage(Fragment p) {
        currentFragment = p;
        if (p == quickDialFragment) {
            getActivity().getSupportFragmentManager().
                beginTransaction().
                hide(noteFragment).
                hide(accountFragment).
                show(quickDialFragment).
                commitAllowingStateLoss();
        } else if (p == accountFragment) {
            getActivity().getSupportFragmentManager().
                beginTransaction().
                hide(noteFragment).
                show(accountFragment).
                hide(quickDialFragment).
                commitAllowingStateLoss();
         } else if (p == noteFragment) {
            // Besides the show and hide, notes is told it is user-visible and gets a direct
            // onResume call, since show and hide do not run lifecycle callbacks on an already
            // resumed fragment.
            getActivity().getSupportFragmentManager()
                .beginTransaction()
                .show(noteFragment)
                .hide(accountFragment)
                .hide(quickDialFragment)
                .commitAllowingStateLoss();
            ((SearchBarAnimatable)currentFragment).setUserVisible(true);
            noteFragment.onResume();
         }
    }

    /**
     * Posting to the view's queue makes this run on the UI thread after pending work, whatever
     * thread delivered the event, and getView() must be non-null then. TARGET_SOURCE 1 plays a 200
     * ms shrink (0.98 scale, 0.7 alpha, 20 px down) followed by a 200 ms return. 0 jumps to the
     * shrunken look and animates back. Other values do nothing.
     */
    @Subscribe
    public void onScaleView(final ScaleViewEvent event) {
        getView().post(new Runnable() {
            @Override
            public void run() {
                final View view = getView().findViewById(R.id.main_container);
                if (event.TARGET_SOURCE == 1) {
                    view.animate()
                        .scaleX(0.98f)
                        .scaleY(0.98f)
                        .alpha(0.7f)
                        .translationY(20f)
                        .setDuration(200)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                isScaling = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The listener is cleared for the return half, because a
                                // ViewPropertyAnimator keeps its listener and this onAnimationEnd
                                // would otherwise start yet another return when that one ended.
                                view.animate().scaleX(1f)
                                    .scaleY(1f)
                                    .alpha(1f)
                                    .translationY(0f)
                                    .setDuration(200)
                                    .setListener(null)
                                    .start();
                                // Cleared as soon as the return half starts, not when it finishes.
                                isScaling = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        })
                        .start();
                } else if (event.TARGET_SOURCE == 0){
                    view.setScaleY(0.98f);
                    view.setScaleX(0.98f);
                    view.setAlpha(0.7f);

                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(200)
                        .start();
                }
            }
        });
    }

    /**
     * Refreshes quick dial data and hides the toolbar, then opens the search page.
     */
    public void refreshAfterSearch() {
        onSearchDismiss(null);
        startAddressSearch();
    }

    @Subscribe
    public void enterCauseBySearchDialog(SuggestionStub event) {
        QuickDialStateListener.class.cast(quickDialFragment).onLayoutChanged();
        mainToolbar.show();
    }

    private void onSearchDismiss(SuggestionStub event) {
        if(quickDialFragment instanceof QuickDialStateListener) {
            QuickDialStateListener.class.cast(quickDialFragment).onDataRefresh();
        }
        mainToolbar.hide();
    }

    /**
     * The item count is read now, before the 120 ms delay, and handed to the search page.
     * getContext() must be a FragmentActivity when the runnable runs.
     */
    private void startAddressSearch() {
        final int itemCount = QuickDialStateListener
            .class.cast(quickDialFragment).getItemCount();
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SearchPageLauncher.getInstance()
                    .showAt((FragmentActivity) getContext(), itemCount);
            }
        }, 120);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("TimeStamp", "Main - onResume:" + System.currentTimeMillis());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("TimeStamp", "Main - onPause:" + System.currentTimeMillis());
    }

    /**
     * Showing this fragment triggers the multi-window guide check. The current page gets
     * visibility !hidden, and notes also gets a direct onResume call.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logInfo("TimeStamp", "Main - OnHiddenChanged:" + hidden + ";" + System.currentTimeMillis());

        if (!hidden) {
            HomeGuideHelper.getInstance().checkMultiWindowGuide();
        }
        if (currentFragment instanceof SearchBarAnimatable) {
            ((SearchBarAnimatable)currentFragment).setUserVisible(!hidden);
            if (currentFragment instanceof NotePager) {
                currentFragment.onResume();
            }
        }
    }

    /**
     * Returns false, meaning not consumed, when the current page doesn't handle back.
     */
    @Override
    public boolean handlerBackPress() {
        if (currentFragment instanceof BackPressHandler) {
            return ((BackPressHandler)currentFragment).handlerBackPress();
        }
        return false;
    }

    /**
     * Runs only while the app is in the foreground. Visibility is checked again on the main thread
     * because it may change before the post runs. A PushException only has its stack trace
     * printed.
     */
    @Subscribe
    public void onNotifyNewsInfo(final PushMessage message) {
        if (ForegroundActivityTracker.getInstance().isAppInForeground()) {
            AppContext.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isVisible())
                        return;

                    try {
                        PushPopupView.showPopup(rootLayout, message);
                    } catch (PushException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onCloseTab() {
    }

    @Override
    public void onMultiPages() {
        MultiWindowPage.getInstance().show(0);
    }

    /**
     * The end of a float toolbar drag returns to home: quick dial is refreshed or scaled, the home
     * item is selected, and a home switch may be posted 100 ms later.
     */
    @Override
    public void onDragEnd() {
        refreshHomePage();
        mainToolbar.selectItem(R.id.max_home);
        scheduleHomePageSwitch();
    }


    @Override
    public void onMenuOpen() {
        Logger.logInfo("float_menu", "main fragment show");
        mxMenu.show(true);
    }

    @Override
    public void onMoerkuClicked(View v) {
        switchPage(noteFragment);
        StatsReporter.report("home_molebox_button");
    }

    @Override
    public void onUserCenterClicked(View v) {
        switchPage(accountFragment);
        StatsReporter.report("home_user_center_button");
    }

    /**
     * && binds tighter than ?:, so the current page handles the key only when it is non-null and a
     * SearchBarAnimatable; otherwise the base class does.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return currentFragment != null
                && currentFragment instanceof SearchBarAnimatable ?
               ((SearchBarAnimatable)currentFragment).handleKeyEvent(keyCode, event) :
               super.handleKeyEvent(keyCode, event);
    }
}
