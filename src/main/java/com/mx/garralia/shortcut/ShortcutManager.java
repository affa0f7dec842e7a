/*
 * Adds home-screen shortcuts for the search page and the applications page through a single shared
 * instance. Each add first checks whether ShortcutHelper already finds the shortcut and whether a
 * preference flag records it as added. Only when neither is true does it create the shortcut and
 * set the flag, so each shortcut is added at most once while that flag holds. What
 * setShortcutAdded stores depends on the static enabled field.
 */
package com.mx.garralia.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.PreferenceUtils;

public class ShortcutManager {

    private static final String TAG = "ShortcutManager";
    private static final ShortcutManager instance = new ShortcutManager();

    private ShortcutManager() {

    }

    public static ShortcutManager getInstance() {
        return instance;
    }

    public void addSearchPageShortcut(Context context, boolean showMsg) {
        String title = context.getResources().getString(R.string.search);
        Intent intent = createSearchIntent(context);

        // The shortcut is skipped if either the launcher reports it or the stored flag is true. A
        // cleared flag alone does not re-add a shortcut that already exists.
        if (!ShortcutHelper.hasShortcut(context, title, intent)
                && !isShortcutAdded(context, "search_page_isadded")) {
            ShortcutHelper.addShortcut(context, intent, title, false,
                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.search_launcher_icon));
            setShortcutAdded(context, "search_page_isadded");
        } else {
            // The search variant shows the "already exists" toast only when the caller asks for
            // it.
            if (showMsg)
                ToastManager.getInstance().show(context.getString(R.string.shortcut_exist_message));
        }
    }

    private static Intent createSearchIntent(Context context) {
        // The intent uses a custom action and an explicit class, so it always opens
        // MxBrowserActivity.
        Intent intent = new Intent("action_open_search_page");
        intent.setClass(context, MxBrowserActivity.class);
        return intent;
    }

    public void addAppsPageShortcut(Context context) {
        String title = context.getResources().getString(R.string.quick_dial_app_title);
        Intent intent = createAppsIntent(context);

        if (!ShortcutHelper.hasShortcut(context, title, intent)
                && !isShortcutAdded(context, "appplus_page_isadded")) {
            ShortcutHelper.addShortcut(context, intent, title, false,
                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.applications_launcher_icon));
            setShortcutAdded(context, "appplus_page_isadded");

        } else {
            // Unlike the search variant, the apps variant always shows the toast when it skips
            // adding.
            ToastManager.getInstance().show(context.getString(R.string.shortcut_exist_message));
        }
    }

    private static Intent createAppsIntent(Context context) {

        Intent intent = new Intent("action_open_applications_page");
        // setFlags replaces any existing flags, leaving only FLAG_ACTIVITY_CLEAR_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    private boolean isShortcutAdded(Context context, String keyName) {
        SharedPreferences preferences = getPreferences(context);
        // A missing key reads as false, meaning the shortcut was never added.
        return preferences.getBoolean(keyName, false);
    }

    public void setShortcutAdded(Context context, String keyName) {
        // This stores the negation of enabled. With the default value false it writes true. With
        // enabled set to true it writes false, which lets a later add run again.
        PreferenceUtils.putBoolean(context, keyName, enabled == false);
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceUtils.getPreferences(context);
    }

    /**
     * This public mutable static is read only by setShortcutAdded.
     */
    public static boolean enabled = false;
}
