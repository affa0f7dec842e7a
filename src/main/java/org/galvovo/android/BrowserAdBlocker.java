/*
 * Runs an ad-blocking engine that filters WebView traffic by sending it through a local proxy
 * service on the loopback host. startEngine reads the enable switch and loads the native library.
 * On the first compatible call it binds the proxy service, registers a broadcast receiver, starts
 * the engine and fetches filter subscriptions on a background executor. WebViews handed to
 * setWebViewProxy before the service is connected and the engine started are queued in a weak map
 * and retried when startEngine runs. The engine counts blocked requests for the session, and the
 * sync methods add that count to a total saved in preferences, then clear the engine count.
 */
package org.galvovo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.update.UpdateManager;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.utils.WebViewProxyUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import hugo.weaving.DebugLog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * One shared instance is created lazily by getInstance; the receiver and the background fetch
 * reach it through that accessor rather than holding a reference.
 */
public class BrowserAdBlocker {
	private Context mApplicationContext;
	
	private static final String ERROR_SYNCHRONIZE_NEVER = "synchronize_never";
	private static final String ERROR_STATUS = "synchronize_connection_error";
	
	public static final String PREF_KEY_BLOCKED_REQUEST_COUNT = "blk_rqst_cnt";
	public static final String EXTRA_BLOCKED_COUNT = "blocked_count";
	
	private static final String PROXY_HOST = "127.0.0.1";
	private static final String LOGTAG = "BrowserAdBlocker";

	/**
	 * Placeholder value for every key in mWebViewsToProxy. Only the keys matter, and because the
	 * keys are weak a destroyed WebView drops out without explicit removal.
	 */
	private final Object WEAK_HASH_CONTENT = "BrowserAdBlocker";

	private Handler mHandler;
	
	private SharedPreferences mSharedPreferences;

	private boolean mEnabled;

	private ServiceBinder mServiceBinder;

	/**
	 * Holds what setProxyState last reported; of its fields only running is read here, by
	 * setWebViewProxy.
	 */
	private ProxyServiceState mState = new ProxyServiceState();

	private boolean mServiceConnected;

	private boolean mEngineStarted;

	/**
	 * Created in start(), so the queueing branch of setWebViewProxy and the replay loop in
	 * startEngine depend on start having run first.
	 */
	private WeakHashMap<WebView, Object> mWebViewsToProxy;

	/**
	 * Maps a host to the blocked requests credited to it by countSessionBlockedData; it is kept
	 * only in memory.
	 */
	private HashMap<String, Integer> mBlockedCounter= new HashMap<String, Integer>();
	
	private boolean mAcceptableAdEnabled;

	/**
	 * Static and never reset here, so error broadcasts trigger at most three recovery fetches
	 * (counter values 0, 1 and 2 pass the check).
	 */
	private static int mFetchEasyListRetryCount;
	/**
	 * Engine blocked count at the previous countSessionBlockedData call, used as the baseline for
	 * the per-page difference.
	 */
	private int mLastTotalBlocked;
	private String mSubscriptionTitle;

	private static BrowserAdBlocker sInstance = null;
	
	private boolean mSystemCompatible;

	private BroadcastReceiver mReceiver = null;

	private BrowserAdBlocker(){
		mHandler = new Handler(){};
	}
	
	public static BrowserAdBlocker getInstance() {
		if (sInstance == null) {
			sInstance = new BrowserAdBlocker();
		}
		return sInstance;
	}
	
	public boolean ismEnabled() {
		return mEnabled;
	}
	
	/**
	 * Returns true only if the proxy was applied right now. When the blocker is disabled or the
	 * system is incompatible, nothing is queued. When the proxy is not running, it only asks for
	 * the service to start and returns false without queueing, so the caller must call again
	 * later.
	 */
	public boolean setWebViewProxy(WebView webView) {
		boolean success = false;
		Logger.logInfo(LOGTAG, "setWebViewProxy mServiceConnected = " + mServiceConnected + ";mEngineStarted=" + mEngineStarted);
		if (!mEnabled || !mSystemCompatible) {
			return success;
		}
		
		if (mServiceConnected && mEngineStarted) {
			if (mState.running) {
				// The port comes from the stored "lastport" preference, not from mState.port.
				int lastPort = getLastPort();
				success = WebViewProxyUtils.setProxy(webView, PROXY_HOST, lastPort);
				Logger.logInfo(LOGTAG, "setWebViewProxy address=" + PROXY_HOST + " lastPort=" + lastPort + "; success=" + success);
			} else {
				startProxyService();
			}
		} else {
			Logger.logInfo(LOGTAG, "setWebViewProxy add webview to proxy");
			mWebViewsToProxy.put(webView, WEAK_HASH_CONTENT);
		}
		
		return success;
	}

	public void setProxyState(String host, int port, boolean running) {
		mState.host = host;
		mState.port = port;
		mState.running = running;
	}

	/**
	 * If the switch key is absent, false is written so the key exists afterwards. If loading the
	 * library fails, a downloaded copy is tried. If there is no local path or that load fails too,
	 * the switch is saved as off, but mEnabled is left unchanged for this run.
	 */
	public void loadAdBlockJNI(Context context) {
		String adBlockKey = context.getString(R.string.pref_key_ad_block_switch);
		mSharedPreferences = PreferenceUtils.getPreferences(context);
		if (mSharedPreferences.contains(adBlockKey)) {
			mEnabled = mSharedPreferences.getBoolean(adBlockKey, false);
		} else {
			PreferenceUtils.putBoolean(mSharedPreferences, adBlockKey, false);
			mEnabled = false;
		}
		// 默认允许显示无害广告
		String adblockAcceptableKey = context.getString(R.string.pref_key_adblock_enable_acceptable_ads);
		mAcceptableAdEnabled = mSharedPreferences.getBoolean(adblockAcceptableKey, true);
		
		mSystemCompatible = isSystemCompatible();
		
		if (mEnabled && mSystemCompatible) {
			try {
				System.loadLibrary("galvovo-jni");
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				try {
					final UpdateManager.NativeLibDownloader nativeLibDownloader = UpdateManager.getInstance().nativeLibDownloader;
					String libUrl = "http://mm.browser.example/so/libadblockplus-jni.so";
					libUrl = UpdateManager.getInstance().nativeLibDownloader.getLocalPath(libUrl);
					// A null path means there is no file to load, so the switch is turned off
					// instead.
					if (libUrl != null) {
						System.load(libUrl);
					} else {
						PreferenceUtils.putBoolean(mSharedPreferences, adBlockKey, false);
					}
				} catch (UnsatisfiedLinkError err) {
					err.printStackTrace();
					PreferenceUtils.putBoolean(mSharedPreferences, adBlockKey, false);
				}
			}
		}
	}
	
	/**
	 * Requires an SDK of at least GINGERBREAD_MR1 and an ARM architecture string that does not
	 * contain armv6. For example, "armv7l" passes, while "armv6l", "x86" and an empty string fail.
	 */
	private final boolean isSystemCompatible() {
		boolean systemCompatible = false;
		if (AppConfig.SDK_VER >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			String arch = AppConfig.getInstance().getOsArch();
			if (!TextUtils.isEmpty(arch) && arch.contains("arm") && !arch.contains("armv6")) {
				systemCompatible = true;
			}
		}
		
		return systemCompatible;
	}

	public final boolean checkSystemCompatible() {
		return mSystemCompatible;
	}
	
	/**
	 * Setup and start run only while compatible and not yet set up, so repeated startEngine calls
	 * do not bind again or register the receiver again.
	 */
	private final void tryToStart(final Context context) {
		if (getInstance().shouldInit()) {
			getInstance().setup(context.getApplicationContext());
			getInstance().start();
		}
	}
	
	public final void setAcceptableAdsEnabled(boolean enabled) {
		mAcceptableAdEnabled = enabled;
		Logger.logInfo(LOGTAG, "setAcceptableAdsEnabled enabled=" + enabled + ";mEngineStarted=" + mEngineStarted);
		if (mEngineStarted) {
			GalvoVo.getInstance().setAcceptableAdsEnabled(mAcceptableAdEnabled);
		}
	}
	
	private boolean shouldInit() {
		return mSystemCompatible && (mApplicationContext == null);
	}

	private void setup(final Context applicationContext) {
		if (!mSystemCompatible) {
			return;
		}
		// A non-null value marks setup as done for shouldInit and enables startProxyService,
		// stopProxyService and getCurrentBlockedNums.
		mApplicationContext = applicationContext.getApplicationContext();
		
		GalvoVo.getInstance().setApplicationContext(mApplicationContext);
		mServiceBinder = new ServiceBinder(mApplicationContext);
		
		// Seeds the engine with the total saved in the default preferences, with 0 when nothing is
		// stored.
		long blockedCount = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getLong(PREF_KEY_BLOCKED_REQUEST_COUNT, 0);
		GalvoVo.getInstance().setLastBlockedRequestCount(blockedCount);
		mServiceBinder.setOnConnectHandler(new ServiceBinder.OnConnectHandler() {

			@Override
			public void onConnect(ProxyService service) {
				// Only sets the flag; queued WebViews are not replayed here but on a later
				// startEngine.
				mServiceConnected = true;
			}
		});
	}
	
	@DebugLog
	public final void startEngine(final Context context) {
		loadAdBlockJNI(context);
		tryToStart(context);
		if (mEngineStarted || !mEnabled || !mSystemCompatible) {
			return;
		}
		Logger.logInfo(LOGTAG, "startEngine");
		GalvoVo.getInstance().startEngine();
		fetchEasyList(false);
		// Must be set before the loop, because setWebViewProxy checks it; without it each queued
		// WebView would simply be queued again.
		mEngineStarted = true;
		WebView webView;
		for (Iterator<WebView> i = mWebViewsToProxy.keySet().iterator(); i.hasNext();) {
			webView = i.next();
			if (webView != null) {
				setWebViewProxy(webView);
			}
		}
		// Subscriptions are refreshed in the background only when the connection is not mobile
		// data.
		if (!NetworkUtils.isMobileConnected()) {
			BackgroundExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					GalvoVo.getInstance().refreshSubscriptions();
				}
			});
		}
		// Sends the acceptable-ads setting to the engine 5000 ms later through mHandler, rather
		// than immediately after startEngine.
		lazySetAcceptableAdsEnabled();
	}
	
	/** Whether startEngine has started the engine (and stopEngine has not stopped it). */
	public final boolean isEngineStarted() {
		return mEngineStarted;
	}

	/**
	 * Saves the session count before stopping the service. Clearing mEngineStarted lets a later
	 * startEngine start the engine again.
	 */
	public final void stopEngine(final Context context){
		Logger.logInfo(LOGTAG, "stopEngine");
		postSyncAdBlockData();
		stopProxyService();
		mEngineStarted = false;
	}
	
	private void lazySetAcceptableAdsEnabled() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				GalvoVo.getInstance().setAcceptableAdsEnabled(mAcceptableAdEnabled);
			}
		}, 5000);
	}
	
	/**
	 * The result of delete is only logged; a missing file simply yields false.
	 */
	private void deleteErrorPatternFile(){
        String errorFilePath = AppConfig.filesPath + "/patterns.ini";
        File file = new File(errorFilePath);
        boolean status = file.delete();
        Logger.logInfo(LOGTAG, "delete success=" + status);
	}
	
	/**
	 * Runs entirely on the background executor. In recovery mode the pattern file is deleted
	 * first. Any exception is caught and printed, so a failed fetch ends that task quietly.
	 */
	private void fetchEasyList(final boolean recoveryFromError) {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (recoveryFromError) {
					deleteErrorPatternFile();
				}
				try {
					GalvoVo.getInstance().getRecommendedSubscriptions();
					Subscription[] subscriptions = GalvoVo.getInstance().getListedSubscriptions();
					for (int i = 0; subscriptions != null && i < subscriptions.length; i++) {
						Subscription s = subscriptions[i];
						if (s != null) {
							Logger.logError(LOGTAG, "i=" + i + "subscriptions.title=" + s.title + ",url=" + s.url + ",author=" + s.author + ",s=" + s.homepage);
						}
					}

					addMxEasyList();
					addMoreEasyList();
					if (subscriptions != null) {
						// The first listed subscription supplies both the status update and the
						// title returned by getSubscriptionTitle.
						GalvoVo.getInstance().updateSubscriptionStatus(subscriptions[0].url);
						mSubscriptionTitle = subscriptions[0].title;
					}
					GalvoVo.getInstance().checkUpdates();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Registers each of four fixed list URLs with the engine and requests a status update for
	 * each; the Subscription object only carries the url.
	 */
	private void addMoreEasyList() {
		String[] subscriptionsUrls = new String[] {
			"https://easylist-downloads.galvovo.org/easylistchina.txt",
			"https://easylist-downloads.galvovo.org/easylist.txt",
			"https://cdn.adblockcdn.com/filters/adblock_custom.txt",
			"https://easylist-downloads.galvovo.org/exceptionrules.txt"
		};
		int count = subscriptionsUrls.length;
		for (int i = 0; i < count; ++i) {
			Subscription s = new Subscription();
			s.url = subscriptionsUrls[i];
			GalvoVo.getInstance().setSubscription(s.url);
			GalvoVo.getInstance().updateSubscriptionStatus(s.url);
		}
	}

	private void addMxEasyList() {
		Subscription s = new Subscription();
		s.url = "http://dl.browser.example/easylist/custom_easylist.txt";
		s.title = "examplebrowser";
		GalvoVo.getInstance().setSubscription(s.url);
		GalvoVo.getInstance().updateSubscriptionStatus(s.url);
	}

	public final String getSubscriptionTitle() {
		return mSubscriptionTitle;
	}

	/**
	 * Does nothing when disabled. Otherwise it turns filtering on, starts the service, binds it if
	 * not connected and records the baseline for countSessionBlockedData. The mReceiver check
	 * means one receiver is registered for all three actions, and only once.
	 */
	public final void start() {
		if (!mEnabled) {
			return;
		}
		mWebViewsToProxy = new WeakHashMap<WebView, Object>();

		setFilteringEnabled(true);
		startProxyService();
		if (!mServiceConnected) {
			mServiceBinder.bind();
		}
		mLastTotalBlocked = GalvoVo.getInstance().getBlockedRequestCount();
	        
		// Register the required receivers
		if (mReceiver == null) {
			mReceiver = new AdBlockReceiver();
			mApplicationContext.registerReceiver(mReceiver, new IntentFilter("org.galvovo.android.subscription.status"));
			mApplicationContext.registerReceiver(mReceiver, new IntentFilter("org.galvovo.android.SERVICE_STATE_CHANGED"));
			mApplicationContext.registerReceiver(mReceiver, new IntentFilter("org.galvovo.android.PROXY_FAILURE"));
		}
	}

	public void setFilteringEnabled(boolean enabled) {
		Logger.logInfo(LOGTAG, "setFilteringEnabled enabled=" + enabled);
		mEnabled = enabled;
		GalvoVo.getInstance().setFilteringEnabled(enabled);
	}

	private void startProxyService() {
		if (!GalvoVo.getInstance().isServiceRunning()) {
			Logger.logInfo(LOGTAG, "startProxyService begins");
			if (mApplicationContext != null) {
				mApplicationContext.startService(new Intent(mApplicationContext, ProxyService.class));
			}
		}
	}

	private void stopProxyService() {
		if (mSystemCompatible && mApplicationContext != null) {
			mApplicationContext.stopService(new Intent(mApplicationContext, ProxyService.class));
		}
	}

	/**
	 * Adds the engine's session count to the saved total, then clears the engine count and resets
	 * the per-host baseline to match. For example, session 12 plus saved 100 stores 112, and the
	 * engine returns to 0.
	 */
	public void syncBlockedRequestCount() {
		if (!mEnabled) {
			return;
		}
		int sessionBlockedCount = GalvoVo.getInstance().getBlockedRequestCount();
		if (sessionBlockedCount != 0) {
			long totalBlocked = sessionBlockedCount + getCurrentBlockedNums();
			PreferenceUtils.putLong(mApplicationContext, PREF_KEY_BLOCKED_REQUEST_COUNT, totalBlocked);
			GalvoVo.getInstance().clearBlockedRequestCount();
			mLastTotalBlocked = 0;
		}
	}
	
	public void postSyncAdBlockData() {
		// Returns early until loadAdBlockJNI has set mSharedPreferences.
		if (mSharedPreferences == null) {
			return;
		}

		long blockedNum = GalvoVo.getInstance().getBlockedRequestCount();
		Logger.logInfo(LOGTAG, "syncAdBlockData" + blockedNum);
		// A zero session count skips the write; commit writes synchronously before the engine
		// count is cleared.
		if (blockedNum != 0) {
			long currentBalockedNum = getCurrentBlockedNums();
			final long allBlockedNum = blockedNum + currentBalockedNum;
			Logger.logInfo(LOGTAG, "syncAdBlockData blockedRequestCount=" + blockedNum + ";allBlockedRequestCount=" + allBlockedNum);
			
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putLong(PREF_KEY_BLOCKED_REQUEST_COUNT, allBlockedNum);
			editor.commit();
			GalvoVo.getInstance().clearBlockedRequestCount();

		}
	}
	
	/**
	 * Credits the blocked requests since the previous call to the page's host. For example, with a
	 * baseline of 10 and an engine count of 14, 4 is added to the host and the baseline becomes
	 * 14.
	 */
	public final void countSessionBlockedData(String url) {
		if (!mEnabled || !mSystemCompatible) {
			return;
		}
		
		int sessionBlockedCount = GalvoVo.getInstance().getBlockedRequestCount();
		int monthBlockedCount = sessionBlockedCount - mLastTotalBlocked;
		mLastTotalBlocked = sessionBlockedCount;
		String host = StringUtils.getHost(url);
		Integer count = mBlockedCounter.get(host);
		if (count == null) {
			mBlockedCounter.put(host, monthBlockedCount);
		} else {
			mBlockedCounter.put(host, count + monthBlockedCount);
		}
	}
	
	public final long getSavedTraffic(final long adBlockNum) {
		// Multiplies by a fixed 1001 per blocked request; for example, 3 blocked gives 3003.
		return (1001L * adBlockNum);
	}
	
	public final Integer getDomainBlockedCount(final String domain) {
		// Null for a host that has never been counted.
		return mBlockedCounter.get(domain);
	}
	
	public final long getTotalBlockedCount() {
		Logger.logDebug(LOGTAG, "getTotalBlockedCount:" +  GalvoVo.getInstance().getBlockedRequestCount());
		// The session count plus the saved total; before setup the saved part is 0.
		return GalvoVo.getInstance().getBlockedRequestCount() + getCurrentBlockedNums();
	}

	private long getCurrentBlockedNums() {
		if (mApplicationContext == null) {
			return 0L;
		} else {
			long currentBlockedNum = PreferenceUtils.getLong(mApplicationContext, "blk_rqst_cnt");
			Logger.logDebug(LOGTAG, "getBlockedCountByMonth:" + currentBlockedNum);
			return currentBlockedNum;
		}
	}

	public final int getLastPort() {
		// Needs loadAdBlockJNI to have set mSharedPreferences; 2020 is returned when no port is
		// stored.
		return mSharedPreferences.getInt("lastport", 2020);
	}
	
	/**
	 * Static, so it reaches the blocker through getInstance. Turning the proxy off or a proxy
	 * failure disables filtering in the engine but leaves mEnabled unchanged.
	 */
	static class AdBlockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(LOGTAG, "onReceive intent=" + intent);
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			if (action.equals("org.galvovo.android.SERVICE_STATE_CHANGED")) {
				if (data.getBoolean("enabled")) {
					if (data.getBoolean("manual")) {
						if (data.getBoolean("configured")) {
							Logger.logInfo(LOGTAG, "proxy has been configured properly");
						} else {
							Logger.logInfo(LOGTAG, "Oops, something goes wrong");
						}
					}
				} else { // Proxy has been disabled
					GalvoVo.getInstance().setFilteringEnabled(false);
				}
			} else if (action.equals("org.galvovo.android.PROXY_FAILURE")) {
				Logger.logInfo(LOGTAG, "onReceive proxy failed");
				GalvoVo.getInstance().setFilteringEnabled(false);
			} else if (action.equals("org.galvovo.android.subscription.status")) {
				String status = data.getString("status");
				long time = data.getLong("time");
				final String statusKey = "sub_" + status;
				
				Logger.logInfo(LOGTAG, "BROADCAST_SUBSCRIPTION_STATUS text=" + status + ";time=" + time + ";mFetchEasyListRetryCount = " + mFetchEasyListRetryCount);
				// Both error statuses delete the pattern file. A recovery fetch follows only when
				// a network is available and the retry budget remains.
				if (ERROR_STATUS.equals(status) || ERROR_SYNCHRONIZE_NEVER.equals(status)) {
					BrowserAdBlocker.getInstance().deleteErrorPatternFile();
					if (NetworkUtils.isNetworkAvailable()) {
						if (mFetchEasyListRetryCount++ < 3) {
							BrowserAdBlocker.getInstance().fetchEasyList(true);
						} 
					}
				} else if ("synchronize_last_at".equals(status)) {
					// After a successful sync, the engine's cached filters are cleared.
					GalvoVo.getInstance().clearEngineCachedFilters();
				}
			}
		}
	}
	/**
	 * Inner holder for the values passed to setProxyState.
	 */
	class ProxyServiceState {
		String host;
		int port;
		boolean running;
	}
}
