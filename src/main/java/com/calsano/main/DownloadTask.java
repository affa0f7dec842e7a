package com.calsano.main;

import com.calsano.download.DownloadCallback;

/**
 * A game download that can be started again: handed to {@link DownloadCallback#onFailure} so that
 * the callback can retry the same kind of download.
 */
public interface DownloadTask {

    void startDownloadNow(DownloadCallback callback);
}
