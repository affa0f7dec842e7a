/*
 * Runs a full push and pull of the quick-dial list against the stub sync service for a freshly
 * made account. It signs in and waits until the current database is the account's own. It then
 * adds a tile through the add dialog, calls QuickDialSync.startSync and waits for the stub to hold
 * the new content and for the syncer to stop. A delete is pushed the same way and detected by a
 * higher stored version. The user's table is then cleared and the synced version and modified flag
 * are reset. A final sync must pull the live tiles back without the deleted one.
 */
package com.mx.garralia.quickdial.sync;

import static com.mx.garralia.main.HomeScreen.find;
import static com.mx.garralia.main.HomeScreen.findText;
import static com.mx.garralia.main.HomeScreen.idle;
import static com.mx.garralia.main.HomeScreen.waitFor;
import static com.mx.garralia.quickdial.QuickDialTest.longOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.quickdial.MxQuickItemView;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.main.HomeScreen;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.syncutils.SyncPrefs;
import com.mx.garralia.syncutils.SyncUtils;
import com.mx.stubserver.AccountStub;
import com.mx.stubserver.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Quick-dial sync through SyncManager: a tile a signed-in user adds and a delete of a tile are
 * pushed to the sync server, and another device of the same account (no tiles, no synced version)
 * pulls the tiles back.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickDialSyncTest {
    /**
     * Serves both as the key under which the stub stores pushed content and as the account setting
     * reset for the second device.
     */
    private static final String TYPE = "pref_quickdial_version";

    @Test
    public void addAndDeletePushedAndPulledOnAnotherDevice() {
        // nanoTime makes the address unique, so each run creates a fresh account.
        String email = "qd" + System.nanoTime() + "@example.com";
        String uid = AccountStub.get().addAccount(email, "secret-pw").uid;
        AccountManager.getInstance().login(email, "secret-pw");
        // Waits for the database path to contain the uid as well, so that longOf reads the user's
        // database and not the one in use before login.
        waitFor("the login", () -> uid.equals(AccountManager.getInstance().getUserId())
                && BrowserDatabase.getInstance().getCurrentDatabase().getPath().contains(uid));

        // The home page with the built-in tiles; the user adds a tile by address (the add tile,
        // "custom URL", title and address), and the sync pushes it.
        MxBrowserActivity activity = HomeScreen.start();
        waitFor("the built-in tiles", () -> longOf("select count(*) from mxquickdial where source = 1") == 4);
        for (MxQuickItemView view : find(activity.getWindow().getDecorView(), MxQuickItemView.class)) {
            if (view.isAdd()) {
                view.performClick();
                // Only the first add tile is clicked.
                break;
            }
        }
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.drawable.max_quickaccess_add_icon_url).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.qd_add_title)).setText("Blog");
        ((EditText) add.findViewById(R.id.qd_add_url)).setText("blog.example");
        findText(add.getWindow().getDecorView(), activity.getString(R.string.common_ok)).performClick();
        waitFor("the new tile", () -> longOf("select count(*) from mxquickdial where url = 'http://blog.example'") == 1);
        QuickDialSync.startSync(0, true);
        // The wait also requires the syncer to have stopped, so the next startSync does not
        // overlap a running sync.
        waitFor("the push of the new tile", () -> String.valueOf(SyncService.get().content(uid, TYPE)).contains("blog.example")
                && !SyncManager.getInstance().getSyncer(SyncManager.QUICK_DIAL_SYNC).isRunning());

        // Then the user deletes one: the delete is pushed.
        int version = SyncService.get().version(uid, TYPE);
        long video = longOf("select _id from mxquickdial where url = 'http://video.example/'");
        // One row is marked deleted by this call.
        assertEquals(1, QuickDialDbUtils.removeById(video));
        QuickDialSync.startSync(0, true);
        waitFor("the push", () -> SyncService.get().version(uid, TYPE) > version
                && !SyncManager.getInstance().getSyncer(SyncManager.QUICK_DIAL_SYNC).isRunning());
        String pushed = SyncService.get().content(uid, TYPE);
        // The pushed text is the assert message, so a failure shows what was sent.
        assertTrue(pushed, pushed.contains("mail.example") && pushed.contains("blog.example") && !pushed.contains("video.example"));

        // Another device: no tiles and no synced version yet.
        BrowserDatabase.getInstance().getUserDatabase(uid).delete("mxquickdial", null, null);
        // Version 0 and no local changes leave this client as a new device would be: no synced
        // version and nothing to push.
        SyncUtils.setAccountInt(TYPE, 0, uid);
        SyncPrefs.setModified(false, "pref_quickdial_data_modified");
        QuickDialSync.startSync(0, true);
        waitFor("the pulled tiles", () -> longOf("select count(*) from mxquickdial"
                + " where url in ('http://mail.example/', 'http://blog.example') and deleted = 0") == 2);
        // The pushed delete keeps the video tile absent after the pull.
        assertEquals(0, longOf("select count(*) from mxquickdial where url = 'http://video.example/' and deleted = 0"));
    }
}
