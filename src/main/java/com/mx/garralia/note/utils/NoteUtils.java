/*
 * Helpers for the notes feature, all static, that share per-account state through preferences and
 * the database. The preference keys are built from the current user id plus a fixed suffix, so
 * each account keeps its own load, quota and error flags. Reads and writes of note content and
 * uploads are posted to the background executor, and their listeners are notified through
 * MainThreadRunner. The same helpers serve WebView note pages: they serve local or asset images,
 * queue downloads for missing ones, and build script and page urls for the editor.
 */
package com.mx.garralia.note.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteContentDao;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.db.NoteStateDao;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.note.NoteItem;
import com.mx.garralia.note.note.callback.MainThreadRunner;
import com.mx.garralia.note.note.callback.OperationListener;
import com.mx.garralia.note.note.callback.OperationResult;
import com.mx.garralia.note.note.callback.SyncOperationResult;
import com.mx.garralia.note.sync.NoteMerger;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.sync.UploadResult;
import com.mx.garralia.intent.WebViewUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NoteUtils {
    private static final String LOG_TAG = "NoteUtils";
    /**
     * Prefix only: the current user id is appended, so the loaded flag is tracked per account.
     */
    private static final String NOTE_DATA_HAS_LOADED = "load_data_has_loaded_";

    /**
     * Skips every note whose status is not 0 and places each kept item one level below itemLevel;
     * for example itemLevel 0 gives items at level 1. An empty list returns an empty list.
     */
    public static List<NoteItem> wrapNotes(List<Note> noteList, int itemLevel) {
        List<NoteItem> items = new ArrayList<NoteItem>();
        for (int i = 0; i < noteList.size(); i++) {
            Note note = noteList.get(i);
            if (note.status == 0) {
                NoteItem item = new NoteItem(note);
                item.setLevel(itemLevel + 1);
                items.add(item);
            }
        }
        return items;
    }

    public static boolean hasNoteContent(Note note) {
        return (note != null && !TextUtils.isEmpty(note.content));
    }

    /**
     * Read back by resolveParentNote when a note in a system folder has no usable parent.
     */
    public static void saveTrashLastParentId(String id) {
        PreferenceUtils.getPreferences(AppContext.getAppContext()).edit().putString("trash_last_parent_id", id).apply();
    }

    public static boolean isDataLoaded() {
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(NOTE_DATA_HAS_LOADED
                + AccountManager.getInstance().getUserId(), false);
    }

    public static void setDataLoaded(boolean dataLoaded) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), NOTE_DATA_HAS_LOADED
                + AccountManager.getInstance().getUserId(), dataLoaded);
    }

    /**
     * A null note does nothing and the callback is never called. Otherwise the callback always
     * receives a successful result, whether or not the database call changed anything.
     */
    public static void saveNoteContent(Note note,
            final boolean isSave, final OperationListener callback) {
        if (note != null) {
            final Note myNote = note;
            BackgroundExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                    String userId = AccountManager.getInstance().getUserId();
                    if (isSave) {
                        // The DAO is called only when the note has no content in memory, and its
                        // return value becomes the note's content.
                        if (!hasNoteContent(myNote)) {
                            myNote.content = NoteContentDao.saveContent(db, myNote, false);
                            if (!TextUtils.isEmpty(myNote.content)) {
                            }
                        }

                    } else if (hasNoteContent(myNote)) {
                        // Content is cleared in memory only after the DAO reports the row was
                        // deleted, so the note and the database stay in step on failure.
                        if (NoteContentDao.deleteContent(db, myNote, userId)) {
                            myNote.content = "";
                        }
                    }

                    MainThreadRunner.notifyListener(callback, new OperationResult(true));
                }
            });
        }
    }

    /**
     * The checks run in this order: an editState of 1 always needs a sync, even for a locked note
     * or version 0; a lock or version 0 then rules it out.
     */
    public static boolean needsSync(Note note, String userId) {
        if (note.editState == 1) {
            return true;
        }
        if (note.lockState == 1 || note.version == 0) {
            return false;
        }
        // Keeps only the lowest bit of syncFlags and writes it back to the note, so this check
        // changes the caller's object.
        note.syncFlags = (byte) (note.syncFlags & 1);
        if (note.syncFlags != 0) {
            return false;
        }
        if (NoteContentManager.getInstance().hasPendingContent(userId, note.id)) {
            return false;
        }
        return true;
    }

    /**
     * The database and the online account are read on the calling thread before the work is
     * posted, so the upload uses the account that was current at call time.
     */
    public static void syncNoteToServer(final Note note, final OperationListener callback) {
        final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        final AccountInfo accountInfo = AccountManager.getInstance().getOnlineUser();
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                NoteSync noteSync = new NoteSync(db, accountInfo);
                NoteMerger merger = new NoteMerger(noteSync, db, accountInfo.uid);
                UploadResult result = merger.upload(note, true);
                boolean uploadSuccess = result.isSuccess();
                // The finish type is 1 for a successful upload and 3 for a failed one; listeners
                // tell the outcome from it.
                int syncFinishType = (!uploadSuccess) ? 3 : 1;
                SyncOperationResult uploadOperationResult = new SyncOperationResult(uploadSuccess, result);
                uploadOperationResult.setFinishType(syncFinishType);
                MainThreadRunner.notifyListener(callback, uploadOperationResult);
            }
        });
    }

    /**
     * A null return lets the WebView load the url itself. Only urls containing "mx5_assets" or
     * "MXRES" are answered here.
     */
    public static WebResourceResponse interceptRequest(String url, String referer) {
        Logger.logDebug(LOG_TAG, "shouldInterceptRequest:" + url + "thread:"
                + Thread.currentThread());
        WebResourceResponse webResourceResponse = null;
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("mx5_assets")) {
                webResourceResponse = WebViewUtils.getAssetImageResponse(url);
            } else if (url.contains("MXRES")) {
                String id = NoteImageManager.getInstance().extractResourceId(url);
                Logger.logDebug(LOG_TAG, "resId:" + id);
                if (!TextUtils.isEmpty(id)) {
                    String localImg = NoteImageManager.getInstance().getImagePath(id);
                    // A null response means no readable local file for this resource id.
                    webResourceResponse = loadLocalImage(localImg);
                    // A download is queued only when the image is missing and the url begins with
                    // "http"; meanwhile the page gets the bundled loading gif. If opening the gif
                    // fails, null is returned.
                    if (webResourceResponse == null && url.indexOf("http") == 0) {
                        DatabaseMigrator.ImageTask task = new DatabaseMigrator.ImageTask();
                        task.referer = referer;
                        task.userId = AccountManager.getInstance().getUserId();
                        task.url = url;
                        NoteImageDownloader.getInstance().queueImageDownload(task);

                        try {
                            InputStream open = AppContext.getAppContext().getAssets().open("images/loading.gif");
                            webResourceResponse = new WebResourceResponse("image/gif", "UTF-8", open);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Also reached when the local image was found, and when it is missing but
                        // the url does not start with "http".
                        DatabaseMigrator.checkImage(id, referer, AccountManager.getInstance().getUserId());
                    }
                }
            }
        }

        return webResourceResponse;
    }

    /**
     * Returns null for an empty path or a file that does not exist. Every file is served as
     * "image/png", whatever its real format.
     */
    private static WebResourceResponse loadLocalImage(String localFile) {
        WebResourceResponse response = null;
        if (!TextUtils.isEmpty(localFile)) {
            File file = new File(localFile);
            if (file.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                response = new WebResourceResponse("image/png", "UTF-8", fis);
            }
        }

        return response;
    }

    /**
     * Rewrites the src of every img whose src attribute equals imgSrc exactly. Both values are
     * inserted between double quotes in the script, with backslashes and double quotes escaped.
     */
    public static String buildImageScript(String imgSrc, String newSrc) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; for example a"b becomes a\"b.
        imgSrc = imgSrc.replace("\\", "\\\\").replace("\"", "\\\"");
        newSrc = newSrc.replace("\\", "\\\\").replace("\"", "\\\"");
        return String
                .format("javascript:(function(){"
                        + "var objs = document.getElementsByTagName(\"img\"); "
                        + "for(var i=0;i<objs.length;i++) " + " {"
                        + "    var imgSrc = objs[i].getAttribute(\"src\");"
                        + "  if(imgSrc == \"%s\"){" + "     objs[i].setAttribute(\"src\", \"%s\");"
                        + "}" + "}})()", imgSrc, newSrc);
    }

    /**
     * Only a parent that is a system folder is replaced. For the 00000002 folder the note's lid is
     * used if that note exists. Any other system folder, or a missing lid note, falls back to the
     * id saved by saveTrashLastParentId.
     */
    public static Note resolveParentNote(Context context, Note note) {
        String parentId = note.parentId;
        if (NoteFolderHelper.isSystemFolder(parentId)) {
            if ("00000002-0000-0000-0000-000000000000".equals(parentId)) {
                parentId = note.lid;
                if (!NoteDao.noteExists(BrowserDatabase.getInstance().getCurrentDatabase(), parentId))
                    parentId = "";
            } else {
                parentId = "";
            }
            if (TextUtils.isEmpty(parentId))
                parentId = PreferenceUtils.getPreferences(context)
                        .getString("trash_last_parent_id", null);
        }

        return NoteDao.getNote(BrowserDatabase.getInstance().getCurrentDatabase(), parentId);
    }

    /**
     * Returns the requested note unless the id is empty, the note is missing, or the id is a
     * system folder. Then it falls back to 00000011 if that exists and is not a system folder, and
     * otherwise to folder 00000001.
     */
    public static Note getNoteOrDefault(SQLiteDatabase db, String noteId, boolean isCreate) {
        Note note = null;
        if (!TextUtils.isEmpty(noteId)) {
            note = NoteDao.getNote(db, noteId);
            if (note != null && !NoteFolderHelper.isSystemFolder(noteId)) {
                return note;
            }
        }

        if (NoteDao.noteExists(db, "00000011-0000-0000-0000-000000000000")
                && !NoteFolderHelper.isSystemFolder("00000011-0000-0000-0000-000000000000")) {
            note = NoteDao.getNote(db, "00000011-0000-0000-0000-000000000000");
        } else {
            note = NoteDao.getFolder(db, "00000001-0000-0000-0000-000000000000");
            // Only with isCreate is the default folder made, under parent 00000000, with the
            // localized title. A failed insert returns null rather than an unsaved note.
            if (note == null && isCreate) {
                note = Note.createFolder("00000001-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000",
                        AppContext.getAppContext().getString(R.string.note_default_folder_title), 0);
                if (!NoteDao.insertNote(db, note)) {
                    note = null;
                }
            }
        }

        return note;
    }

    /**
     * Linear scan returning the position of the first note whose id equals the given string, or -1
     * when none matches or the list is empty.
     */
    public static int indexOfNote(List<Note> notes, String note) {
        int result = -1;
        int index = 0;
        for (Note n : notes) {
            if (n.id.equals(note)) {
                result = index;
                break;
            }
            index++;
        }
        return result;
    }

    /**
     * Byte limits by type: 0 → 52,428,800, 1 → 83,886,080, 2 → 104,857,600, 3 → 125,829,120. Any
     * other type gives 0 unless a stored value exists.
     */
    public static long getSingleTrafficLimit(int type) {
        long limit = 0;
        switch (type) {
            case 0:
                // Single Note Traffic Flow
                limit = 50 * 1024 * 1024;
                break;
            case 1:
                limit = 80 * 1024 * 1024;
                break;
            case 2:
                limit = 100 * 1024 * 1024;
                break;
            case 3:
                limit = 120 * 1024 * 1024;
                break;
        }

        // a stored per-account value, if set, replaces the default limit
        long storedLimit = PreferenceUtils.getPreferences(AppContext.getAppContext()).getLong(
                AccountManager.getInstance().getUserId() + "note_single_traffic", 0);
        limit = (storedLimit == 0) ? limit : storedLimit;
        return limit;
    }

    /**
     * Runs on the background executor and changes the note object there. Statuses 1 and 2 update
     * the row, 3 deletes it, and both reset status to 0. Status 4 writes the content and clears
     * maskedText but leaves the status as it is; other statuses do nothing.
     */
    public static void processNoteSyncFlag(final SQLiteDatabase db, final Note note) {
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (note.status == 1 || note.status == 2) {
                    NoteStateDao.updateNote(db, note);
                    note.status = 0;
                } else if (note.status == 3) {
                    NoteStateDao.deleteNote(db, note);
                    note.status = 0;
                } else if (note.status == 4) {
                    NoteStateDao.updateNoteWithContent(db, note, true);
                    note.maskedText = "";
                }
            }
        });
    }

    public static void setTrafficExtra(boolean trafficExtra) {
        // The current date is part of the key, so the flag holds for one account on one day; a new
        // day reads a different key.
        String current_time = DateUtils.getCurrentDate();
        String note_traffic_extra_key = AccountManager.getInstance().getUserId()
                + current_time + "note_traffic_extra";
        PreferenceUtils.putBoolean(AppContext.getAppContext(), note_traffic_extra_key, trafficExtra);
    }

    /**
     * Read through the given context but written by setTotalSpaceOverLimit through the app
     * context; both use the same per-account key.
     */
    public static boolean isTotalSpaceOverLimit(Context context) {
        String key = AccountManager.getInstance().getUserId() + "note_total_space_over_limit";
        return PreferenceUtils.getPreferences(context).getBoolean(key, false);
    }

    public static void setTotalSpaceOverLimit(boolean overLimit) {
        String key = AccountManager.getInstance().getUserId() + "note_total_space_over_limit";
        PreferenceUtils.putBoolean(AppContext.getAppContext(), key, overLimit);
    }

    /**
     * Content counts as masked only when maskedText contains "***".
     */
    public static boolean isMaskedContent(Note note) {
        return note != null && !TextUtils.isEmpty(note.maskedText) && note.maskedText.contains("***");
    }

    public static String getFolderTitle(@NonNull Note note) {
        // Folder 00000001 always shows the localized "all" title instead of its stored title.
        if (note.id.equals("00000001-0000-0000-0000-000000000000")) {
            return AppContext.getString(R.string.note_folder_all);
        }
        return note.title;
    }

    /**
     * return true if 15 < API_LEVEL <= 20
     */
    public static boolean isLegacyApi() {
        return Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT <= 20;
    }

    /**
     * True from API level 16 upward.
     */
    public static boolean isJellyBeanPlus() {
        return Build.VERSION.SDK_INT > 15;
    }

    public static boolean isEmptyHash(String hash) {
        return TextUtils.isEmpty(hash) || "D41D8CD98F00B204E9800998ECF8427E".endsWith(hash);
    }

    /** Favorites (the 00000003 page) are the notes and folders with ot = 1. */
    public static boolean isFavorite(Note note) {
        return note != null && note.openType == 1;
    }

    /** Stores a visit of a url note: the visit time and one more visit. */
    public static void markVisited(SQLiteDatabase db, Note note) {
        // The in-memory note is changed first, then only the lvt and vt columns are written from
        // it.
        note.visitTime = System.currentTimeMillis();
        note.visitCount++;
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("lvt", note.visitTime);
        values.put("vt", note.visitCount);
        NoteDao.updateNote(db, note.id, values);
    }

    /**
     * The largest note (bytes) for an account level: 10 MB for level 0, 10 MB more for each level
     * up to 50 MB.
     */
    public static long getMaxNoteSize(String level) {
        // Worked values: "2" gives 31,457,280 bytes (30 MB); "9" is clamped to 4 and gives 50 MB;
        // a non-number or a negative value gives 10 MB.
        int value = 0;
        try {
            value = Integer.parseInt(level);
        } catch (NumberFormatException e) {
            value = 0;
        }
        value = Math.max(0, Math.min(value, 4));
        return (10L + 10L * value) * 1024 * 1024;
    }

    /**
     * A note cannot be shown when it is deleted, or when its body is only on the server and there
     * is no network to fetch it.
     */
    public static boolean isNoteUnavailable(Note note, String userId) {
        if (note == null || note.status == 3) {
            return true;
        }
        // All four conditions must hold: a file-type note with a positive size, no local body and
        // no network.
        return note.fileType == 1 && note.fileSize > 0
                && !NoteContentManager.getInstance().hasContentBody(userId, note.id)
                && !com.mx.brisarex.dataurl.NetworkUtils.isNetworkAvailable();
    }

    /** True while the note editor is the page on top of the foreground activity. */
    public static boolean isEditorActive() {
        android.app.Activity activity = com.mx.garralia.core.ForegroundActivityTracker.getInstance().getActivity();
        if (activity instanceof com.mx.garralia.core.MultistageFragmentActivity) {
            return ((com.mx.garralia.core.MultistageFragmentActivity) activity).getStackTopFragment()
                    instanceof com.mx.garralia.note.note.NoteEditFragment;
        }
        return false;
    }

    /** Records that the last push could not upload some content. */
    public static void setUploadErrorFlag(boolean error) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), AccountManager.getInstance().getUserId() + "note_upload_error", error);
    }

    /** Records that the note server answered the last push with an error. */
    public static void setServerErrorFlag(boolean error) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), AccountManager.getInstance().getUserId() + "note_server_error", error);
    }

    /** The editor page of a note; the page reads the id and the time from the query. */
    public static String buildNoteUrl(String noteId, String timestamp) {
        // Null arguments become empty strings. Uri.encode escapes both values, so an id such as
        // a&b is sent as a%26b and cannot add query fields.
        return "file:///android_asset/note_editor/editor_note.html?id=" + android.net.Uri.encode(noteId == null ? "" : noteId)
                + "&t=" + android.net.Uri.encode(timestamp == null ? "" : timestamp);
    }
}
