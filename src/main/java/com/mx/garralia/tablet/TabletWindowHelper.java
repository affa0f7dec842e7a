/*
 * Static helpers that size dialog windows and tablet content from the shorter screen side, so the
 * results are the same in portrait and landscape.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.mx.garralia.R;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;

public class TabletWindowHelper {
    /**
     * Height is the shorter side minus one screen margin on each side, e.g. a 1200x1920 screen
     * with a 40 px margin gives 1120; width comes from activity_dialog_width and the window is
     * centered.
     */
    public static void applyDialogSize(Window window) {
        Point p = BitmapUtils.getScreenSize(window.getContext());
        int s = p.x < p.y ? p.x : p.y;
        int h = s - BitmapUtils.getScreenMargin(window.getContext()) * 2;
        applyWindowLayout(window, window.getContext().getResources().getDimensionPixelSize(R.dimen.activity_dialog_width), h, Gravity.CENTER);
    }

    public static void applyWindowLayout(Window window, int width, int height, int gravity) {
        // Edits the attributes object in place; a height of 0 or less keeps the existing height.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        if(height > 0) {
            params.height = height;
        }
        params.gravity = gravity;
    }

    public static int getTabletContentWidth(Context context) {
        // Shorter screen side minus tablet_home_margin on each side.
        Point p = BitmapUtils.getScreenSize(context);
        int s = p.x < p.y ? p.x : p.y;
        return s - AppContext.getDimensionPixelSize(R.dimen.tablet_home_margin) * 2;
    }
}
