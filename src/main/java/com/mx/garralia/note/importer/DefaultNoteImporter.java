/*
 * Seeds an account's note database once with default notes and folders shipped as assets.
 * importDefaultNotes first checks a per-account preference flag and the target database. It then
 * reads data.json from a folder chosen by country or locale and walks the nested "data" arrays
 * breadth-first, turning each item into a Note through NoteSyncHelper. New items get fresh
 * timestamps and status values. Notes get their body from an asset named by their id, and folders
 * get a unique title. The flag is set as each folder finishes, and caches are cleared at the end.
 */
package com.mx.garralia.note.importer;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.space.CacheManager;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteSyncFlags;
import com.mx.garralia.note.sync.NoteSyncHelper;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultNoteImporter {
    private final String TAG = "ImportDefaultNote";
    /**
     * This value is part of the flag key. A different value gives a different key, so the flag
     * reads as unset again.
     */
    private final int dataVersion = 3000;
    private AccountInfo account = null;

    public DefaultNoteImporter(AccountInfo accountInfo2) {
        account = accountInfo2;
    }

    private String getImportFlagKey() {
        // Uid and version join with no separator: uid "u1" gives
        // "note_import_default_data_u13000".
        return "note_import_default_data_" + this.account.uid + this.dataVersion;
    }

    private boolean isImported() {
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(getImportFlagKey(), false);
    }

    private void setImported(boolean flag) {
        Logger.logInfo(TAG, "setHashImport:" + flag + "   " + getImportFlagKey());
        PreferenceUtils.putBoolean(AppContext.getAppContext(), getImportFlagKey(), flag);
    }

    private String getDataFolder() {
        String country = account.country;

        String folder;
        // An account with no country, or the anonymous one, is routed by the app locale. Otherwise
        // "com" picks note/com, and every other country, "cn" included, picks note/cn.
        if (country.isEmpty() || account.uid.equals("anonymous")) {
            if (AppConfig.getInstance().isChineseLocale()) {
                folder = "note/cn";
            } else {
                folder = "note/com";
            }
        } else {
            if (country.equals("com")) {
                folder = "note/com";
            } else if (country.equals("cn")) {
                folder = "note/cn";
            } else {
                folder = "note/cn";
            }
        }
        return folder;
    }

    private String readDataJson() {
        String dataFilePath = getDataFolder() + "/data.json";
        return FileUtils.readAssetText(AppContext.getAppContext(), dataFilePath);
    }

    private String readDataFile(String uuid) {
        String dataFilePath = getDataFolder() + "/" + uuid;
        // A missing asset yields an empty body rather than null. The bytes are decoded with the
        // platform default charset.
        byte[] buff = FileUtils.readAssetBytes(AppContext.getAppContext(), dataFilePath);
        String result = "";
        if (buff != null) {
            result = new String(buff);
        }
        return result;
    }

    public boolean importDefaultNotes(SQLiteDatabase database) {
        Logger.logInfo(TAG, "startImportManually   " + getImportFlagKey() + "  " + isImported() + "  dbName:" + database.getPath());

        // The import goes ahead only for an online anonymous session, or when the database path
        // contains the account uid, and in both cases only while the flag is unset. Any other case
        // returns false with nothing written.
        if (AccountManager.getInstance().isOnlineAnonymous() || database.getPath().contains(account.uid)) {
            if (isImported()) {
                return false;
            }
        } else {
            return false;
        }

        Logger.logInfo(TAG, "begin startImport: " + isImported());

        String defaultData = readDataJson();

        // An absent or empty data.json returns false and leaves the flag unset, so a later call
        // tries again.
        if (TextUtils.isEmpty(defaultData)) {
            return false;
        }

        try {
            JSONObject jObj = new JSONObject(defaultData);
            Logger.logInfo(TAG, "defaultData:" + defaultData);

            Note folderNote;
            JSONObject folderJson;
            JSONArray dataArr;
            JSONObject item;

            // This is a FIFO queue of JSON objects whose "data" arrays still need walking, seeded
            // with the top-level object. Folders are appended as they are met, giving a
            // breadth-first walk.
            List<JSONObject> folderJsonList = new LinkedList<>();
            folderJsonList.add(jObj);

            Logger.logInfo(TAG, "folderJsonList size:" + folderJsonList.size());
            while (folderJsonList.size() > 0) {
                folderJson = folderJsonList.remove(0);

                dataArr = folderJson.getJSONArray("data");

                for (int j = 0; j < dataArr.length(); j++) {
                    item = dataArr.getJSONObject(j);

                    folderNote = NoteSyncHelper.jsonToNote(item);
                    // A folder is queued before the existence check, so the children of a folder
                    // already in the database are still visited.
                    if (folderNote.fileType == 0) {
                        if (item.has("data")) {
                            folderJsonList.add(item);
                        }
                    }

                    // Items whose id is already in the database are left untouched, so a rerun
                    // adds only the missing ones.
                    if (NoteDao.noteExists(database, folderNote.id)) {
                        continue;
                    }

                    if (item.has("url")) {
                        folderNote.url = item.getString("url");
                    }

                    folderNote.localChange = 1;
                    folderNote.updateTime = folderNote.visitTime = folderNote.createTime = System.currentTimeMillis();
                    folderNote.extraStatus = 1;
                    folderNote.contentStatus = 1;
                    folderNote.status = 1;

                    if (folderNote.fileType == 1) {
                        if (TextUtils.isEmpty(folderNote.title)) {
                            folderNote.title = AppContext.getString(R.string.note_new_title_empty);
                        } else {
                            // Titles over 200 characters are cut to the first 200. An empty title
                            // takes the localized default.
                            if (folderNote.title.length() > 200) {
                                folderNote.title = folderNote.title.substring(0, 200);
                            }
                        }

                        // Items with entryType 1 get no body. Others read the asset file named by
                        // their id, store it in the anonymous area or under the account, and pass
                        // their url to Favicons.Store.saveIfAbsent.
                        if (folderNote.entryType != 1) {
                            String content = readDataFile(folderNote.id);
                            if (account.uid.equals("anonymous")) {
                                NoteContentManager.getInstance().saveAnonymousContent(folderNote.id, content);
                            } else {
                                NoteContentManager.getInstance().saveContentBody(account.uid, content, folderNote.id);
                            }

                            Favicons.Store.saveIfAbsent(folderNote.url, null);
                        }
                    } else if (folderNote.fileType == 0) {
                        // Folder titles are cut to 30 characters before NoteDao makes them unique
                        // under the same parent.
                        if (folderNote.title.length() > 30) {
                            folderNote.title = folderNote.title.substring(0, 30);
                        }
                        folderNote.title = NoteDao.getUniqueTitle(database, folderNote.title, folderNote.parentId, folderNote.id);
                    }

                    folderNote.defaultFlag = 1;

                    Logger.logInfo(TAG, "import default:" + folderNote.toString());

                    // A failed insert ends this folder's item loop. The outer loop still goes on
                    // with the queued folders, and the flag below is still set.
                    if (!NoteDao.insertNote(database, folderNote)) {
                        Logger.logError(TAG, "import default: insertNote: failed");
                        break;
                    }

                    if (folderNote.fileType == 0) {
                        // Only the folder with this fixed id gets its sync flag set, and only
                        // after it has been inserted.
                        if (folderNote.id.equals("00000011-0000-0000-0000-000000000000")) {
                            NoteSyncFlags.setFlag(database, folderNote, true);
                        }
                    }
                }

                // The flag is set once per processed folder. The first set already makes later
                // calls return early.
                setImported(true);
            }

            // clear caches
            CacheManager.getInstance().clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This line is also reached after a JSONException, so true means the walk started, not
        // that every item was inserted.
        return true;
    }
}
