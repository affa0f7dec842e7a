/*
 * Runs QR sign-in against a stub QR session bound to a stub account. The launcher's QR entry must
 * start MxQRcodeCaptureActivity. The test builds that activity from the same intent and feeds it
 * the session's text through handleDecode. When the stub confirms the session, the scanner
 * finishes with result code 100. Handing that result back to the launcher makes the launcher start
 * the browser.
 */
package com.mx.garralia.account.view;

import static com.mx.garralia.account.view.AccountScreens.launch;
import static com.mx.garralia.account.view.AccountScreens.screen;
import static com.mx.garralia.account.view.AccountScreens.started;
import static com.mx.garralia.account.view.AccountScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.stubserver.AccountStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * QR login. The launcher opens the scanner; the decoded text of the code a PC shows is
 * handed to it as the camera's decoder does; once the PC side agrees, the phone is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {

    @Test
    public void codeConfirmedOnThePcSignsThePhoneIn() {
        AccountStub.Account account = AccountStub.get().addAccount("qr@example.com", "qr-pass-1");
        // The session id links the code text, the confirmation and the account that ends up signed
        // in.
        String ssid = AccountStub.get().startQrSession(account.uid);

        AccountActivity launcher = launch();
        screen(launcher, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        launcher.findViewById(R.id.qr_login_text).performClick();
        Intent scan = started(launcher, MxQRcodeCaptureActivity.class);

        final MxQRcodeCaptureActivity scanner =
                Robolectric.buildActivity(MxQRcodeCaptureActivity.class, scan).setup().get();
        // No camera runs, so the decoded Result is built from the stub's text with no raw bytes
        // and no points.
        scanner.handleDecode(new Result(AccountStub.get().qrText(ssid), null, null, BarcodeFormat.QR_CODE), null);
        waitUntil("confirm view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scanner.findViewById(R.id.qr_confirm).getVisibility() == View.VISIBLE;
            }
        });

        // Confirming plays the PC side; the scanner is expected to notice and finish on its own.
        AccountStub.get().confirmQr(ssid, true);
        waitUntil("scanner done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scanner.isFinishing();
            }
        });
        assertEquals(100, shadowOf(scanner).getResultCode());
        assertEquals("qr@example.com", AccountManager.getInstance().getOnlineUser().account);

        // Robolectric does not deliver results between activities, so the launcher is handed the
        // scanner's intent and result code by hand.
        shadowOf(launcher).receiveResult(scan, 100, null);
        started(launcher, MxBrowserActivity.class);
    }
}
