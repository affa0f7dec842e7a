/*
 * Opens MxBrowserActivity for a URL and offers helpers that run work or post bus events on the UI
 * thread of whichever activity ForegroundActivityTracker reports as in front. Each launcher passes
 * the URL through stripInvalidChars before storing it as the "url" extra. The share and outside
 * variants also set an "appid" extra. The helpers keep no state of their own: every call looks up
 * the foreground activity afresh, and when none is reported the runnable or event is dropped
 * without notice.
 */
package com.mx.garralia.intent;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.core.Interface.WebViewHost;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.worker.BackgroundExecutor;

public class BrowserNavigator {

    /**
     * Uses the given activity as the launch context, or the tracked foreground activity when null
     * is passed.
     */
    public static void startBrowser(String url, Activity activity) {
        if (activity == null)
            activity = ForegroundActivityTracker.getInstance().getActivity();

        Intent intent = new Intent(activity, MxBrowserActivity.class);
        intent.putExtra("url", stripInvalidChars(url));
        activity.startActivity(intent);
    }

    public static void startShareBrowser(String url, Activity activity) {
        if (activity == null)
            activity = ForegroundActivityTracker.getInstance().getActivity();

        Intent intent = new Intent(activity, MxBrowserActivity.class);
        intent.putExtra("appid","com.mx.garralia.share");
        intent.putExtra("url", stripInvalidChars(url));
        activity.startActivity(intent);
    }

    /**
     * Takes no activity, unlike the two launchers above, and returns without launching when no
     * foreground activity is tracked.
     */
    public static void startOutsideBrowser(String url) {
        Activity activity = ForegroundActivityTracker.getInstance().getActivity();
        if(activity == null)
            return;
        Intent intent = new Intent(activity, MxBrowserActivity.class);
        intent.putExtra("appid",
                "com.mx.garralia.outside");
        intent.putExtra("url", stripInvalidChars(url));
        activity.startActivity(intent);
    }

    public static void runOnUiThread(Runnable action) {
        Activity activity = ForegroundActivityTracker.getInstance().getActivity();
        if (activity != null)
            activity.runOnUiThread(action);
    }

    /**
     * Posts the event on the MxBusProvider bus from the UI thread, so it is posted there rather
     * than on the calling thread.
     */
    public static void postEventOnUi(final Object event) {
        Activity activity = ForegroundActivityTracker.getInstance().getActivity();

        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    MxBusProvider.getInstance().post(event);
                }
            });
    }

    /**
     * Waits on BackgroundExecutor, then looks up the foreground activity when the delay ends
     * rather than when scheduling, so the event goes to whatever activity is in front at that
     * time. Exceptions and NoClassDefFoundError raised inside the task are printed and swallowed.
     */
    public static void postEventDelayed(long milliseconds, final Object event) {
        BackgroundExecutor.getInstance().executeDelayed(new Runnable(){

            @Override
            public void run()
            {
                try
                {
                    Activity activity = ForegroundActivityTracker.getInstance().getActivity();

                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                MxBusProvider.getInstance().post(event);
                            }
                        });

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                catch(NoClassDefFoundError e){
                    e.printStackTrace();
                }
            }
        },milliseconds);

    }

    /**
     * Delays through the decor view's handler, so the action is posted to that activity's window;
     * nothing is posted when no activity is in front.
     */
    public static void postDelayedToUiThread(Runnable action, long milliseconds) {
        Activity activity = ForegroundActivityTracker.getInstance().getActivity();
        if (activity != null)
            activity.getWindow().getDecorView().postDelayed(action, milliseconds);
    }

    public static void postToUiThread(Runnable action) {
        Activity activity = ForegroundActivityTracker.getInstance().getActivity();
        if (activity != null)
            activity.runOnUiThread(action);
    }

    // drops U+FFFC, '\n' and U+3000
    public static String stripInvalidChars(String text) {
        if (TextUtils.isEmpty(text))
            return text;
        char[] chars = text.toCharArray();
        String tempStr = "";
        // Each char is compared by its binary string form; for example '\n' is 10, whose binary
        // string is "1010", so it is skipped, while every other char is appended. Null or empty
        // input is returned unchanged by the check above.
        for (int i = 0; i < chars.length; i++) {
            String temp = Integer.toBinaryString(chars[i]);
            if (!temp.equals("1111111111111100") && !temp.equals("1010") && !temp.equals("11000000000000"))
                tempStr += chars[i];
        }
        return tempStr;
    }

    /**
     * Returns null when no activity is available or the activity does not implement WebViewHost.
     */
    public static WebView getWebView(Activity activity) {
        if (activity == null)
            activity = ForegroundActivityTracker.getInstance().getActivity();
        if (activity != null && activity instanceof WebViewHost) {
            return WebViewHost.class.cast(activity).getWebView();
        }
        return null;
    }
}
