/*
 * Drives the password manager's lock dialog through Robolectric on a paused main looper. Each test
 * first signs in a stub account with signIn, then builds PasswordMasterActivity and types into the
 * dialog it shows. After every click the test calls idle, so the dialog's handlers run before the
 * asserts. waitFor polls for up to 30 seconds, running the looper between checks. It covers work
 * that completes later, such as the login result or the security-record POST, which posted finds
 * among the stub server's recorded requests. unlockedNow stores the current time under the
 * unlock-time preference key without going through the dialog.
 */
package com.mx.garralia.pwdmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.pwdmaster.securityinfo.SecurityInfoStore;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.stubserver.AccountStub;
import com.mx.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Opening the password manager: behind the lock a signed-in user types the account password; a
 * wrong one is refused (and from the second failure a verify code is asked for); the right one
 * shows the main page in the same activity and records the unlock for the security pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordMasterActivityTest {

    @Test
    public void lockOpensMainPageInTheSameActivity() throws Exception {
        signIn("lock@example.com", "secret-1");
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        // Drains the tasks queued during setup, so any dialog opened from them is in place before
        // the asserts.
        idle();
        // Null here means the main page is not added while the lock is up; it is looked up by the
        // same tag after unlocking.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pwdMainFragment"));
        // getLatestDialog returns the most recently created dialog, so this relies on the lock
        // being the last dialog opened during setup.
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof PwdLockDialog && lock.isShowing());
        EditText password = lock.findViewById(R.id.pwd_user_password);
        TextView error = lock.findViewById(R.id.pwd_error_toast);

        // One wrong attempt must show the lock's error text and leave the dialog open.
        password.setText("wrong");
        lock.findViewById(R.id.pwd_enter).performClick();
        idle();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.password_lock_error_toast), error.getText().toString());
        assertTrue(lock.isShowing());
        // Only one failure has happened so far, so the verify-code step is not yet active and the
        // password alone is enough.
        password.setText("secret-1");
        lock.findViewById(R.id.pwd_enter).performClick();
        idle();

        assertTrue(!lock.isShowing());
        PwdMasterMainFragment main = (PwdMasterMainFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("pwdMainFragment");
        assertNotNull(main);
        assertTrue(main.isVisible());
        // A null next-started intent shows the main page came from a fragment in this activity,
        // not from a new activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The unlock record is written later than the click, so this polls until the store has a
        // latest entry and the stub has received a POST to the records path.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SecurityInfoStore.getInstance().getLatest() != null && posted("/pwd/security/records");
            }
        });
    }

    @Test
    public void secondWrongPasswordAsksForVerifyCode() throws Exception {
        signIn("lock2@example.com", "secret-2");
        Robolectric.buildActivity(PasswordMasterActivity.class).setup();
        idle();
        Dialog lock = ShadowDialog.getLatestDialog();
        // Before any failure the verify-code layout is hidden.
        View verify = lock.findViewById(R.id.account_local_verify_layout);
        assertEquals(View.GONE, verify.getVisibility());
        // Two distinct wrong passwords, with idle after each click, so each failure is handled
        // before the next one is typed.
        for (int i = 0; i < 2; i++) {
            ((EditText) lock.findViewById(R.id.pwd_user_password)).setText("wrong" + i);
            lock.findViewById(R.id.pwd_enter).performClick();
            idle();
        }
        assertEquals(View.VISIBLE, verify.getVisibility());
        // The right password alone is not enough now: the code is checked first.
        ((EditText) lock.findViewById(R.id.pwd_user_password)).setText("secret-2");
        lock.findViewById(R.id.pwd_enter).performClick();
        idle();
        // No verify code was typed, so the dialog stays open and shows the wrong-verify-code text
        // even though the password is right.
        assertTrue(lock.isShowing());
        assertEquals(lock.getContext().getString(R.string.account_common_wrong_verify_code),
                ((TextView) lock.findViewById(R.id.pwd_error_toast)).getText().toString());
    }

    /** Signs in a stub account through the account module, as the sign-in screen does. */
    public static void signIn(final String account, String password) throws Exception {
        // Adds the account only when the stub lacks it, so calling signIn twice with the same
        // address does not add it again.
        if (AccountStub.get().findAccount(account) == null) {
            AccountStub.get().addAccount(account, password);
        }
        // Waits for the login's own result so that it reaches no later listener (the lock dialog).
        final int[] result = {Integer.MIN_VALUE};
        AccountCallbacks.AccountCallback callback = new AccountCallbacks.AccountCallback() {
            @Override
            public void onLoginResult(int errCode) {
                result[0] = errCode;
            }

            @Override
            public void onLoginProgress(int percent) {
            }

            @Override
            public void onLoginError(int code) {
            }
        };
        // The callback is registered before login starts, so the result cannot arrive unobserved.
        AccountManager.getInstance().setAccountCallback(callback);
        AccountManager.getInstance().login(account, password);
        // Only errCode 0 ends the wait; any other code keeps it polling until the 30 s timeout
        // throws.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] == 0;
            }
        });
        assertEquals(account, AccountManager.getInstance().getOnlineUser().account);
        // Clears the callback so later login events from the account module no longer reach this
        // one.
        AccountManager.getInstance().setAccountCallback(null);
    }

    /** Marks the password manager unlocked just now (within its five minutes). */
    public static void unlockedNow() {
        PreferenceUtils.putLong(com.mx.brisarex.utils.AppContext.getAppContext(),
                PwdMasterUtils.getActiveTimeKey(), System.currentTimeMillis());
    }

    /**
     * Scans every recorded request; both the exact path and the POST method must match, and the
     * order of requests does not matter.
     */
    static boolean posted(String path) {
        for (StubServer.Request request : StubServer.requests()) {
            if (path.equals(request.path) && "POST".equals(request.method)) {
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        // Runs the tasks already due on the paused main looper; tasks posted with a later time
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls up to 30 s, running the main looper in between. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline taken from the wall clock: 30000 ms from now.
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before the first idle, so a condition that is already true
        // returns after only the final idle.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 30 s");
            }
            // Idle, then a 20 ms sleep, gives other threads real time to finish and post their
            // results, which the next idle runs.
            idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the satisfying work posted, so callers see its effects in
        // the views.
        idle();
    }
}
