/*
 * Keeps favicons in the mxfavicon table of the common browser database, one row per host, with the
 * icon stored as PNG bytes. Every write goes through save, which normalizes the URL, reduces it to
 * its host and replaces that host's row. saveInBackground queues saveIfAbsent after a delay, while
 * forceSave overwrites at once. Reads normalize the URL the same way, fetch the host's blob and
 * decode it, and rows whose favicon is null can be listed by host.
 */
package com.mx.garralia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mx.brisarex.dataurl.DataUrl;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

public class Favicons {

    public static class Store {
        public static String TAG = "mx_favicon_db_wrapper";

        /**
         * A null bitmap or empty URL is ignored; otherwise the write runs after 1000 ms and keeps
         * any icon already stored for that host.
         */
        public static void saveInBackground(final String url, final Bitmap bitmap) {
            if (bitmap == null || TextUtils.isEmpty(url)) {
                return;
            }
            BackgroundExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    saveIfAbsent(url, bitmap);
                }
            }, 1000);
        }

        public static boolean forceSave(String url, Bitmap bitmap) {
            return save(url, bitmap, true);
        }

        public static boolean save(String url, Bitmap bitmap, boolean rewrite) {
            // an already stored icon is only replaced when rewrite is set
            if (getIconBytes(DataUrl.normalizeUrl(url)) != null && !rewrite) {
                return true;
            }

            SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
            ContentValues values = new ContentValues();
            // The host is the row key, so every URL on one host shares a single icon.
            values.put("host", StringUtils.getHost(DataUrl.normalizeUrl(url)));
            // A null or recycled bitmap still writes the row, with the favicon column left unset.
            if (bitmap != null && !bitmap.isRecycled()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                if (!bitmap.isRecycled()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    values.put("favicon", os.toByteArray());
                }
            }

            // A disk I/O failure is only printed, and the method returns true on every path, so
            // its result does not report whether a write happened.
            try {
                db.replace("mxfavicon", null, values);
                values.clear();
            } catch (SQLiteDiskIOException e) {
                e.printStackTrace();
            }
            return true;
        }

        public static boolean saveIfAbsent(String url, Bitmap bitmap) {
            return save(url, bitmap, false);
        }

        /**
         * Expects an already normalized URL; returns null when no host can be taken from it, when
         * no row exists, or when the query throws.
         */
        public static byte[] getIconBytes(String url) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
            String realurl = StringUtils.getHost(url);
            if (TextUtils.isEmpty(realurl)) {
                return null;
            }

            byte[] ret = null;
            try {
                Cursor c =
                        db.query("mxfavicon",
                                new String[]{"favicon"}, "host =?", new String[]{realurl}, null,
                                null, null);
                // Only the first matching row is read.
                if (c.moveToNext()) {
                    int faviconColumn = c.getColumnIndexOrThrow("favicon");
                    ret = c.getBlob(faviconColumn);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Returns null when nothing is stored; BitmapFactory also returns null for bytes it cannot
         * decode.
         */
        public static Bitmap getIcon(String url) {
            byte[] bytes = getIconBytes(DataUrl.normalizeUrl(url));
            if (bytes != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }

            return null;
        }

        /**
         * Lists hosts whose rows have a null favicon, in cursor order; unlike getIconBytes, query
         * errors are not caught here.
         */
        public static List<String> getHostsWithoutIcon() {
            SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
            Cursor cursor =
                    db.query("mxfavicon", null, "favicon is null", null, null,
                            null, null);
            List<String> hosts = new LinkedList<String>();
            while (cursor.moveToNext()) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                hosts.add(host);
            }
            cursor.close();

            return hosts;
        }
    }
}
