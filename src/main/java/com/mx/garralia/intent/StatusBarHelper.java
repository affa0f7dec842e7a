package com.mx.garralia.intent;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * Colours the status bar: with the current skin's status bar colour, or with a given colour.
 */
public class StatusBarHelper {

    /** Gives the window the current skin's status bar colour, with dark icons on light colours. */
    public static void applyToWindow(Window window) {
        if (window == null) {
            return;
        }
        int color = SkinLoader.getInstance().getColor(R.color.status_bar_color);
        applyColor(window, color, isLight(color));
    }

    /** Gives the activity's status bar this colour; lightBar asks for dark icons. */
    public static void setStatusBarColor(Activity activity, int color, boolean lightBar) {
        applyColor(activity.getWindow(), color, lightBar);
    }

    private static void applyColor(Window window, int color, boolean lightBar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (lightBar) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    private static boolean isLight(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.7;
    }
}
