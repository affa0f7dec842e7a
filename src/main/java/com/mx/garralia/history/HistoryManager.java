/*
 * Singleton front end for browsing history that runs history database work on BackgroundExecutor.
 * openHistoryPage starts HistoryActivity and, on the first open of a calendar day, reports how
 * many records the most recent earlier day has and removes expired records. Adding and clearing
 * happen off the calling thread, while queryHistory runs on the caller's thread.
 */
package com.mx.garralia.history;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.history.HistoryDatabase.HistoryItem;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryManager {
    public static final int HISTORY_MODULE_ID = 0x1000;
    public static final String HISTORY_MODULE_TITLE = AppContext.getString(R.string.view_title_history);

    private static final String LOGTAG = HistoryManager.class.getSimpleName();

    public static final String PREF_KEY_LAST_OPEN_HISTORYPAGE_TIME = "last_open_historypage_time";

    /**
     * The holder class is loaded only on the first getInstance call, and class initialisation
     * creates the single instance once.
     */
    private static class  SingletonHolder {
        static HistoryManager instance = new HistoryManager();
    }

    public static HistoryManager getInstance() {
        return SingletonHolder.instance;
    }

    private HistoryManager() {
    }


    public void openHistoryPage(Context context) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), HistoryActivity.class);
        context.startActivity(intent);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // -1 stands for "never opened"; the current time is stored before the check, so
                // later opens on the same day skip the daily work.
                long lastOpenTime = PreferenceUtils.getPreferences(context).getLong(PREF_KEY_LAST_OPEN_HISTORYPAGE_TIME, -1);
                PreferenceUtils.putLong(context, PREF_KEY_LAST_OPEN_HISTORYPAGE_TIME, System.currentTimeMillis());

                // The daily work runs on the first open ever, or when the previous open was on an
                // earlier calendar day.
                if (lastOpenTime == -1 || com.mx.brisarex.utils.DateUtils.getStartOfDay(lastOpenTime) < DateUtils.getStartOfDay(System.currentTimeMillis())) {
                    reportPreviousDayCount();

                    HistoryDatabase.removeExpired();
                }
            }
        });
    }

    /**
     * A record missing either its title or its url is dropped; the insert runs off the calling
     * thread.
     */
    public void addHistory(final String title, final String url) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            return;
        }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HistoryDatabase.addRecord(url, title);
            }
        });
    }

    public void clearHistory() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Deletes every row of the history table in the background; callers get no notice
                // when it finishes.
                SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                db.execSQL("Delete From history");
            }
        });
    }

    public ArrayList<HistoryItem> queryHistory(String keyword) {
        Logger.logInfo(LOGTAG, "queryHistory:" + keyword);

        return HistoryDatabase.queryByKeyword(keyword);
    }

    /**
     * Even when called from a background task, it posts its own task to the executor.
     */
    private void reportPreviousDayCount() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Cursor cHistory = HistoryDatabase.queryAll();
                if (cHistory == null)
                    return;

                int historyCount = cHistory.getCount();
                if (historyCount <= 0) {
                    cHistory.close();
                    return;
                }

                cHistory.close();

                Cursor cDeskTop = HistoryDatabase.queryDefault();
                int desktopCount = 0;
                if (cDeskTop != null) {
                    desktopCount = cDeskTop.getCount();
                    cDeskTop.close();
                }

                // Nothing is reported unless queryAll returns more records than queryDefault does.
                int diff = historyCount - desktopCount;
                if (diff <= 0)
                    return;

                //向前最多找30次
                long previousDay = 1000 * 60 * 60 * 24;

                int count = 0;
                int date = 0;

                // The first window runs from the start of yesterday to the start of today; each
                // pass moves both ends back one day.
                long now = DateUtils.getStartOfDay(DateUtils.getCurrentTime());
                long end = now;
                now -= previousDay;

                // Walks back day by day until a day with records is found; if every day is empty,
                // date reaches 31 after the 31st query and the loop stops.
                do {
                    Cursor cPrevious = HistoryDatabase.queryBetween(now, end);
                    if (cPrevious != null) {
                        // If the cursor is null, count keeps its last value, which is 0 until a
                        // day with records is found.
                        count = cPrevious.getCount();
                        cPrevious.close();
                    }

                    end = now;
                    now -= previousDay;

                    date += 1;
                }
                while (count == 0 && date <= 30);

                HashMap<String, String> data = new HashMap<>();
                // Reports the record count of the most recent earlier day that has any, or 0 when
                // none was found.
                data.put("count", count + "");

                Logger.logInfo(LOGTAG, count + "");
                StatsReporter.report("history_previous_count", data);
            }
        });
    }
}
