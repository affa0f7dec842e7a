/*
 * Signs a fresh account in against the stub account server, saves a card through
 * AccountInfoManager, and then watches the stub sync server and the event bus for the card
 * syncer's results. An Events subscriber is registered on the shared bus before each test and
 * removed after it, so SyncEvents posted by sync work collect in a list that success scans.
 * waitFor and idle are package-visible and reused by other tests in this package. waitFor polls
 * while draining the main looper, since sync results arrive only after background and main-thread
 * work has run.
 */
package com.mx.garralia.syncutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoManager;
import com.mx.garralia.pwdmaster.cardbase.CardItem;
import com.mx.stubserver.AccountStub;
import com.mx.stubserver.StubServer;
import com.mx.stubserver.SyncService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sync of the password manager's account cards with the sync server: opening the password manager
 * pushes a saved card, a device without it pulls it back; a guest does not sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Name of the card data type on the sync server, also the account-int key holding this
     * device's synced version.
     */
    private static final String TYPE = "pref_account_info_version";
    /**
     * Sync id carried by the card syncer's SyncEvents; success only counts events with this id.
     */
    private static final int CARD_SYNC_ID = 8388629;

    /**
     * Otto calls onSyncEvent for each SyncEvent posted while the object is registered, and the
     * list keeps them in arrival order.
     */
    public static class Events {
        final List<SyncEvent> received = new ArrayList<>();

        @Subscribe
        public void onSyncEvent(SyncEvent event) {
            received.add(event);
        }
    }

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty collector.
     */
    private final Events events = new Events();

    @Before
    public void setUp() {
        MxBusProvider.getInstance().register(events);
    }

    @After
    public void tearDown() {
        MxBusProvider.getInstance().unregister(events);
    }

    @Test
    public void savedCardIsPushedAndPulledBackOnAnotherDevice() throws Exception {
        final String uid = login();
        saveCard("Mail account");

        Robolectric.buildActivity(PasswordMasterActivity.class).setup();
        // Opening the password manager starts the card sync: server version 1 shows the first
        // push, and the success event shows the syncer finished.
        waitFor(() -> SyncService.get().version(uid, TYPE) == 1 && success(events));
        assertFalse(SyncService.get().content(uid, TYPE).isEmpty());

        // Another device of the same account: no cards and no synced version yet.
        wipeDevice(uid);
        // Removing local cards, setting the local version to 0 and clearing the modified flag
        // makes this device look new. Clearing the events list then keeps the earlier push's
        // success event from satisfying the next wait.
        events.received.clear();
        Robolectric.buildActivity(PasswordMasterActivity.class).setup();
        waitFor(() -> titles().contains("Mail account") && success(events));
        // Still version 1, so pulling the card did not write a new version back.
        assertEquals(1, SyncService.get().version(uid, TYPE));
    }

    @Test
    public void guestDoesNotSync() throws Exception {
        AccountManager.getInstance().loginAnonymously();
        idle();
        saveCard("Guest card");
        // Only requests logged after this index are checked, which ignores traffic from earlier
        // work.
        int before = StubServer.requests().size();
        SyncManager.getInstance().syncNow("account_info_syncer");
        // There is no event to wait for when nothing should happen, so a short sleep gives
        // background sync work time to send.
        Thread.sleep(300);
        idle();
        for (StubServer.Request request : StubServer.requests().subList(before, StubServer.requests().size())) {
            assertFalse(request.toString(), request.host.startsWith("fasa-sync."));
        }
    }

    private static String login() throws Exception {
        // A unique email per call keeps accounts from colliding on the stub server.
        String email = "sync" + System.nanoTime() + "@example.com";
        final String uid = AccountStub.get().addAccount(email, "secret-pw").uid;
        AccountManager.getInstance().login(email, "secret-pw");
        // Login counts as done once the user id matches and the current database path contains the
        // uid, so later reads and writes go to the account's own database.
        waitFor(() -> uid.equals(AccountManager.getInstance().getUserId())
                && BrowserDatabase.getInstance().getCurrentDatabase().getPath().contains(uid));
        idle();
        return uid;
    }

    /** Runs the card sync as the card pages do and waits until it has ended. */
    private static void syncNow(String uid, int serverVersion) throws Exception {
        AbstractSync syncer = SyncManager.getInstance().getSyncer("account_info_syncer");
        SyncManager.getInstance().syncNow("account_info_syncer");
        waitFor(() -> SyncService.get().version(uid, TYPE) == serverVersion && !syncer.isRunning());
    }

    private static void saveCard(String title) {
        CardItem card = new CardItem();
        card.title = title;
        card.account = "me@example.com";
        card.password = "card-pw";
        assertTrue(AccountInfoManager.getInstance().saveCard(card));
    }

    private static void wipeDevice(String uid) {
        BrowserDatabase.getInstance().getUserDatabase(uid).delete("account_info", null, null);
        SyncUtils.setAccountInt(TYPE, 0, uid);
        SyncPrefs.setModified(false, "pref_account_info_data_modified");
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (CardItem card : AccountInfoManager.getInstance().getCards(false)) {
            titles.add(card.title);
        }
        return titles;
    }

    private static boolean success(Events events) {
        // True once any collected event is a card-sync success, whatever failures came before it.
        for (SyncEvent event : events.received) {
            if (event.getSyncId() == CARD_SYNC_ID && event.getStatus() == SyncEvent.SYNC_SUCCESS) {
                return true;
            }
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (idling the main looper) until the condition holds, for at most 30 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" after 30 seconds. Each round drains the main looper and sleeps 20
        // ms so background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        // A last drain runs work posted just as the condition became true.
        idle();
    }
}
