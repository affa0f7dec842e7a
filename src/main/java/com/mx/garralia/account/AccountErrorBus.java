package com.mx.garralia.account;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

/**
 * Reports failed account requests: each one is logged and posted on the app's event bus on the
 * main thread, whatever thread reports it.
 */
public final class AccountErrorBus {

    private static final String LOG_TAG = "AccountErrorBus";

    private AccountErrorBus() {
    }

    public static void post(final AccountError error) {
        if (error == null) {
            return;
        }
        Logger.logError(LOG_TAG, error.toString());
        AppContext.postToMainThread(new Runnable() {
            @Override
            public void run() {
                MxBusProvider.getInstance().post(error);
            }
        });
    }
}
