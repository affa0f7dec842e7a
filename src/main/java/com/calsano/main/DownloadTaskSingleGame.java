package com.calsano.main;

import com.calsano.download.DownloadCallback;

/**
 * Retries a download of a game opened by its id (game details fetched from the game server).
 */
public class DownloadTaskSingleGame implements DownloadTask {

    @Override
    public void startDownloadNow(DownloadCallback callback) {
        ApkGameDownloadTaskSingleGame.startDownloadNow(callback);
    }
}
