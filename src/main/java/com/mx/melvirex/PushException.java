/*
 * Checked exception for push failures, such as an unusable popup parent.
 */
package com.mx.melvirex;

import com.mx.brisarex.utils.Logger;

/**
 * 应用推送异常。
 */
public class PushException extends Exception {
    private static final String TAG = "PushException";

    public PushException() {
        super();
    }

    public PushException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        // Printing also logs the message; a null message is logged as the text null.
        Logger.logInfo(TAG, getMessage() + "");
    }

}
