package com.calsano.main;

import android.content.Context;

/**
 * Receives the progress and the outcome of {@link SelfUpgradeTask}, the task that brings the
 * launcher's own plug-in (plugin_main) up to the server's version.
 */
public interface UICallback {

    Context getContext();

    /** Progress of the upgrade in percent (1 to 95). */
    void onProgressUpdate(int progress);

    /** The plug-in of the version stored under {@link MgeProperties#KEY_SDK_JVERSION} is in place. */
    void onSuccess();

    /** The upgrade failed; errorCode tells the step. */
    void onFailure(int errorCode);
}
