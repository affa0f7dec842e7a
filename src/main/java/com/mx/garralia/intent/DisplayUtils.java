/*
 * Caches the screen's pixel width and height in static fields on first use and answers long-side
 * and short-side queries from that cache. It also reads the status bar height from the decor
 * view's visible frame.
 */
package com.mx.garralia.intent;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class DisplayUtils
{
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    /**
     * Overwrites the cache; the getters only call this while a cached value is still zero, so
     * later size changes need an explicit call here.
     */
    public static void initScreenSize(Activity activity)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
    public static int getScreenLongSide(Activity activity)
    {
        if (screenHeight == 0)
        {
            initScreenSize(activity);
        }
        // For a 1080 by 1920 display this returns 1920 whatever the orientation was when the size
        // was cached.
        return screenHeight > screenWidth ? screenHeight : screenWidth;
    }

    public static int getScreenShortSide(Activity activity)
    {
        if (screenWidth == 0)
        {
            initScreenSize(activity);
        }
        return screenWidth < screenHeight ? screenWidth : screenHeight;
    }

    public static int getStatusBarHeight(Activity context)
    {
        Rect frame = new Rect();
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        // The top of the visible display frame is the space above the app's window, taken here as
        // the status bar height.
        return frame.top;
    }

}
