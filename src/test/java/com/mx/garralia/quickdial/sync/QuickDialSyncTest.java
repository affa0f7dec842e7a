package com.mx.garralia.quickdial.sync;

import static com.mx.garralia.main.HomeScreen.waitFor;
import static com.mx.garralia.quickdial.QuickDialTest.longOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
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

/**
 * Quick-dial sync through SyncManager: a signed-in user's delete of a tile is pushed to the sync
 * server, and another device of the same account (no tiles, no synced version) pulls the tiles back.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickDialSyncTest {
    private static final String TYPE = "pref_quickdial_version";

    @Test
    public void deletePushedAndPulledOnAnotherDevice() {
        String email = "qd" + System.nanoTime() + "@example.com";
        String uid = AccountStub.get().addAccount(email, "secret-pw").uid;
        AccountManager.getInstance().login(email, "secret-pw");
        waitFor("the login", () -> uid.equals(AccountManager.getInstance().getUserId())
                && BrowserDatabase.getInstance().getCurrentDatabase().getPath().contains(uid));

        // The home page with the built-in tiles, then the user deletes one: the delete starts the sync.
        HomeScreen.start();
        waitFor("the built-in tiles", () -> longOf("select count(*) from mxquickdial where source = 1") == 4);
        long video = longOf("select _id from mxquickdial where url = 'http://video.example/'");
        assertEquals(1, QuickDialDbUtils.countById(video));
        QuickDialSync.startSync(0, true);
        waitFor("the push", () -> SyncService.get().version(uid, TYPE) >= 1
                && !SyncManager.getInstance().getSyncer(SyncManager.QUICK_DIAL_SYNC).isRunning());
        String pushed = SyncService.get().content(uid, TYPE);
        assertTrue(pushed, pushed.contains("mail.example") && !pushed.contains("video.example"));

        // Another device: no tiles and no synced version yet.
        BrowserDatabase.getInstance().getUserDatabase(uid).delete("mxquickdial", null, null);
        SyncUtils.setAccountInt(TYPE, 0, uid);
        SyncPrefs.setModified(false, "pref_quickdial_data_modified");
        QuickDialSync.startSync(0, true);
        waitFor("the pulled tiles", () -> longOf("select count(*) from mxquickdial"
                + " where url = 'http://mail.example/' and deleted = 0") == 1);
        assertEquals(0, longOf("select count(*) from mxquickdial where url = 'http://video.example/' and deleted = 0"));
    }
}
