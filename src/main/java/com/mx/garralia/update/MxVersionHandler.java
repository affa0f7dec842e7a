/*
 * Manages a newer app package from the result of a version check to the moment it is handed to the
 * system installer. Depending on whether the check was manual and whether the package file is
 * already on disk, it shows an update dialog, downloads the package over Wi-Fi on a background
 * thread, or only ends the settings progress state. Preferences hold the finished download's path
 * under a per-version key, plus per-version flags for dialogs already shown or ignored. The
 * singleton shares the context from attachContext, the updateKey set by handleVersionCheck, and
 * two flags that the background download and main-thread callbacks both touch.
 */
package com.mx.garralia.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.settings.FeatureManager;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.File;

public class MxVersionHandler {

    private static final String LOG_TAG = "MxVersionHandler";

    /**
     * Ends every package file name and also prefixes the per-version "dialog already shown" flag
     * in handleVersionCheck. For version 120 that gives the file
     * "mxbrowser_120.apk.mx_droid_update" and the flag key ".mx_droid_update120".
     */
    public static final String UPDATE_FILE_SUFFIX = ".mx_droid_update";
    /**
     * Prefix of the per-version ignore flag read by showPendingUpdate, for example
     * "update_ignore.120".
     */
    public static final String UPDATE_IGNORE_PREFIX = "update_ignore.";

    /**
     * Application context stored by attachContext; it is null until then, so handleVersionCheck
     * and onUpdateDownloaded need attachContext to have run first.
     */
    private Context context;

    /**
     * True from the start of a download until its main-thread completion callback runs. It keeps a
     * second download from starting and keeps the cleanup code from deleting a file that may still
     * be being written.
     */
    private boolean downloading = false;
    /**
     * When set, the finished package is opened for installation instead of marking the settings
     * entry; it is cleared after every completed download.
     */
    private boolean installOnDownload = false;
    /**
     * Key of the version last passed to handleVersionCheck with a new version; onUpdateDownloaded
     * stores the downloaded path under it, so that call has to happen before the download
     * completes.
     */
    public String updateKey;

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built object.
     */
    private static volatile MxVersionHandler instance = null;

    private MxVersionHandler() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the object exists, and the inner
     * check stops two threads that both saw null from each creating one.
     */
    public static MxVersionHandler getInstance() {
        if (instance == null) {
            synchronized (MxVersionHandler.class) {
                if (instance == null)
                    instance = new MxVersionHandler();
            }
        }

        return instance;
    }

    public final void attachContext(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    private final String buildApkFileName(int verCode) {
        // Version 120 gives "mxbrowser_120.apk.mx_droid_update".
        return "mxbrowser_" + verCode + ".apk" + UPDATE_FILE_SUFFIX;
    }

    private final String buildUpdateKey(int verCode) {
        // Version 120 gives "update_120"; the preference under this key holds the local path of a
        // completed download.
        return "update_" + verCode;
    }

    /**
     * Works only while offline: offers a package already downloaded for the stored "new_version"
     * code, unless that version's ignore flag is set. With no stored version the code is 0 and the
     * key is "update_0".
     */
    public final void showPendingUpdate(Activity activity) {
        if ( !NetworkUtils.isNetworkAvailable() ) {
            int verCode = PreferenceUtils.getPreferences(activity).getInt("new_version", 0);
            String updateKey = buildUpdateKey(verCode);

            final String localPath = PreferenceUtils.getPreferences(activity).getString(updateKey, null);
            if ( FileUtils.fileExists(localPath) && !PreferenceUtils.getPreferences(activity).getBoolean(UPDATE_IGNORE_PREFIX + verCode, false)) {
                String changelog = PreferenceUtils.getPreferences(activity).getString("new_version_changelog", null);
                GeoPermissionDialogs.getInstance().showUpdateDialog(activity, changelog, verCode, localPath);
            }
        }
    }

    public final void handleVersionCheck(final boolean hasNewVersion, int version, final String url, final String changelog, boolean manual, boolean autoUpdate) {
        Logger.logInfo(LOG_TAG, "handleVersionCheckIntent hasNewVersion=" + hasNewVersion + ";manualCheck=" + manual);
        if (!hasNewVersion) {
            if (manual) {
                // Dialogs must be shown on the main thread, and this method is reached from the
                // background thread that parses the server config.
                AppContext.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        GeoPermissionDialogs.getInstance().showNewVersionMessage(context,
                                context.getResources().getString(R.string.new_version_message));
                        hideProgressbar();
                    }
                });
            } else {
                hideProgressbar();
            }
            return;
        }

        final int versionCode = version;
        // Stored in the field so that onUpdateDownloaded can later save the path under this
        // version's key.
        updateKey = buildUpdateKey(versionCode);

        String fileName = buildApkFileName(versionCode);

        String localPath = PreferenceUtils.getPreferences(context).getString(updateKey, null);
        // In the flow shown here, a path is saved only after a completed download. A file at the
        // default path with no saved entry is therefore treated as partial and removed, unless a
        // download is running.
        if (TextUtils.isEmpty(localPath)) {
            File file = new File(AppConfig.getInstance().getDownloadPath());
            localPath = file.getPath() + File.separator + fileName;
            File temp = new File(localPath);
            if (temp.exists() && !downloading) {
                temp.delete();
            }
        }

        final String localPathFinal = localPath;
        // A manual check passes the download URL rather than the version code, so the dialog can
        // start a download. With an empty changelog no dialog is posted, and the method still
        // returns here.
        if (manual) {
            if (!TextUtils.isEmpty(changelog)) {
                AppContext.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        GeoPermissionDialogs.getInstance().showUpdateDialog(ForegroundActivityTracker.getInstance().getActivity(), changelog, url, localPathFinal);
                        hideProgressbar();
                    }
                });
            }
            return;
        }

        Logger.logInfo(LOG_TAG, "handleVersionCheckIntent localPath=" + localPath + ";fileName=" + fileName );

        if (FileUtils.fileExists(localPath)) {
            // Set to true when the dialog for this version has been shown, so automatic checks
            // show it once per version.
            boolean shouldIgnore = PreferenceUtils.getPreferences(context).getBoolean(UPDATE_FILE_SUFFIX + versionCode, false);

            Logger.logInfo(LOG_TAG, "handleVersionCheckIntent file already exists should ignore popup=" + shouldIgnore );

            // if this notice have already show,we don't show again.
            boolean b = true;
            // autoUpdate forces the dialog on every check. Otherwise it appears only while the
            // flag is unset; with autoUpdate false and the flag true, b is false and only the
            // progress state is cleared.
            if (!autoUpdate) b = !shouldIgnore;
            if (b) {
                // The dialog appears after 4000 ms, and the shown flag is written only once the
                // dialog has actually been shown.
                AppContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GeoPermissionDialogs.getInstance().showUpdateDialog(ForegroundActivityTracker.getInstance().getActivity(), changelog, versionCode, localPathFinal);
                        PreferenceUtils.putBoolean(context, UPDATE_FILE_SUFFIX + versionCode, true);
                        hideProgressbar();
                    }
                }, 4000L);
            } else {
                hideProgressbar();
            }
        } else if (NetworkUtils.isWifiConnected()) {
            Logger.logInfo(LOG_TAG, "handleVersionCheckIntent under WIFI network need download finalFileName=" + fileName );

            // install false, so when the download finishes it only marks the settings entry and
            // does not open the installer.
            downloadUpdate(url, localPath, false);
            hideProgressbar();
        }
    }

    /**
     * User-triggered check. If the stored server version is newer than the installed code, it
     * offers the local file or the download URL. Otherwise it starts a fresh server check.
     */
    public final void checkUpdate(Activity activity) {
        int versionCode = PreferenceUtils.getPreferences(activity).getInt("new_version",0);
        Logger.logInfo(LOG_TAG, "checkUpdate - 1");
        if (versionCode > AppConfig.versionCode) {
            Logger.logInfo(LOG_TAG, "checkUpdate - 2");
            String updateKey = buildUpdateKey(versionCode);
            String fileName = buildApkFileName(versionCode);
            String localPath = PreferenceUtils.getPreferences(activity).getString(updateKey, null);
            if (TextUtils.isEmpty(localPath)) {
                Logger.logInfo(LOG_TAG, "checkUpdate - 3");
                // Same leftover-file cleanup as in handleVersionCheck: the default path is used,
                // and an unrecorded file there is deleted unless a download is running.
                localPath = new File(AppConfig.getInstance().getDownloadPath()).getPath() + File.separator + fileName;
                if (FileUtils.fileExists(localPath)) {
                    Logger.logInfo(LOG_TAG, "checkUpdate - 4");
                    if (!downloading) {
                        Logger.logInfo(LOG_TAG, "checkUpdate - 5");
                        new File(localPath).delete();
                    }
                }
            }

            String changelog = PreferenceUtils.getPreferences(activity).getString("new_version_changelog", null);
            boolean fileExist = FileUtils.fileExists(localPath);
            if (fileExist) {
                Logger.logInfo(LOG_TAG, "checkUpdate - 7");
                // The version-code form of the dialog is used when the file is present; the URL
                // form at the next branch lets the user download it. If no URL is stored, no
                // dialog appears.
                GeoPermissionDialogs.getInstance().showUpdateDialog(activity, changelog, versionCode, localPath);
            } else {
                Logger.logInfo(LOG_TAG, "checkUpdate - 8");
                String url = PreferenceUtils.getPreferences(activity).getString("new_version_url", null);
                if (url != null) {
                    Logger.logInfo(LOG_TAG, "checkUpdate - 9");
                    GeoPermissionDialogs.getInstance().showUpdateDialog(activity, changelog, url, localPath);
                }
            }
        } else {
            Logger.logInfo(LOG_TAG, "checkUpdate - 10");
            if (!NetworkUtils.isNetworkAvailable()) {
                Logger.logInfo(LOG_TAG, "checkUpdate - 11");
                ToastManager.getInstance().show(R.string.network_unavailable);
                return;
            }

            Logger.logInfo(LOG_TAG, "checkUpdate - 12");

            // forceCheck true bypasses the pending-check guard, and background false makes the
            // result show either a dialog or the "latest version" message.
            UpdateManager.getInstance().checkServerConfig(AppConfig.configUrl, false, AppConfig.getInstance().getSystemLanguage(), true);
        }
    }

    /**
     * The download runs on the background executor and its result is posted back, so
     * onUpdateDownloaded and the flag reset run on the main thread. A call made while a download
     * is running only logs, but install=true still sets installOnDownload, so the running download
     * is installed when it finishes.
     */
    public void downloadUpdate(final String url, final String localPath, final boolean install) {
        if (!downloading) {
            onUpdateDownloadStart();
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final boolean downloaded = HttpClient.downloadFile(url, localPath);
                    AppContext.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // On failure only the flag is reset, so a later call can retry; the
                            // path is not saved.
                            if (downloaded) onUpdateDownloaded(localPath); else setDownloading(false);
                        }
                    });
                }
            });
        } else {
            Logger.logInfo(LOG_TAG, "正在下载中");
        }

        if (install) {
            setInstallOnDownload(install);
        }
    }

    private final void setDownloading(boolean downloading) {
        synchronized (instance) {
            this.downloading = downloading;
        }
    }

    private void setInstallOnDownload(boolean installOnDownload) {
        synchronized (instance) {
            this.installOnDownload = installOnDownload;
        }
    }

    private void onUpdateDownloadStart() {
        setDownloading(true);
    }

    private void onUpdateDownloaded(String localPath) {
        Logger.logInfo(LOG_TAG, "onReceiveAction update downloaded fileName=" + localPath);

        // Once saved, later checks find this file instead of deleting it or downloading it again.
        PreferenceUtils.putString(context, updateKey, localPath);
        if(installOnDownload) {
            // A null activity makes installApk use the current foreground activity.
            installApk(null, localPath);
        } else {
            FeatureManager featureManager = FeatureManager.getInstance(context);
            // Marks the check-update preference under the about header as having news for the
            // user.
            featureManager.addFeatureToNotify(context.getString(R.string.pref_key_check_update),
                    context.getString(R.string.pref_key_header_about));
        }

        // Both flags are cleared after every completed download, so an install request is not
        // carried over to the next one.
        setDownloading(false);
        setInstallOnDownload(false);
    }

    /**
     * Hands the package file to the system installer through a VIEW intent with the
     * package-archive MIME type. If no activity can handle it, the exception is printed and
     * otherwise ignored.
     */
    public void installApk(final Activity activity, String localPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(localPath)), "application/vnd.android.package-archive");

        try {
            Activity contextActivity = activity == null ? ForegroundActivityTracker.getInstance().getActivity() : activity;
            contextActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the event made from code 2 on the bus. It runs inline on the main thread and is
     * otherwise posted there, so background callers such as the config parser can call it
     * directly.
     */
    public void hideProgressbar() {
        Logger.logInfo(LOG_TAG, "hideSettingProgressbar");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MxBusProvider.getInstance().post(UpdateEventFactory.getInstance().createEvent(2));
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            AppContext.postToMainThread(r);
        }
    }
}
