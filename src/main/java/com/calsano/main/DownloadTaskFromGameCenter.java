package com.calsano.main;

import com.calsano.download.DownloadCallback;

/**
 * Retries a download of a game opened from the game centre (game details given by the caller).
 */
public class DownloadTaskFromGameCenter implements DownloadTask {

    @Override
    public void startDownloadNow(DownloadCallback callback) {
        ApkGameDownloadTaskGameCenter.startDownloadNow(callback);
    }
}
