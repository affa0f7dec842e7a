package com.mx.brisarex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Showing, hiding and querying the soft keyboard.
 */
public class InputMethodUtils {

    /**
     * Hides the soft keyboard from the window that holds the view.
     */
    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = getManager(view.getContext());
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view and shows the soft keyboard for it. The request is posted to the view,
     * so it also works for a view that is not attached to its window yet.
     */
    public static void showSoftInput(final View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = getManager(view.getContext());
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Shows the soft keyboard without a focused text view (e.g. for an editor inside a web
     * view).
     */
    public static void forceShowSoftInput() {
        InputMethodManager imm = getManager(AppContext.getAppContext());
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * True when the activity's window does not resize or pan for the soft keyboard.
     */
    public static boolean isSoftInputAdjustNothing(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        int mode = activity.getWindow().getAttributes().softInputMode;
        return (mode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    }

    /**
     * True when the soft keyboard covers the activity's window: more than a quarter of the
     * window height is outside its visible frame.
     */
    public static boolean isSoftInputShown(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        View root = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int covered = root.getHeight() - visible.bottom;
        return covered > root.getHeight() / 4;
    }

    private static InputMethodManager getManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
