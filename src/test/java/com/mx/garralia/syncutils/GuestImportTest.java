package com.mx.garralia.syncutils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.view.View;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.Screens;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillChecker;
import com.mx.stubserver.AccountStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Guest-data import: a password the guest saved is offered when a new account signs in and the
 * browser opens, and after "Import" it is in the new account's database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tsync.guestimport") // own sandbox: the app's singletons start fresh
public class GuestImportTest {

    @Test
    public void guestPasswordEndsUpInNewAccount() throws Exception {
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

        // The launcher's account screens, where the new account signs in.
        Robolectric.buildActivity(AccountActivity.class).setup();
        SyncTest.idle();
        String email = "import" + System.nanoTime() + "@example.com";
        final String uid = AccountStub.get().addAccount(email, "import-pw").uid;
        AccountManager.getInstance().login(email, "import-pw");
        SyncTest.waitFor(() -> uid.equals(AccountManager.getInstance().getUserId()));

        Robolectric.buildActivity(MxBrowserActivity.class).setup();
        SyncTest.idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull("no import prompt", prompt);
        View importButton = Screens.find(prompt.getWindow().getDecorView(),
                prompt.getContext().getString(R.string.import_button_import));
        assertNotNull(importButton);
        importButton.performClick();

        SyncTest.waitFor(() -> DatabaseUtils.queryNumEntries(BrowserDatabase.getInstance().getUserDatabase(uid),
                "mxmagicfill", "username = ?", new String[]{"guest-user"}) == 1);
    }
}
