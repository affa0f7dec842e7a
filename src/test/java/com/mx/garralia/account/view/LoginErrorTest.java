/*
 * Exercises sign-in failures against the stub account service. An unknown number must leave the
 * user on the login screen with a hint, and a wrong password must also show a hint. After the
 * second refusal the local verify-code layout appears, and it blocks further login requests until
 * a code is typed. Requests are counted from StubServer's recorded log, and failures from the stub
 * account's counter.
 */
package com.mx.garralia.account.view;

import static com.mx.garralia.account.view.AccountScreens.launch;
import static com.mx.garralia.account.view.AccountScreens.next;
import static com.mx.garralia.account.view.AccountScreens.screen;
import static com.mx.garralia.account.view.AccountScreens.text;
import static com.mx.garralia.account.view.AccountScreens.type;
import static com.mx.garralia.account.view.AccountScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.utils.AppContext;
import com.mx.stubserver.AccountStub;
import com.mx.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The error paths of sign-in: unknown account, wrong password, and the local code after failures. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {

    @Test
    public void unknownAccountStaysOnTheLoginScreen() {
        AccountActivity activity = launch();
        final Fragment login = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        type(login, R.id.account_phone, "5550999");
        next(activity);
        // No account 5550999 is added to the stub, so Next must show the not-exist hint and never
        // add the password screen.
        waitUntil("hint", hintShows(login, R.string.account_number_not_exist_hint));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AbstractAccountBaseFragment.TAG_ACCOUNT_INPUT_PWD));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheLocalCodeFollows() {
        AccountStub.get().addAccount("5550102", "secret-102");
        AccountActivity activity = launch();
        Fragment login = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        type(login, R.id.account_phone, "5550102");
        next(activity);
        final Fragment pwd = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_INPUT_PWD);
        // The code layout is captured once, and its visibility is checked after each refusal.
        final View code = pwd.getView().findViewById(R.id.account_local_verify_layout);

        type(pwd, R.id.edit, "wrong-pass");
        next(activity);
        waitUntil("wrong password hint", hintShows(pwd, R.string.account_error_wrong_password));
        assertEquals(View.GONE, code.getVisibility());
        // One wrong password keeps the code layout hidden and leaves the user anonymous.
        assertTrue(AccountManager.getInstance().isOnlineAnonymous());

        // The hint is hidden by hand so that the next wait cannot pass on the first refusal's
        // hint, which has the same text.
        pwd.getView().findViewById(R.id.error_hint).setVisibility(View.INVISIBLE);
        type(pwd, R.id.edit, "wrong-again");
        next(activity);
        waitUntil("second refusal", hintShows(pwd, R.string.account_error_wrong_password));
        // After two refusals the code layout is shown.
        assertEquals(View.VISIBLE, code.getVisibility());

        // The right password alone is not enough now: the code has to be typed too.
        int sent = loginRequests("5550102");
        type(pwd, R.id.edit, "secret-102");
        next(activity);
        // The error is read at once, without waiting, and the request count stays the same, so the
        // check happens locally before any request. The two counted requests are the two refusals.
        assertEquals(AppContext.getString(R.string.account_common_wrong_verify_code), text(pwd, R.id.error_hint));
        assertEquals(sent, loginRequests("5550102"));
        assertEquals(2, sent);
        assertTrue(AccountManager.getInstance().isOnlineAnonymous());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The stub's failure counter also stays at 2, so the third attempt never reached the
        // service.
        assertEquals(2, AccountStub.get().findAccount("5550102").failedLogins);
    }

    /**
     * Counts the requests StubServer has recorded on /v1/login whose account parameter equals
     * account.
     */
    private static int loginRequests(String account) {
        int n = 0;
        for (StubServer.Request r : StubServer.requests()) {
            if ("/v1/login".equals(r.path) && account.equals(r.param("account"))) {
                n++;
            }
        }
        return n;
    }

    /**
     * True only while the error hint is visible and shows the given string resource.
     */
    private static Callable<Boolean> hintShows(final Fragment screen, final int message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View hint = screen.getView().findViewById(R.id.error_hint);
                return hint.getVisibility() == View.VISIBLE
                        && AppContext.getString(message).equals(text(screen, R.id.error_hint));
            }
        };
    }
}
