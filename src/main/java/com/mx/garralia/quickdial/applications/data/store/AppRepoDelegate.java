/*
 * Forwards every AppRepository call to one lazily chosen backing repository, either a
 * LocalAppRepository or a CloudAppRepository, held by a single shared instance. Read calls go
 * through selectRepository, which creates the local repository first and swaps to the other kind
 * whenever the current one holds no apps, while checkAppsUpdate forces the cloud repository.
 * deferRefresh and syncApps form a one-shot pair: after deferRefresh, the next syncApps call
 * forwards a sync and re-arms.
 */
package com.mx.garralia.quickdial.applications.data.store;

import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.garralia.quickdial.applications.repository.AppRepository;
import com.mx.brisarex.utils.Logger;

import java.util.List;
import java.util.Map;

public class AppRepoDelegate implements AppRepository {
	public static final String LOG_TAG = "AppRepoDelegate";
	private static AppRepoDelegate instance;
	AppRepository repository;
	/**
	 * Set from the cloud repository's checkAppsUpdate result. While it is false, the first
	 * selection picks the local repository.
	 */
	private boolean usingCloud = false;
	/**
	 * Cleared by deferRefresh. syncApps forwards a sync only while this is false, then sets it
	 * back to true.
	 */
	private boolean canRefresh = true;

	private AppRepoDelegate() {
	}

	@Override
	public boolean hasApps() {
		return repository != null && repository.hasApps();
	}

	public static AppRepoDelegate getInstance() {
		if (instance == null) {
			instance = new AppRepoDelegate();
		}
		return instance;
	}

	private void logRepositorySource() {
		Logger.logDebug(LOG_TAG, repository instanceof LocalAppRepository ? "use db repo" : "use cloud repo");
	}

	/**
	 * Trace: the first call, with usingCloud false, creates a LocalAppRepository and loads it. If
	 * a later call finds it empty, a CloudAppRepository replaces it and usingCloud takes that
	 * repository's update result, and an empty cloud repository swaps back to local. Synchronized
	 * so that selections from different threads run one at a time.
	 */
	private synchronized void selectRepository() {
		if (repository == null) {
			if (usingCloud) {
				repository = new CloudAppRepository();
				repository.checkAppsUpdate();
			} else {
				repository = new LocalAppRepository();
				repository.getAllApps();
			}
		} else if (!hasApps()) {
			if (repository instanceof CloudAppRepository) {
				repository = new LocalAppRepository();
				usingCloud = false;
			} else {
				repository = new CloudAppRepository();
				usingCloud = repository.checkAppsUpdate();
			}
		}
		syncApps();
		logRepositorySource();
	}

	@Override
	public List<AppInfo> getAllApps() {
		selectRepository();
		return repository != null ? repository.getAllApps() : null;
	}

	@Override
	public List<String> getCategoryNames() {
		selectRepository();
		return repository != null ? repository.getCategoryNames() : null;
	}

	@Override
	public Map<String, List<AppInfo>> getAppsByCategory() {
		selectRepository();
		return repository != null ? repository.getAppsByCategory() : null;
	}

	@Override
	public List<AppInfo> getSortedApps(String categoryName) {
		selectRepository();
		return repository != null ? repository.getSortedApps(categoryName) : null;
	}

	@Override
	public List<AppInfo> getApps(String categoryName) {
		selectRepository();
		return repository != null ? repository.getApps(categoryName) : null;
	}

	@Override
	public void sendSubscribes() {
		selectRepository();
		if (repository != null) {
			repository.sendSubscribes();
		}
	}

	@Override
	public void clearApps() {
		// Does not select a repository, so it does nothing until a read call or checkAppsUpdate
		// has created one.
		if (repository != null) {
			repository.clearApps();
		}
	}

	@Override
	public void persistApps() {
		if (repository != null) {
			repository.persistApps();
		}
	}

	@Override
	public boolean checkAppsUpdate() {
		if (repository == null) {
			repository = new CloudAppRepository();
		} else if (!(repository instanceof CloudAppRepository)) {
			repository = null;
			repository = new CloudAppRepository();
		}
		usingCloud = repository.checkAppsUpdate();
		return usingCloud;
	}

	@Override
	public void syncApps() {
		if (!canRefresh) {
			if (repository != null) {
				repository.syncApps();
			}
			canRefresh = true;
		}
	}

	public void flushRefresh() {
		if (repository != null) {
			repository.syncApps();
		}
	}

	public void deferRefresh() {
		canRefresh = false;
	}

}
