/*
 * Caches quick-dial app catalog entries in the quick_dial_apps SQLite table per locale, reads them
 * back grouped by category, and reconciles what the user picked with the quick dial list. Catalog
 * maps built by groupByCategory or loadAppsByLocale feed limitPreviewApps for previews,
 * saveAppsToCache to replace the current locale's rows, and applyQuickDialChanges to add or remove
 * quick dial entries whose subscribed flag disagrees with the stored quick dial URLs. Subscription
 * changes are reported to a remote endpoint with a signed query string on a background executor.
 * SyncState keeps a caller's map beside a copied snapshot so flipped subscribed flags can be found
 * later.
 */
package com.mx.garralia.quickdial.applications.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mx.garralia.ImageLoader;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.AppsFlyerManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppRepoUtils {
	public static final String SUBSCRIBE_API = "http://mm.browser-vendor.example/webapp/addtimes.php?";
	private static final String LOG_TAG = "AppRepoUtils";
	/**
	 * Sent as the "op" parameter: sendSubscribeRequest uses 1 when is_add is true and 2 otherwise.
	 */
	private static final int SUBSCRIBE_OP_ADD = 1;
	private static final int SUBSCRIBE_OP_REMOVE = 2;
	/**
	 * Preview caps used by limitPreviewApps: the first category keeps up to 8 apps, every later
	 * category up to 4.
	 */
	private static final int PREVIEW_RECOMMEND_COUNT = 8;
	private static final int PREVIEW_OTHER_COUNT = 4;

	/**
	 * 构建订阅请求的参数串(按key排序)
	 */
	private static String buildSubscribeParams(int category_id, int site_id, int op) {
		// A TreeMap ordered by String.compareTo gives a fixed key order for the signed string:
		// aid, cid, did, op, os, t, so the output looks like
		// "aid=5&cid=3&did=...&op=1&os=android&t=...".
		Map<String, String> map = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return compareKeys(o1, o2);
			}

			public int compareKeys(String key1, String key2) {
				return key1.compareTo(key2);
			}
		});
		map.put("cid", String.valueOf(category_id));
		map.put("aid", String.valueOf(site_id));
		map.put("os", "android");
		map.put("op", String.valueOf(op));
		// Seconds since the epoch, so the string and its fp signature differ from one second to
		// the next.
		map.put("t", String.valueOf(System.currentTimeMillis() / 1000));
		map.put("did", AppConfig.getCloudDeviceId());

		// Pairs are joined with "&" before each pair except the first, keeping the TreeMap order.
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (String key : map.keySet()) {
			if (i == 0)
				sb.append(key + "=" + map.get(key));
			else
				sb.append("&" + key + "=" + map.get(key));
			i++;
		}
		return sb.toString();
	}

	/**
	 * The fp parameter is the MD5 hex of the parameter string plus a fixed suffix, so it must be
	 * computed over exactly the string sent. The request runs on the background executor; its
	 * outcome is only logged and any exception is ignored, so callers get no result.
	 */
	public static void sendSubscribeRequest(final int category_id, final int site_id, final boolean is_add) {
		String params = buildSubscribeParams(category_id, site_id, is_add ? SUBSCRIBE_OP_ADD : SUBSCRIBE_OP_REMOVE);
		Logger.logDebug(LOG_TAG, "doSubscribeRequest, md5 source = " + params);
		final String url = SUBSCRIBE_API + params + "&fp="
				+ CryptoUtils.md5Hex(params + "SUBSCRIBE_SIGN_SALT");
		Logger.logDebug(LOG_TAG, "doSubscribeRequest, post url = " + url);
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Response response = HttpClient.get(url);
					if (response != null && response.isSuccessful()) {
						// Reading the body as a string consumes and closes it; the failure branch
						// closes the body itself so the connection is released either way.
						Logger.logDebug(LOG_TAG, "data=" + response.body().string());
					} else {
						Logger.logDebug(LOG_TAG, "doSubscribeRequest, post response not successful");
						if (response != null) {
							response.body().close();
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Inserts one row and returns true only when insert gives a row id rather than -1; null input
	 * returns false. Nothing is replaced here: replaceLocaleApps deletes a locale's rows before
	 * calling this. Boolean fields are stored as 1 or 0, which the loaders compare with 1.
	 */
	public synchronized static boolean saveApp(AppInfo appInfo) {
		boolean ret = false;
		if (appInfo != null) {
			SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
			ContentValues values = new ContentValues();
			values.put("cat_id", appInfo.categoryId);
			values.put("app_id", appInfo.appId);
			values.put("category", appInfo.category);
			values.put("app_name", appInfo.appName);
			values.put("image_url", appInfo.iconUrl);
			values.put("cache_path", appInfo.cachePath);
			values.put("subscribe_count", appInfo.addTimes);
			values.put("is_recommended", appInfo.isCommend);
			values.put("is_new", appInfo.isNew);
			values.put("url", appInfo.url);
			values.put("locale", appInfo.locale);
			values.put("has_subscribed", appInfo.subscribed);
			values.put("show_in_quick_dial", appInfo.showInQuickDial);
			long row = db.insert("quick_dial_apps", null, values);
			if (row != -1) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns null when the database is null, locale is empty, the query finds no rows
	 * (groupByCategory gives null for an empty list) or an SQLException is caught.
	 */
	public synchronized static Map<String, List<AppInfo>> loadAppsByLocale(String locale) {
		Map<String, List<AppInfo>> ret = null;
		SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
		if (db != null && !TextUtils.isEmpty(locale)) {
			Cursor cursor = db.rawQuery("select * from quick_dial_apps where locale = ?", new String[]{locale});
			List<AppInfo> appList = new ArrayList<>();
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						AppInfo appInfo = new AppInfo();
						appInfo.categoryId = cursor.getInt(cursor.getColumnIndex("cat_id"));
						appInfo.appId = cursor.getInt(cursor.getColumnIndex("app_id"));
						appInfo.appName = cursor.getString(cursor.getColumnIndex("app_name"));
						appInfo.cachePath = cursor.getString(cursor.getColumnIndex("cache_path"));
						appInfo.url = cursor.getString(cursor.getColumnIndex("url"));
						appInfo.category = cursor.getString(cursor.getColumnIndex("category"));
						appInfo.iconUrl = cursor.getString(cursor.getColumnIndex("image_url"));
						appInfo.addTimes = cursor.getInt(cursor.getColumnIndex("subscribe_count"));
						appInfo.isCommend = cursor.getInt(cursor.getColumnIndex("is_recommended")) == 1;
						appInfo.isNew = cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
						appInfo.subscribed = cursor.getInt(cursor.getColumnIndex("has_subscribed")) == 1;
						appInfo.showInQuickDial = cursor.getInt(cursor.getColumnIndex("show_in_quick_dial")) == 1;
						appInfo.locale = cursor.getString(cursor.getColumnIndex("locale"));
						appList.add(appInfo);
					}
					ret = groupByCategory(appList);
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Category keys keep the order in which each category first appears, e.g. apps in categories
	 * [A, B, A] give {A: [first, third], B: [second]}. A null or empty list gives null.
	 */
	public static Map<String, List<AppInfo>> groupByCategory(List<AppInfo> appList) {
		Map<String, List<AppInfo>> ret = null;
		if (appList != null && appList.size() > 0) {
			ret = new LinkedHashMap<>();
			for (int i = 0; i < appList.size(); i++) {
				AppInfo site = appList.get(i);
				String category = site.category;
				if (!ret.containsKey(category)) {
					List<AppInfo> list = new ArrayList<>();
					list.add(site);
					ret.put(category, list);
				} else {
					ret.get(category).add(site);
				}
			}
		}
		return ret;
	}

	/**
	 * Concatenates the category lists in map iteration order; a null map gives null, an empty map
	 * an empty list.
	 */
	public static List<AppInfo> flattenApps(Map<String, List<AppInfo>> apps) {
		List<AppInfo> ret = null;
		if (apps != null) {
			ret = new ArrayList<>();
			for (List<AppInfo> siteList : apps.values()) {
				ret.addAll(siteList);
			}
		}
		return ret;
	}

	/**
	 * Rows are stored under the current system language; a null map or one holding no apps yields
	 * false.
	 */
	public static boolean saveAppsToCache(Map<String, List<AppInfo>> apps) {
		boolean ret = false;
		List<AppInfo> appList = flattenApps(apps);
		String locale = AppConfig.getSystemLanguage();
		ret = appList != null && replaceLocaleApps(appList, locale);
		return ret;
	}
	
	/**
	 * The delete and all inserts share one transaction, so readers do not see the locale half
	 * replaced. The transaction is marked successful even when some inserts fail, so the delete
	 * and the rows that did insert are kept while false is returned.
	 */
	private static boolean replaceLocaleApps(List<AppInfo> appList, String locale) {
		boolean ret = false;
		if (appList != null && appList.size() > 0 && !TextUtils.isEmpty(locale)) {
			Logger.logDebug(LOG_TAG, "save cache");
			SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
			db.beginTransaction();

			// Deleting first makes the save a replacement of this locale's rows instead of an
			// append.
			db.execSQL("delete from quick_dial_apps where locale = ?", new Object[]{locale});
			ret = true;
			for (int i=0; i<appList.size(); i++) {
				if (!saveApp(appList.get(i))) {
					ret = false;
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}
		return ret;
	}

	/**
	 * Delegates to replaceLocaleApps with the same list and locale.
	 */
	public static boolean replaceLocaleAppsIgnoringIndex(List<AppInfo> appList, int index, String locale) {
		return replaceLocaleApps(appList, locale);
	}

	/**
	 * Tries the system language, then "en" unless the locale is Chinese, then "zh". A fallback
	 * happens only on null from loadVisibleApps (no database, empty locale, null cursor or
	 * SQLException); a locale whose query simply finds no rows returns an empty list and stops
	 * there.
	 */
	public static List<AppInfo> loadAppsForCurrentLocale() {
		String locale = AppConfig.getSystemLanguage();
		List<AppInfo> ret = loadVisibleApps(locale);
		boolean isChinese = AppConfig.getInstance().isChineseLocale();
		if (ret == null && !isChinese) {
			// 非中文环境下如果没有找到对应语言的，再查找英文
			ret = loadVisibleApps("en");
		}
		if (ret == null) {
			ret = loadVisibleApps("zh");
		}
		return ret;
	}

	/**
	 * Only the display fields are read; ids, counts and flags stay at AppInfo defaults, and the
	 * query keeps only rows with show_in_quick_dial = 1.
	 */
	private static List<AppInfo> loadVisibleApps(String locale) {
		SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
		if (db != null && !TextUtils.isEmpty(locale)) {
			Cursor cursor = db.rawQuery("select * from quick_dial_apps" +
					" where locale = ?" +
					" and show_in_quick_dial = 1", new String[]{locale});
			List<AppInfo> appList = new ArrayList<>();
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						AppInfo appInfo = new AppInfo();
						appInfo.appName = cursor.getString(cursor.getColumnIndex("app_name"));
						appInfo.cachePath = cursor.getString(cursor.getColumnIndex("cache_path"));
						appInfo.url = cursor.getString(cursor.getColumnIndex("url"));
						appInfo.category = cursor.getString(cursor.getColumnIndex("category"));
						appInfo.iconUrl = cursor.getString(cursor.getColumnIndex("image_url"));
						appInfo.locale = cursor.getString(cursor.getColumnIndex("locale"));
						appList.add(appInfo);
					}
				} catch (SQLException e) {
					e.printStackTrace();
					return null;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return appList;
			}
		}
		return null;
	}

	/**
	 * The first category in iteration order is treated as the recommended one, so the caller's map
	 * order matters. Example: {Rec: 10 apps, News: 6, Games: 2} gives Rec 8, News 4, Games 2;
	 * every category stays as a key even when its list ends up empty.
	 */
	public static Map<String, List<AppInfo>> limitPreviewApps(Map<String, List<AppInfo>> apps) {
		Map<String, List<AppInfo>> ret = new LinkedHashMap<>();
		if (apps != null) {
			int i = 0;
			for (String category : apps.keySet()) {
				List<AppInfo> appList = apps.get(category);
				List<AppInfo> newList = new ArrayList<>();
				for (int j = 0; j < appList.size(); j++) {
					boolean can_add = false;
					// Because the loop breaks at the first app over the cap, later apps are never
					// scanned.
					if (i == 0 && j < PREVIEW_RECOMMEND_COUNT) {
						// 第一个分类(推荐)的应用
						can_add = true;
					} else {
						if (i > 0 && j < PREVIEW_OTHER_COUNT) {
							// 其它分类的应用
							can_add = true;
						}
					}
					if (can_add) {
						newList.add(appList.get(j));
					} else {
						break;
					}
				}
				ret.put(category, newList);
				i++;
			}
		}
		return ret;
	}

	/**
	 * Collects apps whose selected flag is set, in category order; the result is never null.
	 */
	public static List<AppInfo> getSelectedApps(Map<String, List<AppInfo>> apps) {
		List<AppInfo> ret = new ArrayList<>();
		if (apps != null) {
			for (String key : apps.keySet()) {
				List<AppInfo> list = apps.get(key);
				if (list != null) {
					for (AppInfo appInfo : list) {
						if (appInfo.selected) {
							ret.add(appInfo);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Apps sharing an appId overwrite earlier ones, so the last one in iteration order wins; the
	 * map and its lists must be non-null.
	 */
	public static Map<Integer, AppInfo> indexAppsById(Map<String, List<AppInfo>> apps) {
		Map<Integer, AppInfo> ret = new HashMap<>();
		for (String categoryName : apps.keySet()) {
			List<AppInfo> list = apps.get(categoryName);
			for (AppInfo appInfo : list) {
				ret.put(appInfo.appId, appInfo);
			}
		}
		return ret;
	}

	/**
	 * On the background executor, sets each app's subscribed flag to whether its url matches a
	 * quick dial URL, ignoring case. The passed AppInfo objects are changed from the worker thread
	 * after this method has returned.
	 */
	public static void syncWithQuickDial(final List<AppInfo> apps) {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (apps != null && apps.size() > 0) {
					Logger.logDebug(LOG_TAG, "syncWithQuickDial app");
					// 遍历快速拨号里面的站点地址，标记apps中地址相等的为已订阅
					List<String> existQuickDialUrls = QuickDialDbUtils.getUrls();
					if (existQuickDialUrls != null) {
						for (AppInfo app : apps) {
							updateSubscribedState(app, existQuickDialUrls);
						}
					}
				}
			}
		});
	}

	/**
	 * Empty or null quick dial URLs are skipped; a null site url never matches since
	 * equalsIgnoreCase returns false for null.
	 */
	private static boolean isAppInQuickDial(AppInfo site, Collection<String> quickDialUrls) {
		boolean ret = false;
		if (site != null && quickDialUrls != null) {
			for (String url : quickDialUrls) {
				if (!TextUtils.isEmpty(url)) {
					ret = url.equalsIgnoreCase(site.url);
					if (ret) {
						break;
					}
				}
			}
		}
		return ret;
	}

	private static void updateSubscribedState(AppInfo site, Collection<String> quickDialUrls) {
		site.subscribed = isAppInQuickDial(site, quickDialUrls);
	}

	/**
	 * Runs on the caller's thread and reads the quick dial URLs synchronously. Example: a selected
	 * app with subscribed true whose url is not in quick dial is added; one with subscribed false
	 * whose url is present takes the other branch.
	 */
	public static void applyQuickDialChanges(Map<String, List<AppInfo>> apps) {
		List<AppInfo> selectedApps = getSelectedApps(apps);
		if (selectedApps != null) {
			List<String> quickDialUrls = QuickDialDbUtils.getUrls();
			for (AppInfo appInfo : selectedApps) {
				boolean inQuickDial = isAppInQuickDial(appInfo, quickDialUrls);
				// An app is acted on only when its subscribed flag differs from its actual quick
				// dial presence; a selected app that already matches is skipped.
				if (appInfo.subscribed != inQuickDial) {
					if (appInfo.subscribed) {
						Logger.logDebug("AppRepoUtils", "add app : " + appInfo.appName);

						AppsFlyerManager.getInstance().trackFirstClick("appsflyer_tag_first_add_quick_dial_from_app_plus_success");

						// 从缓存中直接获取bitmap来使用,没有则去本地磁盘加载
						Bitmap bitmap = ImageLoader.getInstance().getBitmapFromCache(appInfo.url);
						if (bitmap != null) {
							QuickDialDbUtils.addQuickDialWithIcon(appInfo.appName, appInfo.url, appInfo.iconUrl, bitmap);
						} else {
							Bitmap bmpFromDisk = BitmapFactory.decodeFile(appInfo.cachePath);
							QuickDialDbUtils.addQuickDialWithIcon(appInfo.appName, appInfo.url, appInfo.iconUrl, bmpFromDisk);
						}
					} else {
						Logger.logDebug("AppRepoUtils", "delete app : " + appInfo.appName);
						QuickDialDbUtils.countByUrl(appInfo.url);
					}
					// One UI refresh event is posted per app acted on.
					BrowserNavigator.postEventOnUi(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_DATA_UI));
					
					// 通知改变了后恢复状态
					appInfo.checked = false;
					appInfo.selected = false;
				} else {
					continue;
				}
			}
		}
	}

	/**
	 * sourceApps is the caller's own map, so later edits to its AppInfo objects are visible here,
	 * while snapshotApps holds copies made through the AppInfo copy constructor. Snapshot category
	 * order is not kept, which only matters to code that iterates it.
	 */
	public static class SyncState {
		private Map<String, List<AppInfo>> sourceApps;
		private Map<String, List<AppInfo>> snapshotApps;

		public SyncState(Map<String, List<AppInfo>> apps) {
			sourceApps = apps;
			snapshotApps = copyApps(sourceApps);
		}

		private Map<String, List<AppInfo>> copyApps(Map<String, List<AppInfo>> apps) {
			Map<String, List<AppInfo>> ret;
			if (apps != null) {
				ret = new HashMap<>();
				for (String key : apps.keySet()) {
					List<AppInfo> list = new ArrayList<>();
					for (AppInfo appInfo : apps.get(key)) {
						list.add(new AppInfo(appInfo));
					}
					ret.put(key, list);
				}
			} else {
				ret = null;
			}
			return ret;
		}

		public void updateApps(Map<String, List<AppInfo>> apps) {
			sourceApps = apps;
			snapshotApps = copyApps(sourceApps);
		}

		/**
		 * Call after changes are applied so the next getChangedApps compares against the current
		 * state.
		 */
		public void refreshSnapshot() {
			snapshotApps = copyApps(sourceApps);
		}

		/**
		 * Matches apps by appId; an app with no snapshot counterpart is never reported. Returns
		 * null when nothing differs. Example: app 7 unsubscribed in the snapshot and subscribed
		 * now gives {its category: [app 7]}.
		 */
		public Map<String, List<AppInfo>> getChangedApps() {
			Map<String, List<AppInfo>> ret = null;
			if (sourceApps != null && snapshotApps != null) {
				Map<String, List<AppInfo>> newApps = sourceApps;
				if (newApps != null) {
					// 建立旧的apps为id为key的索引
					Map<Integer, AppInfo> snapshotIndex = indexAppsById(snapshotApps);

					for (String newCategory : newApps.keySet()) {
						List<AppInfo> appList = newApps.get(newCategory);
						for (AppInfo newApp : appList) {
							AppInfo snapshotApp = snapshotIndex.get(newApp.appId);
							if (snapshotApp != null && snapshotApp.subscribed != newApp.subscribed) {
								if (ret == null) {
									ret = new HashMap<>();
								}
								if (ret.containsKey(newCategory)) {
									ret.get(newCategory).add(newApp);
								} else {
									List<AppInfo> newList = new ArrayList<>();
									newList.add(newApp);
									ret.put(newCategory, newList);
								}
							}
						}
					}
				}
			}
			return ret;
		}
	}
}
