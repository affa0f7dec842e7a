package com.mx.garralia.syncutils;

import android.app.Activity;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

/**
 * Facade of the guest-data import: decides when the import prompts appear (main screen start, the
 * note entry, Settings), starts the import through {@link ImportWorker}, collects the per-type
 * results that the syncers post as {@link ImportEvent}s, and shows the outcome with
 * {@link ImportAlertView}. While an import runs, quick dial does not apply updates; the refresh it
 * missed is posted afterwards.
 */
public class ImportAlertController {
    private static final String LOG_TAG = "ImportAlertController";

    private static ImportAlertController instance;

    private ImportWorker worker;
    private volatile boolean importing = false;
    private volatile boolean quickDialRefreshPending = false;
    private boolean registered = false;

    public static synchronized ImportAlertController getInstance() {
        if (instance == null) {
            instance = new ImportAlertController();
        }
        return instance;
    }

    private ImportAlertController() {
        register();
    }

    private synchronized void register() {
        if (!registered) {
            MxBusProvider.getInstance().register(this);
            registered = true;
        }
    }

    /** A fresh worker with the current counts, or null for the guest (nothing to import into). */
    private ImportWorker obtainWorker() {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            return null;
        }
        register();
        if (worker == null || !worker.isImporting()) {
            worker = new ImportWorker();
        }
        return worker;
    }

    /**
     * Shows the first import prompt when the signed-in account has not been offered the guest
     * data yet; returns whether a prompt appeared.
     */
    public boolean showImportAlert(Activity activity) {
        ImportWorker current = obtainWorker();
        if (current == null || isImporting() || !current.shouldShowImportAlert()) {
            return false;
        }
        Logger.logDebug(LOG_TAG, "showImportAlert from " + activity);
        current.showGuestImportAlert(false, false);
        return true;
    }

    /**
     * On the main screen: offers the import the first time, or to continue an import that failed
     * part-way.
     */
    public void startAutoImport() {
        ImportWorker current = obtainWorker();
        if (current == null || isImporting()) {
            return;
        }
        if (current.shouldShowImportAlert()) {
            current.showGuestImportAlert(false, false);
        } else if (current.hasFailedImport()) {
            current.showContinueImport(true);
        }
    }

    /** Settings "import guest data": offers the import with each type's status. */
    public void startManualImport() {
        ImportWorker current = obtainWorker();
        if (current == null) {
            return;
        }
        if (isImporting()) {
            ToastManager.getInstance().makeToast(R.string.import_status_importing, 0).show();
        } else if (current.hasItemCount()) {
            current.showGuestImportAlert(true, true);
        } else {
            ToastManager.getInstance().makeToast(R.string.import_nothing_to_import, 0).show();
        }
    }

    public void setManualImporting(boolean importing) {
        Logger.logDebug(LOG_TAG, "setManualImporting " + importing);
        this.importing = importing;
    }

    public boolean isImporting() {
        ImportWorker current = worker;
        return importing || (current != null && current.isImporting());
    }

    /**
     * Whether a syncer should copy the guest data of type ("infobox", "quickdial", "pwd_master")
     * into the account now: an import runs and that type has not been imported successfully.
     */
    public boolean shouldImport(String type) {
        if (AccountManager.getInstance().isOnlineAnonymous() || !isImporting()) {
            return false;
        }
        return ImportWorker.isShareImported(type);
    }

    /** Posts the quick dial refresh that was held back while an import ran. */
    public void postQuickDialRefresh() {
        if (quickDialRefreshPending && !isImporting()) {
            quickDialRefreshPending = false;
            MxBusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_DATA_UI));
        }
    }

    /** The main screen is gone: results are no longer shown. */
    public synchronized void release() {
        if (registered) {
            MxBusProvider.getInstance().unregister(this);
            registered = false;
        }
        if (!isImporting()) {
            worker = null;
        }
    }

    @Subscribe
    public void onImportEvent(ImportEvent event) {
        ImportWorker current = worker;
        Logger.logDebug(LOG_TAG, "onImportEvent " + event);
        if (current == null || event.mFlag == null) {
            return;
        }
        boolean success = event.mResult == 1;
        current.updateImportItem(event.mFlag, success);
        if (importing) {
            current.updateShareImport(event.mFlag, success);
        }
        if ("quickdial".equals(event.mFlag)) {
            quickDialRefreshPending = true;
        }
        if (importing && current.isAllFinished()) {
            setManualImporting(false);
            ImportAlertView.setLoadingBarVisibility(View.GONE);
            current.refreshCounts();
            current.checkImportResult(true);
            postQuickDialRefresh();
        }
    }

    @Subscribe
    public void onAccountChange(AccountChangeEvent event) {
        Logger.logDebug(LOG_TAG, "account changed, import state dropped");
        worker = null;
        importing = false;
        quickDialRefreshPending = false;
        ImportAlertView.setLoadingBarVisibility(View.GONE);
    }
}
