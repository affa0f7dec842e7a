/*
 * Runs the tablet browser screen: it inflates a layout with a tab strip above a title bar above
 * the web content, and keeps the tab strip in step with the client views held by the manager from
 * the base fragment. Callbacks from the tab strip, toolbar, title panel and menus go to the open,
 * close and select methods here, which change the tab strip first and then the manager. Page
 * callbacks from client views lead into updateWebViewState, which redraws title, URL, progress and
 * tab icon for the current view. Bus events open URLs, switch the active view and show push
 * popups. createContentView must run first, since it creates the manager, panels and containers
 * every other method uses.
 */
package com.mx.garralia.tablet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.event.ClientViewActiveEvent;
import com.mx.garralia.event.NoteSharedDialogRefreshEvent;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.ScaleViewEvent;
import com.mx.garralia.event.WebFindDialogEvent;
import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.main.FloatToolbar;
import com.mx.garralia.widget.MxPopupMenu;
import com.mx.garralia.menu.core.MenuBuilder;
import com.mx.garralia.note.collect.CollectManager;
import com.mx.garralia.web.AbstractWebViewManagerFragment;
import com.mx.garralia.web.TitlePanel;
import com.mx.garralia.web.WebToolbar;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.web.core.ClientViewConfig;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.ClientViewManager2;
import com.mx.garralia.web.core.MxClientViewContainer;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.melvirex.PushException;
import com.mx.melvirex.PushMessage;
import com.mx.melvirex.PushPopupView;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import org.galvovo.android.BrowserAdBlocker;

/**
 * Listens to the float toolbar, tab panel, web toolbar and every client view it creates, and
 * handles back presses, so most public methods here are callbacks.
 */
public class TabletBrowserFragment extends AbstractWebViewManagerFragment
    implements FloatToolbar.FloatListener, ITabPanel.TabPanelEventListener, WebToolbar.ToolbarListener,
    ClientViewListener, BackPressHandler {

    private static final String LOGTAG = "TabletBrowserFragment";

    private LinearLayout rootLayout;
    private int pendingTabIndex = -1;
    /**
     * When set, the next title change of a page that was not auto-loaded starts a collect with
     * that page's URL and title, then the flag is cleared.
     */
    private boolean noteSharePending = false;
    /**
     * Created once by initTabPanel and reused; its tab indexes must match the manager's view
     * indexes, so every add or remove is applied to both.
     */
    private ITabPanel tabPanel;

    private ClientViewConfig createClientViewContainer() {
        return new MxClientViewContainer(getActivity());
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews finds top_container through this field, so the field must be set before the
        // call.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.activity_web_tablet, null);
        initViews(rootLayout);
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(LOGTAG, "onResume");
        if (titlePanel != null)
            titlePanel.reset();
        // Only the current view gets resume and pause; background tabs are left as they are.
        if (clientViewManager.getCurrentView() != null)
            clientViewManager.getCurrentView().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (clientViewManager.getCurrentView() != null)
            clientViewManager.getCurrentView().onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    private void initViews(LinearLayout layoutRoot) {
        // The config is created first because its view is added to contentContainer below, once
        // the title panel and tab strip are in place.
        clientViewConfig = createClientViewContainer();
        clientViewManager = createClientViewManager();
        container = (LinearLayout) rootLayout.findViewById(R.id.top_container);
        contentContainer = (ViewGroup) layoutRoot.findViewById(R.id.container);
        initTitlePanel();

        contentContainer.addView(clientViewConfig.getView());
        // Binds this fragment to the shared ClientViewManager2 that createClientView later asks
        // for new views.
        ClientViewManager2.getInstance().bindFragment(this);
    }



    private void initTabPanel() {
        // The panel is built only on the first call, but init runs on every call, so a repeated
        // call initialises the existing panel again instead of making another.
        if (tabPanel == null) {
            tabPanel = new TabPanel(getContext(), null);
            tabPanel.setTabPanelEventListener(this);
        }
        tabPanel.init();
    }



    private void initTitlePanel() {

        initTabPanel();
        // The tab strip is added before the title panel, so it sits above it in the container;
        // both heights come from dimension resources.
        container.addView(tabPanel.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            AppContext.getDimensionPixelSize(R.dimen.tb_tab_height)));
        titlePanel = new TabletTitlePanel(getContext());
        container.addView(titlePanel.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            AppContext.getDimensionPixelSize(R.dimen.main_toolbar_height)));
        titlePanel.setTitlePanelListener(new TitlePanel.TitlePanelListener() {

            @Override
            public void onRefresh() {
                getClientViewManager().getCurrentView().reload();
                StatsReporter.report("web_menu_reload");
            }

            @Override
            public void onStop() {
                getClientViewManager().getCurrentView().stopLoading();
                StatsReporter.report("web_menu_reload");
            }

            @Override
            public void onTitleAction(int titleMenuItemId) {
                TabletBrowserFragment.this.onMenuItemSelected(titleMenuItemId, null);
            }

            @Override
            public void onIconClick() {
                // Tapping the icon deactivates the home view when home is showing; on any other
                // page the tap does nothing.
                if ("mx://home".equals(getClientViewManager().getCurrentView().getUrl())) {
                    getClientViewManager().getCurrentView().onDeActive();
                }
            }
        });
        titlePanel.setToolBarListener(this);
    }

    @Override
    protected void onExtraMenuAction() {
        // Reopens the most recently closed tab: recordClosedUrl pushes each closed view's URL onto
        // urlHistory, and this pops it into a new active tab right of the current one. A null or
        // empty result only logs.
        String url = urlHistory.pop();
        if (!TextUtils.isEmpty(url)) {
            openUrlInTab(url, Position.RIGHT, "com.mx.garralia.local", true);
        } else {
            Logger.logInfo(LOGTAG, "has no more close tab");
        }
    }

    AccountPopupMenu popupMenu;

    /**
     * Builds a new popup on every call, anchored to the title panel; each item click is passed to
     * onMenuItemSelected with a null menu.
     */
    protected void showPopupMenu() {
        popupMenu = new AccountPopupMenu(getContext(), R.drawable.tablet_menu_pop_bg,
            R.layout.popup_menu_item_tablet);
        popupMenu.setDividerColor(R.color.common_divider_bg);
        // Find is disabled on the home page, where there is no web content to search.
        boolean enableFind = !"mx://home".equals(getClientViewManager().getCurrentView().getUrl());
        popupMenu.inflateUserInfo()
                 .addMenuItem(1, R.drawable.max_browse_menu_icon_mifeng,
                     getString(R.string.account_molebox))
                 .addMenuItem(R.string.account_passwordmgr, R.drawable.max_browse_menu_icon_mmds,
                     getString(R.string.account_passwordmgr))
                 .addMenuItem(R.string.account_fakemail, R.drawable.max_browse_menu_icon_bbyx,
                     getString(R.string.account_fakemail))
                 .addMenuItem(R.string.account_history, R.drawable.max_browse_menu_icon_history,
                     getString(R.string.account_history))
                 .addMenuItem(R.string.account_download, R.drawable.max_browse_menu_icon_download,
                     getString(R.string.account_download))
                 .addMenuItemByFlag(R.string.menu_ghost, R.drawable.max_browse_menu_icon_stealth_normal,
                     R.drawable.max_browse_menu_icon_stealth_selected, R.drawable.max_browse_menu_icon_off,
                     R.drawable.max_browse_menu_icon_on, getString(R.string.menu_ghost),
                     GhostModeState.getInstance().traceless, true)
                 .addMenuItem(R.string.menu_find, R.drawable.max_browse_menu_icon_search, getString(R.string.menu_find),
                     enableFind)
                 .addMenuItem(R.string.account_setting, R.drawable.max_browse_menu_icon_set,
                     getString(R.string.account_setting))
                 .addMenuItem(R.string.account_close, R.drawable.max_browse_menu_icon_close,
                     getString(R.string.account_close))
                 .setMenuListener(new MxPopupMenu.MxMenuListener() {

                     @Override
                     public void onMenuDismiss() {
                     }

                     @Override
                     public void onMenuItemClick(int itemId, View item) {
                         TabletBrowserFragment.this.onMenuItemSelected(itemId, null);
                     }

                     @Override
                     public void onMenuShow() {
                         // The soft keyboard is hidden when the menu opens, so it does not cover
                         // the items.
                         InputMethodUtils.hideSoftInput(contentContainer);
                     }
                 })
                 .show(titlePanel.getView(), (int) getContext().getResources().getDimension(R.dimen.common_s), 0);
    }

    private void closeCurrentTab() {
        closeTab(getClientViewManager().getCurrentIndex());
    }

    /**
     * Chooses which view becomes current after a close. With a right neighbour the tab is removed
     * and the same index is selected again, which now holds that neighbour: closing index 2 of 5
     * leaves the old index 3 current at index 2. With only a left neighbour, it is selected before
     * the removal. For a lone tab that is not home, a home tab is opened after it and the old one
     * is removed, so one tab remains; a lone home tab is only deactivated.
     */
    private void closeTab(int groupPosition) {
        Logger.logInfo(LOGTAG, "closeTab" + groupPosition);
        int leftIndex = groupPosition - 1;
        int rightIndex = groupPosition + 1;
        if (rightIndex < getClientViewManager().getCount()) {
            // The tab strip and the manager drop the same index one after the other, so their
            // indexes stay matched.
            tabPanel.removeTab(groupPosition, true);
            removeActiveGroup(groupPosition, true);
            getClientViewManager().setCurrentIndex(groupPosition);
        } else {
            if (leftIndex > -1) {
                getClientViewManager().setCurrentIndex(leftIndex);
                tabPanel.removeTab(groupPosition, true);
                removeActiveGroup(groupPosition, true);
            } else {
                if (!"mx://home".equals(getClientViewManager().getCurrentView().getUrl())) {
                    onAddNewTab();
                    tabPanel.removeTab(groupPosition, true);
                    removeActiveGroup(groupPosition, true);
                } else {
                    getClientViewManager().getCurrentView().onDeActive();
                }
            }
        }
    }

    /**
     * A null appId defaults to "com.mx.garralia.others". Returns null when the manager cannot
     * create a view.
     */
    private MxBrowserClientView createClientView(String url, String appId) {
        if (appId == null) {
            appId = "com.mx.garralia.others";
        }
        MxBrowserClientView clientView = ClientViewManager2.getInstance().createClientView(url);

        if (clientView == null) {
            return null;
        }
        clientView.setAppId(appId);
        return clientView;
    }

    private void openUrl(String url, String appId) {
        // newTab is false, so loadUrlInTab takes the addView branch and no tab-strip entry is
        // created.
        loadUrlInNewTab(url, appId, false, true);
    }

    private void openUrlInTab(String url, Position position, String appId, boolean isActice) {
        Logger.logInfo(LOGTAG, "openUrlInTab: url" + url);
        // The URL is normalized before the comparison below, so a current page with the same
        // normalized URL is reloaded rather than loaded again.
        url = normalizeUrl(url);
        if (position == Position.CURRENT) {
            if (getClientViewManager().getCount() > 0) {
                if (getClientViewManager().getCurrentView() != null
                    && url.equals(getClientViewManager().getCurrentView().getUrl())) {
                    getClientViewManager().getCurrentView().reload();
                } else {
                    loadUrlAtIndex(url, appId, false, isActice, getClientViewManager().getCurrentIndex());
                }
            } else {
                // With no views at all, CURRENT falls back to opening a new tab at index 0.
                loadUrlAtIndex(url, appId, true, isActice, 0);
            }
        } else {
            // Index example with the current view at 3 of 5 views: FIRST gives 0, LEFT 2, RIGHT 4,
            // LAST 5. LEFT from index 0 is held at 0, and any other position keeps 0.
            int index = 0;
            if (position == Position.FIRST) {
                index = 0;
            } else if (position == Position.LEFT) {
                index = getClientViewManager().getCurrentIndex() - 1;
                if (index < 0) {
                    index = 0;
                }
            } else if (position == Position.RIGHT) {
                index = getClientViewManager().getCurrentIndex() + 1;
            } else if (position == Position.LAST) {
                index = getClientViewManager().getCount();
            }
            loadUrlAtIndex(url, appId, true, isActice, index);
        }
    }

    /*******************************
     * 根据index 加载url
     *
     * @param url 加载url
     * @param newTab 是否打开新tab
     * @param isActive 创建tab view后是否激活
     * @param index 新创建tab放置的位置
     *******************************/
    private void loadUrlInTab(String url, String appId, boolean newTab, boolean isActive, int index, String groupId) {
        // Does nothing when isTabLimitReached reports the limit, so no tab entry or view is
        // created.
        if (isTabLimitReached()) {
            return;
        }
        url = normalizeUrl(url);
        // The trimmed URL is the one given to createClientView, compared with the home address and
        // loaded.
        if (url != null) {
            url = url.trim();
        }
        MxBrowserClientView clientView = createClientView(url, appId);
        // If no view can be created, the home page is opened instead, unless the home page itself failed.
        if (clientView == null) {
            if (!"mx://home".equals(url)) {
                addNewClientView();
            }
            return;
        }
        Logger.logInfo(LOGTAG, "before: openURLInTab url:" + url);
        boolean isHome = "mx://home".equals(clientView.getUrl());
        if (newTab) {

            String title = clientView.getTitle();
            // A home tab is labelled with the view's title when it has one; other tabs start with
            // the view's URL until onTitleChanged relabels them.
            if (isHome && title != null) {
                tabPanel.addTab(title, isActive, index);
            } else {
                tabPanel.addTab(clientView.getUrl(), isActive, index);
            }

            // The tab entry is already added at this point. The URL is loaded only when
            // insertView returns non-null.
            if (getClientViewManager().insertView(clientView, isActive, index, groupId) != null) {
                clientView.loadUrl(url);
            }
        } else {
            // Without a new tab the view goes to addView and loads at once; no tab entry is added,
            // and index and groupId are not used on this path.
            getClientViewManager().addView(clientView);
            clientView.loadUrl(url);
        }
    }

    private void loadUrlAtIndex(String url, String appId, boolean newTab, boolean active, int index) {
        loadUrlInTab(url, appId, newTab, active, index, null);
    }

    private void loadUrlInNewTab(String url, String appId, boolean newTab, boolean isActive) {
        loadUrlAfterCurrent(url, appId, newTab, isActive, null);
    }


    private void loadUrlAfterCurrent(String url, String appId, boolean newTab, boolean isActive, String groupId) {
        // The new view goes one past the current index, so with the current view at 2 it is placed
        // at 3, just to its right.
        loadUrlInTab(url, appId, newTab, isActive, getClientViewManager().getCurrentIndex() + 1, groupId);

    }

    private void openLocalUrl(String url) {
        openUrl(url, "com.mx.garralia.local");
    }


    @Subscribe
    public void onOpenUrlEvent(OpenUrlEvent openUrlEvent) {
        // Empty URLs and events at the tab limit are dropped, and handleSpecialUrl may consume the
        // URL before anything opens. The appId records the source: share if mIsShare is set,
        // outside if only mIsOutside is set, local otherwise.
        if (openUrlEvent != null) {
            String mUrl = openUrlEvent.mUrl;

            if (TextUtils.isEmpty(mUrl)) {
                return;
            }

            if (isTabLimitReached()) {
                return;
            }


            if (handleSpecialUrl(mUrl.trim()))
                return;

            if (openUrlEvent.mIsShare) {
                loadUrlAfterCurrent(mUrl.trim(), "com.mx.garralia.share", openUrlEvent.mNew, openUrlEvent.mActive,
                    openUrlEvent.mGroupId);
            } else if (openUrlEvent.mIsOutside) {
                loadUrlAfterCurrent(mUrl.trim(), "com.mx.garralia.outside", openUrlEvent.mNew, openUrlEvent.mActive,
                    openUrlEvent.mGroupId);
            } else {
                loadUrlAfterCurrent(mUrl.trim(), "com.mx.garralia.local", openUrlEvent.mNew, openUrlEvent.mActive,
                    openUrlEvent.mGroupId);
            }

            // When the URL opened in the background, a toast tells the user, since the screen does
            // not change.
            if (!openUrlEvent.mActive) {
                ToastManager.getInstance().show(R.string.open_url_in_background_tip);
            }
        }
    }

    @Subscribe
    @DebugLog
    public void onClientViewActive(final ClientViewActiveEvent e) {

        // -1 keeps the current index; any other out-of-range index is also ignored. In every case
        // the current view is then activated and the panels are redrawn.
        if (e.activeIndex != -1) {
            int max = getClientViewManager().getCount();
            if (e.activeIndex >= 0 && e.activeIndex < max) {
                Logger.logInfo("WebsiteRecorder", "active client view");
                getClientViewManager().setCurrentIndex(e.activeIndex);
            }
        }



        MxBrowserClientView active = getClientViewManager().getCurrentView();
        if (active != null) {
            active.afterActive();

            updateWebViewState();

        } else {
            Logger.logInfo("debug", "####not has active client view ");
        }
    }


    @Override
    public void onPageUpdated(MxBrowserClientView view, String url, Bitmap preview, boolean defaultIcon) {
        BrowserAdBlocker.getInstance().countSessionBlockedData(url);
        // With the default icon, a web-backed view is measured to the display's full width and
        // height and the title panel is left as it is; otherwise the panel shows the URL as both
        // URL and title and leaves the loading state.
        if (defaultIcon) {
            if (view instanceof MxWebClientView) {
                DisplayMetrics metrics = view.getView().getResources().getDisplayMetrics();
                measureView(((MxWebClientView) view).getWebView(), metrics.widthPixels, metrics.heightPixels);
            }
        } else {
            titlePanel.setUrl(url);
            titlePanel.setTitle(url);

            titlePanel.setLoadingState(false);
            titlePanel.setAdBlockVisible(BrowserAdBlocker.getInstance().ismEnabled());
        }
    }

    @Override
    public void onUrlChanged(MxBrowserClientView view, String url, boolean autoLoad) {

    }

    @Override
    public void onPageStarted(MxBrowserClientView view, String url, boolean autoLoad) {
        // Auto-loaded pages do not change the title panel's URL, title or loading state; only the
        // ad-block count and its visibility are updated.
        if (!autoLoad) {
            titlePanel.setUrl(url);
            titlePanel.setTitle(url);
            titlePanel.setLoadingState(true);
        }

        BrowserAdBlocker.getInstance().countSessionBlockedData(url);
        titlePanel.setAdBlockVisible(BrowserAdBlocker.getInstance().ismEnabled());
    }

    @Override
    public void onLoadError(MxBrowserClientView view, String url, boolean loading, boolean autoLoad) {}



    @Override
    public void onProgressChanged(MxBrowserClientView view, int progress, boolean autoLoad) {
        if (!autoLoad) {
            titlePanel.setProgress(progress);
        }
    }

    @Override
    public boolean shouldOverrideUrl(MxBrowserClientView view, String url) {
        // A URL that handleSpecialUrl does not take is opened after the current view, tagged
        // local, and true is returned. A URL it took returns false only when it starts with
        // "http", and true otherwise.
        if (!handleSpecialUrl(url)) {
            openLocalUrl(url);
            return true;
        }
        if (url.startsWith("http")) {
            return false;
        }
        return true;
    }

    @Override
    public void onTitleChanged(MxBrowserClientView view, String title, boolean autoLoad) {
        if (!autoLoad) {
            if (noteSharePending) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", view.getUrl());
                bundle.putString("web_title", view.getTitle());
                CollectManager.startCollect(getActivity(), bundle);
                noteSharePending = false;
            }


            // The note-share dialog is told the new title of every page that was not auto-loaded.
            MxBusProvider.getInstance().post(new NoteSharedDialogRefreshEvent(title));
        }
        if (view != null) {
            // The tab is relabelled only when the manager's item at the view's index still holds
            // this view, so a callback from a moved or closed view does not rename another tab.
            int index = getClientViewManager().indexOf(view);

            if (view.equals(getClientViewManager().getItem(index).getView())) {
                tabPanel.updateTabTitle(title, index);
            }
        }
    }

    @Override
    public void onFaviconChanged(MxBrowserClientView view, Bitmap favicon, boolean autoLoad) {
        if (view != null) {
            int index = getClientViewManager().indexOf(view);

            if (view.equals(getClientViewManager().getItem(index).getView())) {
                // The favicon is applied as the tab icon only when the index still maps to this
                // view, as for titles.
                applyThumbnail(favicon, index);
            }

        }
        // Every favicon is saved in the background under the view's URL, whether or not its tab
        // was updated.
        Favicons.Store.saveInBackground(view.getUrl(), favicon);
    }



    @Override
    protected void onThumbnailReady(Bitmap thumbnail, int index) {
        tabPanel.updateTabIcon(thumbnail, index);
    }



    @Override
    public void onClientViewChanged(MxBrowserClientView newView) {
        updateWebViewState();
    }


    /**
     * Redraws the title panel and the current tab from the current view and does nothing when
     * there is none. On home the title panel shows the search hint, while the tab shows the view
     * title, or the URL when that title is empty. A view at 40 percent shows progress 40 with
     * loading on.
     */
    private void updateWebViewState() {
        Logger.logDebug(LOGTAG, "updateWebViewState");

        titlePanel.setAdBlockVisible(BrowserAdBlocker.getInstance().ismEnabled());

        MxBrowserClientView view = getClientViewManager().getCurrentView();

        if (view != null) {
            String url = view.getUrl();

            boolean isHome = false;
            String displayTitle = url;
            if ("mx://home".equals(url)) {
                isHome = true;
                displayTitle = this.getString(R.string.home_search_hint);
            }
            titlePanel.setTitle(displayTitle);

            String viewTitle = view.getTitle();
            String title = TextUtils.isEmpty(viewTitle) ? url : viewTitle;

            int index = getClientViewManager().getCurrentIndex();

            tabPanel.updateTabTitle(title, index);

            if (url != null)
                titlePanel.setUrl(url);
            int progress = view.getLoadingProgress();
            // setLoadingState receives false once progress reaches 100, and also for the home page
            // whatever the progress is.
            if (progress != 100) {

                titlePanel.setProgress(progress);
                titlePanel.setLoadingState(true);
            } else {
                titlePanel.setProgress(100);
                titlePanel.setLoadingState(false);
            }

            if (isHome) {
                titlePanel.setLoadingState(false);
            }
            // reset runs after URL, title and progress are set, and the favicon then goes to the
            // current index.
            titlePanel.reset();
            applyThumbnail(view.getFavicon(), index);
        }
    }



    @Override
    public void onClientViewGroupChange() {
        updateWebViewState();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The activity result is passed only to the current view, with the request code last in
        // this call.
        if (getClientViewManager().getCurrentView() != null) {
            getClientViewManager().getCurrentView().onClientViewResult(intent, resultCode, requestCode);
        }
    }


    /** The bus finds handlers on the registered class only; the base class collects the text. */
    @Subscribe
    @Override
    public void onWebSelectEvent(WebSelectEvent e) {
        super.onWebSelectEvent(e);
    }

    @Subscribe
    public void onWebFindDialogEvent(WebFindDialogEvent event) {
    }

    /**
     * Opens the home address through openLocalUrl, that is on the newTab-false path; the return
     * value is false on every call.
     */
    public boolean addNewClientView() {
        Logger.logDebug(LOGTAG, "onAddNewClientView");
        openLocalUrl("mx://home");

        return false;
    }

    public void selectClientView(int index) {
        Logger.logDebug(LOGTAG, "onSelectClientView:" + index);

        getClientViewManager().setCurrentIndex(index);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logInfo(LOGTAG, "onHiddenChanged:" + hidden);

    }



    @Subscribe
    public void onNotifyNewsInfo(final PushMessage msg) {
        AppContext.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                // The popup code runs on the main handler and is skipped if the fragment is not
                // visible by then. On tablets the width is twice the common_s3 dimension plus the
                // tablet content width; otherwise 0 is passed. A PushException is only printed.
                if (!isVisible()) {
                    return;
                }
                try {
                    int width = 0;
                    if (AppConfig.getInstance().isTablet()) {
                        width = (int) TabletBrowserFragment.this.getResources().getDimension(R.dimen.common_s3) * 2
                            + TabletWindowHelper.getTabletContentWidth(AppContext.getAppContext());
                    }
                    PushPopupView.showPopupWithTabletFlag(contentContainer, msg, width);
                } catch (PushException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }



    public void removeActiveGroup(int groupPosition, boolean active) {
        Logger.logDebug(LOGTAG, "removeActiveGroup:" + groupPosition + " activeNext:" + active);
        // The URL is recorded before the manager removes the view, since after removal
        // getItem(groupPosition) would return a different view.
        recordClosedUrl(groupPosition);
        getClientViewManager().removeTab(groupPosition, active);
    }



    /**
     * Remembers the url of the closed view so that it can be reopened later.
     *
     * @param groupPosition
     */
    private void recordClosedUrl(int groupPosition) {
        if (getClientViewManager().getItem(groupPosition) != null) {


            MxBrowserClientView closeView = getClientViewManager()
                    .getItem(groupPosition).getView();

            if (closeView != null && urlHistory != null) {
                urlHistory.push(closeView.getUrl());
            }
        }
    }

    @Override
    public boolean handlerBackPress() {

        // Back goes to the page history first. On home it is passed to the home view's own
        // handler; false lets the caller deal with the press.
        if (canGoBack()) {
            onBack();
            return true;
        }
        if (("mx://home".equals(getClientViewManager().getCurrentView().getUrl()))
            && getClientViewManager().getCurrentView() instanceof BackPressHandler) {
            return ((BackPressHandler) getClientViewManager().getCurrentView()).handlerBackPress();
        }

        return false;

    }


    @Override
    public void onBack() {
        if (clientViewManager.getCurrentView() != null)
            clientViewManager.getCurrentView().goBack();
    }

    @Override
    public void onForward() {
        clientViewManager.getCurrentView().goForward();
    }

    @Override
    public boolean canGoBack() {
        boolean ret = false;
        if (clientViewManager.getCurrentView() != null)
            ret = clientViewManager.getCurrentView().canGoBack();
        return ret;
    }

    @Override
    public boolean canGoForward() {
        boolean ret = false;
        if (clientViewManager.getCurrentView() != null)
            ret = clientViewManager.getCurrentView().canForward();
        return ret;
    }

    @Override
    public void onHome() {
        addNewClientView();
        MxBusProvider.getInstance().post(new ScaleViewEvent(0));
    }


    @Override
    public void onMenu() {}



    @Override
    public void onClose() {
        Logger.logDebug(LOGTAG, "clickCloseTab");
        closeCurrentTab();

    }



    @Override
    public boolean isMultiWindowVisible() {
        // True for any current view other than home, false when there is no current view.
        return getClientViewManager().getCurrentView() != null
            ? !"mx://home".equals(getClientViewManager().getCurrentView().getUrl()) : false;
    }



    @Override
    public boolean isHomeVisible() {
        // The home button shows only while urlHistory holds closed-tab URLs to reopen.
        return urlHistory.size() > 0;
    }



    @Override
    public boolean isTitleVisible() {

        // The title shows under the same rule as the multi-window button: a current view that is
        // not home.
        return isMultiWindowVisible();
    }



    @Override
    public void onCloseTab() {
        Logger.logInfo(LOGTAG, "closeTab");
        closeCurrentTab();
    }



    @Override
    public void onMultiPages() {}



    @Override
    public void onDragEnd() {
    }

    @Override
    public void onMenuOpen() {
        Logger.logInfo("float_menu", "web fragment show");
    }


    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Key events go to the current view, and the base class gets them only when there is no
        // view.
        MxBrowserClientView clientView = clientViewManager.getCurrentView();

        if (null != clientView) {
            return clientView.onKeyDown(keyCode, event);
        } else {
            return super.handleKeyEvent(keyCode, event);
        }
    }



    @Override
    public void onAddNewTab() {
        Logger.logInfo(LOGTAG, "onAddNewTab");
        // Opens an active home tab just right of the current one.
        loadUrlInNewTab("mx://home", "com.mx.garralia.local", true, true);
    }

    @Override
    public void onTabChange(int index, boolean needReset) {
        Logger.logInfo(LOGTAG, "onTabChange:" + index);
        selectClientView(index);
    }

    @Override
    public boolean onRemoveTab(int index) {
        Logger.logInfo(LOGTAG, "onRemoveTab:" + index);
        // The close is done here, and false is returned to the tab panel.
        closeTab(index);
        return false;
    }

    @Override
    public void onTabLongClick(int index) {
        Logger.logInfo(LOGTAG, "onTabLongClick:" + index);
        // A long press on a tab closes it, the same as a remove request.
        closeTab(index);
    }

    /**
     * The tab limit is the static maxTabCount, which is 49.
     */
    @Override
    protected int getMaxTabCount() {
        return maxTabCount;
    }

    /**
     * Static, so every instance of this fragment has the same limit.
     */
    private static int maxTabCount = 49;

    @Override
    protected void onMenuItemSelected(int menuItemId, MenuBuilder menu) {
        // Id 204 also opens the account popup; every id, 204 included, is then passed to the base
        // class.
        switch (menuItemId) {
            case 204:
                showPopupMenu();
                StatsReporter.report("web_tb_menu");
                break;
            default:
                break;
        }
        super.onMenuItemSelected(menuItemId, menu);
    }
}
