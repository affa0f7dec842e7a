/*
 * Downloads a game APK through the system DownloadManager, then checks the file's size and MD5
 * before reporting the local path through a DownloadCallback. doInBackground stores the game name,
 * skips downloads that are already current or already in progress, enqueues the file, and
 * registers a completion broadcast receiver and a downloads content observer. Both listeners call
 * queryDownloadStatus, which reads the row and maps its status to progress, success or failure.
 * The first terminal event unregisters both listeners, so the outcome is handled once. Success
 * records the new version in MgeProperties, and the next task's constructor uses that record to
 * delete the superseded APK.
 */
package com.calsano.main;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsano.download.DownloadCallback;
import com.calsano.download.FileDownloader;
import com.calsano.download.GameDownloadManager;
import com.calsano.mge.utils.LocaleUtils;
import com.calsano.utils.FileUtil;
import com.calsano.utils.Log;
import com.calsano.utils.MDUtils;

import java.io.File;

public class ApkGameDownloadTaskGameCenter extends AsyncTask<Void, Integer, Integer> {
    public static final String TAG = "__e7965c_ApkGameDownloadTask_GameCenter__";

    private DownloadCallback mCallback;
    /**
     * Static, so it is resolved once by the first constructor and then shared by every task in the
     * process.
     */
    private static String gameApkRoot = null;

    private String mGameId = "";
    private String mGameDownloadUrl = "";
    private String mGameName = "";
    private String mGameVerion = "";
    /**
     * Expected byte length, compared exactly with the downloaded file's length before the MD5
     * check.
     */
    private long mGameSize = -1;
    private String mGameMD5 = "";
    private String mGameServerVersion = "";

    /**
     * Id returned when FileDownloader enqueues the file; it stays 0 until then, and every status
     * query filters on it.
     */
    private long lastDownloadId = 0;

    // 构造函数
    protected ApkGameDownloadTaskGameCenter(DownloadCallback callback) {
        mCallback = callback;

        mGameId = mCallback.getDownloadGameId();
        mGameDownloadUrl = mCallback.getDownloadUrl();
        mGameName = mCallback.getDownloadGameName();
        // Long.parseLong throws NumberFormatException if the callback's size string is not a plain
        // integer, so such a task is never created.
        mGameSize = Long.parseLong(mCallback.getDownloadGameSize());
        mGameMD5 = mCallback.getDownloadGameMD5();
        mGameServerVersion = mCallback.getDownloadGameServerVersion();
        // The locally installed version, written under "<id>_version" only after a verified
        // download.
        mGameVerion = MgeProperties.getString(mCallback.getContext(), mGameId + "_version", "");
        if (TextUtils.isEmpty(gameApkRoot)) {
            gameApkRoot = FileUtil.getApkGameRoot();
        }
        // Removes the APK left by the version before the current one, using the same path pattern
        // as the download, e.g. id "g1" with old version "3" gives root/g13.apk.
        final String lastVersion = MgeProperties.getString(mCallback.getContext(), mGameId + "_oldversion", "");
        if (!TextUtils.isEmpty(lastVersion)) {
            String gameApkPath = gameApkRoot + File.separator + mGameId + lastVersion + ".apk";
            File apkPath = new File(gameApkPath);
            if (apkPath.exists()) {
                apkPath.delete();
            }
        }
    }

    // 开始下载，下载开始后由后台程序继续执行
    public static void startDownloadNow(DownloadCallback callback) {
        // The thread-pool executor lets several game tasks run at once instead of queuing behind
        // AsyncTask's default serial executor.
        new ApkGameDownloadTaskGameCenter(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 下载前预处理
    @Override
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute");
    }

    // 下载方法
    @Override
    protected Integer doInBackground(Void... params) {
        Log.i(TAG, "doInBackground");
        int ret = -1;
        publishProgress(1);

        // The name is stored per game and locale, as "<id><language>_name", before any validity
        // check, so it is saved even when the download is skipped.
        MgeProperties.applyPutString(mCallback.getContext(),mGameId + LocaleUtils.getLockedSystemLanguage() +"_name",mGameName);

        // 没有url或id，认为下载失败
        if (TextUtils.isEmpty(mGameDownloadUrl) || TextUtils.isEmpty(mGameId)) {
            // This return and the same-version return both give -1, which onPostExecute turns into
            // a retry after 1000 ms.
            return ret;
        }

        // 版本相同，不下载
        if (!TextUtils.isEmpty(mGameVerion)
                && mGameVerion.equalsIgnoreCase(mGameServerVersion)) {
            return ret;
        }

        // 还原url中被编码的字符
        publishProgress(7);
        // Undoes form encoding, e.g. "a+b%3A%2Fc" becomes "a%20b:/c", so the URL works with
        // DownloadManager.
        mGameDownloadUrl = mGameDownloadUrl.replaceAll("\\+", "%20");
        mGameDownloadUrl = mGameDownloadUrl.replaceAll("%3A", ":");
        mGameDownloadUrl = mGameDownloadUrl.replaceAll("%2F", "/");
        String gameApkPath = gameApkRoot + File.separator + mGameId + mGameServerVersion + ".apk";
        Log.d(TAG, mGameId + " game version: " + mGameServerVersion);
        // Returning 1 rather than -1 means onPostExecute starts no retry and this task registers
        // no listeners, leaving the existing download to finish.
        if (GameDownloadManager.getInstance().isDownloading(mCallback.getContext(), mGameId)) {
            return 1;
        }
        File apkPath = new File(gameApkPath);
        // A stale file with the same name is removed first, so the finished download keeps the
        // expected name.
        if (apkPath.exists()) {
            apkPath.delete();
        }
        lastDownloadId = FileDownloader.getInstance(mCallback.getContext()).download(
                mCallback.getContext(),
                mGameDownloadUrl,
                FileUtil.getApkGameRootAfterSDCard(), mGameId + mGameServerVersion + ".apk"
        );

        // Only a positive id means the request was enqueued. The download is then registered by
        // game id so queryDownloadStatus can fetch the current callback and id.
        if (lastDownloadId > 0) {
            GameDownloadManager.getInstance().addDownload(mGameId, lastDownloadId, mCallback);
            mCallback.getContext().getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // A null handler makes onChange run on a binder thread, which is why onMyPostExecute
            // posts results to the main looper.
            downloadObserver = new DownloadChangeObserver(null);
            mCallback.getContext().getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);
            ret = 0;
        }

        return ret;
    }

    // 下载过程中，进度更新时调用
    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.i(TAG, (TextUtils.isEmpty(mGameName) ? "" : mGameName + " ") + "onProgressUpdate : " + progress[0]);
        // Runs on the main thread. Values are 1 and 7 at setup, 10 to 90 while running, and 92 to
        // 95 during verification.
        mCallback.onProgressUpdate(progress[0], mGameId, mGameName);
    }

    // 下载完成后
    @Override
    protected void onPostExecute(Integer result) {
        // Only the -1 results from doInBackground trigger a retry. 0 (enqueued) and 1 (already
        // downloading) wait for the listeners.
        if (result < 0) {
            retry(1 * 1000);
        }
    }

    /**
     * An empty result means failure and goes to retry with the reason code as its argument. Any
     * other result is the verified file path passed to onSuccess. Both run on the main thread.
     */
    protected void onMyPostExecute(final int reason, final String result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(mCallback.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(result)) {
                        retry(reason);
                    } else {
                        mCallback.onSuccess(mGameId, result);
                    }
                }
            });
        } else {
            if (TextUtils.isEmpty(result)) {
                retry(reason);
            } else {
                mCallback.onSuccess(mGameId, result);
            }
        }
    }

    // 下载任务失败，准备重试
    private void retry(int delayTime) {
        mCallback.onFailure(delayTime, new DownloadTaskFromGameCenter());
    }

    // 启动查看下载的状态
    private void queryDownloadStatus(long changeId) {
        // The callback is re-read from GameDownloadManager, so results go to the callback
        // currently registered for this game id.
        mCallback = GameDownloadManager.getInstance().getDownloadCallback(mGameId);
        long downloadId = GameDownloadManager.getInstance().getDownloadId(mGameId);
        DownloadManager downloadManager = FileDownloader.getInstance(mCallback.getContext()).getDownloadManager();
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(lastDownloadId);
        Cursor c = downloadManager.query(query);
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int fileSizeIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long totalSize = c.getLong(titleIdx);
            long bytesSoFar = c.getLong(fileSizeIdx);
            int reason = c.getInt(reasonIdx);
            int downloadSuccess = 0;
            // All needed columns are read before closing, so no branch of the switch leaves the
            // cursor open.
            c.close();

            StringBuilder sb = new StringBuilder();
            sb.append("Reason:" + reason).append("\n");
            sb.append("Downloaded ").append(bytesSoFar).append(" / ").append(totalSize);
            Log.d(TAG, sb.toString());

            switch (status) {
                // Every paused state, whatever its reason, ends the task: listeners are removed,
                // failure is reported, and the download is deleted from DownloadManager and the
                // registry.
                case DownloadManager.STATUS_PAUSED:
                    Log.v(TAG, "STATUS_PAUSED");
                    switch (reason) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            Log.v(TAG, "STATUS_PAUSED: Waiting for WIFI...");
                            break;

                        case DownloadManager.PAUSED_UNKNOWN:
                            Log.v(TAG, "STATUS_PAUSED: Waiting unknown...");
                            break;

                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            Log.v(TAG, "STATUS_PAUSED: Waiting for network...");
                            break;

                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            Log.v(TAG, "STATUS_PAUSED: Waiting to retry...");
                            break;
                    }
                    if (!unregisterListeners()) {
                        break;
                    }
                    onMyPostExecute(reason, "");
                    downloadManager.remove(lastDownloadId);
                    GameDownloadManager.getInstance().removeDownload(lastDownloadId);
                    break;

                case DownloadManager.STATUS_PENDING:
                    Log.v(TAG, "STATUS_PENDING");
                    break;

                case DownloadManager.STATUS_RUNNING:
                    Log.v(TAG, "STATUS_RUNNING");
                    // totalSize is -1 until the server length is known. Otherwise progress maps to
                    // 10..90, e.g. 50 of 200 bytes gives 50*80/200+10 = 30.
                    if (totalSize != -1) {
                        publishProgress((int) (bytesSoFar * 80 / totalSize) + 10);
                    }
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    // Acts only when the registry still holds this task's id, so a newer download
                    // for the same game is left to its own task.
                    if (downloadId != lastDownloadId) {
                        break;
                    }
                    // The receiver and observer can both see completion, and only the first caller
                    // gets true here.
                    if (!unregisterListeners()) {
                        break;
                    }
                    Log.v(TAG, "下载完成");
                    Uri uri = downloadManager.getUriForDownloadedFile(lastDownloadId);
                    String filePath = uri.getPath();

                    // From Android M the URI may use the content scheme, whose getPath is not a
                    // file path, so the real path is looked up through FileUtil.getDataColumn.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("content")) {
                            filePath = FileUtil.getDataColumn(mCallback.getContext(), uri, null, null);
                        }
                    }

                    final File apkFile = new File(filePath);
                    if (apkFile.exists()) {
                        long fileSize = apkFile.length();
                        publishProgress(92);
                        // Each stage must pass in turn: the file exists, its length equals
                        // mGameSize, its MD5 equals mGameMD5, and the server version is non-empty.
                        // Only then is downloadSuccess set.
                        if (fileSize == mGameSize) {
                            String apkMD5 = MDUtils.md5File(apkFile.getAbsolutePath());
                            publishProgress(93);
                            if (!TextUtils.isEmpty(apkMD5) && apkMD5.equals(mGameMD5)) {
                                publishProgress(94);
                                if (!TextUtils.isEmpty(mGameServerVersion))
                                {
                                    publishProgress(95);
                                    // The server version becomes "<id>_version" and the prior
                                    // local version becomes "<id>_oldversion", which the next
                                    // constructor uses to delete the old APK.
                                    SharedPreferences.Editor editor = MgeProperties.putString(mCallback.getContext(), mGameId + "_version", mGameServerVersion);
                                    if (!TextUtils.isEmpty(mGameVerion)) {
                                        MgeProperties.putString(mCallback.getContext(), mGameId + "_oldversion", mGameVerion);
                                    }
                                    editor.apply();
                                    downloadSuccess = 1;
                                }
                            }
                        }
                    }
                    // If any check failed, the empty result sends this to retry. Unlike the
                    // failure branches, this one keeps the download in DownloadManager.
                    onMyPostExecute(reason, downloadSuccess == 0 ? "" : filePath);
                    break;

                case DownloadManager.STATUS_FAILED:
                    if (downloadId != lastDownloadId) {
                        break;
                    }
                    if (!unregisterListeners()) {
                        break;
                    }
                    Log.v(TAG, "STATUS_FAILED");
                    onMyPostExecute(reason, "");
                    downloadManager.remove(lastDownloadId);
                    GameDownloadManager.getInstance().removeDownload(lastDownloadId);
                    break;

                // Any status not handled above is treated as a failure and cleaned up like
                // STATUS_FAILED.
                default:
                    if (!unregisterListeners()) {
                        break;
                    }
                    onMyPostExecute(reason, "");
                    downloadManager.remove(lastDownloadId);
                    GameDownloadManager.getInstance().removeDownload(lastDownloadId);
                    break;
            }
        } else if (c != null) {
            c.close();
        }
    }

    // 下载结束后注销监听，仅第一次调用返回 true
    private synchronized boolean unregisterListeners() {
        if (downloadObserver == null) {
            return false;
        }
        mCallback.getContext().getApplicationContext().unregisterReceiver(receiver);
        mCallback.getContext().getContentResolver().unregisterContentObserver(downloadObserver);
        downloadObserver = null;
        return true;
    }

    /**
     * Observed with notifyForDescendants true, so changes to rows under this app's downloads
     * trigger onChange.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * Held per task, so each task can unregister its own observer.
     */
    private DownloadChangeObserver downloadObserver = null;
    class DownloadChangeObserver extends ContentObserver {
        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change under the downloads URI triggers a full re-query of this task's download.
            ApkGameDownloadTaskGameCenter.this.queryDownloadStatus(0);
        }
    }
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The completion broadcast fires for any download of the app. The status query itself
            // always filters on lastDownloadId.
            long changeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            queryDownloadStatus(changeId);
        }
    };
}
