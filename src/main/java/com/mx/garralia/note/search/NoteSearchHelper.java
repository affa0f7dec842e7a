/*
 * Static helpers for note search: opening the result page with a keyword, a persisted flag that
 * marks search data as changed, and keyword history. The history is kept as one comma-joined
 * string under a single preference key. History writes run on the background executor, while
 * loadSearchHistory reads synchronously on the caller's thread.
 */
package com.mx.garralia.note.search;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.mx.garralia.core.Interface.BackStackListener;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

public class NoteSearchHelper {
    private static final String TAG = "NoteSearchHelper";
    private static final String SEARCH_DATA_HAS_CHANGED = "search_data_has_changed";

    public static void startSearch(Activity activity, String text) {
        Bundle bundle = new Bundle();
        // The activity must implement BackStackListener; any other activity makes this cast throw
        // ClassCastException.
        bundle.putString(NoteSearchResultFragment.KEY_SEARCH_KEYWORD, text);
        ((BackStackListener) activity).openPage(NoteActivity.PAGE_SEARCH_RESULT, bundle);
    }

    public static boolean hasSearchDataChanged() {
        // Reads false until setSearchDataChanged(true) has been stored.
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(SEARCH_DATA_HAS_CHANGED, false);
    }

    public static void setSearchDataChanged(boolean isChanged) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), SEARCH_DATA_HAS_CHANGED, isChanged);
    }

    public static void addSearchHistory(final Context context, final String text) {
        // Empty text is ignored. Otherwise the keyword is prepended without a duplicate check, so
        // stored "b,a" plus "c" becomes "c,b,a".
        if (!TextUtils.isEmpty(text)) {
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String historyList = readHistoryString(context);
                    String newHistory;
                    if (!TextUtils.isEmpty(historyList)) {
                        newHistory = text + "," + historyList;
                    } else {
                        newHistory = text;
                    }
                    PreferenceUtils.putString(context, "note_search_history_list", newHistory);
                }
            });
        }
    }

    public static void saveSearchHistory(final Context context, final List<String> list) {
        // Replaces the whole stored string with the list joined in its order; the joining itself
        // happens later on the background thread.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String historyList = joinHistory(list);
                PreferenceUtils.putString(context, "note_search_history_list", historyList);
            }
        });
    }

    public static List<String> loadSearchHistory(Context context) {
        // Returns null when nothing is stored or the context is null, so callers must handle a
        // null list.
        return parseHistory(readHistoryString(context));
    }

    private static String readHistoryString(Context context) {
        if (null != context) {
            SharedPreferences preferences = PreferenceUtils.getPreferences(context);
            return preferences.getString("note_search_history_list", null);
        }
        return null;
    }

    //根据","分割字符串
    private static List<String> parseHistory(String historyList) {
        if (!TextUtils.isEmpty(historyList)) {
            // For example, "c,b,a" yields [c, b, a].
            String[] strings = historyList.split(",");
            if (null != strings && strings.length > 0) {
                List<String> list = new ArrayList();
                for (int i = 0; i < strings.length; i++) {
                    list.add(strings[i]);
                }
                return list;
            }
        }
        return null;
    }

    /**
     * Empty or null entries are skipped, so [a, "", b] joins to "a,b"; a null list gives an empty
     * string.
     */
    private static String joinHistory(List<String> list) {
        StringBuilder stringBuilder = new StringBuilder();
        if (null != list) {
            for (int i = 0; i < list.size(); i++) {
                if (!TextUtils.isEmpty(list.get(i))) {
                    // A comma goes before every non-empty entry except the first one written.
                    if (stringBuilder.length() != 0) {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append(list.get(i));
                }
            }
            return stringBuilder.toString();
        } else
            return "";
    }
}
