/*
 * Checks guest mode end to end. On the launcher's login screen, the guest entry and then Next
 * start the browser. AccountManager must then hold the anonymous user with auto-login, and a
 * second launcher start must go straight to the browser.
 */
package com.mx.garralia.account.view;

import static com.mx.garralia.account.view.AccountScreens.launch;
import static com.mx.garralia.account.view.AccountScreens.next;
import static com.mx.garralia.account.view.AccountScreens.screen;
import static com.mx.garralia.account.view.AccountScreens.started;
import static com.mx.garralia.account.view.AccountScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Guest mode makes the guest the current user, and the next start resumes it. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest {

    @Test
    public void guestIsKeptAsTheCurrentUserForTheNextStart() {
        AccountActivity first = launch();
        // Waiting for the login screen makes sure the guest button belongs to a visible screen
        // before it is clicked.
        screen(first, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        first.findViewById(R.id.account_guest_login).performClick();
        screen(first, AbstractAccountBaseFragment.TAG_ACCOUNT_GUSET);
        next(first);
        started(first, MxBrowserActivity.class);

        // The anonymous user may appear only after the browser has started, so it is polled; the
        // default database name is then expected for it.
        waitUntil("guest sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance().hasAnonymousUser();
            }
        });
        assertEquals(AccountInfo.ANONYMOUS_UID, AccountManager.getInstance().getUserId());
        assertEquals("mxbrowser_default.db", AccountManager.getInstance().getLastUserDbName());
        assertTrue(AccountManager.getInstance().hasAutoLogin());

        // The next start skips the account screens.
        AccountActivity second = launch();
        // With auto-login kept, the second AccountActivity starts the browser itself and finishes.
        started(second, MxBrowserActivity.class);
        assertTrue(second.isFinishing());
    }
}
