/*
 * Serves the app list from locally stored data, loaded lazily into an instance map on the first
 * read and then synced with quick dial. The write-side calls work only on data that a read has
 * already loaded. It never checks for updates.
 */
package com.mx.garralia.quickdial.applications.data.store;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.garralia.quickdial.applications.repository.AppRepository;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LocalAppRepository implements AppRepository {
	private Map<String, List<AppInfo>> cachedApps;

	private void loadApps() {
		// Language fallback: a system language with no data tries en, unless the locale is
		// Chinese, and then zh. A Chinese locale goes straight from its own language to zh. If
		// every lookup returns null, the map stays null and the next read tries again.
		if (cachedApps == null) {
			cachedApps = AppRepoUtils.loadAppsByLocale(AppConfig.getSystemLanguage());
			boolean chineseLocale = AppConfig.getInstance().isChineseLocale();
			if (cachedApps == null && !chineseLocale) {
				cachedApps = AppRepoUtils.loadAppsByLocale("en");
			}
			if (cachedApps == null) {
				cachedApps = AppRepoUtils.loadAppsByLocale("zh");
			}
			syncApps();
		}
	}

	@Override
	public boolean hasApps() {
		return cachedApps != null && cachedApps.size() > 0;
	}

	@Override
	public List<AppInfo> getAllApps() {
		loadApps();
		return cachedApps != null ? AppRepoUtils.flattenApps(cachedApps) : null;
	}

	@Override
	public List<String> getCategoryNames() {
		loadApps();
		return cachedApps != null ? new ArrayList<String>(cachedApps.keySet()) : null;
	}

	@Override
	public Map<String, List<AppInfo>> getAppsByCategory() {
		loadApps();
		return AppRepoUtils.limitPreviewApps(cachedApps);
	}

	@Override
	public List<AppInfo> getApps(String categoryName) {
		loadApps();
		return cachedApps != null ? cachedApps.get(categoryName) : null;
	}

	@Override
	public List<AppInfo> getSortedApps(String categoryName) {
		loadApps();
		List<AppInfo> apps = null;
		if (cachedApps != null && cachedApps.get(categoryName) != null) {
			apps = new ArrayList<AppInfo>(cachedApps.get(categoryName));
			// Sorts a copy, so the cached list keeps its order. Higher appIds come first.
			Collections.sort(apps);
		}
		return apps;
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
		// Saves the whole loaded map when getSelectedApps returns non-null. Before any read has
		// loaded data, it does nothing.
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

	@Override
	public boolean checkAppsUpdate() {
		// do nothing
		return false;
	}

	@Override
	public void syncApps() {
		if (cachedApps != null) {
			List<AppInfo> apps = AppRepoUtils.flattenApps(cachedApps);
			AppRepoUtils.syncWithQuickDial(apps);
		}
	}

}
