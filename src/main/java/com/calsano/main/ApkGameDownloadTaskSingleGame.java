/*
 * Fetches one game's metadata by HTTP POST. If the server version differs from the one stored
 * locally, it queues the APK with FileDownloader and watches the system DownloadManager.
 * doInBackground parses the JSON reply, checks that the target file stays inside the APK root, and
 * registers a completion broadcast receiver plus a content observer on the downloads URI. Both
 * listeners lead into queryDownloadStatus, which maps progress, checks size and MD5 on success,
 * saves the version to preferences and reports through the callback. stopListening returns true
 * once per registration, so the success and failed branches report at most once.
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
import android.net.ParseException;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkGameDownloadTaskSingleGame extends
		AsyncTask<Void, Integer, Integer> {

	public static final String TAG = "__e7965c_ApkGameDownloadTask_SingleGame__";

	/**
	 * Starts as the caller's callback. queryDownloadStatus swaps it for whatever
	 * GameDownloadManager holds for mGameId.
	 */
	private DownloadCallback mCallback;
	private String mGameDownloadUrl = "";
	private String mGameName = "";
	private String mGameId = "";
	/**
	 * Locally stored version, read from the key mGameId + "_version". When it is empty, no version
	 * has been saved yet, so a download is always attempted.
	 */
	private String mGameVerion = "";
	/**
	 * Stays -1 until the metadata is parsed. It must equal the downloaded file's length exactly,
	 * or the download is rejected.
	 */
	private long mGameSize = -1;
	private String mGameMD5 = "";
	private String mGameServerVersion = "";
	/**
	 * Static, so every instance shares it. It is filled lazily by the first constructor that finds
	 * it empty.
	 */
	private static String gameApkRoot = null;

	/**
	 * Id returned by FileDownloader. It is 0 until a download starts, and every status query
	 * filters on it.
	 */
	private long lastDownloadId = 0;
	private Context mRegisterContext = null;
	private DownloadChangeObserver mDownloadObserver = null;
	/**
	 * True while both the receiver and the observer are registered. It is read and written only
	 * under this object's lock.
	 */
	private boolean mListening = false;

	/**
	 * Overwritten by each new download. The instance keeps its own copy in mDownloadObserver so it
	 * can unregister the right one.
	 */
	private static DownloadChangeObserver downloadObserver = null;
	public static final Uri CONTENT_URI = Uri
			.parse("content://downloads/my_downloads");

	/**
	 * Besides copying id and URL from the callback, this deletes the APK of the previous version.
	 * For example, id "g1" with old version "3" targets root/g13.apk, but only if that file
	 * resolves inside the root.
	 */
	protected ApkGameDownloadTaskSingleGame(final DownloadCallback callback) {
		this.mCallback = callback;
		mGameId = mCallback.getDownloadGameId();
		mGameDownloadUrl = mCallback.getDownloadUrl();
		mGameVerion = MgeProperties.getString(mCallback.getContext(),
				mGameId + "_version", "");
		if (TextUtils.isEmpty(gameApkRoot)) {
			gameApkRoot = FileUtil.getApkGameRoot();
		}
		String oldVersion = MgeProperties.getString(mCallback.getContext(),
				mGameId + "_oldversion", "");
		if (!TextUtils.isEmpty(oldVersion)) {
			File f = new File(gameApkRoot + File.separator + mGameId
					+ oldVersion + ".apk");
			if (f.exists() && isInApkRoot(f)) {
				f.delete();
			}
		}
	}

	/**
	 * Canonical paths resolve ".." segments and symlinks, so "root/../x.apk" has a parent other
	 * than root and yields false. Only a file directly inside root passes, and an IOException
	 * counts as outside.
	 */
	private static boolean isInApkRoot(File f) {
		try {
			File parent = f.getCanonicalFile().getParentFile();
			return parent != null
					&& parent.equals(new File(gameApkRoot + File.separator)
							.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	public static void startDownloadNow(final DownloadCallback callback) {
		ApkGameDownloadTaskSingleGame t = new ApkGameDownloadTaskSingleGame(
				callback);
		// Runs on the shared thread pool, so several single-game tasks can proceed in parallel
		// instead of queueing on the serial default executor.
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	protected void onPreExecute() {
		Log.i(TAG, "onPreExecute");
	}

	@Override
	protected Integer doInBackground(Void... params) {

		Log.i(TAG, "doInBackground");
		// 0 means a download was started, 1 means one is already running for this game, and -1
		// means an error that onPostExecute reports as a failure.
		int ret = 0;
		// Values 1–4 and 7 mark request stages. Download progress later uses 10–90 and
		// verification uses 91–95.
		publishProgress(1);

		AndroidHttpClient client = AndroidHttpClient
				.newInstance("wge_apk_download");
		HttpPost post = new HttpPost(mGameDownloadUrl);

		HttpResponse response = null;
		// Connect timeout is 30 s and read timeout 50 s.
		HttpConnectionParams.setConnectionTimeout(post.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(post.getParams(), 50000);

		try {
			response = client.execute(post);
		} catch (IOException e) {
			// The client must be closed on this early return, because the normal close happens
			// only at the end.
			ret = -1;
			client.close();
			return ret;
		}
		publishProgress(2);
		HttpEntity entity = response.getEntity();

		final int statusCode = response.getStatusLine().getStatusCode();
		Log.i(TAG, "statusCode = " + statusCode);

		if (statusCode >= 200 && statusCode < 300) {
			publishProgress(3);
			String strResult = "";
			try {
				// A ParseException or IOException leaves strResult empty. The JSON parse below
				// then yields an empty object, the key lookups fail, and ret becomes -1.
				strResult = entityToString(entity, "UTF-8");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			JSONObject jsonresult = null;
			try {
				jsonresult = new JSONObject(strResult);
			} catch (JSONException e) {
				jsonresult = new JSONObject();
			}

			Log.d(TAG, "game detail: " + strResult);
			Object url = null;
			Object pack_name = null;
			Object size = null;
			Object md5 = null;
			Object name = null;
			Object sversion = null;

			// get throws on the first missing key, leaving that value and all later ones null,
			// which fails the type check below.
			try {
				url = jsonresult.get("download_url");
				pack_name = jsonresult.get("package_id");
				size = jsonresult.get("size");
				md5 = jsonresult.get("md5");
				// The key depends on the locked system language, for example "en_name" when the
				// language is "en".
				name = jsonresult.get(LocaleUtils.getLockedSystemLanguage()
						+ "_name");
				sversion = jsonresult.get("version");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Every field, including size, must be a JSON string. A numeric size such as 1024
			// instead of "1024" lands in the ret = -1 branch.
			if (url instanceof String && pack_name instanceof String
					&& size instanceof String && md5 instanceof String
					&& name instanceof String && sversion instanceof String) {
				publishProgress(4);
				String gameDownloadUrl = (String) url;
				String gamePackageName = (String) pack_name;
				mGameSize = Long.valueOf((String) size);
				mGameMD5 = (String) md5;
				mGameName = (String) name;
				mGameServerVersion = (String) sversion;
				/** 存储游戏名字，下载器会用到 */
				MgeProperties.applyPutString(mCallback.getContext(), mGameId
						+ LocaleUtils.getLockedSystemLanguage() + "_name",
						mGameName);
				// Package name and version come from the server and form the file name. The
				// canonical check keeps a value containing path separators from writing outside
				// the APK root.
				if (!TextUtils.isEmpty(gameDownloadUrl)
						&& !TextUtils.isEmpty(gamePackageName)
						&& isInApkRoot(new File(gameApkRoot + File.separator
								+ gamePackageName + mGameServerVersion + ".apk"))) {
					// Downloads only when no version is stored or it differs from the server's,
					// ignoring case.
					if (TextUtils.isEmpty(mGameVerion)
							|| !mGameVerion.equalsIgnoreCase(mGameServerVersion)) {// 版本不一样才下载
						publishProgress(7);
						// the url can not be encoded twice,so change "+" to %20
						String urlReplace = gameDownloadUrl.replaceAll("\\+",
								"%20").replaceAll("%3A", ":").replaceAll("%2F",
								"/");
						// Asks GameDownloadManager whether this game id already has a download in
						// flight.
						final boolean isDownloading = GameDownloadManager
								.getInstance().isDownloading(
										mCallback.getContext(), mGameId);
						File f = new File(gameApkRoot + File.separator
								+ gamePackageName + mGameServerVersion + ".apk");
						// A leftover file is deleted only when no download is running, since a
						// running one may be writing to that same path.
						if (!isDownloading && f.exists()) {
							f.delete();
						}
						if (isDownloading) {
							ret = 1;
						} else {
							// The downloader returns the DownloadManager id. A value of 0 or less
							// means queueing failed.
							lastDownloadId = FileDownloader.getInstance(
									mCallback.getContext())
									.download(
											mCallback.getContext(),
											urlReplace,
											FileUtil.getApkGameRootAfterSDCard(),
											gamePackageName + mGameServerVersion
													+ ".apk");
							if (lastDownloadId <= 0) {
								ret = -1;
							} else {
								GameDownloadManager.getInstance().addDownload(
										mGameId, lastDownloadId, mCallback);
								// Registration happens under the same lock as stopListening, so a
								// listener firing on another thread sees consistent fields. The
								// application context keeps the registration independent of the
								// caller's lifetime.
								synchronized (this) {
									mRegisterContext = mCallback.getContext().getApplicationContext();
									mRegisterContext
											.registerReceiver(
													receiver,
													new IntentFilter(
															DownloadManager.ACTION_DOWNLOAD_COMPLETE));
									// With a null handler, onChange is not posted to any Looper.
									// queryDownloadStatus can therefore run off the main thread,
									// which onMyPostExecute accounts for.
									downloadObserver = new DownloadChangeObserver(
											null);
									mDownloadObserver = downloadObserver;
									mRegisterContext.getContentResolver()
											.registerContentObserver(CONTENT_URI,
													true, mDownloadObserver);
									mListening = true;
								}
							}
						}
					} else {
						ret = -1;
					}
				} else {
					ret = -1;
				}
			} else {
				ret = -1;
			}
		} else {
			ret = -1;
			Log.i(TAG, "response statuscode:" + statusCode);
		}// statuscode
		// ret == 0, 任务启动成功. ret == 1,游戏已经下载了，不再去下载
		client.close();
		return ret;
	}// doInbackground

	@Override
	protected void onProgressUpdate(Integer... values) {
		String out = "onProgressUpdate : ";
		if (!TextUtils.isEmpty(mGameName)) {
			out = mGameName + " onProgressUpdate : ";
		}
		Log.i(TAG, out + values[0]);
		// Called on the main thread for every publishProgress value, both stage codes and the
		// 10–95 range.
		mCallback.onProgressUpdate(values[0], mGameId, mGameName);

	}

	@Override
	protected void onPostExecute(Integer integer) {
		int ret = integer.intValue();
		if (ret < 0) {// 出错,重试
			// 1000 is passed to onFailure as the error value, not used as a delay.
			retry(1000);
		}
	}

	/**
	 * An empty result means failure and goes to retry; anything else is the verified file path.
	 * When called off the main thread, the same choice is posted to the main Looper so callbacks
	 * always run there.
	 */
	protected void onMyPostExecute(final int error, final String result) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Handler handler = new Handler(mCallback.getContext()
					.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (TextUtils.isEmpty(result)) {
						retry(error);
					} else {
						mCallback.onSuccess(mGameId, result);
					}
				}
			});
		} else {
			if (TextUtils.isEmpty(result)) {
				retry(error);
			} else {
				mCallback.onSuccess(mGameId, result);
			}
		}
	}

	/**
	 * Reads the whole body into memory in 4096-byte chunks. The charset comes from the
	 * Content-Type header, else dftCharSet, else ISO-8859-1. A null content stream gives "", and a
	 * declared length above Integer.MAX_VALUE is rejected.
	 */
	private String entityToString(final HttpEntity entity, final String dftCharSet) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = null;
        final String strResult;
        String charSet;
        try {
            instream = entity.getContent();
            if (instream == null) {
                return "";
            }
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
            }
            int i = (int)entity.getContentLength();
            if (i < 0) {
                i = 4096;
            }
            charSet = getContentCharSet(entity);
            if (charSet == null) {
                charSet = dftCharSet;
            }
            if (charSet == null) {
                charSet = "ISO-8859-1"; //$NON-NLS-1$
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                final byte[] byArray = new byte[4096];
                while (true) {
                    final int n;
                    if ((n = instream.read(byArray, 0, 4096)) == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(byArray, 0, n);
                }
                strResult = new String(byteArrayOutputStream.toByteArray(), charSet);
            }
            finally {
                instream.close();
                byteArrayOutputStream.close();
            }
        }
        catch (Throwable th) {
            // Rethrows the original exception unchanged, so an IOException still reaches the
            // caller as declared.
            throw sneakyThrow(th);
        }
        return strResult;
	}

	/**
	 * Looks only at the first element of Content-Type. For example, "text/html; charset=UTF-8"
	 * gives "UTF-8", and a header without charset gives null.
	 */
	private String getContentCharSet(final HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charSet = null;
        if (entity.getContentType() != null) {
            final HeaderElement[] elements = entity.getContentType().getElements();
            if (elements.length > 0) {
                final NameValuePair parameterByName = elements[0].getParameterByName("charset");
                if (parameterByName != null) {
                    charSet = parameterByName.getValue();
                }
            }
        }
        return charSet;
	}

	/**
	 * Does not rerun the task. It reports the failure to the callback together with a new
	 * DownloadTaskSingleGame object.
	 */
	private void retry(int error) {
		mCallback.onFailure(error, new DownloadTaskSingleGame());
	}

	/**
	 * Synchronized so the receiver and observer threads cannot both unregister. Only the first
	 * call after registration returns true, and later calls do nothing.
	 */
	private synchronized boolean stopListening() {
		if (!mListening) {
			return false;
		}
		mListening = false;
		mRegisterContext.unregisterReceiver(receiver);
		mRegisterContext.getContentResolver().unregisterContentObserver(
				mDownloadObserver);
		return true;
	}

	/**
	 * Runs on each download-complete broadcast and re-queries this task's own download.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			queryDownloadStatus(id);
		}

	};

	class DownloadChangeObserver extends ContentObserver {
		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Fires on any change under the downloads URI. This is the path that delivers running
			// progress between start and completion.
			queryDownloadStatus(0);
		}
	}

	private void queryDownloadStatus(long downloadId) {
		// Re-reads the callback and current id for the game. If a newer download replaced this
		// one, the ids differ and the success and failed branches do nothing.
		mCallback = GameDownloadManager.getInstance().getDownloadCallback(
				mGameId);
		long newDownloadId = GameDownloadManager.getInstance().getDownloadId(
				mGameId);
		int reason = 0;

		DownloadManager downloadMgr = FileDownloader.getInstance(
				mCallback.getContext()).getDownloadManager();

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(lastDownloadId);
		Cursor c = downloadMgr.query(query);
		if (c != null) {
			try {
				// No row for the id means nothing to report; the finally block still closes the
				// cursor.
				if (!c.moveToFirst()) {
					return;
				}

				int status = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int reasonIdx = c
						.getColumnIndex(DownloadManager.COLUMN_REASON);
				int fileSizeIdx = c
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				int bytesDLIdx = c
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				long totalBytes = c.getLong(fileSizeIdx);
				long downloadedBytes = c.getLong(bytesDLIdx);
				reason = c.getInt(reasonIdx);
				StringBuilder sb = new StringBuilder();
				sb.append("Reason:" + reason).append("\n");
				sb.append("Downloaded ").append(downloadedBytes)
						.append(" / ").append(totalBytes);
				Log.d(TAG, sb.toString());
				switch (status) {
				case DownloadManager.STATUS_RUNNING:
					Log.v(TAG, "STATUS_RUNNING");
					if (totalBytes != -1) {
						// 下载进度映射到 10 ~ 90
						long tempProgress = (downloadedBytes * 80) / totalBytes;
						tempProgress = 10 + tempProgress;
						publishProgress((int) tempProgress);
					}
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					if (newDownloadId == lastDownloadId && stopListening()) {
						Log.v(TAG, "下载完成");
						Uri downloadFileUri = downloadMgr
								.getUriForDownloadedFile(lastDownloadId);// 下载后文件路径
						String filePath = downloadFileUri.getPath();
						// From API 23 on, a content-scheme URI is resolved to a real file path
						// through FileUtil.getDataColumn.
						if (Build.VERSION.SDK_INT >= 23) {
							if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(downloadFileUri.getScheme()) && downloadFileUri.getScheme().startsWith("content")) {
								filePath = FileUtil.getDataColumn(mCallback.getContext(), downloadFileUri, null, null);
							}
						}
						File filePath_Md5 = new File(filePath);
						boolean isSuccess = false;
						publishProgress(91);
						if (filePath_Md5.exists()) {
							long length = filePath_Md5.length();
							publishProgress(92);
							// Checks run in order: exact size match, then a case-sensitive MD5
							// match, then a non-empty server version. Any miss leaves isSuccess
							// false, which is reported as a failure.
							if (length == mGameSize) {
								String md5 = MDUtils.md5File(filePath_Md5
										.getAbsolutePath());
								publishProgress(93);
								if (!TextUtils.isEmpty(md5)
										&& md5.equals(mGameMD5)) {
									publishProgress(94);
									if (!TextUtils.isEmpty(mGameServerVersion)) {
										/** MD5验证通过，保存version号 */
										publishProgress(95);
										// The editor returned here is committed below, after the
										// old version is also stored. The next constructor for
										// this game then deletes the previous APK.
										SharedPreferences.Editor editor = MgeProperties
												.putString(mCallback
														.getContext(), mGameId
														+ "_version",
														mGameServerVersion);
										if (!TextUtils.isEmpty(mGameVerion)) {
											/**
											 * 存一个老的version，下次创建任务时删除旧apk
											 */
											MgeProperties.putString(
													mCallback.getContext(),
													mGameId + "_oldversion",
													mGameVerion);
										}
										// commit writes the preferences synchronously before
										// success is reported.
										editor.commit();
										isSuccess = true;
									}
								}
							}
						}
						onMyPostExecute(reason, isSuccess ? filePath : "");
					}
					break;
				case DownloadManager.STATUS_FAILED:
					if (newDownloadId == lastDownloadId && stopListening()) {
						Log.v(TAG, "STATUS_FAILED");
						onMyPostExecute(reason, "");
						// The failed entry is removed from both the system DownloadManager and
						// GameDownloadManager after the failure is reported.
						downloadMgr.remove(lastDownloadId);
						GameDownloadManager.getInstance().removeDownload(
								lastDownloadId);
					}
					break;
				case DownloadManager.STATUS_PAUSED:
					Log.v(TAG, "STATUS_PAUSED");
					// The reason is only logged. Every pause reason leads to the same teardown
					// below.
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
					}// 下载暂停后需要重下的，先调onMyPostExecute(reason, "");，然后删除了这个下载任务
					stopListening();
					onMyPostExecute(reason, "");
					downloadMgr.remove(lastDownloadId);
					GameDownloadManager.getInstance().removeDownload(
							lastDownloadId);
					break;
				// Nothing to do yet; the next change notification queries again.
				case DownloadManager.STATUS_PENDING:
					Log.v(TAG, "STATUS_PENDING");
					break;
				default:
					// 其他状态: 报告失败并删除下载任务
					stopListening();
					onMyPostExecute(reason, "");
					downloadMgr.remove(lastDownloadId);
					GameDownloadManager.getInstance().removeDownload(
							lastDownloadId);
					break;
				}
			} finally {
				c.close();
			}
		}

	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable th) throws T {
        // The cast is erased at runtime, so the checked exception escapes without wrapping. The
        // RuntimeException return type lets callers write "throw sneakyThrow(th)".
        throw (T) th;
    }
}
