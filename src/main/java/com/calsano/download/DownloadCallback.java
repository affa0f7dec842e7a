package com.calsano.download;

import android.content.Context;

import com.calsano.main.DownloadTask;

/**
 * The screen that asked for a game download: gives the task what to download and gets its
 * progress and outcome.
 */
public interface DownloadCallback {

    Context getContext();

    /** The game server URL of the game details (single game) or the APK URL (game centre). */
    String getDownloadUrl();

    String getDownloadGameId();

    String getDownloadGameName();

    /** Expected APK size in bytes, as a decimal string. */
    String getDownloadGameSize();

    /** Expected MD5 of the APK (lower-case hex). */
    String getDownloadGameMD5();

    String getDownloadGameServerVersion();

    /** Progress in percent: 1 to 9 while preparing, 10 to 90 while downloading, 91 to 95 while checking. */
    void onProgressUpdate(int progress, String gameId, String gameName);

    /** The APK was downloaded and verified; apkPath is its file. */
    void onSuccess(String gameId, String apkPath);

    /** The download failed; task starts it again. */
    void onFailure(int errorCode, DownloadTask task);
}
