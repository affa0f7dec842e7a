package com.mx.brisarex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Routes the WebView's HTTP and HTTPS traffic through a proxy.
 * <p>
 * The WebView reads the proxy from the JVM proxy properties and listens for the system's proxy
 * change broadcast with a receiver registered in the application context. The properties are
 * set, and that receiver is handed a proxy change intent naming the new proxy, so that pages
 * loaded afterwards use it.
 */
public class WebViewProxyUtils {
    private static final String TAG = "WebViewProxyUtils";
    /** Extra of the proxy change broadcast that holds the ProxyInfo (Proxy.EXTRA_PROXY_INFO). */
    private static final String EXTRA_PROXY_INFO = "android.intent.extra.PROXY_INFO";

    /**
     * @return true when the proxy was set and every registered proxy listener was told
     */
    public static boolean setProxy(WebView webView, String host, int port) {
        String portText = String.valueOf(port);
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", portText);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", portText);
        Context appContext = webView.getContext().getApplicationContext();
        try {
            Field loadedApkField = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(appContext);
            Field receiversField = loadedApk.getClass().getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            Map<?, ?> receivers = (Map<?, ?>) receiversField.get(loadedApk);
            int notified = 0;
            for (Object perContext : receivers.values()) {
                for (Object receiver : ((Map<?, ?>) perContext).keySet()) {
                    if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.putExtra(EXTRA_PROXY_INFO, ProxyInfo.buildDirectProxy(host, port));
                        }
                        ((BroadcastReceiver) receiver).onReceive(appContext, intent);
                        notified++;
                    }
                }
            }
            Logger.logDebug(TAG, "setProxy " + host + ":" + port + ", listeners notified: " + notified);
            return true;
        } catch (Exception e) {
            Logger.logError(TAG, "setProxy " + host + ":" + port + " failed: " + e);
            return false;
        }
    }
}
