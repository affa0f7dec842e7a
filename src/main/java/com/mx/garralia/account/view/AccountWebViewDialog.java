/*
 * Shows a dialog with a WebView for one page chosen by the button id passed in: a third-party
 * login page, whose provider depends on whether the system language contains zh, or the
 * registration agreement. buildPage fixes the title and URL at construction, and onCreate builds
 * the toolbar and progress bar, then loads the URL through LocalServer.rewrite. When interception
 * is on, navigation to the account callback scheme is parsed for sns parameters and handed to
 * AccountManager.loginWithSns. The dialog registers itself as the account callback, so the login
 * result reaches onLoginResult, which notifies the SnsLoginListener.
 */
package com.mx.garralia.account.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.dataurl.LocalServer;
import com.mx.brisarex.utils.Logger;

public class AccountWebViewDialog extends MxDialog implements AccountCallbacks.AccountCallback {
    private static final String LOG_CAT = "AccountWebViewDialog";
    private static final String REGITSTER_AGREEMENT_COM = "https://my.browser-intl.example/convention.html";
    private static final String REGITSTER_AGREEMENT_CN = "https://my.browser-cn.example/convention.html";
    private static final String LOGIN_SNS_URL_COM = "https://sns.user.browser-intl.example/v1/request_token?command=";
    private static final String LOGIN_SNS_URL_CN = "https://sns.user.browser-cn.example/v1/request_token?command=";
    private static final String QQ_WEIBO_TOKEN = "QQWeiBoRequestTokenV2";
    private static final String SINA_WEIBO_TOKEN = "SinaWeiBoRequestToken";
    private static final String TWITTER_TOKEN = "TwitterRequestToken";
    private static final String FACEBOOK_TOKEN = "FacebookRequestToken";
    /**
     * Appended after the token command; its callback points at the ACCOUNT_CALLBACK_URL scheme
     * that setupWebView watches for.
     */
    private static final String SNS_CALLBACK =
            "&callback=mx://account/oauth.php&from=mxadoridphone";

    private static final String ACCOUNT_CALLBACK_URL = "mx://account";
    private static final String SNS_KEY = "sns_key";
    private static final String SNS_ID = "sns_id";
    private static final String SNS_TYPE = "sns_type";
    private static final String SNS_NICKNAME = "nickname";
    private static final String SNS_ACCOUNT = "account";

    private MxToolBar toolBar;

    private WebPage page;
    private WebView webView;
    /**
     * Taken from the autoDismiss constructor argument; only when true does
     * shouldOverrideUrlLoading parse callback URLs.
     */
    private boolean interceptSnsCallback;
    private ProgressBar progressBar;

    private SnsLoginListener snsLoginListener;

    @Override
    public void onLoginProgress(int event) {}

    @Override
    public void onLoginError(int errorCode) {}

    /**
     * A result of 0 notifies the listener and -1 shows a toast; other values do nothing.
     */
    @Override
    public void onLoginResult(int result) {
        if (result == 0) {
            if (snsLoginListener != null) {
                snsLoginListener.onSnsLoginSuccess();
            }
        } else if (result == -1) {
            ToastManager.getInstance().show("login failed");
        }
    }

    public void setSnsLoginListener(SnsLoginListener listener) {
        this.snsLoginListener = listener;
    }

    public interface SnsLoginListener {
        void onSnsLoginSuccess();
    }


    public static class WebPage {
        String title;
        String url;
    }

    public AccountWebViewDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * buildPage gives null for an id it does not handle, and initViews reads page.title, so only
     * the three handled ids can be passed here.
     */
    public AccountWebViewDialog(Context context, int buttonId, boolean autoDismiss) {
        this(context, R.style.MxAccountDialogStyle);
        page = buildPage(buttonId);
        this.interceptSnsCallback = autoDismiss;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_webview_layout);

        initViews();

        // Makes the result of loginWithSns reach onLoginResult.
        AccountManager.getInstance().setAccountCallback(this);
    }

    private void initViews() {
        toolBar = (MxToolBar) findViewById(R.id.toolbar);
        toolBar.getTitleView().setTextColor(getContext().getResources().getColor(R.color.common_text_black_dark));
        toolBar.setBackgroundColor(getContext().getResources().getColor(R.color.common_app_bg));
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toolBar.setTitle(page.title);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setMax(100);

        logPageInfo();

        webView = (WebView) findViewById(R.id.webview);
        setupWebView();

        webView.loadUrl(LocalServer.rewrite(page.url));
    }

    private void logPageInfo() {
        if (page != null) {
            Logger.logDebug(LOG_CAT, "title =" + page.title + " snsUrl=" + page.url);
        }
    }

    /**
     * Login URLs are built as base plus token command plus SNS_CALLBACK, with the base and
     * provider chosen by whether the system language contains zh; the agreement keeps one title
     * and only switches URL.
     */
    private WebPage buildPage(int id) {
        WebPage webPage = new WebPage();
        if (id == R.id.sns_qq_or_twitter) {
            if (AppConfig.getSystemLanguage().contains("zh")) {
                webPage.title = resolveString(R.string.account_3rd_party_login_with_qq);
                webPage.url = LOGIN_SNS_URL_CN + QQ_WEIBO_TOKEN + SNS_CALLBACK;
            } else {
                webPage.title = resolveString(R.string.account_3rd_party_login_with_twitter);
                webPage.url = LOGIN_SNS_URL_COM + TWITTER_TOKEN + SNS_CALLBACK;
            }

        } else if (id == R.id.sns_sina_or_facebook) {
            if (AppConfig.getSystemLanguage().contains("zh")) {
                webPage.title = resolveString(R.string.account_3rd_party_login_with_sina);
                webPage.url = LOGIN_SNS_URL_CN + SINA_WEIBO_TOKEN + SNS_CALLBACK;
            } else {
                webPage.title = resolveString(R.string.account_3rd_party_login_with_facebook);
                webPage.url = LOGIN_SNS_URL_COM + FACEBOOK_TOKEN + SNS_CALLBACK;
            }

        } else if (id == R.id.user_agreement_id) {
            webPage.title = resolveString(R.string.account_register_checkbox);
            if (AppConfig.getSystemLanguage().contains("zh")) {
                webPage.url = REGITSTER_AGREEMENT_CN;
            } else {
                webPage.url = REGITSTER_AGREEMENT_COM;
            }
        } else {
            webPage = null;
        }
        return webPage;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A page starting at the callback scheme is stopped right away, so nothing is
                // loaded from it.
                if (url.startsWith(ACCOUNT_CALLBACK_URL)) {
                    webView.stopLoading();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logDebug(LOG_CAT, "url = " + url);
                if (interceptSnsCallback && url.startsWith(ACCOUNT_CALLBACK_URL)) {
                    handleSnsCallback(url);
                    return false;
                }
                view.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                Logger.logDebug(LOG_CAT, "progress = " + newProgress);

                // The bar hides at 100 and shows again below 100, so it reappears for each new
                // page load.
                if (newProgress == 100 && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }

                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    /**
     * Nothing happens without sns_id, and a toast is shown without type or key. Account and
     * nickname may be null and are passed on as they are.
     */
    private void handleSnsCallback(String url) {
        String snsId = extractParam(url, SNS_ID);
        if (TextUtils.isEmpty(snsId)) {
            return;
        }

        String snsType = extractParam(url, SNS_TYPE);
        String snsKey = extractParam(url, SNS_KEY);
        String account = extractParam(url, SNS_ACCOUNT);
        String nickname = extractParam(url, SNS_NICKNAME);

        if (TextUtils.isEmpty(snsType) || TextUtils.isEmpty(snsKey)) {
            ToastManager.getInstance().show(R.string.account_sns_login_params_invaid);
            return;
        }
        AccountManager.getInstance().loginWithSns(snsId, snsType, snsKey, account, nickname);
    }

    private String resolveString(int id) {
        return getContext().getString(id);
    }

    /**
     * Returns the text after the first "key=" up to the next & or the end, or null if the key is
     * absent. For example, for "...?sns_id=42&sns_type=t" and key sns_id, the end lands on the &,
     * giving "42". The value is returned as it appears in the URL.
     */
    private String extractParam(String url, String key) {
        String value = null;
        if (!TextUtils.isEmpty(url)) {
            String target = key + "=";
            int begin = url.indexOf(target);
            if (-1 != begin) {
                int end = url.indexOf('&', begin + target.length());
                if (-1 == end) {
                    value = url.substring(begin + target.length());
                } else {
                    value = url.substring(begin + target.length(), end);
                }
            }
        }
        return value;
    }

}
