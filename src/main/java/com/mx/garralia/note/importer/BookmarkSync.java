/*
 * Downloads the signed-in account's bookmark tree from the account server and writes it into the
 * local bookmark table, then hands it on to the note database and records on both sides that the
 * import is done. A caller first asks shouldSync whether an import is still due.
 * syncIfVersionChanged compares a locally stored version with the server's version and downloads
 * when the server is newer. It then runs pushBookmarks, which sets the imported-to-database flag,
 * and commitSyncState later reports status 1 to the remote side. Download goes through
 * buildDownloadUrl, openInflatedStream and parseBookmarks, which share nextId and the database
 * handle.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.space.CacheManager;
import com.mx.garralia.syncutils.SyncPrefs;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookmarkSync {
    private final String logTag = "Mx4UserBookmark";
    private AccountInfo account = null;
    private SQLiteDatabase database = null;
    private Context context;
    /**
     * Serves both as the prefix of the preferences file name (prefix plus an account id) and as
     * the key inside that file.
     */
    private String versionKey = "version";
    /**
     * Next _id to assign to a parsed row; parseBookmarks resets it to 1 at the start of each
     * parse.
     */
    private int nextId = 0;

    public BookmarkSync(AccountInfo account, SQLiteDatabase database) {
        this.account = account;
        this.database = database;
    }

    /**
     * Either local flag short-circuits to false before any remote check, so a finished import is
     * never repeated.
     */
    public boolean shouldSync() {
        boolean shouldImport = false;
        if (BookmarkImportHelper.isBookmarkImported(this.account.uid)) {
            return false;
        }
        if (BookmarkImportHelper.isBookmarkImportedToDb(this.account.uid)) {
            return false;
        }
        this.context = AppContext.getAppContext();
        // The remote check runs only when the local status is -1. Any status other than 1 ends
        // with true, and status 1 sets the imported flag without importing; for example status 0
        // returns true and status 1 returns false.
        if (SyncPrefs.getStatus(0, "5.0") == -1
                && !SyncPrefs.checkRemoteState(SyncPrefs.SyncState.obtain(0), this.account).run()) {
            shouldImport = true;
        } else if (SyncPrefs.getStatus(0, "5.0") == 1) {
            BookmarkImportHelper.setBookmarkImported(this.account.uid, true);
            shouldImport = false;
        } else {
            shouldImport = true;
        }
        return shouldImport;
    }

    /**
     * Works only while the status is 0 or -1, promoting -1 to 0 first. It returns true when there
     * is nothing to do, including when the server version cannot be read.
     */
    public boolean syncIfVersionChanged() {
        boolean bok = true;
        int state = SyncPrefs.getStatus(0, "5.0");
        if (state == 0 || state == -1) {
            if (state == -1) {
                SyncPrefs.setStatus(0, "5.0", 0);
            }
            // The file read here is named from AccountManager's user id, while the one written
            // below is named from account.uid.
            SharedPreferences prefs = AppContext.getAppContext().getSharedPreferences(this.versionKey + AccountManager.getInstance().getUserId(), 0);
            // A missing value reads as "0". A stored value that is not a decimal integer throws
            // NumberFormatException out of this method.
            int locVersion = Integer.valueOf(prefs.getString(this.versionKey, "0")).intValue();
            int serVersion = fetchServerVersion();
            Logger.logInfo("Mx4UserBookmark", "locVersion:" + locVersion + ";" + "serVersion = " + serVersion);
            boolean needLocalMerge = false;
            // fetchServerVersion returns -1 on any failure, which skips both the download and the
            // merge.
            if (serVersion >= 0) {
                boolean downloadRet;
                // Example: local 3 and server 5 download, store "5" and merge. Local 5 and server
                // 5 merge without downloading. Local 6 and server 5 do nothing.
                if (serVersion > locVersion) {
                    downloadRet = downloadBookmarks();
                    if (downloadRet) {
                        // The new version is stored only after a successful parse, so a failed
                        // download is retried on the next call.
                        AppContext.getAppContext().getSharedPreferences(this.versionKey + this.account.uid, 0).edit().putString(this.versionKey, serVersion + "").commit();
                        needLocalMerge = true;
                    }
                } else if (serVersion == 0 && locVersion == 0) {
                    needLocalMerge = true;
                } else if (serVersion == locVersion) {
                    needLocalMerge = true;
                }
            }
            if (needLocalMerge) {
                bok = pushBookmarks();
            }
        }
        return bok;
    }

    /**
     * Whatever result the export returns is stored as the imported-to-database flag, so a failed
     * export lets shouldSync return true again later.
     */
    public boolean pushBookmarks() {
        BookmarkUpgrader bu = new BookmarkUpgrader();
        boolean bok = bu.exportToNoteDb(this.database);
        CacheManager.getInstance().clear();
        BookmarkImportHelper.setBookmarkImportedToDb(this.account.uid, bok);
        return bok;
    }

    /**
     * Runs only after a successful pushBookmarks and only once. Both the local imported flag and
     * status 1 are set only when the remote commit succeeds, so a failed commit is retried on the
     * next call.
     */
    public void commitSyncState() {
        if (!BookmarkImportHelper.isBookmarkImported(this.account.uid) && BookmarkImportHelper.isBookmarkImportedToDb(this.account.uid) && SyncPrefs.getStatus(0, "5.0") != 1) {
            SyncPrefs.SyncState state = SyncPrefs.SyncState.obtain(0);
            state.status = 1;
            state.timestamp = System.currentTimeMillis();
            if (SyncPrefs.commitRemoteState(state, this.account).run()) {
                BookmarkImportHelper.setBookmarkImported(this.account.uid, true);
                SyncPrefs.setStatus(0, "5.0", 1);
            }
        }
    }

    /**
     * Every exception, from the network or the parser, is reported as false.
     */
    public boolean downloadBookmarks() {
        try {
            String url = buildDownloadUrl();
            if (url != null) {
                return parseBookmarks(openInflatedStream(url));
            }
            return false;
        } catch (Exception e) {
            Logger.logVerbose("BookmarkSync", "dl error");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts {"app":"mxa","device":...} to <verify url>/v1/ver/<uid> and reads "version" as a
     * string holding an integer. A null body, bad JSON, a missing field or a non-numeric value all
     * fall to -1.
     */
    private int fetchServerVersion() {
        try {
            String uid = this.account.uid;
            String device = this.account.device;
            Logger.logInfo("BookmarkSync", "uid:" + uid + " device:" + device + " version:" + this.versionKey);
            JSONObject root = new JSONObject();
            root.put("app", "mxa");
            root.put("device", device);
            String strurl = AccountManager.getInstance().getVerifyUrl() + "/v1/ver/";
            strurl = strurl + uid;
            Logger.logInfo("Mx4UserBookmark", "curl -d '" + root.toString() + "' '" + strurl + "'");
            String getRet = postJson(strurl, root.toString().getBytes());
            Logger.logInfo("Mx4UserBookmark", "getversion:" + getRet);
            JSONObject jsonResp = new JSONObject(getRet);
            return Integer.valueOf(jsonResp.getString("version")).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A first request to /v1/pre_dl/<uid> sends the account's hash key and gets back a session id.
     * The result has the form <verify url>/v1/dl_blk/<uid>/<session_id>; for example uid "u1" and
     * session "s9" give ".../v1/dl_blk/u1/s9".
     */
    private final String buildDownloadUrl() {
        String url = null;
        String uid = this.account.uid;
        String hashKey = this.account.hashKey;
        String device = this.account.device;
        JSONObject root = new JSONObject();
        try {
            root.put("app", "mxa");
            root.put("device", device);
            root.put("hash_key", hashKey);
            String strurl = AccountManager.getInstance().getVerifyUrl() + "/v1/pre_dl/";
            strurl = strurl + uid;
            Logger.logDebug("Mx4UserBookmark", "curl '" + strurl + "'");
            JSONObject jsonResp = new JSONObject(postJson(strurl, root.toString().getBytes()));
            String session_id = jsonResp.getString("session_id");
            Logger.logVerbose("BookmarkSync", "session_id:" + session_id);
            url = AccountManager.getInstance().getVerifyUrl() + "/v1/dl_blk/";
            return (url + uid) + "/" + session_id;
        } catch (JSONException e) {
            e.printStackTrace();
            // url is set only after the last call that can throw JSONException, so this path
            // returns null, which downloadBookmarks turns into false.
            return url;
        }
    }

    private InputStream openInflatedStream(String url) {
        // InflaterInputStream with its default Inflater expects a zlib-wrapped deflate body.
        return new InflaterInputStream(HttpClient.getStream(HttpClient.get(url)));
    }

    /**
     * Builds rows from <favorites>, where each <f> is a folder (type 1) and each <e> is an entry
     * (type 0). Rows are written in batches of 100 and the rest at the end. A missing "t" or "u"
     * attribute or a non-numeric "i", "v", "m", "sc" or "ct" throws, and the method returns false.
     * Batches written before the failure are not undone here.
     */
    private boolean parseBookmarks(InputStream inputStream) {
        this.context = AppContext.getAppContext();
        try {
            ArrayList<ContentValues> values = new ArrayList(100);
            boolean inFavorite = false;
            // Holds the _id of each open folder, so peek() is the parent of the next row; an empty
            // stack means parent 0.
            Stack<Integer> root = new Stack();
            // Depth of the next row: top-level rows get 1, and each open folder adds one.
            int level = 1;
            // Counts open folders inside a skipped folder, so that their end tags decrement this
            // counter instead of popping root.
            int ignoreLevel = 0;
            // Rows buffered since the last flush, not a running total.
            int count = 0;
            this.nextId = 1;
            // Runs before any parsing, so it has taken effect even when the download or parse
            // later fails.
            BookmarkImportHelper.deleteBookmarks(this.database, null, null);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, "utf-8");
            // The numbers are XmlPullParser event constants: 1 END_DOCUMENT, 2 START_TAG, 3
            // END_TAG.
            for (int event = parser.getEventType(); event != 1; event = parser.next()) {
                switch (event) {
                    case 2:
                        Logger.logDebug("Mx4UserBookmark", "start_tag" + parser.getName());
                        if ("favorites".equals(parser.getName())) {
                            inFavorite = true;
                        } else if (inFavorite && "f".equals(parser.getName())) {
                            // folders carrying an "r" attribute are skipped together with everything inside them
                            if (parser.getAttributeValue(null, "r") != null) {
                                ignoreLevel++;
                            } else if (ignoreLevel > 0) {
                                ignoreLevel++;
                            } else {
                                String src;
                                String lastModify;
                                ContentValues notevalues = new ContentValues();
                                values.add(notevalues);
                                notevalues.put("_id", Integer.valueOf(this.nextId));
                                if (root.empty()) {
                                    notevalues.put("parent", Long.valueOf(0));
                                } else {
                                    notevalues.put("parent", root.peek());
                                }
                                // The parser has already decoded one level of entities, and these
                                // replacements decode a second level left in the text. For
                                // example, "a&amp;amp;b" arrives as "a&amp;b" and is stored as
                                // "a&b".
                                notevalues.put("title", parser.getAttributeValue(null, "t").replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<").replace("&apos;", "'").replace("&quot;", "\""));
                                notevalues.put("position", Integer.valueOf(0));
                                notevalues.put("level", Integer.valueOf(level));
                                src = parser.getAttributeValue(null, "i");
                                if (StringUtils.isNotEmpty(src)) {
                                    notevalues.put("src", Integer.valueOf(Integer.parseInt(src)));
                                } else {
                                    notevalues.put("src", Integer.valueOf(0));
                                }
                                notevalues.put("type", Integer.valueOf(1));
                                lastModify = parser.getAttributeValue(null, "ct");
                                if (StringUtils.isNotEmpty(lastModify)) {
                                    notevalues.put("last_modify", Long.valueOf(Long.parseLong(lastModify)));
                                } else {
                                    notevalues.put("last_modify", Integer.valueOf(0));
                                }
                                String shortcut = parser.getAttributeValue(null, "sc");
                                if (StringUtils.isNotEmpty(shortcut)) {
                                    notevalues.put("fast_group", Integer.valueOf(Integer.parseInt(shortcut)));
                                } else {
                                    notevalues.put("fast_group", Integer.valueOf(0));
                                }
                                // The folder's own id goes on the stack so that its children point
                                // to it. level rises only for folders that are kept.
                                root.push(Integer.valueOf(this.nextId));
                                count++;
                                this.nextId++;
                                level++;
                                // Example: 250 kept rows flush at 100 and 200, and the final 50
                                // are inserted after the loop.
                                if (count == 100) {
                                    BookmarkImportHelper.insertBookmarks(this.database, values);
                                    values.clear();
                                    count = 0;
                                }
                            }
                        } else if (inFavorite && "e".equals(parser.getName()) && ignoreLevel == 0) {
                            // Entries inside a skipped folder, or outside <favorites>, take no id.
                            // Ids therefore stay consecutive over the kept rows only.
                            String val;
                            ContentValues values2 = new ContentValues();
                            values.add(values2);
                            // An entry uses an id but is never pushed, because it cannot be a
                            // parent.
                            values2.put("_id", Integer.valueOf(this.nextId));
                            if (root.empty()) {
                                values2.put("parent", Long.valueOf(0));
                            } else {
                                values2.put("parent", root.peek());
                            }
                            values2.put("title", parser.getAttributeValue(null, "t").replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<").replace("&apos;", "'").replace("&quot;", "\""));
                            values2.put("url", parser.getAttributeValue(null, "u").replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<").replace("&apos;", "'").replace("&quot;", "\""));
                            values2.put("position", Integer.valueOf(0));
                            values2.put("level", Integer.valueOf(level));
                            val = parser.getAttributeValue(null, "v");
                            if (StringUtils.isNotEmpty(val)) {
                                values2.put("visits", Integer.valueOf(Integer.parseInt(val)));
                            } else {
                                values2.put("visits", Integer.valueOf(0));
                            }
                            String src = parser.getAttributeValue(null, "i");
                            if (StringUtils.isNotEmpty(src)) {
                                values2.put("src", Integer.valueOf(Integer.parseInt(src)));
                            } else {
                                values2.put("src", Integer.valueOf(0));
                            }
                            values2.put("type", Integer.valueOf(0));
                            String lastModify = parser.getAttributeValue(null, "ct");
                            if (StringUtils.isNotEmpty(lastModify)) {
                                values2.put("last_modify", Long.valueOf(Long.parseLong(lastModify)));
                            } else {
                                values2.put("last_modify", Integer.valueOf(0));
                            }
                            val = parser.getAttributeValue(null, "m");
                            if (StringUtils.isNotEmpty(val)) {
                                values2.put("most_favorite", Integer.valueOf(Integer.parseInt(val)));
                            } else {
                                values2.put("most_favorite", Integer.valueOf(0));
                            }
                            count++;
                            this.nextId++;
                            if (count == 100) {
                                BookmarkImportHelper.insertBookmarks(this.database, values);
                                count = 0;
                                values.clear();
                            }
                        }
                        break;
                    case 3:
                        Logger.logDebug("Mx4UserBookmark", "end_tag:" + parser.getName());
                        if (inFavorite && "f".equals(parser.getName())) {
                            // The end tag of a skipped folder only unwinds ignoreLevel. Otherwise
                            // this undoes the push and level increment made at its start tag.
                            if (ignoreLevel > 0) {
                                ignoreLevel--;
                            } else {
                                level--;
                                root.pop();
                            }
                        }
                        if ("favorites".equals(parser.getName())) {
                            inFavorite = false;
                            break;
                        }
                        break;
                }
            }
            Logger.logVerbose("BookmarkSync", "inserted:" + count);
            // Flushes the last partial batch, which may be empty.
            BookmarkImportHelper.insertBookmarks(this.database, values);
            inputStream.close();
            return true;
        } catch (Exception e) {
            Logger.logVerbose("BookmarkSync", "dl error");
            try {
                inputStream.close();
            } catch (Exception closeError) {
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when HttpClient gives no response; callers pass that null straight to new
     * JSONObject, which throws into their catch blocks.
     */
    public String postJson(String url, byte[] data) {
        Logger.logDebug("Mx4UserBookmark", "qureyPost " + url);
        Response resp = HttpClient.post(url, "application/json", data);
        if (resp == null) {
            return null;
        }
        return HttpClient.getBody(resp);
    }
}
