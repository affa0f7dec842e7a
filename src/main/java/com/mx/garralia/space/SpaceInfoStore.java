package com.mx.garralia.space;

import android.content.Context;
import android.content.SharedPreferences;

import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.utils.AppContext;

/**
 * The last computed {@link SpaceInfo} of each user, kept in preferences.
 */
public class SpaceInfoStore {
    private static final String PREFS_NAME = "mx_space_info";

    private static SharedPreferences prefs() {
        return AppContext.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String userKey() {
        return AccountManager.getInstance().getUserId() + "_";
    }

    /** The stored info of the signed-in user, or null when none is stored. */
    public static SpaceInfo getSpaceInfo() {
        SharedPreferences p = prefs();
        String key = userKey();
        if (!p.contains(key + "state")) {
            return null;
        }
        return new SpaceInfo(p.getLong(key + "used", 0), p.getLong(key + "total", 0),
                p.getInt(key + "state", SpaceInfo.STATE_INVALID));
    }

    public static void saveSpaceInfo(SpaceInfo info) {
        String key = userKey();
        prefs().edit().putLong(key + "used", info.usedSpace).putLong(key + "total", info.totalSpace)
                .putInt(key + "state", info.state).apply();
    }

    /** Forgets the signed-in user's info, so the next read computes it again. */
    public static void clear() {
        String key = userKey();
        prefs().edit().remove(key + "used").remove(key + "total").remove(key + "state").apply();
    }
}
