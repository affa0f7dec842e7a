/*
 * Saves a stack of folder ids per user in shared preferences as one comma-separated string, with
 * the top of the stack first. It also checks whether the recorded top folder still exists in the
 * current database and is not in the trash. Saving drains the given stack, because stackToString
 * pops every element. A separate boolean, keyed by the string form of the current database object
 * and true by default, records whether a depth record is required; hasRecordedDepth sets it to
 * true when the stored top folder is stale.
 */
package com.mx.garralia.note.utils;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteTrashDao;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.PreferenceUtils;

import java.util.Stack;

/**
 * 笔记多层级文件夹路径记录器。
 */
public class NoteFolderDepthStore {
    /**
     * Ids are joined with this token, so an id that contains a comma would split into two entries
     * when loaded.
     */
    private static final String GAP_TOKEN = ",";

    public static void saveFolderDepthStack(Stack<String> stack, String uid) {
        // The caller's stack is emptied by this call.
        String pendingFolderDepthValue = stackToString(stack);
        String uidpendingFolderDepthKey = "note_last_multi_layer_folder_depth" + uid;
        PreferenceUtils.putString(AppContext.getAppContext(), uidpendingFolderDepthKey, pendingFolderDepthValue);
    }

    public static Stack<String> loadFolderDepthStack(String uid) {
        String folderDepthStr = "";
        String uidpendingFolderDepthKey = "note_last_multi_layer_folder_depth" + uid;
        folderDepthStr = PreferenceUtils.getPreferences(AppContext.getAppContext()).getString(uidpendingFolderDepthKey, "");
        // Returns null instead of an empty stack when nothing is stored.
        return !TextUtils.isEmpty(folderDepthStr) ? stringToStack(folderDepthStr) : null;
    }

    public static boolean hasPendingFolderDepth() {
        String uid = AccountManager.getInstance().getUserId();
        Stack<String> pendingFolderDepth = loadStackForKey("note_last_multi_layer_folder_depth", uid);
        // True only when a stored stack exists and its top id is missing from the database or is
        // in the trash.
        return isStackStale(pendingFolderDepth);
    }

    private static boolean isStackStale(Stack<String> stack) {
        if (stack != null && !stack.isEmpty()) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
            String id = stack.peek();
            return !NoteDao.noteExists(db, id) || NoteTrashDao.isInTrash(id);
        }
        return false;
    }

    public static boolean hasRecordedDepth() {
        String uid = AccountManager.getInstance().getUserId();
        Stack<String> recordedFolderDepth = loadStackForKey("note_last_multi_layer_folder_depth", uid);
        boolean result = false;
        boolean isStackStale = isStackStale(recordedFolderDepth);
        // Checking has a side effect: a stale stack sets the first-enter flag to true.
        if (isStackStale) {
            setFirstEnterRecordRequired(true);
        }
        if (recordedFolderDepth != null && !recordedFolderDepth.isEmpty()) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
            String id = recordedFolderDepth.peek();
            // The result is true only for a stored top id that exists and is not in the trash.
            if (NoteDao.noteExists(db, id) && !isStackStale) {
                result = true;
            }
        }

        return result;
    }

    public static void clearFolderDepthStack(String uid) {
        String uidpendingFolderDepthKey = "note_last_multi_layer_folder_depth" + uid;
        // An empty string is stored, which loadFolderDepthStack reads back as null.
        PreferenceUtils.putString(AppContext.getAppContext(), uidpendingFolderDepthKey, "");
    }

    public static boolean isFirstEnterRecordRequired() {
        String dbId = String.valueOf(BrowserDatabase.getInstance().getCurrentDatabase());
        String uidpendingFolderDepthKey = "note_first_enter_fragment_require_depth_record" + dbId;
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(uidpendingFolderDepthKey, true);
    }

    public static void setFirstEnterRecordRequired(boolean value) {
        String dbId = String.valueOf(BrowserDatabase.getInstance().getCurrentDatabase());
        String uidpendingFolderDepthKey = "note_first_enter_fragment_require_depth_record" + dbId;
        PreferenceUtils.putBoolean(AppContext.getAppContext(), uidpendingFolderDepthKey, value);
    }

    private static Stack<String> loadStackForKey(String key, String uid) {
        String uidpendingFolderDepthKey = key + uid;
        String folderDepthStr = PreferenceUtils.getPreferences(AppContext.getAppContext()).getString(uidpendingFolderDepthKey, "");
        return stringToStack(folderDepthStr);
    }

    static String stackToString(Stack<String> stack) {
        StringBuilder sb = new StringBuilder();
        String res = "";
        if (stack != null && stack.size() > 0) {
            // Elements are written from the top down with a trailing comma, so pushing a, b, c
            // gives "c,b,a,".
            while (!stack.empty()) {
                sb.append(stack.pop()).append(GAP_TOKEN);
            }
            res = sb.toString();
        }
        return res;
    }

    static Stack<String> stringToStack(String stackStr) {
        Stack<String> stack = null;
        if (!TextUtils.isEmpty(stackStr)) {
            // String.split drops trailing empty strings, so "c,b,a," gives three entries and a
            // string made only of commas gives none, which returns null.
            String[] stackStrArray = stackStr.split(GAP_TOKEN);
            if (stackStrArray.length > 0) {
                stack = new Stack<>();
                // Entries are pushed in reverse so the first entry ends on top: "c,b,a," becomes a
                // stack whose peek is c, matching the order before saving.
                for (int i = stackStrArray.length - 1; i >= 0; i--) {
                    stack.push(stackStrArray[i]);
                }
            }
        }
        return stack;
    }
}
