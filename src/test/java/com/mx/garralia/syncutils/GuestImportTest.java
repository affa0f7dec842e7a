package com.mx.garralia.syncutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.Screens;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteTestSupport;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillChecker;
import com.mx.garralia.widget.MxToolBar;
import com.mx.stubserver.AccountStub;
import com.mx.stubserver.BookmarkSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Guest-data import: a password and a note the guest saved are offered when a new account signs in
 * and the browser opens. After "Import" the password is in the new account's database; the note
 * comes with the note syncs, next to the account's server bookmarks and the bundled default notes,
 * and is pushed to the note server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tsync.guestimport") // own sandbox: the app's singletons start fresh
public class GuestImportTest {

    @Test
    public void guestPasswordAndNoteEndUpInNewAccount() throws Exception {
        // A password the guest saved on this device (what the save-password dialog stores).
        AutoFillEntry entry = new AutoFillEntry();
        entry.recordId = "guest-record-1";
        entry.rawUrl = "https://mail.example/login";
        entry.host = "mail.example";
        entry.title = "Mail";
        entry.username = "guest-user";
        entry.password = SyncCrypto.encryptWithPasswordKey("guest-pw");
        entry.lastUpdatedTime = (int) (System.currentTimeMillis() / 1000);
        entry.createFrom = "android";
        entry.modifyFrom = "android";
        entry.totalData = AutoFillChecker.computeSignature(entry);
        assertTrue(AutoFillChecker.insertEntry(BrowserDatabase.getInstance().getCurrentDatabase(), entry));
        // A note the guest wrote (its body file, then its row, as the editor stores them).
        SQLiteDatabase guestDb = BrowserDatabase.getInstance().getCurrentDatabase();
        Note note = Note.create(NoteUtils.getNoteOrDefault(guestDb, NoteFolderHelper.ALL_ID, true).id, "Guest plan", 0);
        NoteContentManager.getInstance().saveAnonymousContent(note.id, "<p>Water the plants</p>");
        assertTrue(NoteSyncDao.insertNote(guestDb, note, true));

        // The launcher's account screens, where the new account signs in.
        Robolectric.buildActivity(AccountActivity.class).setup();
        SyncTest.idle();
        String email = "import" + System.nanoTime() + "@example.com";
        final String uid = AccountStub.get().addAccount(email, "import-pw").uid;
        BookmarkSyncService.get().addBookmark(uid, "Work", "Example site", "https://site.example/");
        AccountManager.getInstance().login(email, "import-pw");
        SyncTest.waitFor(() -> uid.equals(AccountManager.getInstance().getUserId())
                && BrowserDatabase.getInstance().getCurrentDatabase().getPath().contains(uid));

        Robolectric.buildActivity(MxBrowserActivity.class).setup();
        SyncTest.idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull("no import prompt", prompt);
        View importButton = Screens.find(prompt.getWindow().getDecorView(),
                prompt.getContext().getString(R.string.import_button_import));
        assertNotNull(importButton);
        SyncTest.Events events = new SyncTest.Events();
        MxBusProvider.getInstance().register(events);
        importButton.performClick();

        SyncTest.waitFor(() -> DatabaseUtils.queryNumEntries(BrowserDatabase.getInstance().getUserDatabase(uid),
                "mxmagicfill", "username = ?", new String[]{"guest-user"}) == 1);

        // The import's note sync takes the new account's library; two more with the sync button
        // of the notes home bring the guest's note in and push it.
        SyncTest.waitFor(() -> noteSyncs(events) == 1);
        NoteActivity notes = Robolectric.buildActivity(NoteActivity.class).setup().get();
        SyncTest.idle();
        View syncButton = NoteTestSupport.find(notes.findViewById(R.id.note_activity_container), MxToolBar.class).getRightMenu();
        syncButton.performClick();
        SyncTest.waitFor(() -> noteSyncs(events) == 2);
        Thread.sleep(1100); // the toolbar takes one tap a second
        syncButton.performClick();
        SyncTest.waitFor(() -> noteSyncs(events) == 3);
        SQLiteDatabase accountDb = BrowserDatabase.getInstance().getUserDatabase(uid);
        assertEquals(1, DatabaseUtils.queryNumEntries(accountDb, "note",
                "id = ? AND pid = ? AND usn > 0", new String[]{note.id, NoteFolderHelper.ALL_ID}));
        assertEquals("<p>Water the plants</p>", NoteContentManager.getInstance().getContentBodyString(uid, note.id));
        assertEquals(1, DatabaseUtils.queryNumEntries(accountDb, "note", "title = ? AND url = ?",
                new String[]{"Example site", "https://site.example/"}));
        // The bundled default notes come with the same syncs and are pushed to the note server.
        assertEquals("Welcome to notes", NoteTestSupport.call("meta", uid, "8C1F4A52-3B6E-4D1A-9E27-5A0C2F7D1001")
                .getAsJsonObject("data").get("fn").getAsString());
        assertEquals("Example bookmark", NoteTestSupport.call("meta", uid, "8C1F4A52-3B6E-4D1A-9E27-5A0C2F7D1002")
                .getAsJsonObject("data").get("fn").getAsString());
    }

    private static int noteSyncs(SyncTest.Events events) {
        int count = 0;
        for (SyncEvent event : events.received) {
            if (event.getSyncId() == 8388632 && event.getStatus() == SyncEvent.SYNC_SUCCESS) {
                count++;
            }
        }
        return count;
    }
}
