package com.mx.garralia.quickdial;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.brisarex.worker.MxAsyncTaskRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickDialIconHelper {

	private static final String LOG_TAG = "QuickDialIconHelper";

	/**
	 * The cache file name is the md5 of the icon url's bytes in the platform default charset,
	 * placed under quickDialDir.
	 */
	public static String getIconPath(String iconUrl) {
		String fileName = CryptoUtils.md5(iconUrl.getBytes());
		return AppConfig.quickDialDir + fileName;
	}
	
	/**
	 * Returns null when the cached file is missing or cannot be decoded; otherwise it re-encodes
	 * the decoded bitmap to bytes.
	 */
	public static byte[] loadIconBytes(String iconUrl) {
		String iconPath = getIconPath(iconUrl);
		if (FileUtils.fileExists(iconPath)) {
			Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
			if (bitmap != null) {
				return BitmapUtils.bitmapToBytes(bitmap);
			}
		}

		return null;
	}

	public static void loadAllIcons() {
		Cursor cursor = QuickDialDbUtils.queryNoIcon();
		loadIconsFromCursor(cursor);
	}


	/**
	 * Network lookups through fetchIconUrl run on the calling thread. The cursor is closed in
	 * finally even if reading fails, and rows whose icon url stays empty are dropped.
	 */
	public static void loadIconsFromCursor(Cursor cursor) {
		ArrayList<QuickDialItem> iconItems = new ArrayList<QuickDialItem>();

		try {
		while (cursor.moveToNext()) {
			QuickDialItem item = QuickDialDbUtils.readItem(cursor);
			Logger.logDebug("findNormalAddressIcon", "url:" + item.url);
			if (item.url.startsWith("mx://") && TextUtils.isEmpty(item.iconUrl)) {
				item.iconUrl = QuickDialHelper.getInstance().getIconUrl(item.url);
			} else if (TextUtils.isEmpty(item.iconUrl)) {
				item.iconUrl = fetchIconUrl(item.url);
			}

			if (!TextUtils.isEmpty(item.iconUrl)) {
				iconItems.add(item);
			}
		}
		} finally {
			cursor.close();
		}

		if (iconItems.size() > 0) {
			BackgroundExecutor.getInstance().execute(
					new IconDownloadTask(8388626, iconItems));
		}
	}

	/**
	 * Decoding first keeps an already-encoded url from being encoded twice when added as a query
	 * parameter, and a decode failure keeps the original. Every failure path returns "" rather
	 * than null.
	 */
	public static String fetchIconUrl(String url) {
		Logger.logInfo("findNormalAddressIcon", "url:" + url);
		if (TextUtils.isEmpty(url)) {
			return "";
		}

		try {
			url = URLDecoder.decode(url,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		Uri.Builder uri = new Uri.Builder();
		uri.scheme("http");
		uri.authority("img.example");
		uri.appendQueryParameter("type", "4");
		uri.appendQueryParameter("url", url);

		String getUrl = uri.toString();
		Logger.logInfo("findNormalAddressIcon", "getUrl:" + getUrl);
		if (TextUtils.isEmpty(getUrl)) {
			return "";
		}

		String iconUrl = "";
		try {
			String body = HttpClient.getString(getUrl);
			Logger.logInfo("findNormalAddressIcon", "body:" + body);
			if (TextUtils.isEmpty(body)) {
				return "";
			}

			JSONObject jason = new JSONObject(body);
			iconUrl = jason.optString("png-url");
			Logger.logInfo("findNormalAddressIcon", "iconUrl:" + iconUrl);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(iconUrl)) {
			iconUrl = "";
		}
		return iconUrl;
	}

	
	public static class IconDownloadTask extends MxAsyncTaskRequest {
		public static final int RECEIVE_IMAGE = 0x1;

        private ArrayList<QuickDialItem> iconItems = new ArrayList<QuickDialItem>();

		Handler handler = null;

		/**
		 * The task keeps the given list object itself, so later changes to that list are seen by
		 * the task.
		 */
		public IconDownloadTask(int priority, ArrayList<QuickDialItem> quickdialItems) {
			super(null, priority);

			if (iconItems.size() > 0)
				iconItems.clear();

			iconItems = quickdialItems;
		}

		@Override
        protected void doInBackground() {
			int items_size = iconItems.size();
			if (items_size > 0) {
				for (int i = 0; i < items_size; i++) {
					String url = iconItems.get(i).iconUrl;

                    byte[] data = null;

					try {
						data = HttpClient.getBytes(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					saveIcon(iconItems.get(i), data);
				}
				if (items_size > 0) {
					// Posted once after all items, with a 2000 ms delay, in addition to the
					// immediate event that saveIcon posts for each stored image.
					BrowserNavigator.postEventDelayed(2000L, new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_ADD));
				}
			}
		}

		/**
		 * Updates every mxquickdial row whose url equals the item's url, binding that url as an
		 * argument.
		 */
		protected void saveIcon(QuickDialItem item, byte[] data) {

			SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

			ContentValues values = new ContentValues();
			values.put("icon_url", item.iconUrl);
			values.put("icon", data);

			// url 作为参数绑定，避免拼接进 SQL
			String where = "url = ?";
			db.update("mxquickdial", values, where, new String[]{item.url});
			if (data != null){
				MxBusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_ADD));
			}
		}
	}

}
