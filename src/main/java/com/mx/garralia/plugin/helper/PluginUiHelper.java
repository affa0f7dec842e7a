package com.mx.garralia.plugin.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mx.garralia.R;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * The title and icon a plug-in is listed with: those of its entry in the account centre or in
 * settings.
 */
public class PluginUiHelper {

    public static String getTitle(PluginInfo plugin, Context context) {
        if (PluginConstants.MAIL_PLUGIN_ID.equals(plugin.id)) {
            return context.getString(R.string.account_fakemail);
        }
        return context.getString(R.string.pref_ad_block);
    }

    public static Drawable getIcon(PluginInfo plugin) {
        if (PluginConstants.MAIL_PLUGIN_ID.equals(plugin.id)) {
            return SkinLoader.getInstance().getDrawable(R.drawable.max_browse_menu_icon_bbyx);
        }
        return SkinLoader.getInstance().getDrawable(R.drawable.plugin_icon_adblock);
    }
}
