/*
 * Startup screen that picks what to launch from the incoming intent and shows progress text while
 * it works. onResume calls letsGo once per intent. A data URI goes through initGameUrl and
 * startGameById, a launcher intent goes through startWge to start the host plugin, and any other
 * intent goes through startGameFromGameCenter. Both game paths launch a stored APK after a short
 * delay when one exists, and in either case start or rejoin a download. Its callbacks (onSuccess,
 * onFailure, onProgressUpdate) share mGameId, mHasGameDownload, mHasSdk and mRetryTimes to decide
 * on launching, retrying and status text.
 */
package com.calsano.main;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrozo.plugin.delegate.ActivityManagerDelegate;
import com.elrozo.plugin.delegate.PluginDelegateManager;
import com.elrozo.plugin.engine.Plugin;
import com.elrozo.plugin.engine.PluginFactory;
import com.elrozo.plugin.engine.config.PluginPathConfigure;
import com.elrozo.plugin.engine.drive.PluginSearcher;
import com.elrozo.plugin.framework.DexHelper;
import com.elrozo.plugin.framework.DexOptAsync;
import com.calsano.dex.DexUtils;
import com.calsano.download.DownloadCallback;
import com.calsano.main.MgeApkGameActivity.PluginDelegateCallbackApk;
import com.calsano.download.FileDownloader;
import com.calsano.download.GameDownloadManager;
import com.calsano.mge.utils.LocaleUtils;
import com.calsano.utils.FileUtil;
import com.calsano.utils.Log;
import com.calsano.utils.MResource;
import com.calsano.utils.UEIP;
import com.calsano.utils.UEIPInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

/**
 * 初始化界面Activity
 */
public class InitActivity extends Activity implements DownloadCallback, UICallback {
    public static final String mTimeSuffix = "_time";
    private static final String mQuickAccess = "quick_access";
    public static final String mSingleGame = "single_game";
    public static final String mSingleGameSetting = "single_game_setting";
    /**
     * Delay in milliseconds before a launch posted by delayLaunchWgeApp or delayLaunchApkGame runs
     * on the main looper.
     */
    public static final int delayLaunchAppTime = 500;
    private TextView mMesageTv;
    /**
     * Raw status template from app_init_message. "%n%" is removed for the first text, and "%n" is
     * replaced by the number in progress updates: with a template holding "%n%", progress 42 shows
     * "42%". It is replaced by a failure text once retries run out.
     */
    private String mFormatMessage;
    private ProgressBar mProgressBar;
    /**
     * True when a stored copy of the game was found and a delayed launch was posted. The download
     * callbacks then neither launch again nor change the text.
     */
    private boolean mHasGameDownload;
    /**
     * Persisted under KEY_HAS_SDK. When true, startWge launches the host plugin at once and the
     * self-upgrade callbacks leave the text and launch alone.
     */
    private boolean mHasSdk;
    private static final String TAG = "__Init_Activity__";
    private static final String mGameSettingURL_CN = "https://games-cn.example/game_list/gamedetail.php?package_id=";
    private static final String mGameSettingURL_COM = "https://games-intl.example/game_list/gamedetail.php?package_id=";
    /**
     * Retries left for the current download or self-upgrade task. It is set to 3 before each first
     * attempt, so a task that keeps failing runs four times before the failure text appears.
     */
    private int mRetryTimes = 0;
    /**
     * True between onStop and the next onResume; launchApkGame checks it when its delayed runnable
     * fires.
     */
    private boolean hasStopped = false;
    private boolean hasStarted = false;
    /**
     * Set by the first finish call. letsGo also reads it to learn whether initGameUrl rejected the
     * URL.
     */
    private boolean hasFinished = false;
    private String mGameUrl = null;
    /**
     * Text after the scheme prefix of the data URI, decoded as Base64 into mGameUrl.
     */
    private String mGameUrlBase64 = null;
    private String mGameId = null;
    private String mGameName = null;
    private String mGameMD5 = null;
    private String mGameSize = null;
    private String mGameServerVersion = null;
    private String mGameType = null;
    private String mStartFrom = null;
    private String mGameListType = null;
    /**
     * Returned by getDownloadUrl for the download task. It is either a locale base plus the game
     * id, or the "url" extra from a game center launch.
     */
    private String mGameSettingUrl = "";
    /**
     * Static, so it is shared by all instances and refilled by each parseQuery call. Insertion
     * order is kept, and a repeated key keeps its last value.
     */
    private static Map<String, String> mQuery = new LinkedHashMap<String, String>();

    /**
     * Accepted resource_type values; initGameUrl finishes the activity for any other type.
     */
    private static String mGameTypesArray[] = {"8"};
    /**
     * Prefix cut from the data URI. letsGo overwrites it with the intent's own scheme plus "://",
     * and because it is static the last scheme seen stays for later launches.
     */
    private static String MGE_PROTOCOL = "mge://";
    /**
     * Directory of stored game APKs, filled from FileUtil on the first letsGo. While it is empty,
     * both game paths skip the stored-copy check.
     */
    private static String gameApkRoot = "";

    /**
     * Splits the query on "&" and cuts each pair at its first "=", URL-decoding both sides into
     * mQuery. Pairs without "=" are skipped, and a URL without a query leaves mQuery empty. For
     * example, "package_id=12&from=single_game&x" yields package_id→12 and from→single_game.
     */
    protected void parseQuery(URL url) throws UnsupportedEncodingException {
        mQuery.clear();
        String gameQuery = url.getQuery();
        if (gameQuery == null) return;
        String[] pairs = gameQuery.split("\\&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) continue;
            mQuery.put(
                    URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
    }

    /**
     * Decodes mGameUrlBase64 into mGameUrl, parses its query and fills the game id, type, source
     * and list type. Bad Base64, an unparsable URL, a missing package_id, resource_type or
     * gamelist_type, or a type outside mGameTypesArray all end in finish(). letsGo then sees that
     * through hasFinished.
     */
    protected void initGameUrl() {
        try {
            mGameUrl = new String(Base64.decode(mGameUrlBase64, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            finish();
            return;
        }

        Log.i("test_url", "url : " + mGameUrl);
        URL u = null;
        try {
            u = new URL(mGameUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (u != null) {
            try {
                // An encoding error is only logged. mQuery keeps the pairs added before it, and
                // the required-key checks below decide the outcome.
                parseQuery(u);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mGameId = mQuery.get("package_id");
            if (TextUtils.isEmpty(mGameId)) {
                finish();
                return;
            }

            mGameType = mQuery.get("resource_type");
            if (TextUtils.isEmpty(mGameType)) {
                finish();
                return;
            }
            mStartFrom = mQuery.get("from");
            if (TextUtils.isEmpty(mStartFrom)) {
                // A missing source becomes "invalid", which letsGo does not accept, so such a URL
                // also ends the activity.
                mStartFrom = "invalid";
            }
            mGameListType = mQuery.get("gamelist_type");
            if (TextUtils.isEmpty(mGameListType)) {
                finish();
                return;
            }

            if (!Arrays.asList(mGameTypesArray).contains(mGameType)) {
                finish();
            }

        } else {
            finish();
        }
    }

    /**
     * Resets plugin state before a game APK loads. PluginFactory stops and uninstalls all plugins
     * (each stopped path is logged), then DexHelper unloads all dex for apkPath.
     */
    private void aboutToStartNewGame(String apkPath) {
        PluginFactory.getInstance().stopAndUninstallAllPlugins(apkPath, new Plugin.PluginCallBack() {
            @Override
            public void onStop(String apkPath) {
                Log.d("__e7965c__", apkPath);
            }
        });
        DexHelper.unLoadAllDex(apkPath);
    }

    /**
     * Reads the download recorded for mGameId from the system DownloadManager and reports a
     * percentage, so a rejoined download shows its current state. The value stays 7 unless the
     * download is running with a known size. In that case bytes map into 10–90: 50 MB of 100 MB
     * gives 50*80/100+10 = 50.
     */
    private void queryDownloadStatus() {
        long downloadId = GameDownloadManager.getInstance().getDownloadId(mGameId);
        DownloadManager downloadManager = FileDownloader.getInstance(this).getDownloadManager();
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        int progress = 7;

        if (c != null) {
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int totalSizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                long totalsize = c.getLong(totalSizeIndex);
                long downloadSize = c.getLong(downloadedIndex);


                // Closed once the values are copied out; the switch uses only the copied longs.
                c.close();

                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        if (totalsize != -1) {
                            progress = (int) (downloadSize * 80 / totalsize) + 10;
                        }
                        break;
                    default:
                        break;
                }

            } else {
                c.close();
            }
        }

        // Name is stored under id + locked language + "_name". The id is shown when no name is
        // stored.
        String temp = MgeProperties.getString(this, mGameId + LocaleUtils.getLockedSystemLanguage() + "_name", "");
        String gameName = TextUtils.isEmpty(temp) ? mGameId : temp;
        onProgressUpdate(progress, mGameId, gameName);
    }

    /**
     * Inflates the layout through MResource name lookups and keeps the raw template. It shows the
     * game name followed by the template with "%n%" removed, so no number appears before the first
     * update. Callers set mGameName first, because getDownloadGameName is read here.
     */
    protected void initLoadingView() {
        setContentView(MResource.getIdByName(this, "layout", "init_layout"));
        mMesageTv = (TextView) findViewById(MResource.getIdByName(this, "id", "message_tv"));
        String formatMessage = getString(MResource.getIdByName(this, "string", "app_init_message"));

        mFormatMessage = formatMessage;

        String msg = formatMessage.replace("%n%", "");
        msg = getDownloadGameName() + msg;

        mMesageTv.setText(msg);
        mProgressBar = (ProgressBar) findViewById(
                MResource.getIdByName(this, "id", "progressBar"));
        mProgressBar.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(this)
                .interpolator(new DecelerateInterpolator()).build());
    }

    /**
     * URI launch after initGameUrl accepted the URL. It posts a play event and picks the settings
     * URL by locale, launches a stored copy if one exists, then rejoins a running download or
     * starts a new one.
     */
    private void startGameById() {
        mGameName = MgeProperties.getString(this, mGameId + LocaleUtils.getLockedSystemLanguage() + "_name", "");
        initLoadingView();

        final UEIPInfo uei = new UEIPInfo(this, "", "play", "name", mGameId, mStartFrom, "oc");

        try {
            UEIP.postUEIP(uei.toJson());
        } catch (JSONException e) {
            // ignore
        }

        // A non-empty stored version marks a finished download and also forms the file name: id 12
        // with version 1.0 gives "121.0.apk".
        String gameVersion = MgeProperties.getString(this, mGameId + "_version", "");
        mHasGameDownload = !TextUtils.isEmpty(gameVersion);

        if (LocaleUtils.isChinese()) {
            mGameSettingUrl = mGameSettingURL_CN + mGameId;
        } else {
            mGameSettingUrl = mGameSettingURL_COM + mGameId;
        }

        if (mHasGameDownload && !TextUtils.isEmpty(gameApkRoot)) {
            String gameApkName = gameApkRoot + File.separator + mGameId + gameVersion + ".apk";
            File gameApk = new File(gameApkName);
            String downloadPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
            String downloadedApkName = downloadPath + mGameId + gameVersion + ".apk";
            File downloadedApk = new File(downloadedApkName);
            // The copy under gameApkRoot is preferred over the one in the app's external downloads
            // directory.
            if (gameApk.exists()) {
                delayLaunchApkGame(gameApkName);
            } else if (downloadedApk.exists()) {
                delayLaunchApkGame(downloadedApkName);
            } else {
                // Neither file exists, so the stored version is cleared and the game counts as not
                // downloaded; the download below then launches it through onSuccess.
                MgeProperties.applyPutString(this, mGameId + "_version", "");
                mHasGameDownload = false;
            }

        } else {
            mHasGameDownload = false;
        }

        // already downloading
        if (GameDownloadManager.getInstance().isDownloading(this, mGameId)) {
            queryDownloadStatus();
            // call back
            GameDownloadManager.getInstance().setDownloadCallback(mGameId, this);

        } else {
            // A new task starts even when a stored copy is being launched; with mHasGameDownload
            // true, its completion does not launch a second time.
            mRetryTimes = 3;
            ApkGameDownloadTaskSingleGame.startDownloadNow(this);
        }
    }

    /**
     * Same flow as startGameById, but the id, settings URL, checksum, size, server version, name
     * and source come from intent extras, and the posted event is built from further extras. The
     * activity ends when there are no extras.
     */
    private void startGameFromGameCenter() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                finish();
                return;
            }
            mGameId = bundle.getString("id");
            mGameName = MgeProperties.getString(this, mGameId + LocaleUtils.getLockedSystemLanguage() + "_name", "");
            initLoadingView();
            mGameSettingUrl = bundle.getString("url");
            mGameMD5 = bundle.getString("md5");
            mGameSize = bundle.getString("size");
            mGameServerVersion = bundle.getString("version");
            // Replaces the stored name only after initLoadingView has shown it; from here on
            // getDownloadGameName returns this extra.
            mGameName = bundle.getString("name");
            mStartFrom = bundle.getString("p");
            final UEIPInfo uei = new UEIPInfo(bundle.getString("uid"), bundle.getString("l"), bundle.getString("sv"), bundle.getString("pn"),
                    bundle.getString("d"), bundle.getString("appversion"), bundle.getString("pt"), bundle.getString("dr"),
                    bundle.getString("m"), bundle.getString("n"), bundle.getString("o"), bundle.getString("p"), bundle.getString("dt"));

            try {
                UEIP.postUEIP(uei.toJson());
            } catch (JSONException e) {
                // ignore
            }

            String gameVersion = MgeProperties.getString(this, mGameId + "_version", "");
            mHasGameDownload = !TextUtils.isEmpty(gameVersion);

            if (mHasGameDownload && !TextUtils.isEmpty(gameApkRoot)) {
                String gameApkName = gameApkRoot + File.separator + mGameId + gameVersion + ".apk";
                File gameApk = new File(gameApkName);
                String downloadPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                String downloadedApkName = downloadPath + mGameId + gameVersion + ".apk";
                File downloadedApk = new File(downloadedApkName);
                if (gameApk.exists()) {
                    delayLaunchApkGame(gameApkName);
                } else if (downloadedApk.exists()) {
                    delayLaunchApkGame(downloadedApkName);
                } else {
                    MgeProperties.applyPutString(this, mGameId + "_version", "");
                    mHasGameDownload = false;
                }

            } else {
                mHasGameDownload = false;
            }

            // already downloading
            if (GameDownloadManager.getInstance().isDownloading(this, mGameId)) {
                queryDownloadStatus();
                // call back
                GameDownloadManager.getInstance().setDownloadCallback(mGameId, this);

            } else {
                mRetryTimes = 3;
                ApkGameDownloadTaskGameCenter.startDownloadNow(this);
            }


        } else {
            finish();
        }
    }

    /**
     * Routes the current intent. A data URI is accepted only when its source is quick_access or
     * single_game. A MAIN intent with the LAUNCHER category starts the host plugin. Any other
     * intent without data is treated as a game center launch.
     */
    protected void letsGo() {

        // gameApkRoot is static, so this lookup runs once per process unless it comes back empty.
        if (TextUtils.isEmpty(gameApkRoot)) {
            gameApkRoot = FileUtil.getApkGameRoot();
        }

        Intent mainIntent = getIntent();
        if (mainIntent != null) {
            Uri uri = mainIntent.getData();
            if (uri != null) {
                String scheme = mainIntent.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    MGE_PROTOCOL = scheme + "://";
                }
                mGameUrlBase64 = String.valueOf(uri);
                mGameUrlBase64 = mGameUrlBase64.substring(mGameUrlBase64.indexOf(MGE_PROTOCOL) + MGE_PROTOCOL.length(), mGameUrlBase64.length());

                initGameUrl();
                // hasFinished is true when initGameUrl already called finish, so a rejected URL
                // stops here; the guard in finish absorbs the repeat call.
                if (mStartFrom == null || hasFinished) {
                    finish();
                } else if (mStartFrom.equalsIgnoreCase(mQuickAccess) || mStartFrom.equalsIgnoreCase(mSingleGame)) {
                    startGameById();
                } else {
                    finish();
                }
            } else {
                String action = mainIntent.getAction();
                Set<String> categories = mainIntent.getCategories();
                if (!TextUtils.isEmpty(action) && action.equals("android.intent.action.MAIN") &&
                        categories != null && categories.contains("android.intent.category.LAUNCHER")) {
                    startWge();
                } else {
                    startGameFromGameCenter();
                }
            }
        } else {
            Toast.makeText(this, "Unknown error!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Stores the new intent for getIntent and clears hasStarted, so the next onResume runs letsGo
     * for it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        hasStarted = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        hasStopped = true;
    }

    /**
     * Guarded so super.finish runs at most once, even though several failure paths in one flow can
     * call it.
     */
    @Override
    public void finish() {
        if (!hasFinished) {
            hasFinished = true;
            super.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before letsGo, so a launch posted during this resume is not skipped when its
        // runnable fires.
        hasStopped = false;
        // The start flow runs once per intent, and again when a launch was skipped while stopped.
        if (!hasStarted) {
            hasStarted = true;
            letsGo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and fullscreen flags are set before super.onCreate and before any content
        // view; requestWindowFeature must come before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
    }

    /**
     * Host-plugin path. It shows the app name and launches the installed plugin after the delay
     * when KEY_HAS_SDK is set. It always runs SelfUpgradeTask with three retries, whose onSuccess
     * launches only when the plugin was not yet installed.
     */
    protected void startWge() {
        mGameName = getString(MResource.getIdByName(this, "string", "app_name"));
        initLoadingView();

        mHasSdk = MgeProperties.getBoolean(this, MgeProperties.KEY_HAS_SDK, false);
        if (mHasSdk) {
            delayLaunchWgeApp();
        }
        mRetryTimes = 3;
        new SelfUpgradeTask(this).execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Posts launchWgeApp to the main looper after delayLaunchAppTime ms; this runnable does not
     * check hasStopped.
     */
    private void delayLaunchWgeApp() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                launchWgeApp();
            }
        };
        handler.postDelayed(r, delayLaunchAppTime);
    }

    /**
     * Finds the plugin_main APK for the stored KEY_SDK_JVERSION through DexUtils and optimizes its
     * dex into the package's directory. On success it loads and starts the plugin and registers an
     * ActivityManagerDelegate, passing it back to the callback through recordObserver. A failed
     * load finishes the activity.
     */
    private void launchWgeApp() {
        String version = MgeProperties.getString(this, MgeProperties.KEY_SDK_JVERSION, "");
        DexUtils.getInstance().init(this);
        File pluginFile = DexUtils.getInstance().getApkFile("plugin_main", version);
        String apkPath = pluginFile.getAbsolutePath();
        String packageName = PluginSearcher.getApkPackageName(this, apkPath);
        Log.d(TAG, "launchWge");
        DexOptAsync.OptDex(apkPath, PluginPathConfigure.DEFAULT.getDexOptDir(packageName),
                new DexOptAsync.DexOptCallback() {
                    @Override
                    public void onStart(String apkPath) {
                        Log.d(TAG, "launchWge.start:" + apkPath);
                    }

                    @Override
                    public void onLoadSuccess(String apkPath) {
                        Log.d(TAG, "launchWge.success:" + apkPath);
                        Plugin plugin = PluginFactory.getInstance().loadPluginFromPath(InitActivity.this, apkPath);
                        plugin.start();
                        // Shows "100%" only while mHasSdk is false.
                        onProgressUpdate(100);
                        PluginDelegateCallbackWge callback = new PluginDelegateCallbackWge(InitActivity.this);
                        ActivityManagerDelegate pluginActivityManager = new ActivityManagerDelegate(plugin, callback);
                        PluginDelegateManager.getInstance().addObserver(pluginActivityManager);
                        callback.recordObserver(pluginActivityManager);

                    }

                    @Override
                    public void onLoadFailed(String apkPath) {
                        Log.d(TAG, "launchWge.failed:" + apkPath);
                        finish();
                    }
                });
    }

    /**
     * Posts launchApkGame for apkPath after delayLaunchAppTime ms; the stopped check happens when
     * the runnable runs, not when it is posted.
     */
    private void delayLaunchApkGame(final String apkPath) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                launchApkGame(apkPath);
            }
        };
        handler.postDelayed(r, delayLaunchAppTime);
    }

    /**
     * Loads a game APK as a plugin. If the activity is stopped, it clears hasStarted so the next
     * onResume repeats the whole start flow. Otherwise it clears existing plugins, optimizes the
     * dex, and on success starts the plugin and registers a delegate whose
     * PluginDelegateCallbackApk finishes this activity once the plugin reports completion.
     */
    private void launchApkGame(String apkPath) {
        if (hasStopped) {
            hasStarted = false;
            return;
        }
        // Read before aboutToStartNewGame; it selects the dex output directory.
        final String packageName = PluginSearcher.getApkPackageName(this, apkPath);
        aboutToStartNewGame(apkPath);
        DexOptAsync.OptDex(apkPath, PluginPathConfigure.DEFAULT.getDexOptDir(packageName),
                new DexOptAsync.DexOptCallback() {
                    @Override
                    public void onStart(String apkPath) {
                        Log.d(TAG, "launchApk.start:" + apkPath);
                    }

                    @Override
                    public void onLoadSuccess(String apkPath) {
                        Log.d(TAG, "launchApk.success:" + apkPath);
                        Plugin plugin = PluginFactory.getInstance().loadPluginFromPath(InitActivity.this, apkPath);
                        plugin.start();
                        onProgressUpdate(100, getDownloadGameId(), getDownloadGameName());
                        PluginDelegateCallbackApk callback = new PluginDelegateCallbackApk(InitActivity.this);
                        ActivityManagerDelegate pluginActivityManager = new ActivityManagerDelegate(plugin, callback);
                        PluginDelegateManager.getInstance().addObserver(pluginActivityManager);
                        callback.recordObserver(pluginActivityManager);

                    }

                    @Override
                    public void onLoadFailed(String apkPath) {
                        Log.d(TAG, "launchApk.failed:" + apkPath);

                        finish();
                    }
                });
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Self-upgrade progress, ignored once the host plugin is installed. Other values show the app
     * name plus the template with "%n" replaced, e.g. 30 gives "30%" for a "%n%" template.
     */
    @Override
    public void onProgressUpdate(int progress) {
        if (!mHasSdk) {
            if (progress == 100) {
                mMesageTv.setText("100%");
            } else {
                String msg = mFormatMessage.replace("%n", "" + progress);
                msg = getString(MResource.getIdByName(this, "string", "app_name")) + msg;
                mMesageTv.setText(msg);
            }
        }
    }

    /**
     * On first install it records KEY_HAS_SDK with a synchronous commit and launches at once,
     * without the delay used by startWge.
     */
    @Override
    public void onSuccess() {
        if (!mHasSdk) {
            MgeProperties.commitPutBoolean(this, MgeProperties.KEY_HAS_SDK, true);
            launchWgeApp();
        }
    }

    /**
     * Reruns SelfUpgradeTask while retries remain. After the last failure it shows
     * init_failure_message, unless the host plugin is already installed.
     */
    @Override
    public void onFailure(int errorCode) {
        if (mRetryTimes > 0) {
            mRetryTimes = mRetryTimes - 1;
            new SelfUpgradeTask(this).execute();
        } else {
            if (!mHasSdk) {
                mFormatMessage = getString(MResource.getIdByName(this, "string", "init_failure_message"));
                mMesageTv.setText(mFormatMessage);

                Toast.makeText(this, MResource.getIdByName(this, "string", "init_failure_message"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getDownloadUrl() {
        // A missing "url" extra leaves the field null; it is returned as empty instead.
        if (mGameSettingUrl == null) mGameSettingUrl = "";
        return mGameSettingUrl;
    }

    /**
     * Launches a finished download only when its id matches mGameId and no stored copy was
     * launched; it runs at once, without the delay.
     */
    @Override
    public void onSuccess(String gameId, String apkPath) {
        if (TextUtils.isEmpty(mGameId) ||
                TextUtils.isEmpty(gameId)) return;
        if (!mHasGameDownload && mGameId.equals(gameId)) {
            launchApkGame(apkPath);
        }
    }

    /**
     * Restarts the same task while retries remain. Afterwards, unless a stored copy is being
     * launched, the text is picked by code: 1006 selects init_failure_message_is, 1001 and 1007
     * select init_failure_message_dnf, and any other code selects the generic message.
     */
    @Override
    public void onFailure(int errorCode, DownloadTask task) {
        if (mRetryTimes > 0) {
            mRetryTimes = mRetryTimes - 1;
            task.startDownloadNow(this);
        } else {
            if (!mHasGameDownload) {
                String failureString = "init_failure_message";
                if (errorCode == 1006) {
                    failureString = "init_failure_message_is";
                } else if (errorCode == 1007) {
                    failureString = "init_failure_message_dnf";
                } else if (errorCode == 1001) {
                    failureString = "init_failure_message_dnf";
                }
                mFormatMessage = getString(MResource.getIdByName(this, "string", failureString));
                mMesageTv.setText(mFormatMessage);
            }
        }
    }

    /**
     * Download progress, ignored while a stored copy is in use. 100 shows "100%" for any game id.
     * Other values are shown only for the current game, prefixed by its name. An empty name shows
     * the bare template with "%n%" removed.
     */
    @Override
    public void onProgressUpdate(int progress, String gameId, String gameName) {
        if (!mHasGameDownload) {
            if (progress == 100) {
                mMesageTv.setText("100%");
            } else {
                if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(mGameId) ||
                        !gameId.equals(mGameId)) return;
                String msg = "";
                if (TextUtils.isEmpty(gameName)) {
                    msg = mFormatMessage.replace("%n%", "");
                } else {
                    msg = gameName + mFormatMessage.replace("%n", "" + progress);
                }
                mMesageTv.setText(msg);
            }
        }
    }


    @Override
    public String getDownloadGameId() {
        // Like the getters below, it stores a default back into the field instead of returning
        // null.
        if (mGameId == null) mGameId = "";
        return mGameId;
    }

    @Override
    public String getDownloadGameMD5() {
        if (mGameMD5 == null) mGameMD5 = "";
        return mGameMD5;
    }

    @Override
    public String getDownloadGameSize() {
        // Size defaults to "0" and server version to "0.0" when the extras gave none.
        if (mGameSize == null) mGameSize = "0";
        return mGameSize;
    }

    @Override
    public String getDownloadGameServerVersion() {
        if (mGameServerVersion == null) mGameServerVersion = "0.0";
        return mGameServerVersion;
    }

    @Override
    public String getDownloadGameName() {
        if (mGameName == null) mGameName = "";
        return mGameName;
    }
}
