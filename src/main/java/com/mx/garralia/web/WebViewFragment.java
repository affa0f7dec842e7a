/*
 * Hosts the browser's web tabs: it builds the page container, title panel, bottom toolbar,
 * floating toolbar and two popup menus, then turns menu clicks, touch gestures, event-bus messages
 * and client-view callbacks into tab operations on the client view manager inherited from the base
 * class. A URL to open first goes through handleSpecialUrl, which hands non-web schemes to other
 * apps or swallows internal ones. The rest is normalised and loaded by openUrlAt, which creates a
 * view through ClientViewManager2 and either inserts it as a new tab or adds it. Each closed tab's
 * URL is pushed onto urlHistory so a gesture can reopen it. The toolbars are shown and hidden by
 * animating their y positions, and the findDialogVisible flag is shared between the drag callback
 * and the find-dialog handler. createContentView must run initViews before any other member
 * touches the menus, toolbars or container.
 */
package com.mx.garralia.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.analytics.ModuleRegistry;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.event.ClientViewActiveEvent;
import com.mx.garralia.event.MultiPageEvent;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.ScaleViewEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SwitchFragmentEvent;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.event.WebFindDialogEvent;
import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.intent.IntentUtils;
import com.mx.garralia.main.FloatToolbar;
import com.mx.garralia.menu.ContextMenu;
import com.mx.garralia.menu.ToolbarMenu;
import com.mx.garralia.menu.core.MenuBuilder;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.note.collect.CollectManager;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.settings.NoPicManager;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.skinlib.listener.ILoaderListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.skinlib.utils.SkinUtils;
import com.mx.garralia.tablet.TabletWindowHelper;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.web.core.ClientViewConfig;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.ClientViewManager;
import com.mx.garralia.web.core.ClientViewManager2;
import com.mx.garralia.web.core.MxClientViewContainer;
import com.mx.garralia.web.gesture.GestureRecognizer;
import com.mx.garralia.web.gesture.GestureTable;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.DebugTool;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.StringUtils;
import com.mx.melvirex.PushException;
import com.mx.melvirex.PushMessage;
import com.mx.melvirex.PushPopupView;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.galvovo.android.BrowserAdBlocker;

public class WebViewFragment extends AbstractWebViewManagerFragment implements
        FloatToolbar.FloatListener, WebToolbar.ToolbarListener,
        ClientViewListener, BackPressHandler {
    private static final String LOGTAG = "WebViewFragment";
    /**
     * Returned by getMaxTabCount. The field is static and not final, so every instance shares one
     * value.
     */
    private static int maxTabCount = 19;

    /**
     * Set to true while the find dialog has replaced the bottom toolbar (action 1) and back to
     * false when it closes (action 2). onDrag reads it so a drag cannot slide the toolbars back
     * over the find bar.
     */
    private boolean findDialogVisible = false;

    public static final String TARGET_URL = "target_url";
    /**
     * These three are replaced with fresh instances on every configuration change, so other code
     * should read the fields again rather than keep its own references.
     */
    ToolbarMenu toolbarMenu;
    ContextMenu contextMenu;
    FloatToolbar floatToolbar;

    /**
     * Inflated once in createContentView. It later parents the floating toolbar and the
     * push-message popups.
     */
    private FrameLayout rootLayout;

    private GestureRecognizer gestureDetector = null;

    /**
     * Connects the multi-window overview to tab operations on this fragment. It is installed on
     * the MultiWindowPage singleton in initViews.
     */
    private MultiWindowPage.MultiWindowEventListener multiWindowListener = new MultiWindowPage.MultiWindowEventListener() {
        @Override
        public void onNewTab() {
            goHome();
        }

        @Override
        public void onSelectWindow(ClientViewManager.WindowItem item) {
            // indexOf gives -1 when the item is no longer managed, and then nothing is selected.
            // The two stat keys tell apart picking the tab already shown from picking another one.
            int index = getClientViewManager().indexOf(item);
            if (index != -1) {
                if (item != null && item.equals(getClientViewManager().getCurrentItem())) {
                    StatsReporter.report("multi_window_select_current_item");
                } else {
                    StatsReporter.report("multi_window_select_non_current_item");
                }
                selectWindow(index);
            } else {
                Logger.logError(LOGTAG, "select windowsItem failed index is -1");
            }
        }

        @Override
        public void onWindowRemove(ClientViewManager.WindowItem item, boolean slide) {
            final ClientViewManager.WindowItem it = item;
            // Closing is deferred onto the view's message queue, and the item's index is looked up
            // only when the runnable runs. The slide flag is not used.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    closeWindow(getClientViewManager().indexOf(it));
                    StatsReporter.report("multi_window_up_slide_to_delete");
                }
            });
        }

        @Override
        public void onCloseAllWindow() {
            onCloseAllClientView();
        }
    };

    /**
     * Builds the page container. Its drag callback is the only place where scrolling the page
     * reveals or hides the toolbars.
     */
    private ClientViewConfig createContainer() {
        final MxClientViewContainer mxClientViewContainer = new MxClientViewContainer(getActivity());
        mxClientViewContainer.setCallback(new MxClientViewContainer.Callback() {
            @Override
            public void onBeginDrag() {

            }

            @Override
            public void onDrag(float deltaX) {
                // This acts only in auto-fullscreen mode, with no find bar open and the title
                // panel not GONE. A positive deltaX shows the bars, and zero or a negative value
                // hides them. For example, 12 gives showToolbars and -5 gives hideToolbars.
                if (BrowserSettings.getInstance().autoFullscreen && !findDialogVisible) {
                    if (titlePanel.getView().getVisibility() != View.GONE) {
                        if (deltaX > 0) {
                            showToolbars();
                        } else {
                            hideToolbars();
                        }
                    }
                }
            }

            @Override
            public void onEndDrag() {
                if (BrowserSettings.getInstance().autoFullscreen) {
                }
            }

        });
        return mxClientViewContainer;
    }

    /**
     * Any open menu is dismissed before both menus and the floating toolbar are rebuilt, so the
     * old popups are not left on screen after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (toolbarMenu.isShowing()) {
            toolbarMenu.dismiss();
        }
        if (contextMenu.isShowing()) {
            contextMenu.dismiss();
        }
        setupToolbarMenu();
        setupContextMenu();
        setupFloatToolbar(rootLayout);
        // In landscape both bars become visible again and the content moves to the top, sized to
        // the full screen minus the status bar. For example, a screen height of 1080 and a status
        // bar of 60 give 1020.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titlePanel.getView().setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            contentContainer.animate().y(0).start();
            ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
            params.height = BitmapUtils.getScreenHeight(getContext()) - BitmapUtils.getStatusBarHeight(getContext());
            params.width = BitmapUtils.getScreenWidth(getContext());
            contentContainer.setLayoutParams(params);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            int statusBarHeight = BitmapUtils.getStatusBarHeight(getContext());
            int titleHeight = titlePanel.getView().getHeight();
            int contentHeight = BitmapUtils.getScreenHeight(getContext()) - statusBarHeight;
            int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.tb_height);
            titlePanel.getView().setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            if (titlePanel.getView().getY() < 0) {
                ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
                params.height = contentHeight;
                params.width = BitmapUtils.getScreenWidth(getContext());
                contentContainer.setLayoutParams(params);
            } else {
                ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
                params.height = BitmapUtils.getScreenHeight(getContext()) - statusBarHeight - titleHeight - toolbarHeight;
                params.width = BitmapUtils.getScreenWidth(getContext());
                contentContainer.setLayoutParams(params);
                contentContainer.animate().y(titleHeight).start();
            }
        }
    }

    /**
     * The toolbar buttons are refreshed and the current page is resumed. The null check covers the
     * case where no tab is open.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(LOGTAG, "onResume");
        if (toolbar != null) {
            toolbar.updateButtons();
        }

        if (clientViewManager.getCurrentView() != null) {
            clientViewManager.getCurrentView().onResume();
        }
    }

    /**
     * Pauses only the tab in front; other tabs are left as they are.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo(LOGTAG, "onPause");
        if (clientViewManager.getCurrentView() != null) {
            clientViewManager.getCurrentView().onPause();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The order matters here. The container must exist before setupGestures casts it, and the
     * views must be looked up before the menus are built, because the toolbar menu anchors to
     * toolbar.getMenu(). The floating toolbar also needs the toolbar's home view.
     */
    private void initViews(FrameLayout root) {
        clientViewConfig = createContainer();
        clientViewManager = createClientViewManager();

        contentContainer = (ViewGroup) root.findViewById(R.id.container);
        toolbar = (WebToolbar) root.findViewById(R.id.main_toolbar);
        titlePanel = (TitlePanel) root.findViewById(R.id.progress_panel);
        titlePanel.setTitlePanelListener(new TitlePanel.TitlePanelListener() {
            @Override
            public void onIconClick() {
            }

            @Override
            public void onTitleAction(int id) {
                onMenuItemSelected(id, null);
            }

            @Override
            public void onRefresh() {
                // Reloads the page in the current tab.
                getClientViewManager().getCurrentView().reload();
                StatsReporter.report("web_menu_reload");
            }

            @Override
            public void onStop() {
                getClientViewManager().getCurrentView().stopLoading();
                StatsReporter.report("web_menu_reload");
            }
        });

        // MultiWindowPage is a singleton, so the fragment that calls init and setListener last is
        // the one that receives its callbacks.
        MultiWindowPage.getInstance().init(getActivity(), getClientViewManager());
        MultiWindowPage.getInstance().setListener(multiWindowListener);

        setupToolbarMenu();
        setupContextMenu();

        toolbar.setToolbarListener(this);

        // The container is attached to the content area, and then ClientViewManager2 is bound to
        // this fragment. Later view creation in createClientView goes through that binding.
        contentContainer.addView(clientViewConfig.getView());
        ClientViewManager2.getInstance().bindFragment(this);
        setupFloatToolbar(root);
        setupGestures();

        adjustTopOffset();
    }

    /**
     * Moves the content down by common_top_height once at startup. showToolbars and hideToolbars
     * later overwrite this y.
     */
    private void adjustTopOffset() {
        int topOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.common_top_height);
        contentContainer.animate().y(topOffset).start();
    }

    /**
     * A new floating toolbar is created on each call, including after rotation. It targets the
     * bottom toolbar's home button and reports drags and menu taps back to this fragment.
     */
    private void setupFloatToolbar(FrameLayout ll) {
        floatToolbar = new FloatToolbar(getContext());
        floatToolbar.setupView(ll);
        floatToolbar.setTargetView(toolbar.getHomeView());
        floatToolbar.setFloatListener(this);
    }

    /**
     * Opened from the floating toolbar through onMenuOpen. The soft keyboard is hidden when it
     * shows, and clicks share the same dispatch in onMenuItemSelected as the toolbar menu.
     */
    private void setupContextMenu() {
        contextMenu = new ContextMenu((FrameLayout) contentContainer, -1, -1);
        contextMenu.setListener(new MxMenuImpl.MxMenuListener() {

            @Override
            public void onMenuDismiss() {
                Logger.logInfo("MxModeSettingMenu", "onMenuDismiss");
            }

            @Override
            public void onItemClick(int itemId, MenuBuilder menu) {
                WebViewFragment.this.onMenuItemSelected(itemId, menu);
                Logger.logInfo("MxModeSettingMenu", "onItemClickListener");
            }

            @Override
            public void onMenuShow() {
                InputMethodUtils.hideSoftInput(contentContainer);
                Logger.logInfo("MxModeSettingMenu", "onMenuShow");
            }
        });
    }

    /**
     * Anchored to the bottom toolbar's menu button. The button's icon is switched between the
     * skin's selected and normal drawables as the menu shows and dismisses.
     */
    private void setupToolbarMenu() {
        toolbarMenu = new ToolbarMenu((FrameLayout) contentContainer, toolbar.getMenu(), -1, -1);
        toolbarMenu.setListener(new MxMenuImpl.MxMenuListener() {

            @Override
            public void onMenuDismiss() {
                toolbar.getMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_tabbar_menu_normal));
            }

            @Override
            public void onMenuShow() {
                InputMethodUtils.hideSoftInput(contentContainer);
                toolbar.getMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_tabbar_menu_selecet));
            }

            @Override
            public void onItemClick(int itemId, MenuBuilder menu) {
                WebViewFragment.this.onMenuItemSelected(itemId, menu);
            }
        });
    }

    /**
     * Dispatches on id, where ids are a mix of a plain number, drawable ids and string ids. An id
     * that matches none of them is passed to the current view's handleCommand. menu is null when
     * the call comes from the title panel, so every check-state update is guarded.
     */
    @Override
    protected void onMenuItemSelected(int itemId, final MenuBuilder menu) {
        // Id 2 sends the current page's URL and title to the collect screen.
        if (itemId == 2) {
            Bundle p = new Bundle();
            MxBrowserClientView currentView = getClientViewManager().getCurrentView();
            p.putString("web_url", currentView.getUrl());
            p.putString("web_title", currentView.getTitle());
            CollectManager.startCollect(getActivity(), p);
            StatsReporter.report("web_add_molebox");
        } else if (itemId == R.drawable.tb_btn_forward) {
            clientViewManager.getCurrentView().goForward();
        } else if (itemId == R.drawable.notify_icon) {
            // The info dialog gets url and title arguments only when the current URL is not empty;
            // otherwise it opens with no arguments.
            WebViewInfoFragment infoFragment = new WebViewInfoFragment();
            infoFragment.setStyle(2, R.style.MxFullScreenStyle);
            String oldUrl = getClientViewManager().getCurrentView().getUrl();
            String oldTitle = getClientViewManager().getCurrentView().getTitle();
            if (!TextUtils.isEmpty(oldUrl)) {
                Bundle args = new Bundle();
                args.putString("url", oldUrl);
                args.putString("title", oldTitle);
                infoFragment.setArguments(args);
            }
            infoFragment.show(getActivity().getSupportFragmentManager(), "info");
        } else if (itemId == R.string.menu_np) {
            if (!NoPicManager.getInstance().isEnabled()) {
                NoPicManager.getInstance().showModeDialog(getActivity(), new NoPicManager.NoPicCallback() {
                    @Override
                    public void onSelected(int status) {
                        String text = getString(R.string.common_changed, getString(R.string.menu_np));
                        ToastManager.getInstance().show(text);
                        GhostModeState.getInstance().refreshSettings();
                        if (menu != null) {
                            menu.setSelectState(NoPicManager.getInstance().isEnabled());
                        }
                    }
                });
            } else {
                String text = getString(R.string.common_canceled, getString(R.string.menu_np));
                NoPicManager.getInstance().disable();
                ToastManager.getInstance().show(text);
                GhostModeState.getInstance().refreshSettings();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    getClientViewManager().getCurrentView().reload();
                }
                if (menu != null) {
                    menu.setSelectState(NoPicManager.getInstance().isEnabled());
                }
            }
            StatsReporter.report("web_menu_no_image");
        } else if (itemId == R.string.menu_moon) {

            // skinName starts as the night skin. When night mode is off, the current skin is saved
            // as the previous one and the night skin is loaded. When night mode is on, the current
            // skin is taken, and "nightskin.skin" maps to "skin_default". For example,
            // "nightskin.skin" restores the default skin after a 600 ms delay and skips loadSkin,
            // while any other current name is loaded again through loadSkin.
            String skinName = "nightskin.skin";
            if (BrowserSettings.getInstance().isNightSkin()) {
                GeoPermissionDialogs.getInstance().showSkinTransition(getActivity(), contentContainer, false);
                skinName = SkinUtils.getCurrentSkinName(getContext());
                if ("nightskin.skin".equals(skinName)) {
                    skinName = "skin_default";
                }
                if (skinName.equals("skin_default")) {
                    final String skinToApply = skinName;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SkinLoader.getInstance().restoreDefaultSkin();
                            MxBusProvider.getInstance().post(new SkinEvent(skinToApply));
                        }
                    }, 600);
                }

            } else {
                SkinUtils.setPreviousSkinName(getContext(), SkinUtils.getCurrentSkinName(getContext()));
            }

            if (!skinName.equals("skin_default")) {
                final String skinToApply = skinName;
                // The transition overlay is shown when loading starts. The SkinEvent and
                // notifySkinUpdate are sent 600 ms after success, the same delay used for the
                // default-skin path.
                SkinLoader.getInstance().loadSkin(skinName, new ILoaderListener() {
                    @Override
                    public void onStart() {
                        GeoPermissionDialogs.getInstance().showSkinTransition(getActivity(), contentContainer, true);
                    }

                    @Override
                    public void onSuccess() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MxBusProvider.getInstance().post(new SkinEvent(skinToApply));
                                SkinLoader.getInstance().notifySkinUpdate();
                            }

                        }, 600);

                    }

                    @Override
                    public void onFailed() {

                    }
                });

            }
            // The check mark follows BrowserSettings.isNightSkin as read at this moment.
            if (menu != null) {
                menu.setSelectState(BrowserSettings.getInstance().isNightSkin());
            }
        } else if (itemId == R.string.menu_bulb) {
            // The keep-screen-on setting is flipped in memory and saved under
            // "browser_default_wakelock". The toast text and the window's FLAG_KEEP_SCREEN_ON
            // follow the new value.
            BrowserSettings.getInstance().defaultWakelock = !BrowserSettings.getInstance().defaultWakelock;
            PreferenceUtils.getPreferences(getContext()).edit().putBoolean("browser_default_wakelock",
                    BrowserSettings.getInstance().defaultWakelock).apply();
            String text = getString(R.string.common_changed, getString(R.string.menu_bulb));
            if (!BrowserSettings.getInstance().defaultWakelock) {
                text = getString(R.string.common_canceled, getString(R.string.menu_bulb));
            }
            ToastManager.getInstance().show(text);
            if (menu != null) {
                menu.setSelectState(BrowserSettings.getInstance().defaultWakelock);
            }
            if (BrowserSettings.getInstance().defaultWakelock) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            StatsReporter.report("web_menu_blub");
        } else if (itemId == R.string.menu_ghost) {
            // The traceless flag is flipped and saved under "traceless". A TracelessEvent is then
            // posted so other bus subscribers can react to the change.
            GhostModeState.getInstance().traceless = !GhostModeState.getInstance().traceless;
            PreferenceUtils.getPreferences(getContext()).edit().putBoolean("traceless",
                    GhostModeState.getInstance().traceless).apply();
            String text = getString(R.string.common_changed, getString(R.string.menu_ghost));
            if (!GhostModeState.getInstance().traceless) {
                text = getString(R.string.common_canceled, getString(R.string.menu_ghost));
            }
            ToastManager.getInstance().show(text);
            if (menu != null) {
                menu.setSelectState(GhostModeState.getInstance().traceless);
            }
            MxBusProvider.getInstance().post(new TracelessEvent());
            StatsReporter.report("web_menu_ghost");
        } else if (itemId == R.string.menu_launcher) {
            final QuickAddFragment quickAddFragment = new QuickAddFragment();
            Bundle args = new Bundle();
            args.putString("url", getClientViewManager().getCurrentView().getUrl());
            args.putString("title", getClientViewManager().getCurrentView().getTitle());
            quickAddFragment.setArguments(args);
            quickAddFragment.show(getFragmentManager(), "quick");
            StatsReporter.report("web_menu_launcher");
        } else if (itemId == R.string.menu_pc_mode) {
            // PC mode stores the PC user-agent string resource under "ua_type", and phone mode
            // stores null. GhostModeState then reloads the user agent from preferences, and the
            // page is reloaded so the change takes effect.
            GhostModeState.getInstance().pcMode = !GhostModeState.getInstance().pcMode;
            if (GhostModeState.getInstance().pcMode) {
                PreferenceUtils.putString(getContext(), "ua_type", getString(R.string.menu_pc_ua));
                String text = getString(R.string.common_changed, getString(R.string.menu_pc_mode));
                ToastManager.getInstance().show(text);
            } else {
                PreferenceUtils.putString(getContext(), "ua_type", null);
                String text = getString(R.string.common_changed, getString(R.string.menu_phone_mode));
                ToastManager.getInstance().show(text);
            }
            GhostModeState.getInstance().loadUserAgent(PreferenceUtils.getPreferences(getContext()));
            if (menu != null) {
                menu.setSelectState(GhostModeState.getInstance().pcMode);
            }
            getClientViewManager().getCurrentView().reload();
            StatsReporter.report("web_menu_mode");
        } else if (itemId == R.string.menu_share) {
            shareCurrentPage();
            StatsReporter.report("web_menu_share");
        } else if (itemId == R.string.account_setting) {
            openSettings();
        } else if (itemId == R.string.menu_note) {
            NoteManager.openNotes(getActivity(), true);
            StatsReporter.report("menu_molebox");
        } else if (itemId == R.string.account_history) {
            HistoryManager.getInstance().openHistoryPage(getActivity());
            StatsReporter.report("user_center_history");
        } else if (itemId == R.string.account_download) {
            getActivity().startActivity(new Intent(getActivity(), DownloadActivity.class));
            StatsReporter.report("user_center_download");
        } else if (itemId == R.string.account_close) {
            GeoPermissionDialogs.getInstance().showCloseDialog(getActivity());
        } else if (!getClientViewManager().getCurrentView().handleCommand(itemId, null)) {
        }
    }

    /**
     * Touches reach the recognizer only while gestures are enabled. The touch listener returns
     * false, so the page still receives every event. A gesture name is matched case-insensitively
     * against GestureTable, and the first match wins.
     */
    private void setupGestures() {
        gestureDetector = new GestureRecognizer(getActivity().getApplicationContext(), new GestureRecognizer.GestureListener() {
            @Override
            public void onGesture(String gestures) {
                Logger.logInfo(LOGTAG, "current gesture:" + gestures);
                for (GestureTable.GestureItem item : GestureTable.getAllGestures()) {
                    if (gestures.equalsIgnoreCase(item.gestureName)) {
                        handleGestureCommand(item.commandId);
                        break;
                    }
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                return false;
            }
        });
        ((MxClientViewContainer) clientViewConfig).setTouchListener(new MxClientViewContainer.TouchListener() {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (GhostModeState.getInstance().isGestureEnabled()) {
                    gestureDetector.onTouchEvent(event);
                }
                return false;
            }
        });
    }

    /**
     * Maps a recognised gesture's command id to a tab action. Each case also records it in
     * ModuleRegistry.
     */
    private void handleGestureCommand(int id) {
        switch (id) {
            case R.id.gesture_prev_tab:
                ModuleRegistry.getInstance().record(32, true);
                // Switching to the previous tab does nothing on the first tab. Likewise, switching
                // to the next tab does nothing on the last one; for example, with 3 tabs and index
                // 2, 2 < 2 fails.
                int index = getClientViewManager().getCurrentIndex();
                if (index > 0) {
                    getClientViewManager().setCurrentIndex(
                            index - 1);
                }
                break;
            case R.id.gesture_next_tab:
                Logger.logInfo(LOGTAG, "gesture_next_tab");
                ModuleRegistry.getInstance().record(16, true);
                index = getClientViewManager().getCurrentIndex();
                if (index < getClientViewManager().getCount() - 1) {
                    getClientViewManager().setCurrentIndex(
                            index + 1);
                }
                break;
            case R.id.gesture_close_tab:
                Logger.logInfo(LOGTAG, "gesture_close_tab");
                closeCurrentTab();
                ModuleRegistry.getInstance().record(1, true);
                break;
            // Reopens the most recently closed URL from urlHistory as an active local tab to the
            // right of the current one. An empty result only logs.
            case R.id.gesture_redo_close_tab:
                Logger.logDebug(LOGTAG, "gesture_undo_close_tab");
                ModuleRegistry.getInstance().record(16384, true);
                String msg = urlHistory.pop();
                if (TextUtils.isEmpty(msg)) {
                    Logger.logInfo(LOGTAG, "has no more close tab");
                } else {
                    openUrlInTab(msg,
                            AbstractWebViewManagerFragment.Position.RIGHT,
                            "com.mx.garralia.local", true);
                }

                break;

            default:
                break;
        }
    }

    /**
     * When mobile data or Wi-Fi comes up, GhostModeState settings are re-applied, but only if
     * mobile no-picture mode is enabled.
     */
    @Subscribe
    public void onNetworkChanged(NetworkEvent event) {
        String action = event.getAction();
        if ("com.mx.action.mobile.enabled".equals(action) || "com.mx.action.wifi.enabled".equals(action)) {
            if (NoPicManager.getInstance().isMobileNoPicEnabled()) {
                GhostModeState.getInstance().refreshSettings();
            }
        }
    }

    /**
     * A neighbour is selected before the tab is removed: the left one is preferred, then the right
     * one, and with no other tab the home page is shown. For example, with tabs 0 to 2 and current
     * 0, tab 1 becomes current and tab 0 is then removed. openTabAt also saves the URL for undo.
     */
    private void closeCurrentTab() {
        int index = getClientViewManager().getCurrentIndex();
        int preIndex = index - 1;
        int nextIndex = index + 1;

        if (preIndex > -1) {
            getClientViewManager().setCurrentIndex(
                    preIndex);
        } else if (nextIndex < getClientViewManager().getCount()) {
            getClientViewManager().setCurrentIndex(nextIndex);
        } else {
            goHome();
        }

        this.openTabAt(index, true);
    }

    private void openSettings() {
        Intent i = new Intent(getActivity(), SettingPage.class);
        getActivity().startActivity(i);
        StatsReporter.report("user_center_settings");
    }

    @Override
    protected void handleQrLogin(String query) {
        if (query.startsWith("mx://qrlogin")) {
            query = query.substring(Math.min(query.length(), "mx://qrlogin".length() + 1));
        }
        Logger.logInfo(LOGTAG, "query=" + query);
        String val;
        try {
            val = CryptoUtils.decrypt(query, "YOUR_QR_LOGIN_KEY");
            AccountManager.getInstance().loginWithQrInfo(val);
            Logger.logInfo(LOGTAG, "value decrypted");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareCurrentPage() {

        String url = getClientViewManager().getCurrentView().getUrl();
        if (url == null || !url.startsWith("mx://")) {
            BitmapUtils.shareUrl(getContext(), getClientViewManager().getCurrentView().getTitle(), url, getString(R.string.app_name));
        }
    }

    /**
     * Returns true when the URL has been dealt with here, either launched in another app or
     * swallowed, so it must not load in a page. Returns false when the caller should load it. The
     * order of checks matters: exact internal names come first, media extensions before the
     * generic web-scheme regex, and the "://" catch-all last.
     */
    @Override
    protected boolean handleSpecialUrl(String url) {
        Logger.logInfo(LOGTAG, "checkUrlForOtherActivity url = " + url);
        // Starts an activity by action. A missing handler is only logged, and the URL counts as
        // handled either way.
        if (url.equals("mx://game_center")) {
            try {
                Intent intent = new Intent();
                intent.setAction("com.calsano.mge.action.open_gamecenter");
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Logger.logInfo(LOGTAG, ex.getMessage(), ex.fillInStackTrace());
            }
            return true;
        } else if (url.equals("mx://didi_taxi")) {
            return true;
        } else if (url.equals("mx://anr")) {
            // Copies the system ANR traces file into a text file named MxBrowserAnr.txt.
            BitmapUtils.saveTextFile(FileUtils.readFile("/data/anr/traces.txt"), "MxBrowserAnr.txt");
            return true;
        } else if (url.startsWith("mge://")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            if (i.resolveActivity(getContext().getPackageManager()) != null) {
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    Logger.logInfo(LOGTAG, ex.getMessage(), ex.fillInStackTrace());
                }
            }
            return true;
        } else if (url.equals("mx://info")) {
            String msg = AppConfig.getInstance().getDebugInfo();
            ToastManager.getInstance().show(msg);
            Log.e("info", msg);
            return true;
        } else if (url.equals("mx://error")) {
            // deliberate crash for testing, in debug builds only
            if (DebugTool.isDebugEnabled()) {
                int crash = 1 / 0;
            }
            return true;
        } else if (url.equals("mx://log")) {
            try {
                List<String> log = readLogcat();
                Logger.logDebug(LOGTAG, log.size() + "+" + log.toString());
                BitmapUtils.saveTextFile("------------------------------------------------------------------------ logcat begin ------------------------------------------------------------------------", "MxBrowserLogCat.txt");
                for (String line : log) {
                    BitmapUtils.saveTextFile(line, "MxBrowserLogCat.txt");
                }
                BitmapUtils.saveTextFile("------------------------------------------------------------------------ logcat end ------------------------------------------------------------------------\n", "MxBrowserLogCat.txt");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.startsWith("mx://qrlogin")) {
            handleQrLogin(url);
            return true;
        } else if (url.equals("mx://gift_box")) {
            return true;
        } else if (url.startsWith("intent:") || url.startsWith("#Intent;")) {
            Intent i = IntentUtils.parseIntentUri(url);
            if (i != null) {
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    i.setSelector(null);
                }
                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        } else if (url.startsWith("rtsp://")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (getActivity().getPackageManager()
                    .queryIntentActivities(i,
                            PackageManager.MATCH_DEFAULT_ONLY).size() != 0) {
                startActivity(i);
            }
            return true;

        } else if (url.equalsIgnoreCase("mx://login")) {
            return true;
        } else if (url.equalsIgnoreCase("mx://fav")
                || url.equalsIgnoreCase("about:favorites")) {
            return true;
        } else if (url.equalsIgnoreCase("mx://help")) {
            return true;
        } else if (url.equalsIgnoreCase("mx://feedback")) {
            return true;
        } else if (url.equalsIgnoreCase("mx://info")) {
            return true;
        } else if (url.startsWith("wtai://wp/")) {
            try {
                String phoneNumber;
                if (url.startsWith("wtai://wp/mc;")) {
                    phoneNumber = url.substring("wtai://wp/mc;".length());
                    Intent dial = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("tel:" + phoneNumber));
                    startActivity(dial);
                    return true;
                }
            } catch (ActivityNotFoundException ex) {
                Logger.logInfo(LOGTAG, ex.getMessage(), ex.fillInStackTrace());
            }
        } else if (url.startsWith("tel:")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Logger.logInfo(LOGTAG, ex.getMessage(), ex.fillInStackTrace());
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            try {
                Uri uri = Uri.parse(url);
                Intent mail = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(mail);
                return true;
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else if (url.endsWith(".mp3") || url.endsWith(".wav")
                || url.endsWith(".mid") || url.endsWith(".amr")
                || url.startsWith("rtsp:") || url.endsWith(".sdp")
                || url.endsWith(".m3u8") || url.endsWith(".3gp")
                || url.endsWith(".mp4")) {
            return false;
        } else if (url.matches("^(https?|mx|file|content)://.*")
                || url.startsWith("javascript:")) {
            return false;
        } else if (url.startsWith("about:")) {
            if (url.equalsIgnoreCase("about:last")
                    || url.equalsIgnoreCase("about:history")) {
                return true;
            } else if (url.equalsIgnoreCase("about:plugins")) {
                return true;
            } else if (url.equalsIgnoreCase("about:config")) {
                return true;
            }
        } else if (url.indexOf("://") > 0 || url.startsWith("magnet:")
                || url.startsWith("thunder:") || url.startsWith("flashget:")
                || url.startsWith("ed2k:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } finally {
                return true;
            }
        }

        return false;
    }

    private String removeSpacesBeforeQuery(String url) {
        if (url == null)
            return url;

        if (url.startsWith("http") && url.indexOf(" ") > 0) {
            String[] array = url.split("\\?");
            if (array.length == 2) {
                array[0] = array[0].replaceAll(" ", "");
                url = array[0] + "?" + array[1];
            } else {
                url = url.replaceAll(" ", "");
            }
        }
        return url;
    }

    @Override
    protected String normalizeUrl(String url) {
        final String SCHEME_SEARCH_MX = "mx://search?word=";
        boolean specialUrl = url.startsWith("file:") || url.startsWith("mx:");
        String tmp = removeSpacesBeforeQuery(url);

        if (specialUrl) {
            if (tmp.startsWith(SCHEME_SEARCH_MX)) {
                String q = tmp.substring(SCHEME_SEARCH_MX.length(), tmp.length());
                tmp = SearchEngineManager.getInstance().getSearchUrl(q);
            }
        } else {
            if (StringUtils.isLikelyUrl(tmp)) {
                Uri uri = Uri.parse(tmp);
                boolean likelyLocal = StringUtils.isLocalAddress(tmp);
                boolean likelyCommon = !likelyLocal
                        && StringUtils.hasDomainSuffix(tmp);
                // the text is kept as typed only for an unknown, non-empty scheme that is not a common domain
                if (TextUtils.isEmpty(uri.getScheme())
                        || StringUtils.isInvalidScheme(uri.getScheme())
                        || likelyCommon) {
                    tmp = "http://" + tmp;
                }
            } else {
                tmp = SearchEngineManager.getInstance().getSearchUrl(tmp);
            }
        }

        return tmp;
    }

    /**
     * A null appId defaults to "com.mx.garralia.others". A null view from ClientViewManager2 is
     * passed up, and openUrlAt answers it by going home.
     */
    private MxBrowserClientView createClientView(String url, String appId) {
        if (appId == null) {
            appId = "com.mx.garralia.others";
        }

        MxBrowserClientView clientView = ClientViewManager2.getInstance().createClientView(url);
        if (clientView == null) {
            return null;
        } else {
            clientView.setAppId(appId);
        }

        return clientView;
    }

    private void openUrl(String url, String appId) {
        loadUrlInTab(url, appId, false, true);
    }

    /**
     * CURRENT reloads when the current tab already shows the URL. Otherwise it goes to openUrlAt
     * with newTab false, which passes the view to addView and ignores the index; with no tabs, it
     * opens a new tab at 0. Other positions give an insertion index. For example, with current 2
     * and count 5: FIRST gives 0, LEFT 1 (clamped at 0), RIGHT 3 and LAST 5.
     */
    private void openUrlInTab(String url, AbstractWebViewManagerFragment.Position pos, String appId, boolean isActive) {
        Logger.logInfo(LOGTAG, "openUrlInTab: url" + url);
        int index = 0;
        url = normalizeUrl(url);
        if (pos == AbstractWebViewManagerFragment.Position.CURRENT) {
            if (getClientViewManager().getCount() > 0) {
                if (getClientViewManager().getCurrentView() != null
                        && url.equals(getClientViewManager().getCurrentView().getUrl())) {
                    getClientViewManager().getCurrentView().reload();
                } else {
                    loadUrlAtIndex(url, appId, false, isActive, getClientViewManager().getCurrentIndex());
                }
            } else {
                loadUrlAtIndex(url, appId, true, isActive, 0);
            }
            return;
        }

        if (pos == AbstractWebViewManagerFragment.Position.FIRST) {
            index = 0;
        } else if (pos == AbstractWebViewManagerFragment.Position.LEFT) {
            index = getClientViewManager().getCurrentIndex() - 1;
            if (index < 0) {
                index = 0;
            }
        } else if (pos == AbstractWebViewManagerFragment.Position.RIGHT) {
            index = getClientViewManager().getCurrentIndex() + 1;
        } else if (pos == AbstractWebViewManagerFragment.Position.LAST) {
            index = getClientViewManager().getCount();
        }
        loadUrlAtIndex(url, appId, true, isActive, index);
    }

    /**
     * Returns without doing anything at the tab limit. The URL is loaded into a new tab only when
     * insertView returns an item.
     */
    private void openUrlAt(String url, String appId, boolean newTab, boolean isActive, int index, String groupId) {
        if (isTabLimitReached()) {
            return;
        }

        url = normalizeUrl(url);
        if (url != null) {
            url = url.trim();
        }

        MxBrowserClientView clientView = createClientView(url, appId);
        if (clientView == null) {
            goHome();
            return;
        }
        Logger.logInfo(LOGTAG, "before: openURLInTab url:" + url);
        if (newTab) {
            ClientViewManager.WindowItem item = getClientViewManager().insertView(clientView, isActive, index, groupId);
            if (item != null) {
                clientView.loadUrl(url);
            }
        } else {
            getClientViewManager().addView(clientView);
            clientView.loadUrl(url);
        }
    }

    /**
     * Opens a URL at an explicit index with no group id.
     */
    private void loadUrlAtIndex(String url, String appId, boolean newTab, boolean isActive, int index) {
        openUrlAt(url, appId, newTab, isActive, index, null);

    }

    /**
     * Opens right after the current tab with no group id. It is used by openUrl with newTab false,
     * which passes the view to addView instead of inserting it.
     */
    private void loadUrlInTab(String url, String appId, boolean newTab, boolean isActive) {
        loadUrlAfterCurrent(url, appId, newTab, isActive, null);
    }

    /**
     * The index is always current + 1, so a new tab appears directly to the right of the one
     * shown.
     */
    private void loadUrlAfterCurrent(String url, String appId, boolean newTab, boolean isActive, String groupId) {
        openUrlAt(url, appId, newTab, isActive, getClientViewManager().getCurrentIndex() + 1, groupId);
    }

    private void openUrlInLocalTab(String url) {
        openUrl(url, "com.mx.garralia.local");
    }

    /**
     * The home URL just shows the home screen. Nothing is opened at the tab limit or when
     * handleSpecialUrl consumes the URL. Otherwise the app id is chosen in this order: share, then
     * outside, then local. The web page is brought to the front, and a toast appears when the new
     * tab opened in the background.
     */
    @Subscribe
    public void onOpenUrlEvent(final OpenUrlEvent openUrlEvent) {
        String url = openUrlEvent.mUrl;
        if (openUrlEvent != null) {
            if (url != null) {
                // The home page is its own screen on a phone; no page is opened over it.
                if (ClientViewManager2.HOME_URL.equals(url.trim())) {
                    goHome();
                    return;
                }
                if (!isTabLimitReached() && !handleSpecialUrl(url.trim())) {
                    if (openUrlEvent.mIsShare) {
                        loadUrlAfterCurrent(url.trim(), "com.mx.garralia.share", openUrlEvent.mNew, openUrlEvent.mActive, openUrlEvent.mGroupId);
                    } else if (openUrlEvent.mIsOutside) {
                        loadUrlAfterCurrent(url.trim(), "com.mx.garralia.outside", openUrlEvent.mNew, openUrlEvent.mActive, openUrlEvent.mGroupId);
                    } else {
                        loadUrlAfterCurrent(url.trim(), "com.mx.garralia.local", openUrlEvent.mNew, openUrlEvent.mActive, openUrlEvent.mGroupId);
                    }

                    switchToWebPage();
                    if (openUrlEvent.mNew && !openUrlEvent.mActive) {
                        ToastManager.getInstance().show(R.string.open_url_in_background_tip);
                    }
                }
            }
        }
    }

    /**
     * Posts a SwitchFragmentEvent tagged "webview". goHome posts the same event untagged, together
     * with a home-page event.
     */
    private void switchToWebPage() {
        SwitchFragmentEvent event = new SwitchFragmentEvent();
        event.tag = "webview";
        MxBusProvider.getInstance().post(event);
    }

    /**
     * An index outside 0 to count-1 is ignored, but the current view is still activated and the
     * toolbars refreshed.
     */
    @Subscribe
    @DebugLog
    public void onClientViewActive(final ClientViewActiveEvent event) {
        if (event.activeIndex != -1) {
            // just make sure we do have valid number
            int totalItem = getClientViewManager().getCount();
            if (event.activeIndex >= 0 && event.activeIndex < totalItem) {
                Logger.logInfo("WebsiteRecorder", "active client view");
                getClientViewManager().setCurrentIndex(event.activeIndex);
            }
        }

        MxBrowserClientView clientView = getClientViewManager()
                .getCurrentView();
        if (clientView != null) {
            clientView.afterActive();
            refreshToolbars();
        } else {
            Logger.logInfo("debug", "####not has active client view ");
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The layout is inflated without a parent, and initViews runs before the root is returned, so
     * every view field is set before any later callback.
     */
    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.activity_web2, null);
        initViews(rootLayout);
        return rootLayout;
    }

    /**
     * The context menu is destroyed and the floating toolbar taken off the event bus before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (contextMenu != null) {
            contextMenu.destroy();
        }
        if (floatToolbar != null) {
            floatToolbar.unregisterEventBus();
        }
        super.onDestroy();
    }

    /**
     * Blocked ad data is counted for the view's URL on every call. For a destroyed web view, only
     * its WebView is measured to the display size and the UI is left alone. Otherwise the title
     * panel shows the finished state and the toolbars slide back.
     */
    @Override
    public void onPageUpdated(MxBrowserClientView clientView, String url, Bitmap favicon, boolean isDestroyed) {
        BrowserAdBlocker.getInstance().countSessionBlockedData(clientView.getUrl());
        if (isDestroyed) {
            if (clientView instanceof MxWebClientView) {
                DisplayMetrics dm = clientView.getView().getResources().getDisplayMetrics();
                measureView(((MxWebClientView) clientView).getWebView(), dm.widthPixels, dm.heightPixels);
            }
            return;
        }
        titlePanel.setUrl(url);
        titlePanel.setTitle(clientView.getTitle());
        titlePanel.setLoadingState(false);
        titlePanel.setAdBlockVisible(BrowserAdBlocker.getInstance().ismEnabled());
        showToolbars();
    }

    /**
     * The title falls back to the URL when the stripped title is null or empty. Ad-block counting
     * and the icon update run even for destroyed views.
     */
    @Override
    public void onPageStarted(MxBrowserClientView clientView, String url, boolean isDestroyed) {
        if (!isDestroyed) {
            titlePanel.setUrl(url);
            String title = BrowserNavigator.stripInvalidChars(clientView.getTitle());
            if (title == null || title.isEmpty()) {
                titlePanel.setTitle(url);
            } else {
                titlePanel.setTitle(title);
            }
            titlePanel.setLoadingState(true);
        }
        BrowserAdBlocker.getInstance().countSessionBlockedData(url);
        titlePanel.setAdBlockVisible(BrowserAdBlocker.getInstance().ismEnabled());
    }

    @Override
    public void onProgressChanged(MxBrowserClientView clientView, int progress, boolean isDestroyed) {
        if (!isDestroyed)
            titlePanel.setProgress(progress);
    }

    /**
     * True tells the client view not to load the URL itself. A consumed URL returns true unless it
     * starts with "http". A URL not consumed, including a plain https link, is reloaded through
     * openUrlInLocalTab, and the view is still told to skip it.
     */
    @Override
    public boolean shouldOverrideUrl(MxBrowserClientView clientView, String url) {
        boolean shouldOverride = true;
        if (handleSpecialUrl(url)) {
            if (url.startsWith("http")) {
                shouldOverride = false;
            }
        } else {
            openUrlInLocalTab(url);
        }

        return shouldOverride;
    }

    @Override
    public void onTitleChanged(MxBrowserClientView clientView, String title, boolean destroyed) {
        if (!destroyed) {
            showToolbars();
            titlePanel.setTitle(BrowserNavigator.stripInvalidChars(title));
        }
    }

    /**
     * The favicon is saved in the background for the view's URL even when the view is destroyed;
     * the toolbar and thumbnail update only when it is not.
     */
    @Override
    public void onFaviconChanged(MxBrowserClientView clientView, Bitmap favicon, boolean isDestroyed) {
        if (!isDestroyed) {
            showToolbars();
            applyThumbnail(favicon, getClientViewManager().indexOf(clientView));
        }
        Favicons.Store.saveInBackground(clientView.getUrl(), favicon);
    }

    /**
     * Shows the thumbnail as the title panel icon; the index is not used.
     */
    @Override
    protected void onThumbnailReady(Bitmap thumbnail, int index) {
        titlePanel.setIcon(thumbnail);
    }

    @Override
    public void onLoadError(MxBrowserClientView clientView, String url, boolean isResource, boolean isMainFrame) {

    }

    @Override
    public void onUrlChanged(MxBrowserClientView clientView, String url, boolean isDestroyed) {

    }


    @Override
    public void onClientViewChanged(MxBrowserClientView clientView) {
        refreshToolbars();
    }

    /**
     * A progress of exactly 100 counts as finished; any other value shows progress with the
     * loading state on. For example, 40 shows 40 and loading, and 100 shows done. The title falls
     * back to the URL when empty.
     */
    private void refreshToolbars() {
        //toggle the ads button
        titlePanel.setAdBlockVisible(BrowserAdBlocker.getInstance().ismEnabled());
        if (getClientViewManager().getCurrentView() != null) {
            int progress = getClientViewManager().getCurrentView().getLoadingProgress();
            if (progress != 100) {
                titlePanel.setProgress(progress);
                titlePanel.setLoadingState(true);
            } else {
                titlePanel.setProgress(100);
                titlePanel.setLoadingState(false);
            }

            toolbar.updateButtons();
            String title = getClientViewManager().getCurrentView()
                    .getTitle();
            String url = getClientViewManager().getCurrentView().getUrl();
            if (title == null || title.isEmpty()) {
                titlePanel.setTitle(url);
            } else {
                titlePanel.setTitle(title);
            }
            titlePanel.setUrl(url);
            Bitmap bmp = getClientViewManager().getCurrentView().getFavicon();
            applyThumbnail(bmp, getClientViewManager().getCurrentIndex());
        }
    }

    /**
     * Besides refreshing the bars, a MultiPageEvent carrying the current window count is posted
     * for other subscribers.
     */
    @Override
    public void onClientViewGroupChange() {
        refreshToolbars();
        MultiPageEvent event = new MultiPageEvent(MultiWindowPage.getInstance().getWindowCount());
        MxBusProvider.getInstance().post(event);
    }


    /**
     * Forwards the result to the current tab, if one exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getClientViewManager().getCurrentView() != null) {
            getClientViewManager().getCurrentView().onClientViewResult(data, resultCode, requestCode);
        }
    }

    /** The bus finds handlers on the registered class only; the base class collects the text. */
    @Subscribe
    @Override
    public void onWebSelectEvent(WebSelectEvent e) {
        super.onWebSelectEvent(e);
    }

    /**
     * Acts only while the title panel is visible. Action 1 hides the bottom toolbar and the
     * floating toolbar and grows the content by the toolbar's height, read before hiding; action 2
     * reverses it. For example, toolbar 140 and content 1500 give 1640, then 1500 again.
     */
    @Subscribe
    public void onWebFindDialogEvent(WebFindDialogEvent event) {
        if (titlePanel.getView().getVisibility() == View.VISIBLE) {
            if (event.mAction == 1) {
                int h = toolbar.getHeight();
                toolbar.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
                params.height = h + contentContainer.getHeight();
                contentContainer.setLayoutParams(params);
                floatToolbar.setVisibility(View.GONE);
                findDialogVisible = true;
            } else if (event.mAction == 2) {
                int h = toolbar.getHeight();
                toolbar.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
                params.height = contentContainer.getHeight() - h;
                contentContainer.setLayoutParams(params);
                floatToolbar.setVisibility(View.VISIBLE);
                findDialogVisible = false;
            }
        }
    }

    /**
     * Posts an untagged fragment switch and then a "home" page switch. It always returns false.
     */
    public boolean goHome() {
        // FORCE TO SHOW HOME PAGE
        MxBusProvider.getInstance().post(new SwitchFragmentEvent());
        MxBusProvider.getInstance().post(new SwitchHomePageEvent("home"));
        return false;
    }

    /**
     * Makes the tab at index current and brings the web page to the front.
     */
    public void selectWindow(int index) {
        getClientViewManager().setCurrentIndex(index);
        switchToWebPage();
    }

    /**
     * With a single tab left, the home page is requested before that tab is removed.
     */
    public void closeWindow(int index) {
        if (getClientViewManager().getCount() == 1) {
            goHome();
        }
        openTabAt(index, true);
    }

    /**
     * Each tab's URL is pushed onto urlHistory in index order, so undo reopens the last tab first.
     * All tabs are then removed and the home page is shown.
     */
    public void onCloseAllClientView() {
        for (int i = 0; i < getClientViewManager().getCount(); ++i) {
            MxBrowserClientView view = getClientViewManager().getItem(i).getView();
            if (view != null) {
                view.clearAnimation();
            }
            if (urlHistory != null){
                pushClosedTabUrl(i);
            }
        }
        getClientViewManager().removeAll();
        goHome();
    }

    /**
     * The current page is paused while the fragment is hidden and resumed when it is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logInfo(LOGTAG, "onHiddenChanged:" + hidden);
        if (hidden) {
            if (clientViewManager != null && clientViewManager.getCurrentView() != null) {
                clientViewManager.getCurrentView().onPause();
            }
        } else {
            if (clientViewManager != null && clientViewManager.getCurrentView() != null) {
                clientViewManager.getCurrentView().onResume();
            }
        }
    }

    /**
     * Acts only while the app is in the foreground. The popup is posted to the main thread and
     * shown only if the fragment is still visible when it runs. On tablets it is offset by the
     * content width plus twice the padding; for example, 800 + 2 × 16 gives 832.
     */
    @Subscribe
    public void onNotifyNewsInfo(final PushMessage message) {
        if (ForegroundActivityTracker.getInstance().isAppInForeground()) {
            AppContext.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        try {
                            int horizontalOffset = 0;
                            if (AppConfig.getInstance().isTablet()) {
                                int width = TabletWindowHelper.getTabletContentWidth(AppContext.getAppContext());
                                int padding = (int) getResources().getDimension(R.dimen.common_s3);
                                horizontalOffset = width + padding * 2;
                            }
                            PushPopupView.showPopupWithTabletFlag(rootLayout, message, horizontalOffset);
                        } catch (PushException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes the tab at index, pushing its URL first while the item still exists.
     */
    public void openTabAt(int index, boolean finishEmpty) {
        pushClosedTabUrl(index);
        getClientViewManager().removeTab(index, finishEmpty);
    }

    /**
     * Both the item and its view may be null, and urlHistory may be unset; in any of these cases
     * nothing is pushed.
     */
    private void pushClosedTabUrl(int index){
        if (getClientViewManager().getItem(index) != null) {
            MxBrowserClientView browserClientView = getClientViewManager().getItem(index).getView();
            if (browserClientView != null && urlHistory != null) {
                urlHistory.push(browserClientView.getUrl());
            }
        }
    }

    /**
     * Goes back in the page history when possible, otherwise closes the current tab. It always
     * returns true, so the back press is consumed here.
     */
    @Override
    public boolean handlerBackPress() {
        if (canGoBack()) {
            onBack();
        } else {
            onClose();

        }
        return true;
    }


    @Override
    public void onBack() {
        if (clientViewManager.getCurrentView() != null) {
            clientViewManager.getCurrentView().goBack();
        }
    }

    @Override
    public void onForward() {
        clientViewManager.getCurrentView().goForward();
    }

    /**
     * Returns false when no tab is open.
     */
    @Override
    public boolean canGoBack() {
        return clientViewManager.getCurrentView() != null ? clientViewManager.getCurrentView().canGoBack()
                : false;
    }

    /**
     * Returns false when no tab is open.
     */
    @Override
    public boolean canGoForward() {
        return clientViewManager.getCurrentView() != null ? clientViewManager.getCurrentView()
                .canForward() : false;
    }

    /**
     * Shows the home screen and posts a ScaleViewEvent with 0.
     */
    @Override
    public void onHome() {
        goHome();
        MxBusProvider.getInstance().post(new ScaleViewEvent(0));
    }

    @Override
    public void onMenu() {
        toolbarMenu.show(true);
    }

    /**
     * Uses the same neighbour selection as closeCurrentTab: the left tab first, then the right
     * one, then home.
     */
    @Override
    public void onClose() {
        int index = getClientViewManager().getCurrentIndex();
        int preIndex = index - 1;
        int nextIndex = index + 1;

        if (preIndex > -1) {
            getClientViewManager().setCurrentIndex(
                    preIndex);
        } else if (nextIndex < getClientViewManager().getCount()) {
            getClientViewManager().setCurrentIndex(nextIndex);
        } else {
            goHome();
        }
        this.openTabAt(index, true);
    }

    /**
     * These three report fixed false values for this fragment.
     */
    @Override
    public boolean isMultiWindowVisible() {
        return false;
    }

    @Override
    public boolean isHomeVisible() {
        return false;
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    @Override
    public void onCloseTab() {
        closeCurrentTab();
    }

    /**
     * The multi-window overview opens only when a current tab exists.
     */
    @Override
    public void onMultiPages() {
        if (getClientViewManager().getCurrentItem() != null) {
            MultiWindowPage.getInstance().show(1);
        }

    }

    /**
     * Ending a drag on the floating toolbar behaves like the home button and also records a stat.
     */
    @Override
    public void onDragEnd() {
        goHome();
        MxBusProvider.getInstance().post(new ScaleViewEvent(0));
        StatsReporter.report("web_tb_home");
    }

    @Override
    public void onMenuOpen() {
        Logger.logInfo("float_menu", "web fragment show");
        contextMenu.show(true);
    }

    /**
     * Keys go to the current page when there is one, otherwise to the base class.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        MxBrowserClientView clientView = clientViewManager.getCurrentView();
        if (clientView != null) {
            return clientView.onKeyDown(keyCode, event);
        } else {
            return super.handleKeyEvent(keyCode, event);
        }
    }

    @Override
    protected int getMaxTabCount() {
        return maxTabCount;
    }

    /**
     * adjustHeight is the screen height minus the status bar plus the title height, so the
     * toolbar's y works out to the screen height minus the status bar minus the toolbar height.
     * For example, 1920, 60, 150 and 140 give adjustHeight 2010, toolbar y 1720 and content y 150.
     */
    private void showToolbars() {
        int sbh = BitmapUtils.getStatusBarHeight(getContext());
        int titleBarHeight = titlePanel.getView().getHeight();
        int toolbarHeight = toolbar.getHeight();
        int adjustHeight = BitmapUtils.getScreenHeight(getContext()) - sbh + titleBarHeight;

        titlePanel.getView().animate().y(0).start();
        toolbar.animate().y(adjustHeight - toolbarHeight - titleBarHeight).start();
        contentContainer.animate().y(titleBarHeight).start();
    }

    /**
     * The content moves to y 0. The title panel moves up by its height minus the progress height,
     * so only the progress strip stays in view. The toolbar's y becomes the screen height minus
     * the status bar; for example, 1920 - 60 gives 1860.
     */
    private void hideToolbars() {
        int sbh = BitmapUtils.getStatusBarHeight(getContext());
        int titleBarHeight = titlePanel.getView().getHeight();
        int adjustHeight = BitmapUtils.getScreenHeight(getContext()) - sbh + titleBarHeight;

        contentContainer.animate().y(0).start();
        titlePanel.getView().animate().y(-titleBarHeight + titlePanel.getProgressHeight()).start();
        toolbar.animate().y(adjustHeight - titleBarHeight).start();
    }
}
