/*
 * Fetches the web app list from a server in the background and parses it into categories of
 * AppInfo. The result is kept in a static map shared by every instance, so a repository created
 * later still sees data fetched earlier. parseUpdate replaces the cache only when the server
 * version is higher, then syncs with quick dial, stores the apps for the current language and
 * downloads their icons. Reads use whichever map is cached at call time, or return null before any
 * fetch.
 */
package com.mx.garralia.quickdial.applications.data.store;

import android.os.Build;
import android.text.TextUtils;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.garralia.quickdial.applications.repository.AppRepository;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.okhttp.Response;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppRepository implements AppRepository {
	private final static String LOG_TAG = "AppCloudRepository";
	/**
	 * Keyed by category title in server order. It is null until a successful parse and is replaced
	 * whole rather than edited.
	 */
	private static volatile Map<String, List<AppInfo>> cachedApps;
	private static volatile boolean updateSucceeded = false; //request update will update this value  in thread
	private static final String BASE_REQUEST_URL = "https://apps.example/webapp/applist.php?os=android&app=mx5";

	private static final int DEVICE_TYPE_PHONE = 1;
	private static final int DEVICE_TYPE_TABLET = 2; // pad

	@Override
	public boolean hasApps() {
		return cachedApps != null && cachedApps.size() > 0;
	}

	@Override
	public List<AppInfo> getAllApps() {
		return cachedApps != null ? AppRepoUtils.flattenApps(cachedApps) : null;
	}

	@Override
	public List<String> getCategoryNames() {
		return cachedApps != null ? new ArrayList<String>(cachedApps.keySet()) : null;
	}

	@Override
	public Map<String, List<AppInfo>> getAppsByCategory() {
		return cachedApps != null ? AppRepoUtils.limitPreviewApps(cachedApps) : null;
	}

	@Override
	public List<AppInfo> getSortedApps(String categoryName) {
		List<AppInfo> apps = null;
		// Reads the volatile field once, so the null check and both gets use the same map even if
		// a background parse replaces it in between.
		Map<String, List<AppInfo>> current = cachedApps;
		if (current != null && current.get(categoryName) != null) {
			// Sorts a copy, so the cached list keeps its order. AppInfo.compareTo puts higher
			// appIds first.
			apps = new ArrayList<AppInfo>(current.get(categoryName));
			Collections.sort(apps);
		}
		return apps;
	}

	@Override
	public List<AppInfo> getApps(String categoryName) {
		return cachedApps != null ? cachedApps.get(categoryName) : null;
	}

	@Override
	public void sendSubscribes() {
		if (cachedApps != null) {
			List<AppInfo> selectedApps = AppRepoUtils.getSelectedApps(cachedApps);
			for (AppInfo appInfo : selectedApps) {
				Logger.logDebug("AppRepoDelegate", "send subscribe to server app=" + appInfo.appName);
				AppRepoUtils.sendSubscribeRequest(appInfo.categoryId, appInfo.appId, appInfo.subscribed);
			}
		}
	}

	@Override
	public void clearApps() {
		// Saves the whole cached map, not only the selected apps, whenever getSelectedApps returns
		// a non-null result.
		if (cachedApps != null && AppRepoUtils.getSelectedApps(cachedApps) != null) {
			AppRepoUtils.saveAppsToCache(cachedApps);
		}
	}

	@Override
	public void persistApps() {
		if (cachedApps != null) {
			AppRepoUtils.applyQuickDialChanges(cachedApps);
		}
	}


	/**
	 * The base URL already has a query string, so each parameter starts with &. The parameters are
	 * language, local data version, device type 1 or 2, and the platform SDK level.
	 */
	private static String buildAppListUrl(int localVersion) {
		StringBuilder sb = new StringBuilder();
		sb.append("&lang=").append(AppConfig.getSystemLanguage());
		sb.append("&lv=").append(localVersion);
		sb.append("&dev=").append(getDeviceType());
		sb.append("&apl=").append(Build.VERSION.SDK_INT);
		return BASE_REQUEST_URL + sb.toString();
	}

	public static int getDeviceType() {
		return AppConfig.getInstance().isTablet() ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
	}

	@Override
	public boolean checkAppsUpdate() {
		if (!NetworkUtils.isNetworkAvailable()) {
			return false;
		}

		final int localVersion = AppConfig.getInstance().getAppsPlusVersion();
		final String url = buildAppListUrl(localVersion);
		Logger.logDebug(LOG_TAG, "checkAppsUpdate, post url = " + url);
		
		BackgroundExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					Response response = HttpClient.post(url);
					if (response != null && response.isSuccessful()) {
						String jsonData = response.body().string();
						// The body arrives URL-encoded and is decoded as UTF-8 before JSON
						// parsing.
						String data = URLDecoder.decode(jsonData, "utf-8");
						Logger.logDebug(LOG_TAG, "data=" + data);
						updateSucceeded = parseUpdate(localVersion, data);
					} else {
						Logger.logDebug(LOG_TAG, "checkAppsUpdate, post response not successful");
						if (response != null) {
							response.body().close();
						}
						updateSucceeded = false;
					}
				} catch (Exception e) {
					updateSucceeded = false;
				}
			}
		});
		// The request runs asynchronously, so this returns whatever an earlier run left in
		// updateSucceeded, which is false on the first call. The outcome of this request shows
		// only on a later call.
		return updateSucceeded;
	}


	private static boolean parseUpdate(int localVersion, String json) {
		boolean update = false;
		try {
			if (TextUtils.isEmpty(json)) {
				return false;
			}
			JSONObject root = new JSONObject(json);
			int serVer = root.optInt("version");
			boolean updated = false;
			// Example: local 3 and server 5 parses the data array, while local 5 and server 5
			// keeps the cache. Local 6 and server 5 throws, and the outer catch turns that into
			// false. A missing version reads as 0, so any positive local version takes the
			// throwing branch.
			if (localVersion == serVer) {
				Logger.logDebug(LOG_TAG, "no need to update app data");
			} else if (localVersion < serVer) {
				JSONArray data = root.getJSONArray("data");

				if (data != null && data.length() > 0) {
					Logger.logDebug(LOG_TAG, "handleUpdateData, local version = " + localVersion + " serVer = " + serVer);

					// The cache is replaced before the locale store is written, so it holds the
					// new data even when replaceLocaleAppsIgnoringIndex reports no update.
					cachedApps = parseCategories(data);
					List<AppInfo> apps = AppRepoUtils.flattenApps(cachedApps);
					AppRepoUtils.syncWithQuickDial(apps);
					updated = AppRepoUtils.replaceLocaleAppsIgnoringIndex(apps, serVer,
							AppConfig.getSystemLanguage());
				} else {
					Logger.logDebug(LOG_TAG, "handleUpdateData failed, local version = " + localVersion
							+ " serVer = " + serVer);
				}
			} else {
				throw new IllegalStateException("locVer > serVer, please check your code" + "locVer = "
						+ localVersion + " serVer = " + serVer);
			}			
			
			if (updated) {
				// Icons are fetched only after a successful store, for the apps reloaded for the
				// current locale, each into the cachePath set in parseCategories.
				final List<AppInfo> apps = AppRepoUtils.loadAppsForCurrentLocale();
				if (apps != null) {
					BackgroundExecutor.getInstance().execute(new Runnable() {

						@Override
						public void run() {
							for (AppInfo appInfo : apps) {
								HttpClient.downloadFile(appInfo.iconUrl, appInfo.cachePath);
							}
						}
					});
				}
			}
			update = updated;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return update;
	}

	/**
	 * Builds an insertion-ordered map from category title to its apps. A duplicate title replaces
	 * the earlier list.
	 */
	private static Map<String, List<AppInfo>> parseCategories(JSONArray categories) {
		Map<String, List<AppInfo>> appMap = new LinkedHashMap<String, List<AppInfo>>();
		if (categories != null && categories.length() > 0) {
			int appCount = 0;
			int max = QuickDialConfig.getInstance().getMaxQuickDialCount();
			for (int i = 0; i < categories.length(); i++) {
				int categoryId = 0;
				String categoryName = null;
				JSONArray subapps = null;
				try {
					JSONObject category = categories.getJSONObject(i);
					categoryName = category.optString("title");
					categoryId = category.optInt("category_id");
					subapps = category.getJSONArray("subapp");
				} catch (JSONException e1) {
					e1.printStackTrace();
				} finally {
					// Runs in finally, so a category whose title parsed but whose subapp array is
					// missing still gets an empty list. A category with no title is dropped.
					if (!TextUtils.isEmpty(categoryName)) {
						List<AppInfo> appList = new ArrayList<AppInfo>();
						if (subapps != null && subapps.length() > 0) {
							for (int j = 0; j < subapps.length(); j++) {
								try {
									JSONObject app = subapps.getJSONObject(j);
									AppInfo appInfo = new AppInfo();
									appInfo.appId = app.optInt("app_id");
									appInfo.category = categoryName;
									appInfo.categoryId = categoryId;
									appInfo.appName = app.optString("appname");
									appInfo.iconUrl = app.optString("icon");
									appInfo.url = app.optString("url");
									appInfo.addTimes = app.optInt("add_times");
									appInfo.isCommend = app.optBoolean("iscommend");
									appInfo.isNew = app.optBoolean("isnew");
									// The icon file name is the MD5 hex of url plus appName, so
									// two apps with the same pair share one file.
									appInfo.cachePath = AppConfig.appsImageDir + File.separator
											+ CryptoUtils.md5Hex(appInfo.url + appInfo.appName);
									appInfo.locale = AppConfig.getSystemLanguage();
									// appCount runs across all categories, so only the first max
									// apps overall show in quick dial. With max 8, five apps in
									// the first category and six in the second, the first three of
									// the second are marked.
									appInfo.showInQuickDial = appCount < max;
									appCount++;
									appList.add(appInfo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						appMap.put(categoryName, appList);
					}
				}
			}
		}
		return appMap;
	}

	@Override
	public void syncApps() {
		if (cachedApps != null) {
			List<AppInfo> apps = AppRepoUtils.flattenApps(cachedApps);
			AppRepoUtils.syncWithQuickDial(apps);
		}
	}
}
