/*
 * Hosts the web page of one browser tab. A WebView is taken from a static pool that all instances
 * share, attached as this view's child when the tab becomes active, and returned to the pool on
 * destory. Two inner clients turn WebView callbacks into tab events: loading progress, title, URL,
 * history, popups, fullscreen video, HTTP auth, SSL errors and form resubmission. Context-menu
 * actions on links finish asynchronously through mHandler. Dialog state is kept in fields so
 * onConfigurationChanged can rebuild open dialogs. The view listens on the app event bus for skin
 * and autofill events from construction until destory.
 */
package com.mx.garralia.clientview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.downloads.DownloadConfirmFragment;
import com.mx.garralia.downloads.DownloadInfo;
import com.mx.garralia.downloads.DownloadHelper;
import com.mx.garralia.event.AutoFillGetUserPassword;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.guide.GuideManager;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.menu.MxContextMenu;
import com.mx.garralia.menu.MxMenuInflater;
import com.mx.garralia.menu.core.MenuBuilder;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.note.collect.CollectManager;
import com.mx.garralia.pwdmaster.autofill.AutoFillManager;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.web.MxWebView;
import com.mx.garralia.web.WebFileChooser;
import com.mx.garralia.web.WebViewPool;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.website.WebsiteRecorder;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ToastManager;
import com.mx.garralia.widget.WebFindDialog;
import com.mx.brisarex.DebugTool;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.reflect.ReflectUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A tab content view. It is also the WebView's long-click and download listener, the receiver of
 * custom context-menu callbacks, and the dismiss listener of the in-page find dialog.
 */
public class MxWebClientView extends MxBrowserClientView implements View.OnLongClickListener,
        DownloadListener, MxContextMenu.MxContextMenuListener, WebFindDialog.OnDialogDismissListener {
    public static final String LOG_TAG = "MxWebClientView";

    /**
     * The WebView for this tab. It stays null until checkWebView gets one from the pool, which
     * needs an activity. destory sets it back to null after recycling it, so a later call gets a
     * fresh WebView.
     */
    protected MxWebView mWv = null;

    /**
     * Both clients are created once in the constructor, before any WebView exists.
     * setupWebViewListener then attaches them to each WebView taken from the pool. The handler
     * also puts mWebViewClient back after the temporary link-capturing client is used.
     */
    WebViewClient mWebViewClient = null;

    WebChromeClient mChromeClient = null;

    /**
     * What value the "what" field of mHandler messages has tells a resolved link URL apart from a
     * request to restore mWebViewClient.
     */
    private final static int FOCUS_NODE_HREF = 0x66;

    private final static int RESET_WEBVIEW_CLIENT = 0x69;

    private static final String HTTP_PREFIX = "http://";

    /**
     * The local image path reported as "imagepath" in the context-menu extras. viewImage also
     * opens this path.
     */
    private static final String WEBVIEW_CACHE_PIC = "/sdcard/MxBrowser/Temp/cachepic.jpg";

    /**
     * A single pool for all tabs. The first constructor call creates it, and getGroupId selects
     * the group that a WebView is obtained from or recycled into.
     */
    private static WebViewPool mWebViewManager = null;
    /**
     * Set true by onPageStarted and false by onPageFinished. Together with mReceiveTitle it
     * decides whether shouldOverrideUrlLoading keeps an http URL inside the WebView or hands it to
     * the listener.
     */
    private boolean mIsRedirect = true;
    private boolean mReceiveTitle = false;

    /**
     * Set on every page start and cleared when onPageFinished schedules a snapshot. As a result,
     * each started load produces at most one snapshot update.
     */
    private boolean mNeedUpdateSnapshot = false;

    /**
     * Shared match-parent params. The custom video view and its holder use them to cover the whole
     * decor view.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * The black holder that contains the custom (video) view while it is in the decor view.
     * hideCustomView sets it to null, so getFullScreenHolder builds a new one for each show.
     */
    protected FrameLayout mFullscreenContainer;

    protected FrameLayout mContentView;

    /**
     * Set by onShowCustomView and cleared by hideCustomView. Non-null means a fullscreen custom
     * view is showing. setFullscreen applies system UI flags to it instead of mContentView.
     */
    private View mCustomView;

    /**
     * The HTTP auth dialog and the values it was built from. onConfigurationChanged uses them to
     * rebuild it. Every button and the cancel listener clear them.
     */
    private MxAlertDialog mHttpAuthDialog;
    private HttpAuthHandler mHttpAuthHandler;
    private String mHttpAuthHost;
    private String mHttpAuthRealm;
    private CharSequence mHttpAuthDialogTitle;

    /**
     * Open SSL dialogs and the view, handler and error of the pending SSL error. These let the
     * page-info dialog and configuration changes reopen the error certificate dialog with the same
     * arguments.
     */
    private MxAlertDialog mSSLCertificateDialog;
    private MxAlertDialog mSSLCertificateOnErrorDialog;
    private WebView mSSLCertificateOnErrorView;
    private SslErrorHandler mSSLCertificateOnErrorHandler;
    private SslError mSSLCertificateOnErrorError;
    private MxAlertDialog mPageInfoDialog;
    /**
     * Records whether the open page-info dialog came from the SSL error path. A rebuild after
     * rotation can then reopen it the same way.
     */
    private boolean mPageInfoFromShowSSLCertificateOnError;
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The activity orientation saved before fullscreen video forces landscape. hideCustomView
     * restores it.
     */
    private int mOriginalOrientation;
    /**
     * Single-URI upload callback. onClientViewResult consumes it once and then clears it. If no
     * URI comes back, the file at mCameraFilePath is delivered.
     */
    ValueCallback<Uri> mUploadMessage;

    /**
     * Output file that createCameraIntent chose for the last camera capture.
     */
    private String mCameraFilePath;
    private WebFindDialog mWebFindDialog;

    private MxContextMenu mContextMenu;

    /**
     * True while a custom view is shown. onPause uses it to close fullscreen video before the
     * WebView pauses.
     */
    private boolean mIsVideoViewOnSurface;

    /**
     * Set when searchInPage shows the find dialog and cleared by onDialogDismiss.
     * onConfigurationChanged checks it before dismissing the dialog in landscape.
     */
    private boolean mWebFindDialogIsShow;

    /**
     * Handles link-resolution results, client resets and collect-save results. It runs on the
     * looper of the thread that builds this view, so its UI calls happen there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The message data comes from requestFocusNodeHref or from the temporary client in
                // openCurrentFocusImageLink. arg1 holds the menu command id that picks the action.
                case FOCUS_NODE_HREF: {
                    String url = (String) msg.getData().get("url");
                    Logger.logInfo(LOG_TAG, "url=" + url);
                    // If the hit test could not resolve a link, nothing is done for any command.
                    if (url == null || url.length() == 0) {
                        break;
                    }
                    switch (msg.arg1) {
                        case R.id.open_newtab_context_menu_id:
                            if (!TextUtils.isEmpty(url)) {
                                openNewUrl(url, true);
                            }
                            break;
                        case R.id.open_newtab_background_context_menu_id:
                            if (!TextUtils.isEmpty(url)) {
                                openNewUrl(url, true, false);
                            }
                            break;
                        case R.id.copy_link_context_menu_id:
                            BitmapUtils.copyToClipboard(getContext(), url);
                            ToastManager.getInstance().show(R.string.copied_to_clipboard);
                            break;
                        // Copy-text uses the "title" entry of the data bundle, not the URL.
                        case R.id.copy_text_context_menu_id:
                            String title = (String) msg.getData().get("title");
                            BitmapUtils.copyToClipboard(getContext(), title);
                            ToastManager.getInstance().show(R.string.copied_to_clipboard);
                            break;
                        default:
                            break;
                    }
                }
                break;
                // Sent 3000 ms after a synthetic click. It restores the normal client in case no
                // navigation came to put it back. If a navigation already did, setting the same
                // client again has no effect.
                case RESET_WEBVIEW_CLIENT:
                    if (mWv != null) {
                        mWv.setWebViewClient(mWebViewClient);
                    }
                    break;
                // result of saving a collected item
                case 1000:
                    // The sender must put a Boolean in obj. It chooses the success or failure
                    // toast.
                    boolean bsSuccess = (Boolean) msg.obj;
                    if (bsSuccess) {
                        ToastManager.getInstance().show(R.string.collect_save_success_message);
                    } else {
                        ToastManager.getInstance().show(R.string.collect_save_failure_message);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * The pool is created only if no earlier instance has done it. Clients are built before any
     * WebView is obtained, so checkWebView can attach them. The bus registration made here is
     * undone in destory.
     */
    public MxWebClientView(MxFragment fragmentFactory, ClientViewListener clientviewListener) {
        super(fragmentFactory, clientviewListener, 30);
        if (mWebViewManager == null) {
            mWebViewManager = new WebViewPool();
        }
        initClientViewListener();
        MxBusProvider.getInstance().register(this);
    }

    private void initClientViewListener() {
        createWebViewClientIml();
        createWebChromeClientIml();
    }

    /**
     * Protected factory, called once from the constructor. A subclass can override it to supply
     * another client before any WebView is set up.
     */
    protected void createWebViewClientIml() {
        mWebViewClient = new BrowserWebViewClient();
    }

    protected void createWebChromeClientIml() {
        mChromeClient = new MxWebChromeClient();
    }

    /**
     * Lazily gets a WebView, so the result is null only when no activity is available.
     */
    public WebView getWebView() {
        checkWebView();
        return mWv;
    }

    /**
     * Each WebView taken from the pool gets this tab's clients and its long-click and download
     * listeners. Until then, its callbacks would not reach this tab.
     */
    private void setupWebViewListener(WebView wv) {
        Logger.logInfo("clientView",
                "clientview:" + this.toString() + "webview:" + wv.toString());
        wv.setWebViewClient(mWebViewClient);
        wv.setWebChromeClient(mChromeClient);
        wv.setOnLongClickListener(this);
        wv.setDownloadListener(this);
    }

    /**
     * Order matters. Child views are removed before the WebView goes back to the pool, so the
     * pooled view has no parent. mWv is then set to null so this object no longer uses a WebView
     * the pool may give to another tab. The bus registration is dropped last.
     */
    @Override
    public void destory() {
        super.destory();
        WebsiteRecorder.getInstance().removeWebsite(getGroupId());
        removeAllViews();
        mWebViewManager.recycle(getGroupId(), mWv);
        mWv = null;
        MxBusProvider.getInstance().unregister(this);
    }

    /**
     * If no WebView or no page icon is available, the bundled earth drawable's bitmap is returned.
     * The result is therefore never null.
     */
    @Override
    public Bitmap getFavicon() {
        if (mWv != null) {
            Bitmap iconBitmap = mWv.getFavicon();
            if (iconBitmap != null) {
                return iconBitmap;
            }
        }
        return ((BitmapDrawable) getResources().getDrawable(R.drawable.max_browse_title_icon_earth))
                .getBitmap();
    }

    @Override
    public String getTitle() {
        // Invalid characters are stripped from the WebView title. If there is no WebView, the
        // result is null.
        return mWv != null ? BrowserNavigator.stripInvalidChars(mWv.getTitle()) : null;
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    /**
     * Does nothing when mActivity is null, so mWv can stay null. Callers that use mWv right after
     * this call depend on an activity being present.
     */
    private void checkWebView() {
        if (mWv == null) {
            if (mActivity != null) {
                Logger.logInfo("test", "============== create new webview in group" + getGroupId()
                        + "==========");
                mWv = (MxWebView) mWebViewManager.obtain(getGroupId(), getActivity());
                // WebView.resumeTimers acts on all WebViews in the process, not only this one.
                mWv.resumeTimers();// 默认开启后台计时器
                setupWebViewListener(mWv);
            }
        }
    }

    /**
     * Makes sure a WebView exists, clears this view's children, and detaches the WebView from any
     * former parent. It then applies the skin background, adds the WebView, resumes it, and only
     * after that runs the base activation.
     */
    @Override
    public void onActive() {
        Logger.logInfo(LOG_TAG, "onActive");
        checkWebView();
        removeAllViews();
        try {
            // A pooled WebView may still be attached to another parent. addView throws if the
            // child already has one, so it is removed from that parent first.
            ViewGroup vg = (ViewGroup) mWv.getParent();
            if (vg != null) {
                vg.removeView(mWv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugTool.enableWebViewDebugging(mWv);
        InputMethodUtils.hideSoftInput(mWv);
        mWv.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        addView(mWv);
        onResume();
        super.onActive();
    }

    /**
     * Children are detached before the WebView is paused. Exceptions from detaching are only
     * logged, so pausing still happens.
     */
    @Override
    public void onDeActive() {
        try {
            removeAllViews();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logInfo(LOG_TAG, "onDeActive");
        if (mWv != null) {
            onPause();
            removeView(mWv);
        }
    }

    /**
     * Any fullscreen custom view is closed before the WebView pauses, so no video overlay stays on
     * screen after this tab is paused.
     */
    @Override
    public void onPause() {
        Logger.logInfo(LOG_TAG, "onWebPause");
        super.onPause();
        if (mIsVideoViewOnSurface) {
            hideCustomView();
        }

        if (mWv != null) {
            Logger.logError(LOG_TAG, "onWebPause" + mWv.hashCode());
            mWv.onPause();

        }
    }

    /**
     * Resumes this WebView and the process-wide WebView timers after the base resume.
     */
    @Override
    public void onResume() {
        Logger.logInfo(LOG_TAG, "onWebResume");
        super.onResume();
        if (mWv != null) {
            Logger.logError(LOG_TAG, "onWebResume2" + mWv.hashCode());
            mWv.onResume();
            mWv.resumeTimers();
        }
    }

    @Override
    public void afterActive() {
        super.afterActive();
    }

    /**
     * True if either the base tab history or the WebView's own history can go back.
     */
    @Override
    public boolean canGoBack() {
        return super.canGoBack() || (mWv != null && mWv.canGoBack());
    }

    @Override
    public boolean canForward() {
        return super.canForward() || (mWv != null && mWv.canGoForward());
    }

    /**
     * The WebView's own history is used first. Only when it cannot go back does the base history
     * apply, and only while this tab is active.
     */
    @Override
    public void goBack() {
        if (mWv != null && mWv.canGoBack()) {
            mWv.goBack();
            return;
        }
        if (isActive()) {
            super.goBack();
        }
    }

    @Override
    public void goForward() {
        if (mWv != null && mWv.canGoForward()) {
            mWv.goForward();
            return;
        }
        if (isActive()) {
            super.goForward();
        }
    }

    /**
     * Creates the WebView if needed, so a load can come before activation as long as an activity
     * is present.
     */
    @Override
    protected void doLoadUrl(String url) {
        checkWebView();
        Logger.logInfo(LOG_TAG, "doLoadUrl:" + url);
        mWv.loadUrl(getLoadUrl(url));
    }

    private String getLoadUrl(String url) {
        Logger.logInfo("clientView", "load url: " + url);
        return url;
    }

    /**
     * Uses the current URL, or the original URL if there is none. When neither exists, nothing was
     * loaded into the WebView, so the stored mUrl is loaded instead of calling reload().
     */
    @Override
    public void reload() {
        if (mWv != null) {
            String reloadUrl = mWv.getUrl();
            if (TextUtils.isEmpty(reloadUrl)) {
                reloadUrl = mWv.getOriginalUrl();
            }

            Logger.logInfo(LOG_TAG, "reload url =" + reloadUrl);

            if (TextUtils.isEmpty(reloadUrl)) {
                mWv.loadUrl(mUrl);
            } else {
                mWv.reload();
            }

        } else {
            Logger.logWarn(LOG_TAG, "WebView is null");
        }
    }

    /**
     * After stopping, listeners are told right away that loading finished, without waiting for a
     * page-finished callback.
     */
    @Override
    public void stopLoading() {
        mWv.stopLoading();
        notifyLoadFinish();
    }

    @Override
    public void onDialogDismiss() {
        mWebFindDialogIsShow = false;
    }

    /**
     * Takes a hit-test snapshot at the moment the menu is requested, so later menu callbacks use
     * the element that was pressed. Without a WebView it returns null.
     */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        Logger.logVerbose("MxWeClientbView", "getContextMenuInfo();");
        // Hit test result at the touched position, used by onCreateMxContextMenu
        // and onMxMenuItemClick.
        HitTestContextInfo hitTestInfo = null;
        if (mWv != null) {
            hitTestInfo = new HitTestContextInfo();
            hitTestInfo.hitTestResult = mWv.getHitTestResult();
            if (hitTestInfo.hitTestResult != null) {
                String typeString = "HitTestResult.Type=" + hitTestInfo.hitTestResult.getType();
                typeString += "\nHitTestResult.Extra=" + hitTestInfo.hitTestResult.getExtra();
                Logger.logDebug(LOG_TAG, typeString);
            }
        }
        return hitTestInfo;
    }

    /**
     * The menu layout depends on the hit type. For example, an image inside a link inflates both
     * the link and the image items. For an edit field on Jelly Bean or later, it returns false and
     * no custom menu is shown. A null result leaves the menu empty but still returns true.
     */
    @Override
    public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mContextMenu = menu;
        boolean showCustomMenu = true;
        MxMenuInflater inflater = new MxMenuInflater(getActivity());
        Logger.logDebug(LOG_TAG, v.toString());
        WebView.HitTestResult result = ((HitTestContextInfo) menuInfo).hitTestResult;
        if (result != null) {
            switch (result.getType()) {
                case WebView.HitTestResult.PHONE_TYPE:
                case WebView.HitTestResult.EMAIL_TYPE:
                case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    inflater.inflate(R.xml.browser_contextmenu_link, menu);
                    break;
                case WebView.HitTestResult.IMAGE_TYPE:
                    inflater.inflate(R.xml.browser_contextmenu_image, menu);
                    break;
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    inflater.inflate(R.xml.browser_contextmenu_link, menu);
                    inflater.inflate(R.xml.browser_contextmenu_image, menu);
                    break;
                case WebView.HitTestResult.EDIT_TEXT_TYPE:
                    if (AppConfig.SDK_VER >= Build.VERSION_CODES.JELLY_BEAN) {
                        showCustomMenu = false;
                    }
                    break;
                default:
                    inflater.inflate(R.xml.browser_contextmenu_blank, menu);
                    break;
            }
        }
        return showCustomMenu;
    }

    /**
     * Only the find command is handled. It opens an empty find dialog and reports a stats event.
     * Every other command returns false so another handler can take it.
     */
    @Override
    public boolean handleCommand(int command, View v) {
        switch (command) {
            case R.string.menu_find:
                searchInPage("", true);
                StatsReporter.report("web_menu_find");
                return true;
        }
        return false;
    }

    /**
     * mContextMenu is cleared because the menu is gone. extra holds the hit-test extra (the image
     * or link URL), or stays null without a hit result. Image commands do nothing when extra is
     * empty.
     */
    @Override
    public void onMxMenuItemClick(MenuBuilder builder, ContextMenu.ContextMenuInfo menuInfo) {
        Map<String, Object> extraData = new HashMap<String, Object>();
        mContextMenu = null;
        WebView.HitTestResult result = null;
        if (menuInfo != null) {
            HitTestContextInfo ci = (HitTestContextInfo) menuInfo;
            result = ci.hitTestResult;
        }
        String extra = null;
        if (result == null) {

        } else {
            extra = result.getExtra();

        }
        switch (builder.getCommandId()) {
            case R.id.menu_tab_page_share:
                break;

            case R.id.menu_tab_page_search:
                searchInPage(null, true);
                break;

            case R.id.download_image_context_menu_id:
                if (!TextUtils.isEmpty(extra)) {
                    downloadImage(extra);
                }
                break;

            case R.id.collect_image_context_menu_id:
                if (!TextUtils.isEmpty(extra)) {
                    collectImage(extra);
                }
                break;

            case R.id.view_image_context_menu_id:
                if (!TextUtils.isEmpty(extra)) {
                    openNewUrl(extra);
                }
                break;

            case R.id.share_image_context_menu_id:
                if (!TextUtils.isEmpty(extra)) {
                    BitmapUtils.shareUrl(getContext(), getTitle(), extra, getContext().getResources()
                            .getString(R.string.app_name));
                }
                break;

            // Link commands finish asynchronously. The WebView resolves the focused link and
            // mHandler carries out the action named by the command id in arg1.
            case R.id.open_newtab_context_menu_id:
            case R.id.open_newtab_background_context_menu_id:
            case R.id.copy_link_context_menu_id: {
                openCurrentFocusLink(builder);
                break;

            }
            // In the remaining commands, an unknown hit type describes the whole page by its URL
            // and title. Image types may add a local image path, and an image inside a link also
            // resolves that link. Any other type resolves the focused link.
            default: {
                extraData.put("url", extra);
                extraData.put("from", getContext().getString(R.string.share_from));
                if (result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                    extraData.put("url", mWv.getUrl());
                    extraData.put("title", mWv.getTitle());
                } else if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    if (exprotImageElement(extra)) {
                        // 本地路径
                        extraData.put("imagepath", WEBVIEW_CACHE_PIC);
                    }
                    if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        openCurrentFocusImageLink(builder);
                    }
                } else {
                    openCurrentFocusLink(builder);
                }
                break;
            }

        }

    }

    /**
     * requestFocusNodeHref fills the message's data with the focused node's href, title and src,
     * then sends it to mHandler. The command id goes with it in arg1.
     */
    private void openCurrentFocusLink(MenuBuilder builder) {
        HashMap<String, Object> hrefMap = new HashMap<String, Object>();
        hrefMap.put("webview", mWv);
        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, builder.getCommandId(), 0, hrefMap);
        mWv.requestFocusNodeHref(msg);
    }

    /**
     * Resolves the link around a pressed image. On KitKat and later, a synthetic click is replayed
     * and the navigation it triggers is captured. Older versions use requestFocusNodeHref.
     */
    private void openCurrentFocusImageLink(final MenuBuilder builder) {
        HashMap<String, Object> hrefMap = new HashMap<String, Object>();
        hrefMap.put("webview", mWv);
        final Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, builder.getCommandId(), 0,
                hrefMap);
        if (AppConfig.SDK_VER >= Build.VERSION_CODES.KITKAT) {
            // Replay the last touch as a click and catch the resulting navigation to get the link url
            mWv.setWebViewClient(new WebViewClient() {
                // Takes the URL of the first navigation as the link, sends it to mHandler and
                // restores the normal client. It returns true so the page does not actually
                // navigate.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Bundle data = new Bundle();
                    data.putString("url", url);
                    msg.setData(data);
                    msg.sendToTarget();
                    view.setWebViewClient(mWebViewClient);
                    return true;
                }
            });

            // Builds a down and an up event at the last touch point, with the up event 500 ms
            // after the down. lastTouchME must already be set, which dispatchTouchEvent does on
            // the same Android versions.
            long timestamp = System.currentTimeMillis();
            MotionEvent ev = lastTouchME;
            MotionEvent downEvent = MotionEvent.obtain(timestamp, timestamp, MotionEvent.ACTION_DOWN,
                    ev.getX(), ev.getY(), ev.getMetaState());
            mWv.dispatchTouchEvent(downEvent);
            MotionEvent upEvent = MotionEvent.obtain(timestamp, timestamp + 500,
                    MotionEvent.ACTION_UP, ev.getX(), ev.getY(), ev.getMetaState());
            mWv.dispatchTouchEvent(upEvent);

            // Safety net in case the click causes no navigation, so the capturing client does not
            // stay installed.
            mHandler.sendEmptyMessageDelayed(RESET_WEBVIEW_CLIENT, 3000L);
        } else {
            mWv.requestFocusNodeHref(msg);
        }

    }

    /**
     * A copy of the most recent touch, recorded only on KitKat and later. It is read only when a
     * synthetic click is replayed.
     */
    private MotionEvent lastTouchME;

    /**
     * The event is copied with obtainNoHistory because the framework may recycle the original
     * after dispatch. Replaying it later needs a copy that stays valid.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (AppConfig.SDK_VER >= Build.VERSION_CODES.KITKAT) {
            lastTouchME = MotionEvent.obtainNoHistory(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Creates a new find dialog on each call, with null search text treated as empty. Before Jelly
     * Bean, the WebView's setFindIsUp is called by reflection while the dialog is shown.
     */
    private void searchInPage(String defaultContent, boolean isSearch) {
        String content = defaultContent == null ? "" : defaultContent;
        mWebFindDialog = new WebFindDialog(getActivity(), isSearch);
        mWebFindDialog.setWebView(mWv);
        mWebFindDialog.setSearchText(content);
        if (AppConfig.SDK_VER < Build.VERSION_CODES.JELLY_BEAN) {
            ReflectUtils.forObject(mWv).invoke("setFindIsUp", new Object[]{true});
        }
        mWebFindDialogIsShow = true;
        mWebFindDialog.setOnDialogDismissListener(this);
        mWebFindDialog.show();
    }

    private boolean exprotImageElement(String extra) {
        return false;
    }

    /**
     * The extension from the URL is cut at the first "/", "?" or "%2f" and joined to the page
     * title to make the fallback name. For example, an extension "jpg?x=1" becomes "jpg", giving
     * "<title>.jpg". guessFileName then makes the final name, and a confirm dialog starts the
     * download.
     */
    private void downloadImage(String extra) {
        String fileName = null;
        Logger.logInfo(LOG_TAG, "downloadWebImage extra=" + extra);
        fileName = FileUtils.getExtensionFromUrl(extra).split("/|\\?|%2f")[0];
        fileName = DownloadHelper.getInstance().guessFileName(extra, null, null, getTitle() + "." + fileName);
        if (fileName != null) { // 下载存储目录不允许带有"/"这种非法字符
            fileName = fileName.replaceAll("/", "");
        }

        DownloadInfo downloadInfo = new DownloadInfo.DownloadInfoBuilder().setUrl(extra).setFileName(fileName)
                .build();
        DownloadConfirmFragment dialog = new DownloadConfirmFragment();
        dialog.setDownloadInfo(downloadInfo);
        // showAllowingStateLoss lets the dialog appear even after the activity has saved its
        // state.
        dialog.showAllowingStateLoss(((FragmentActivity) getActivity()).getSupportFragmentManager(),
                "downlaod_confirm");
    }

    private boolean viewImage(String extra) {
        if (!exprotImageElement(extra)) {
            return false;
        }
        File file = new File(WEBVIEW_CACHE_PIC);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(Uri.fromFile(file), "image/*");
        getContext().startActivity(intent);
        return true;
    }

    /*
     *收藏图片
     */
    private boolean collectImage(String extra) {
        // The image URL is sent with the page URL and title to the collect flow, with type code 6.
        // The flow itself runs outside this view.
        Logger.logDebug(LOG_TAG, "collectImage:" + extra);
        if (exprotImageElement(extra)) {
            return false;
        }

        Bundle data = new Bundle();
        data.putInt("key_collect_type", 6);
        data.putString("key_image_url", extra);
        data.putString("web_url", getUrl());
        data.putString("web_title", getTitle());
        CollectManager.startCollect((FragmentActivity) getActivity(), data);

        return true;
    }

    /**
     * Only link, image, phone, geo and email hits open the custom context menu and consume the
     * long press. For any other hit, it returns false so the WebView's default long-press behavior
     * continues.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (mWv.getHitTestResult().getType()) {
            case WebView.HitTestResult.ANCHOR_TYPE:
            case WebView.HitTestResult.PHONE_TYPE:
            case WebView.HitTestResult.GEO_TYPE:
            case WebView.HitTestResult.EMAIL_TYPE:
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                showContextMenu();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // volume keys scroll the page when enabled in settings
        if (BrowserSettings.getInstance().quickScrollByVolume && mWv != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                Logger.logInfo(LOG_TAG, "Volume PangUp  is " + mWv.pageUp(false));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Logger.logInfo(LOG_TAG, "Volume PangDown  is " + mWv.pageDown(false));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the credentials dialog. name, password and focusId are set only when the dialog is
     * rebuilt after a configuration change. Without a title, one is made from host and realm, for
     * example host "example.com" and realm "Admin" give example.com : "Admin". The handler and
     * values are kept in fields so the dialog can be rebuilt.
     */
    private void showHttpAuthentication(final HttpAuthHandler handler, final String host,
            final String realm, String title, String name, String password, int focusId) {
        Context context = getContext();
        View view = View.inflate(context, R.layout.http_authentication, null);
        final EditText usernameEdit = (EditText) view.findViewById(R.id.username_edit);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.password_edit);
        if (name != null) {
            usernameEdit.setText(name);
        }
        if (password != null) {
            passwordEdit.setText(password);
        }
        if (title == null) {
            title = host + " : \"" + realm + "\"";
        }
        mHttpAuthDialogTitle = title;
        mHttpAuthHandler = handler;
        mHttpAuthHost = host;
        mHttpAuthRealm = realm;
        MxAlertDialog dialog = new MxAlertDialog.Builder(context)
                .setOwnerActivity((Activity) context)
                .setTitle(title).setView(view)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK, the entered pair is saved in the WebView's store for this host
                        // and realm before the request proceeds, so a later request can reuse it.
                        String nm = usernameEdit.getText().toString();
                        String pw = passwordEdit.getText().toString();
                        if (mWv != null) {
                            mWv.setHttpAuthUsernamePassword(host, realm, nm, pw);
                        }
                        handler.proceed(nm, pw);
                        mHttpAuthDialog = null;
                        mHttpAuthHandler = null;
                        mHttpAuthDialogTitle = null;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        mHttpAuthDialog = null;
                        mHttpAuthHandler = null;
                        mHttpAuthDialogTitle = null;
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                        mHttpAuthDialog = null;
                        mHttpAuthHandler = null;
                        mHttpAuthDialogTitle = null;
                    }
                }).create();
        // The keyboard is kept open so the user can type credentials straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // A rebuilt dialog gives focus back to the field that had it. A new dialog starts in the
        // username field.
        if (focusId != 0) {
            dialog.findViewById(focusId).requestFocus();
        } else {
            usernameEdit.requestFocus();
        }
        mHttpAuthDialog = dialog;
    }

    /**
     * Without a certificate, no dialog is shown. One warning row is added for each error flag
     * present, so an expired certificate that is also untrusted shows two rows. The view, handler
     * and error are stored so page info and rotation can reopen this dialog.
     */
    private void showSSLCertificateOnError(final WebView view, final SslErrorHandler handler,
            final SslError error) {
        View certificateView = inflateCertificateView(error.getCertificate());
        if (certificateView == null) {
            return;
        }
        LayoutInflater factory = LayoutInflater.from(getContext());
        LinearLayout placeholder = (LinearLayout) certificateView.findViewById(R.id.placeholder);
        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
            ((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_untrusted);
            placeholder.addView(ll);
        }
        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
            ((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_mismatch);
            placeholder.addView(ll);
        }
        if (error.hasError(SslError.SSL_EXPIRED)) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
            ((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_expired);
            placeholder.addView(ll);
        }
        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
            ((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_not_yet_valid);
            placeholder.addView(ll);
        }
        mSSLCertificateOnErrorHandler = handler;
        mSSLCertificateOnErrorView = view;
        mSSLCertificateOnErrorError = error;
        mSSLCertificateOnErrorDialog = new MxAlertDialog.Builder(getContext())
                .setOwnerActivity((Activity) getContext())
                .setTitle(R.string.ssl_certificate).setView(certificateView)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSSLCertificateOnErrorDialog = null;
                        mSSLCertificateOnErrorView = null;
                        mSSLCertificateOnErrorHandler = null;
                        mSSLCertificateOnErrorError = null;
                        // OK does not proceed directly. It sends the error back to this tab's
                        // client, which checks it again and shows the security warning dialog.
                        mWebViewClient.onReceivedSslError(view, handler, error);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.page_info_view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the dialog reference is cleared. The stored view, handler and error
                        // stay, because page info reopens this dialog with them.
                        mSSLCertificateOnErrorDialog = null;
                        showPageInfo(true);
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSSLCertificateOnErrorDialog = null;
                        mSSLCertificateOnErrorView = null;
                        mSSLCertificateOnErrorHandler = null;
                        mSSLCertificateOnErrorError = null;
                    }
                }).create();
        mSSLCertificateOnErrorDialog.show();
    }

    /**
     * Null URL and title are shown as empty text. When opened from the SSL error path, OK, cancel
     * and the certificate button all return to the error certificate dialog. Otherwise, the
     * certificate button opens the valid-certificate dialog.
     */
    private void showPageInfo(final boolean fromShowSSLCertificateOnError) {
        View pageInfoView = LayoutInflater.from(getContext()).inflate(R.layout.page_properties, null);
        String url = getUrl();
        String title = getTitle();
        if (url == null) {
            url = "";
        }
        if (title == null) {
            title = "";
        }
        ((TextView) pageInfoView.findViewById(R.id.page_url)).setText(url);
        ((TextView) pageInfoView.findViewById(R.id.page_title)).setText(title);
        mPageInfoFromShowSSLCertificateOnError = fromShowSSLCertificateOnError;
        MxAlertDialog.Builder builder = new MxAlertDialog.Builder(getContext())
                .setOwnerActivity((Activity) getContext())
                .setTitle(R.string.page_info_dialog_title).setView(pageInfoView)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mPageInfoDialog = null;
                        if (fromShowSSLCertificateOnError) {
                            showSSLCertificateOnError(mSSLCertificateOnErrorView,
                                    mSSLCertificateOnErrorHandler, mSSLCertificateOnErrorError);
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPageInfoDialog = null;
                        if (fromShowSSLCertificateOnError) {
                            showSSLCertificateOnError(mSSLCertificateOnErrorView,
                                    mSSLCertificateOnErrorHandler, mSSLCertificateOnErrorError);
                        }
                        dialog.dismiss();
                    }
                });
        // The certificate button is added only when there is a certificate to show: the stored SSL
        // error, or the current page's certificate.
        if (fromShowSSLCertificateOnError || (mWv != null && mWv.getCertificate() != null)) {
            builder.setNeutralButton(R.string.view_certificate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    mPageInfoDialog = null;
                    if (fromShowSSLCertificateOnError) {
                        showSSLCertificateOnError(mSSLCertificateOnErrorView,
                                mSSLCertificateOnErrorHandler, mSSLCertificateOnErrorError);
                    } else if (mWv.getCertificate() != null) {
                        showSSLCertificate();
                    }
                    dialog.dismiss();
                }
            });
        }
        final MxAlertDialog pageInfoDialog = builder.create();
        final String copyUrl = url;
        // The copy button copies the URL as shown (empty if there was none) and closes the dialog.
        pageInfoView.findViewById(R.id.page_url_copy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPageInfoDialog = null;
                ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(copyUrl);
                pageInfoDialog.dismiss();
            }
        });
        pageInfoDialog.show();
        mPageInfoDialog = pageInfoDialog;
    }

    /**
     * Shows the current page's certificate as valid and returns to page info when closed. Without
     * a WebView or certificate it does nothing.
     */
    private void showSSLCertificate() {
        WebView webView = mWv;
        if (webView == null) {
            return;
        }
        View certificateView = inflateCertificateView(webView.getCertificate());
        if (certificateView == null) {
            return;
        }
        LinearLayout placeholder = (LinearLayout) certificateView.findViewById(R.id.placeholder);
        // With a root argument, inflate attaches the layout to placeholder and returns
        // placeholder, so the success text is found through it.
        LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.ssl_success, placeholder);
        ((TextView) ll.findViewById(R.id.success)).setText(R.string.ssl_certificate_is_valid);
        mSSLCertificateDialog = new MxAlertDialog.Builder(getContext())
                .setOwnerActivity((Activity) getContext())
                .setTitle(R.string.ssl_certificate).setView(certificateView)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSSLCertificateDialog = null;
                        showPageInfo(false);
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSSLCertificateDialog = null;
                        showPageInfo(false);
                    }
                }).create();
        mSSLCertificateDialog.show();
    }

    /**
     * Fills in issued-to and issued-by names and the validity dates. It returns null for a null
     * certificate, and every caller then shows nothing.
     */
    private View inflateCertificateView(SslCertificate certificate) {
        if (certificate == null) {
            return null;
        }
        View certificateView = LayoutInflater.from(getContext()).inflate(R.layout.ssl_certificate, null);
        SslCertificate.DName issuedTo = certificate.getIssuedTo();
        if (issuedTo != null) {
            ((TextView) certificateView.findViewById(R.id.to_common)).setText(issuedTo.getCName());
            ((TextView) certificateView.findViewById(R.id.to_org)).setText(issuedTo.getOName());
            ((TextView) certificateView.findViewById(R.id.to_org_unit)).setText(issuedTo.getUName());
        }
        SslCertificate.DName issuedBy = certificate.getIssuedBy();
        if (issuedBy != null) {
            ((TextView) certificateView.findViewById(R.id.by_common)).setText(issuedBy.getCName());
            ((TextView) certificateView.findViewById(R.id.by_org)).setText(issuedBy.getOName());
            ((TextView) certificateView.findViewById(R.id.by_org_unit)).setText(issuedBy.getUName());
        }
        String issuedOn = reformatCertificateDate(certificate.getValidNotBefore());
        ((TextView) certificateView.findViewById(R.id.issued_on)).setText(issuedOn);
        String expiresOn = reformatCertificateDate(certificate.getValidNotAfter());
        ((TextView) certificateView.findViewById(R.id.expires_on)).setText(expiresOn);
        return certificateView;
    }

    /**
     * Parses with the default DateFormat and reformats with the device's date format. A string
     * that cannot be parsed is returned unchanged, and null becomes an empty string.
     */
    private String reformatCertificateDate(String certificateDate) {
        String reformattedDate = null;
        if (certificateDate != null) {
            Date date = null;
            try {
                date = DateFormat.getInstance().parse(certificateDate);
            } catch (ParseException e) {
            }
            if (date != null) {
                reformattedDate = android.text.format.DateFormat.getDateFormat(getContext()).format(date);
            }
        }
        if (reformattedDate != null) {
            return reformattedDate;
        }
        return certificateDate != null ? certificateDate : "";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // re-create the open dialogs for the new configuration
        if (mPageInfoDialog != null) {
            mPageInfoDialog.dismiss();
            showPageInfo(mPageInfoFromShowSSLCertificateOnError);
        }
        if (mSSLCertificateDialog != null) {
            mSSLCertificateDialog.dismiss();
            showSSLCertificate();
        }
        if (mSSLCertificateOnErrorDialog != null) {
            mSSLCertificateOnErrorDialog.dismiss();
            showSSLCertificateOnError(mSSLCertificateOnErrorView, mSSLCertificateOnErrorHandler,
                    mSSLCertificateOnErrorError);
        }
        if (mHttpAuthDialog != null) {
            String title = mHttpAuthDialogTitle.toString();
            String name = ((TextView) mHttpAuthDialog.findViewById(R.id.username_edit)).getText().toString();
            String password = ((TextView) mHttpAuthDialog.findViewById(R.id.password_edit)).getText().toString();
            int focusId = mHttpAuthDialog.getCurrentFocus().getId();
            mHttpAuthDialog.dismiss();
            showHttpAuthentication(mHttpAuthHandler, mHttpAuthHost, mHttpAuthRealm, title, name, password, focusId);
        }
        if (mContextMenu != null && mContextMenu.isShowing()) {
            mContextMenu.dismiss();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && mWebFindDialogIsShow
                && mWebFindDialog != null) {
            mWebFindDialog.dismiss();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.logInfo("copy", w + " " + h + " " + oldw + " " + oldh);
    }

    /**
     * Every download goes through the confirm dialog. If the WebView has an empty back-forward
     * list, nothing was shown in this tab, so goBack is called. That falls through to the base tab
     * history when the tab is active.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        DownloadInfo.DownloadInfoBuilder infoBuilder = new DownloadInfo.DownloadInfoBuilder();
        infoBuilder.setUrl(url).setUserAgent(userAgent).setContentDisposition(contentDisposition)
                .setMimeType(mimetype).setContentLength(contentLength);
        DownloadConfirmFragment dialog = new DownloadConfirmFragment();
        dialog.setDownloadInfo(infoBuilder.build());
        dialog.showAllowingStateLoss(((FragmentActivity) getActivity()).getSupportFragmentManager(),
                "downlaod_confirm");
        if (mWv != null && mWv.copyBackForwardList().getSize() == 0) {
            goBack();
        }
    }

    /**
     * True when an activity from another package can handle a view intent for this URL and MIME
     * type. A match from this app's own package does not count.
     */
    private boolean checkCanBeDirectView(String url, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = getActivity().getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info != null
                && !getActivity().getComponentName().getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * The base state and the WebView's back-forward state go into the same bundle. restore reads
     * both from it.
     */
    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (mWv != null) {
            mWv.saveState(outState);
        }
    }

    /**
     * The base state is restored first. A WebView is created if needed, and the result is true
     * when the WebView restored a back-forward list (restoreState returns null on failure).
     */
    @Override
    public boolean restore(Bundle savedState) {
        super.restore(savedState);
        checkWebView();
        return mWv.restoreState(savedState) != null;
    }

    /**
     * Wraps the given intents as the chooser's initial choices, titled with the upload prompt.
     */
    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, getActivity().getString(R.string.web_choose_upload));
        return chooser;
    }

    private Intent createOpenableIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        return intent;
    }

    /**
     * Creates the browser-photos folder under the public DCIM directory and records a
     * "<millis>.jpg" path there. The camera writes to it, and onClientViewResult falls back to it.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra("output", Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    private Intent createCamcorderIntent() {
        return new Intent("android.media.action.VIDEO_CAPTURE");
    }

    private Intent createSoundRecorderIntent() {
        return new Intent("android.provider.MediaStore.RECORD_SOUND");
    }

    /**
     * Sets or clears only the fullscreen bit in the window flags. The low-profile or visible UI
     * flag goes to the custom view when one is showing, otherwise to the content view.
     */
    public void setFullscreen(boolean enabled) {
        Logger.logDebug(LOG_TAG, "setFullScreen:" + enabled);
        Window win = getActivity().getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (enabled) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        win.setAttributes(winParams);
    }

    /**
     * A URI is taken only from an OK result that has an intent. The single-URI callback gets that
     * URI or the camera file, then is cleared. Without that callback, a pending file-chooser
     * callback gets the raw result code and intent.
     */
    @Override
    public void onClientViewResult(Intent intent, int resultCode, int requestCode) {
        Uri result = null;
        if (intent != null && resultCode == Activity.RESULT_OK) {
            result = intent.getData();
        }
        if (mUploadMessage != null) {
            Uri uri = result == null ? Uri.fromFile(new File(mCameraFilePath)) : result;
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        } else if (!WebFileChooser.getInstance().isCallbackEmpty()) {
            WebFileChooser.getInstance().onActivityResult(resultCode, intent);
        }
    }

    /**
     * Does nothing when the tab is inactive or no custom view is showing. Fullscreen is turned off
     * first. Then the holder is removed from the decor view, the WebView is told the view is
     * hidden, and the saved orientation is restored.
     */
    private void hideCustomView() {
        Logger.logInfo(LOG_TAG, "hideCustomView()");
        if (!isActive() || mCustomView == null) {
            return;
        }
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
        mIsVideoViewOnSurface = false;
        if (decor != null) {
            try {
                decor.removeView(mFullscreenContainer);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        mFullscreenContainer = null;
        mCustomView = null;
        try {
            mCustomViewCallback.onCustomViewHidden();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        getActivity().setRequestedOrientation(mOriginalOrientation);
    }

    /**
     * Creates the holder lazily with double-checked locking on the holder class. Because
     * hideCustomView sets the field to null, each fullscreen show gets a new holder.
     */
    public FrameLayout getFullScreenHolder(Context context) {
        if (mFullscreenContainer == null) {
            synchronized (FullScreenHolder.class) {
                if (mFullscreenContainer == null) {
                    mFullscreenContainer = new FullScreenHolder(context, this);
                }
            }
        }
        return mFullscreenContainer;
    }

    /**
     * Bus subscriber. Null events are ignored, and any skin change repaints through changeSkin.
     */
    @Subscribe
    public void onSkinEvent(SkinEvent event) {
        if (event != null) {
            Logger.logInfo(LOG_TAG, new Gson().toJson(event));
            changeSkin(event.mSkinType);
        }
    }

    /**
     * Does nothing without a WebView. Otherwise it resumes timers, applies the skin background to
     * both views, and injects the night or daytime script chosen by the current setting. Both
     * views are then invalidated.
     */
    public void changeSkin(String skinType) {
        Logger.logInfo(LOG_TAG, getLoadingProgress() + "changeSkin: " + skinType + " night:"
                + BrowserSettings.getInstance().isNightSkin() + " " + getUrl());
        if (mWv != null) {
            mWv.resumeTimers();
            setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
            mWv.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
            if (BrowserSettings.getInstance().isNightSkin()) {
                JsFactory.getInstance().loadJsByObjectKey(mWv, "nightmode");
            } else {
                JsFactory.getInstance().loadJsByObjectKey(mWv, "daytimemode");
            }
            mWv.invalidate();
            invalidate();
        }
    }

    @Subscribe
    public void onAutoFillGetUserPasswordEvent(AutoFillGetUserPassword event) {
        // Only the active tab with a WebView runs the fill script, using its own current URL.
        if (event != null && mWv != null && isActive()) {
            Logger.logInfo(LOG_TAG, "onAutoFillGetUserPasswordEvent:" + event.url + " " + mWv.getUrl());
            AutoFillManager.getInstance().runFillScript(mWv, mWv.getUrl());
        }
    }

    /**
     * Full screen container for custom (video) views; the back key leaves full screen.
     */
    static class FullScreenHolder extends FrameLayout {
        /**
         * Holds the tab weakly, so a holder attached to the decor view does not keep a destroyed
         * tab reachable.
         */
        WeakReference<MxWebClientView> mClientViewRef = null;

        public FullScreenHolder(Context ctx, MxWebClientView clientView) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
            mClientViewRef = new WeakReference<MxWebClientView>(clientView);
        }

        /**
         * Consumes every touch that reaches the holder, so touches do not fall through to the page
         * below the fullscreen video.
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Only the first back key press closes fullscreen. All back events, repeats and
            // releases included, are consumed so the activity does not also handle back.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (mClientViewRef.get() != null) {
                        mClientViewRef.get().hideCustomView();
                    }
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Forwards page progress, title, icon, popup, dialog, storage, geolocation, fullscreen-video
     * and file-chooser events from the WebView to this tab.
     */
    class MxWebChromeClient extends WebChromeClient {
        private static final String WEBVIEW_DEBUG_LOGTAG = "MxWebViewDebug";

        @Override
        @DebugLog
        public void onProgressChanged(WebView view, int newProgress) {
            // Stores progress for the tab. At 100 the night script is injected again when the
            // night skin is on, then listeners are told.
            mLoadingProgress = newProgress;
            Logger.logInfo(LOG_TAG, "onProgressChanged " + newProgress);
            if (newProgress == 100) {
                if (BrowserSettings.getInstance().isNightSkin()) {
                    JsFactory.getInstance().loadJsByObjectKey(mWv, "nightmode");
                }
            }
            notifyUpdateProgress(newProgress);
        }

        @Override
        @DebugLog
        public void onReceivedTitle(WebView view, String title) {
            String strippedTitle = BrowserNavigator.stripInvalidChars(title);
            Logger.logInfo(LOG_TAG, "onReceivedTitle");

            boolean isBackground = !isActive();
            mReceiveTitle = true;
            getClientViewListener().onTitleChanged(MxWebClientView.this, strippedTitle, isBackground);
            Logger.logInfo(LOG_TAG, "title:" + strippedTitle);
            if (!GhostModeState.getInstance().traceless) {
                HistoryManager.getInstance().addHistory(strippedTitle, view.getUrl());
            }
            if (!isBackground) {
                updateToolbarStatus();
            }
            if (BrowserSettings.getInstance().isNightSkin()) {
                JsFactory.getInstance().loadJsByObjectKey(mWv, "nightmode");
            }
        }

        @Override
        @DebugLog
        public void onReceivedIcon(WebView view, Bitmap icon) {
            Logger.logInfo(LOG_TAG, "onReceivedIcon");
            boolean isBackground = !isActive();
            getClientViewListener().onFaviconChanged(MxWebClientView.this, icon, isBackground);
        }

        @Override
        @DebugLog
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {

            boolean isBackground = !isActive();
            Logger.logInfo(LOG_TAG, "touch icon " + url + " precomposed=" + precomposed + " background=" + isBackground);
        }

        @Override
        @DebugLog
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console output goes to the log, and returning true keeps the WebView from
            // logging it again.
            Logger.logInfo(WEBVIEW_DEBUG_LOGTAG,
                    "[" + cm.messageLevel() + ":CONSOLE" + "(" + cm.lineNumber() + ")]" + " \""
                            + cm.message() + "\", source: " + cm.sourceId());
            return true;
        }

        @Override
        @DebugLog
        public boolean onCreateWindow(final WebView view, boolean dialog, boolean userGesture,
                Message resultMsg) {
            Logger.logInfo(LOG_TAG, "onCreateWindow WebView=" + view + ",url=" + view.getUrl()
                    + ",url2=" + view.getOriginalUrl() + ";dialog=" + dialog + ";userGesture="
                    + userGesture + ";resultMsg=" + resultMsg);

            // Only popups opened by a user gesture are allowed. They open in a plain WebView, not
            // a pooled one, which carries a fixed id and is added as a child of this tab. Its
            // client loads every navigation inside itself. Returning false refuses the popup.
            if (userGesture) {

                final WebView newView = new WebView(view.getContext());
                newView.setId(R.id.app_add_cb);

                WebSettings settings = newView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportMultipleWindows(true);
                newView.setWebChromeClient(this);
                newView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                        Logger.logError(LOG_TAG, "createDialog.url=" + url);
                        newView.loadUrl(url);
                        return true;
                    }

                });
                // Handing the new view over through the transport and sending resultMsg is what
                // connects the popup to the page's window.open call.
                WebView.WebViewTransport ts = (WebView.WebViewTransport) resultMsg.obj;
                addView(newView);
                ts.setWebView(newView);
                resultMsg.sendToTarget();
                return true;
            }
            return false;
        }

        @Override
        @DebugLog
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);

            Logger.logInfo(LOG_TAG, "onCreateWindow.closeWindows");
            // Finds the popup by the fixed id given in onCreateWindow, removes it and destroys it.
            View webView = findViewById(R.id.app_add_cb);
            if (webView != null) {
                removeView(webView);
                ((WebView) webView).destroy();
            }
        }

        @Override
        @DebugLog
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The alert text is shown as a toast and confirmed at once. Returning true keeps the
            // WebView from showing its own dialog, so the script continues without waiting.
            ToastManager.getInstance().show(message);
            result.confirm();
            return true;
        }

        /**
         * 网页脚本Js Prompt事件的监听
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                final JsPromptResult result) {
            // Logs the prompt, then leaves it to the default WebChromeClient handling.
            Logger.logInfo(LOG_TAG, "onJsPrompt " + url + " " + message + " default:Value"
                    + defaultValue);
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * 网页脚本Js Confirm事件的监听
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Logger.logInfo(LOG_TAG, "onJsConfirm " + url + " " + message + " default:Value");

            // OK confirms. The neutral button and a back-key cancel both cancel. Because dismiss
            // does not fire the cancel listener, the result is resolved exactly once on each path.
            MxAlertDialog.Builder b = new MxAlertDialog.Builder(view.getContext());
            b.setOwnerActivity((Activity) view.getContext());
            b.setTitle(String.format(Locale.ENGLISH, AppContext.getString(R.string.web_js_confirm), url))
                    .setMessage(message)
                    .setPositiveButton(AppContext.getString(R.string.common_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm();
                                    dialog.dismiss();
                                }
                            }).setNeutralButton(AppContext.getString(R.string.common_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            result.cancel();
                            dialog.dismiss();
                        }
                    });
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                    dialog.dismiss();
                }

            });
            MxAlertDialog dialog = b.create();
            dialog.show();
            return true;
        }

        @Override
        @DebugLog
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            Logger.logInfo(LOG_TAG, "onExceededDatabaseQuota database: " + databaseIdentifier);
            // Storage quota decisions are delegated to the handler from ghost-mode state.
            GhostModeState.getInstance().getQuotaHandler().onExceededDatabaseQuota(url, databaseIdentifier,
                    currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
        }

        @Override
        @DebugLog
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
                WebStorage.QuotaUpdater callback) {
            Logger.logInfo(LOG_TAG, "onReachedMaxAppCacheSize");
            GhostModeState.getInstance().getQuotaHandler().onReachedMaxAppCacheSize(requiredStorage, quota,
                    callback);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The permission prompt is shown as a dialog, and the callback is answered from there.
            GeoPermissionDialogs.getInstance().createDialog(getActivity(), origin, callback).show();
        }

        @Override
        @DebugLog
        public void onGeolocationPermissionsHidePrompt() {
            Logger.logInfo(LOG_TAG, "onGeolocationPermissionsHidePrompt");
        }

        @Override
        @DebugLog
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Logger.logInfo(LOG_TAG, "onShowCustomView");
            // Passes the activity's current orientation to the three-argument version.
            onShowCustomView(view, getActivity().getRequestedOrientation(), callback);

        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation,
                WebChromeClient.CustomViewCallback callback) {
            // Inactive tabs do not show fullscreen video. While one custom view is already shown,
            // the new one is refused at once by telling its callback it is hidden.
            if (!isActive()) {
                return;
            }
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {

                Logger.logInfo(LOG_TAG, "onShowCustomView: " + view.getClass().getName());
                Logger.logInfo(LOG_TAG, "working thread = " + Thread.currentThread().getName());

                // Reports a stats event when the video's focused child is a SurfaceView or the
                // named fullscreen class.
                if (view instanceof FrameLayout) {
                    View focusedChild = ((FrameLayout) view).getFocusedChild();
                    if (focusedChild != null) {

                        if (focusedChild instanceof SurfaceView
                                || focusedChild.getClass().getName()
                                .equals("android.webkit.HTML5VideoFullScreen")) {

                            Logger.logError(LOG_TAG, "focusedChild:"
                                    + focusedChild.getClass().getName());

                            Map<String, String> data = new HashMap<String, String>();
                            data.put("className", focusedChild.getClass().getName());
                            data.put("url", MxWebClientView.this.getUrl());
                            data.put("title", MxWebClientView.this.getTitle());
                            data.put("sdk", AppConfig.getInstance().SDK_VER + "");
                            StatsReporter.report("event_h5", data);
                        }
                    }

                }

                // The orientation is saved before landscape is forced so hideCustomView can
                // restore it. mCustomView is set before setFullscreen, which applies its UI flags
                // to that view.
                mOriginalOrientation = getActivity().getRequestedOrientation();
                FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();

                mFullscreenContainer = getFullScreenHolder(getActivity());
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
                mCustomView = view;
                setFullscreen(true);
                mCustomViewCallback = callback;
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mIsVideoViewOnSurface = true;

            }
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.web_list_down_start);
        }

        @Override
        public View getVideoLoadingProgressView() {
            return LayoutInflater.from(MxWebClientView.this.getContext()).inflate(
                    R.layout.web_video_loading_progress, null);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> mUploadMessage,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // The parameter hides the field of the same name. This multi-file path goes through
            // WebFileChooser, which later gets the result through onClientViewResult.
            WebFileChooser.getInstance().setActivity(getActivity());
            WebFileChooser.getInstance().showFileChooser(mFragment, mUploadMessage, fileChooserParams);
            return true;
        }
    }

    /**
     * Carries the WebView hit test as context-menu info. The private constructor means only this
     * class creates it, and the casts in the menu callbacks rely on that.
     */
    public static class HitTestContextInfo implements ContextMenu.ContextMenuInfo {
        public WebView.HitTestResult hitTestResult;

        private HitTestContextInfo() {
        }
    }


    /**
     * Tracks page loading, routes link navigation, and handles HTTP auth, SSL errors and form
     * resubmission for this tab.
     */
    class BrowserWebViewClient extends WebViewClient {

        /**
         * The pending pair for a shown resubmission dialog. Both are non-null while the dialog is
         * up and are cleared when either message is sent.
         */
        private Message cancelMessage;
        private Message resubmitMessage;

        @Override
        @DebugLog
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Logger.logInfo(LOG_TAG, "shouldOverrideUrlLoading url=" + url + " back="
                    + view.canGoBack() + ",isRedirect=" + mIsRedirect + ",receiveTitle="
                    + mReceiveTitle);

            // URLs with the first scheme always stay in the WebView. An http(s) URL also stays
            // while a load is still running or before any title arrives. Otherwise the listener
            // decides. For example, a link tapped after load and title goes to the listener, while
            // a redirect during loading does not.
            if (url.startsWith("ucweb:") || (url.startsWith("http") && (mIsRedirect || !mReceiveTitle))) {
                return false;
            } else {
                return getClientViewListener().shouldOverrideUrl(MxWebClientView.this, url);
            }

        }

        @Override
        @DebugLog
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Resets per-load state: redirect flag on, no title yet, progress at 0, snapshot
            // pending. It also records the URL as the tab URL before notifying listeners.
            Logger.logInfo(LOG_TAG, "onPageStarted " + String.format("url=%s;PageLoadCost =", url));
            DebugTool.startCostTimer("open_url_cost_time");
            mIsRedirect = true;
            mReceiveTitle = false;
            mUrl = url;
            mLoadingProgress = 0;
            mNeedUpdateSnapshot = true;
            notifyLoadStart();

            if (GuideManager.getInstance().shouldShowGuide()) {
                GuideManager.getInstance().showGuide(getActivity());
            }
            // Pages under this one host prefix get the wide viewport turned off.
            if (url.startsWith("http://bbs.flyme.cn")) {
                view.getSettings().setUseWideViewPort(false);
            }
        }

        @Override
        @DebugLog
        public void onPageFinished(WebView view, String url) {
            // Marks the load complete, injects all scripts and fills forms. On phones it takes a
            // snapshot once for each started load, 500 ms later, after the page has had time to
            // draw.
            Logger.logInfo(LOG_TAG, "onPageFinished " + url);
            mLoadingProgress = 100;
            mIsRedirect = false;
            notifyLoadFinish();
            DebugTool.stopCostTimer("open_url_cost_time");
            if (view != null) {

                JsFactory.getInstance().loadAllJs(view);
                AutoFillManager.getInstance().fillForm(view);

                if (mNeedUpdateSnapshot && AppConfig.getInstance().isPhone()) {
                    mNeedUpdateSnapshot = false;
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logInfo(LOG_TAG, "update snapshot start");
                            MultiWindowPage.getInstance().updateSnapshot(MxWebClientView.this);
                            Logger.logInfo(LOG_TAG, "update snapshot end");
                        }
                    }, 500);
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @DebugLog
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Reports every history URL change along with whether this tab is in the background.
            getClientViewListener().onUrlChanged(MxWebClientView.this, url, !isActive());
        }

        @Override
        @DebugLog
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                                              final String host, final String realm) {
            // Get the authentication info from the handler if it
            // can be used.
            String username = null;
            // Stored credentials are reused only when the handler allows it and the store returns
            // exactly a username and password. With one missing, the user is asked (active tab) or
            // the request is cancelled.
            String password = null;
            boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

            if (reuseHttpAuthUsernamePassword && view != null) {
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                if (credentials != null && credentials.length == 2) {
                    username = credentials[0];
                    password = credentials[1];
                }
            }
            if (username != null && password != null) {
                handler.proceed(username, password);
            } else {
                if (isActive()) {
                    showHttpAuthentication(handler, host, realm, null, null, null, 0);
                } else {
                    // Cancel the request if the tab is no
                    // longer foreground.
                    handler.cancel();
                }
            }
        }

        private boolean isSslErrorSameHost(WebView view, SslError error) {
            // True when the current page is https and the error belongs to its host
            String viewUrl = view.getUrl();
            boolean isSslErrorSameHost = false;
            if (viewUrl == null || viewUrl.startsWith("https")) {
                if (viewUrl != null) {
                    Uri uri = Uri.parse(viewUrl);
                    Uri uri2 = Uri.parse(error.getUrl());
                    if (uri.getHost().equals(uri2.getHost())) {
                        isSslErrorSameHost = true;
                    }
                }
            }
            return isSslErrorSameHost;
        }

        @Override
        @DebugLog
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                       final SslError error) {
            boolean isSslErrorSameHost = isSslErrorSameHost(view, error);
            Logger.logInfo(LOG_TAG, "flag=" + isSslErrorSameHost + "url=" + view.getOriginalUrl()
                    + ",url2=" + view.getUrl() + "onReceiverSSLError error" + error);
            // Errors in background tabs, or from other hosts than the page, are cancelled without
            // a prompt.
            if (!isActive() || !isSslErrorSameHost) {
                handler.cancel();
                return;
            }
            // With security warnings enabled, one row is shown for each error flag. Continue
            // proceeds, the certificate button opens the error certificate dialog, and cancel or
            // back cancels. With warnings disabled, the request is cancelled.
            if (GhostModeState.getInstance().showSecurityWarnings) {
                LayoutInflater factory = LayoutInflater.from(MxWebClientView.this.getContext());
                final View warningsView = factory.inflate(R.layout.ssl_warnings, null);
                LinearLayout placeholder = (LinearLayout) warningsView
                        .findViewById(R.id.placeholder);
                if (error.hasError(SslError.SSL_UNTRUSTED)) {
                    LinearLayout ll = (LinearLayout) factory
                            .inflate(R.layout.ssl_warning, null);
                    TextView warningType = (TextView) ll.findViewById(R.id.warning);
                    warningType.setText(R.string.ssl_untrusted);
                    placeholder.addView(ll);
                }
                if (error.hasError(SslError.SSL_IDMISMATCH)) {
                    LinearLayout ll = (LinearLayout) factory
                            .inflate(R.layout.ssl_warning, null);
                    TextView warningType = (TextView) ll.findViewById(R.id.warning);
                    warningType.setText(R.string.ssl_mismatch);
                    placeholder.addView(ll);
                }
                if (error.hasError(SslError.SSL_EXPIRED)) {
                    LinearLayout ll = (LinearLayout) factory
                            .inflate(R.layout.ssl_warning, null);
                    TextView warningType = (TextView) ll.findViewById(R.id.warning);
                    warningType.setText(R.string.ssl_expired);
                    placeholder.addView(ll);
                }
                if (error.hasError(SslError.SSL_NOTYETVALID)) {
                    LinearLayout ll = (LinearLayout) factory
                            .inflate(R.layout.ssl_warning, null);
                    TextView warningType = (TextView) ll.findViewById(R.id.warning);
                    warningType.setText(R.string.ssl_not_yet_valid);
                    placeholder.addView(ll);
                }

                new MxAlertDialog.Builder(MxWebClientView.this.getContext())
                        .setOwnerActivity((Activity) MxWebClientView.this.getContext())
                        .setTitle(R.string.security_warning).setView(warningsView)
                        .setPositiveButton(R.string.ssl_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.proceed();
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton(R.string.view_certificate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showSSLCertificateOnError(view, handler, error);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.cancel();
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                handler.cancel();
                            }
                        }).create().show();
            } else {
                handler.cancel();
            }
        }

        @Override
        @DebugLog
        public void onFormResubmission(WebView view, final Message dontResend,
                                       final Message resend) {
            // Background tabs never resend. A second request while the dialog is open is answered
            // with its own don't-resend message. Each button sends one stored message and clears
            // both.
            if (!isActive()) {
                dontResend.sendToTarget();
                return;
            }
            if (cancelMessage != null) {
                // ignore the second resubmit request while the dialog is still
                // on the screen.
                Logger.logWarn(LOG_TAG,
                        "onFormResubmission should not be called again "
                                + "while dialog is still up");
                dontResend.sendToTarget();
                return;
            }
            cancelMessage = dontResend;
            resubmitMessage = resend;
            new MxAlertDialog.Builder(getContext())
                    .setOwnerActivity((Activity) MxWebClientView.this.getContext())
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.browserFormResubmitMessage)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (resubmitMessage != null) {
                                resubmitMessage.sendToTarget();
                                resubmitMessage = null;
                                cancelMessage = null;
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelMessage != null) {
                                cancelMessage.sendToTarget();
                                resubmitMessage = null;
                                cancelMessage = null;
                            }
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (cancelMessage != null) {
                                cancelMessage.sendToTarget();
                                resubmitMessage = null;
                                cancelMessage = null;
                            }

                        }

                    }).create().show();
        }

        @Override
        @DebugLog
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged. No error page or notification comes from here.
            Logger.logDebug(LOG_TAG, "onReceivedError(); \n" + "view = " + view.toString() + "\n"
                    + "errorCode = " + errorCode + "\n" + "description = " + description + "\n"
                    + "failingUrl = " + failingUrl);
        }

    }

}
