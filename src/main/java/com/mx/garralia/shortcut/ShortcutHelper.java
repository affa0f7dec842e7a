package com.mx.garralia.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.List;

/**
 * Launcher shortcuts of the browser: pinned through the system shortcut service where the launcher
 * supports it, otherwise with the launcher's install-shortcut broadcast. A shortcut's id is made
 * from its title.
 */
public class ShortcutHelper {
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private static String shortcutId(String title) {
        return "shortcut_" + title;
    }

    /**
     * Whether a shortcut with this title is pinned. Launchers before Android 7.1 cannot be asked,
     * so there the answer is no.
     */
    public static boolean hasShortcut(Context context, String title, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return isPinned(context, shortcutId(title));
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static boolean isPinned(Context context, String id) {
        android.content.pm.ShortcutManager manager = context.getSystemService(android.content.pm.ShortcutManager.class);
        if (manager == null) {
            return false;
        }
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        for (ShortcutInfo info : pinned) {
            if (id.equals(info.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the launcher to add a shortcut that starts the intent.
     */
    public static void addShortcut(Context context, Intent intent, String title, boolean duplicate, Bitmap icon) {
        if (intent.getAction() == null) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requestPin(context, intent, title, icon)) {
            return;
        }
        Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        install.putExtra("duplicate", duplicate);
        if (icon != null) {
            install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        }
        context.sendBroadcast(install);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static boolean requestPin(Context context, Intent intent, String title, Bitmap icon) {
        android.content.pm.ShortcutManager manager = context.getSystemService(android.content.pm.ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            return false;
        }
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcutId(title))
                .setShortLabel(title)
                .setIntent(intent);
        if (icon != null) {
            builder.setIcon(Icon.createWithBitmap(icon));
        }
        return manager.requestPinShortcut(builder.build(), null);
    }
}
