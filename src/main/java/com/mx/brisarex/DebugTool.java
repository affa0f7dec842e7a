/*
 * Debug helpers that act only when MxCore.isDebug is set: stack-trace printing, WebView remote
 * debugging, and a millisecond cost timer keyed by a string. startCostTimer stores a start time in
 * the shared costTimes map. stopCostTimer reads that time, removes it and logs the elapsed time,
 * so each stop must use the same key as its start.
 */
package com.mx.brisarex;

import android.os.Build;
import android.webkit.WebView;

import com.mx.brisarex.utils.Logger;

import java.util.HashMap;

/**
 * 调试用的工具类，可以进行一些异常打印，或者其他调试信息 DebugTool.startCostTimer( "verifyPassword:"+hashid );
 * doVerify(); DebugTool.stopCostTimer( "verifyPassword:"+hashid );
 */
public class DebugTool {

    private static final String LOGTAG = "DebugTool";

    private static final String TAG_COSTTIME_ = "cost_time";

    /**
     * Start times in milliseconds, keyed by the caller's label. A second start with the same key
     * overwrites the first.
     */
    public static HashMap<String, Long> costTimes = new HashMap<String, Long>();

    public static String getThreadInfo() {
        return "ThreadInfo=" + Thread.currentThread().toString();
    }

    public static void printException(Throwable e) {
        if (isDebugEnabled()) {
            e.printStackTrace();
        }
    }

    public static boolean isDebugEnabled() {
        return MxCore.isDebug;
    }

    public static void enableWebViewDebugging(WebView webView) {
        // setWebContentsDebuggingEnabled exists only from KITKAT on. It is a static, process-wide
        // switch, so the webView argument itself is not touched.
        if (DebugTool.isDebugEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public static void startCostTimer(String key) {
        if (!isDebugEnabled())
            return;

        long startTime = System.currentTimeMillis();
        costTimes.put(key, startTime);
    }

    public static void stopCostTimer(String key) {
        if (!isDebugEnabled())
            return;

        long stopTime = System.currentTimeMillis();
        long startTime = 0;

        Long start = costTimes.get(key);
        // A stop with no matching start, or a second stop for the same key, finds no entry and
        // logs nothing. For example, a start at 1000 and a stop at 1250 log 250 (ms).
        if (start != null) {
            startTime = start.longValue();
            long costTime = stopTime - startTime;
            costTimes.remove(key);

            Logger.logDebug(TAG_COSTTIME_, key + "$>>>>>>>>>>>>>>" + costTime + " (ms)");
        }
    }

}
