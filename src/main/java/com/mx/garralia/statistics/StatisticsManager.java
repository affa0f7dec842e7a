/*
 * Records and reads usage timestamps in preferences through a lazily created singleton; setContext
 * must come first, because both methods reach preferences through the stored context. Times are
 * stored as whole seconds since the epoch.
 */
package com.mx.garralia.statistics;

import android.content.Context;

import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

public class StatisticsManager {

    private static StatisticsManager instance = null;

    private static final String PREF_USER_LOGOUT_TIME_LAST_PREFIX = "user_logout_time_last_";

    private static final String PREF_LAUNCH_TIME_LAST = "launch_time_last";

    private static final String LOG_TAG = "MxStatisticsManager";

    private Context context;

    private StatisticsManager() {
    }

    public static StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void recordLaunchTime() {
        PreferenceUtils.putLong(context, PREF_LAUNCH_TIME_LAST, System.currentTimeMillis() / 1000);
    }

    /**
     * Returns the stored value -1 when uid has no logout time. Otherwise it treats the stored
     * value as seconds and converts the elapsed gap to whole days by integer division. For
     * example, a gap of 200000 seconds gives 200000/86400 = 2.
     */
    public int getUserLastLogoutTimeGapDays(String uid) {
        int days = -1;

        long userLastLogoutTime = PreferenceUtils.getPreferences(context).getLong(PREF_USER_LOGOUT_TIME_LAST_PREFIX + uid, -1);

        if (userLastLogoutTime > 0) {
            days = (int) (System.currentTimeMillis() /1000 - userLastLogoutTime);
        } else {
            days = (int) userLastLogoutTime;
        }
        Logger.logDebug(LOG_TAG, "getUserLastLogoutTimeGapDays, gap = " + days + "gap days = " + Math.floor(days/(24*60*60)));
        if (days > 0) {
            days = (int) Math.floor(days/(24*60*60));
        }
        return days;
    }
}
