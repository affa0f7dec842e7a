/*
 * Walks registration and password reset through the account screens against AccountStub. Phone
 * registration goes from the register screen to the SMS code and then the password, while email
 * registration skips the code step. A forgotten password goes from the password screen to the
 * emailed code and then the reset screen. Codes are read from the stub once it has recorded one,
 * and each success is checked on the stored password and the online user. Email flows first store
 * 1 under register_type in preferences, so the register and login screens use the email field.
 */
package com.mx.garralia.account.view;

import static com.mx.garralia.account.view.AccountScreens.launch;
import static com.mx.garralia.account.view.AccountScreens.next;
import static com.mx.garralia.account.view.AccountScreens.screen;
import static com.mx.garralia.account.view.AccountScreens.started;
import static com.mx.garralia.account.view.AccountScreens.text;
import static com.mx.garralia.account.view.AccountScreens.type;
import static com.mx.garralia.account.view.AccountScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.view.View;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.stubserver.AccountStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Registering by phone (SMS code) or email, and resetting a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void phoneRegistrationWithTheSmsCode() {
        AccountActivity activity = launch();
        screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        // sign_in_text on the login screen leads to the register screen.
        activity.findViewById(R.id.sign_in_text).performClick();
        Fragment register = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_REGISTER);
        type(register, R.id.account_phone, "5550103");
        next(activity);

        Fragment verify = screen(activity, AbstractAccountBaseFragment.TAG_VERIFY_CODE);
        // The verify screen is shown before the code is read; waitForCode polls, since the code
        // may be recorded only after the screen appears.
        String code = waitForCode("5550103");
        type(verify, R.id.verify_code_edit, code);
        next(activity);

        Fragment pwd = screen(activity, AbstractAccountBaseFragment.TAG_REG_INPUT_PWD);
        type(pwd, R.id.input_pwd_once, "phone-pass-1");
        type(pwd, R.id.input_pwd_again, "phone-pass-1");
        // Both password fields hold the same text; Next then registers, signs in and starts the
        // browser.
        next(activity);

        started(activity, MxBrowserActivity.class);
        // The stub created the account with the chosen password.
        assertEquals("phone-pass-1", AccountStub.get().findAccount("5550103").password);
        assertEquals("5550103", AccountManager.getInstance().getOnlineUser().account);
    }

    @Test
    public void emailRegistrationSignsTheNewAccountIn() {
        PreferenceUtils.putInt(AppContext.getAppContext(), "register_type", 1);
        AccountActivity activity = launch();
        screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        activity.findViewById(R.id.sign_in_text).performClick();
        Fragment register = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_REGISTER);
        type(register, R.id.account_email, "new.user@example.com");
        // With email registration, Next goes straight to the password screen with no code step.
        next(activity);

        Fragment pwd = screen(activity, AbstractAccountBaseFragment.TAG_REG_INPUT_PWD);
        type(pwd, R.id.input_pwd_once, "email-pass-1");
        type(pwd, R.id.input_pwd_again, "email-pass-1");
        next(activity);

        started(activity, MxBrowserActivity.class);
        assertEquals("email-pass-1", AccountStub.get().findAccount("new.user@example.com").password);
        assertEquals("new.user@example.com", AccountManager.getInstance().getOnlineUser().account);
    }

    @Test
    public void repeatedInvalidEmailsBringTheLocalCode() {
        PreferenceUtils.putInt(AppContext.getAppContext(), "register_type", 1);
        AccountActivity activity = launch();
        screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        activity.findViewById(R.id.sign_in_text).performClick();
        Fragment register = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_REGISTER);
        View code = register.getView().findViewById(R.id.account_local_verify_layout);
        // Eleven addresses without a domain are refused one after another, and the test expects
        // the local code layout after them.
        for (int i = 0; i < 11; i++) {
            type(register, R.id.account_email, "new.user");
            next(activity);
        }
        assertEquals(View.VISIBLE, code.getVisibility());

        // A valid address is not enough now: the code has to be typed too.
        type(register, R.id.account_email, "new.user@example.com");
        next(activity);
        // With the code shown but not typed, Next fails locally with the wrong-code hint, and the
        // password screen is never added.
        assertEquals(AppContext.getString(R.string.account_common_wrong_verify_code), text(register, R.id.error_hint));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AbstractAccountBaseFragment.TAG_REG_INPUT_PWD));
    }

    @Test
    public void forgottenPasswordIsResetWithTheEmailedCode() {
        AccountStub.get().addAccount("forgot@example.com", "old-pass-1");
        PreferenceUtils.putInt(AppContext.getAppContext(), "register_type", 1);
        AccountActivity activity = launch();
        Fragment login = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        type(login, R.id.account_email, "forgot@example.com");
        next(activity);
        Fragment pwd = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_INPUT_PWD);
        // retake_password on the password screen starts the reset, which sends a code to the
        // address.
        pwd.getView().findViewById(R.id.retake_password).performClick();

        Fragment verify = screen(activity, AbstractAccountBaseFragment.TAG_VERIFY_CODE);
        type(verify, R.id.verify_code_edit, waitForCode("forgot@example.com"));
        next(activity);

        // The reset screen takes the new password twice; Next saves it, signs in and opens the
        // browser.
        Fragment reset = screen(activity, AbstractAccountBaseFragment.TAG_RESET_PASSWORD);
        type(reset, R.id.edit, "new-pass-22");
        type(reset, R.id.edit_again, "new-pass-22");
        next(activity);

        started(activity, MxBrowserActivity.class);
        // The stub now holds the new password in place of old-pass-1.
        assertEquals("new-pass-22", AccountStub.get().findAccount("forgot@example.com").password);
        assertEquals("forgot@example.com", AccountManager.getInstance().getOnlineUser().account);
    }

    /** The code the service sent (by SMS or mail) to the account. */
    private static String waitForCode(final String account) {
        // Polls until the stub has a code for the account, then reads it again, so the code
        // returned is the latest one recorded.
        waitUntil("code for " + account, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountStub.get().lastCode(account) != null;
            }
        });
        return AccountStub.get().lastCode(account);
    }
}
