/*
 * Covers the sign-in paths that end in the browser. The first signs in with a phone number on the
 * login screen, followed by the password screen. The second uses a multi-account screen row for an
 * account that was signed in before. The third keeps the email input across a pause and resume.
 * Successful paths check the account_login extra of the started MxBrowserActivity intent, and
 * compare AccountManager's online user with the stub account.
 */
package com.mx.garralia.account.view;

import static com.mx.garralia.account.view.AccountScreens.idle;
import static com.mx.garralia.account.view.AccountScreens.launch;
import static com.mx.garralia.account.view.AccountScreens.next;
import static com.mx.garralia.account.view.AccountScreens.screen;
import static com.mx.garralia.account.view.AccountScreens.signIn;
import static com.mx.garralia.account.view.AccountScreens.started;
import static com.mx.garralia.account.view.AccountScreens.text;
import static com.mx.garralia.account.view.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.stubserver.AccountStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Signing in from the launcher, with a phone number and password, or as a known account; a choice
 * of email stays when the screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void phoneNumberAndPasswordOpenTheBrowser() {
        AccountStub.get().addAccount("5550101", "secret-101");
        AccountActivity activity = launch();

        Fragment login = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        type(login, R.id.account_phone, "5550101");
        next(activity);

        Fragment pwd = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_INPUT_PWD);
        // The password screen labels the account with a prefix, then a space and the number; only
        // the ending is checked.
        assertTrue(text(pwd, R.id.account).endsWith(" 5550101"));
        type(pwd, R.id.edit, "secret-101");
        next(activity);

        Intent browser = started(activity, MxBrowserActivity.class);
        assertEquals("account_login_from_user", browser.getStringExtra("account_login"));
        AccountInfo user = AccountManager.getInstance().getOnlineUser();
        assertEquals("5550101", user.account);
        // The online user's uid must be the one the stub assigned, so the session came from the
        // service.
        assertEquals(AccountStub.get().findAccount("5550101").uid, user.uid);
        assertTrue(AccountManager.getInstance().hasAutoLogin());
    }

    @Test
    public void knownAccountSignsInAgainFromItsRow() {
        AccountStub.get().addAccount("multi@example.com", "secret-multi");
        // Signing in and then logging out leaves the account known but the user anonymous, and the
        // launcher is then expected to open the multi-account screen instead of the login screen.
        signIn("multi@example.com", "secret-multi");
        AccountManager.getInstance().logout();
        assertTrue(AccountManager.getInstance().isOnlineAnonymous());

        AccountActivity activity = launch();
        Fragment multi = screen(activity, AbstractAccountBaseFragment.TAG_MULTI_ACCOUNT_LOGIN);
        ViewGroup rows = (ViewGroup) multi.getView().findViewById(R.id.account_list);
        // Exactly one known row is expected: the account just signed out.
        assertEquals(1, rows.getChildCount());
        assertEquals("multi@example.com", text(multi, R.id.account));
        rows.getChildAt(0).performClick();

        // Clicking the row signs in without a password step, and the loading screen shows that
        // account before the browser starts.
        Fragment loading = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOADING);
        assertEquals("multi@example.com", text(loading, R.id.account));
        Intent browser = started(activity, MxBrowserActivity.class);
        assertEquals("account_login_from_user", browser.getStringExtra("account_login"));
        assertFalse(AccountManager.getInstance().isOnlineAnonymous());
        assertEquals("multi@example.com", AccountManager.getInstance().getOnlineUser().account);
    }

    @Test
    public void emailChosenForSignInStaysWhenTheScreenComesBack() {
        // The controller is kept, unlike with launch(), so the activity can be paused and resumed.
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        idle();
        Fragment login = screen(controller.get(), AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        // The exchange layout switches the login screen to email input; the test checks that the
        // email field is still visible after pause and resume.
        login.getView().findViewById(R.id.account_exchange_layout).performClick();
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.edit_email).getVisibility());
    }
}
