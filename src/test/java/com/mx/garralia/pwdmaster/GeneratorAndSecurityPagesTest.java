/*
 * Opens pages from the password master main page by clicking tagged views through open(). The
 * generator test changes the length bar and the character-set boxes, then checks the result text,
 * the rule that the last set stays on, and the clipboard copy. One security test posts a device
 * record to the stub server before the activity starts, so the security page's fetch finds it.
 * Another checks that a verification-code answer arriving after the SMS page has been popped
 * leaves the security page in place.
 */
package com.mx.garralia.pwdmaster;

import static com.mx.garralia.pwdmaster.PasswordMasterActivityTest.idle;
import static com.mx.garralia.pwdmaster.PasswordMasterActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.stubserver.AccountStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The password generator (length and character-set rules, copy) and the security pages (last
 * unlock and the device records, fetched from the server) reached from the main page.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneratorAndSecurityPagesTest {
    /**
     * This is the display text sent as time_text in the posted record; the last-login line and the
     * records list must show it unchanged.
     */
    private static final String WHEN = "2026-12-31 23:59";

    @Test
    public void generatorFollowsLengthAndCharsets() {
        PasswordMasterActivityTest.unlockedNow();
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        idle();
        // The view tagged 197200 opens the fragment tagged PwdGeneratorFragment.
        open(activity, 197200);
        View page = activity.getSupportFragmentManager().findFragmentByTag("PwdGeneratorFragment").getView();
        TextView result = page.findViewById(R.id.pwd_generator_result);
        // A fresh generator shows a 12-character result and the same number in its length label.
        assertEquals(12, result.length());
        assertEquals("12", ((TextView) page.findViewById(R.id.pwd_generator_length)).getText().toString());

        ((CheckBox) page.findViewById(R.id.pwd_generator_upper)).setChecked(false);
        ((CheckBox) page.findViewById(R.id.pwd_generator_lower)).setChecked(false);
        ((CheckBox) page.findViewById(R.id.pwd_generator_symbols)).setChecked(false);
        ((SeekBar) page.findViewById(R.id.pwd_generator_length_bar)).setProgress(32);
        // Setting progress 32 regenerates the result at once with length 32, so the bar's progress
        // is taken as the length directly.
        assertEquals(32, result.length());
        // With only digits left, the result must match [2-9]{32}: 32 characters, none of them 0 or
        // 1.
        assertTrue(result.getText().toString(), result.getText().toString().matches("[2-9]{32}"));
        // The last chosen set cannot be switched off.
        CheckBox digits = page.findViewById(R.id.pwd_generator_digits);
        // Digits are the only set still checked, so unchecking it is undone and the box stays
        // checked.
        digits.setChecked(false);
        assertTrue(digits.isChecked());

        page.findViewById(R.id.pwd_generator_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy places the shown result as the first clip item.
        assertEquals(result.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void securityPagesShowUnlocksOfOtherDevices() throws Exception {
        // Signing in provides the user id that the posted record is filed under.
        PasswordMasterActivityTest.signIn("sec@example.com", "pw-sec");
        PasswordMasterActivityTest.unlockedNow();
        // Another device of the account recorded an unlock on the server.
        HttpClient.post("http://mm.autofill.example/pwd/security/records", "application/json",
                "{\"uid\":\"" + AccountManager.getInstance().getUserId() + "\",\"records\":[{\"id\":\"dev-b\",\"time\":"
                        + (System.currentTimeMillis() / 1000 + 60) + ",\"time_text\":\"" + WHEN + "\",\"device\":\"Tablet B\",\"type\":1}]}");
        // The activity is built after the post, so the security page's request finds the record.
        final PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        idle();
        open(activity, 197184);
        final TextView lastLogin = activity.getSupportFragmentManager().findFragmentByTag("PwdSecurityInfoFragment")
                .getView().findViewById(R.id.pwd_security_last_login);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The expected line is the pwd_security_last_login format filled with the record's
                // time text and device name.
                return lastLogin.getText().toString().equals(
                        activity.getString(R.string.pwd_security_last_login, WHEN, "Tablet B"));
            }
        });

        // The view tagged 20 on the security page opens the device records list.
        activity.getSupportFragmentManager().findFragmentByTag("PwdSecurityInfoFragment").getView()
                .findViewWithTag(20).performClick();
        idle();
        Fragment records = activity.getSupportFragmentManager().findFragmentByTag("PwdDeviceRecordsFragment");
        ListView list = records.getView().findViewById(R.id.pwd_device_records_list);
        // Each list item is the record's time text and device name joined by a newline.
        assertEquals(WHEN + "\nTablet B", list.getAdapter().getItem(0));
    }

    @Test
    public void codeResultAfterTheSmsScreenClosedIsDropped() throws Exception {
        // The added account has a mobile number, and the code sent below is looked up in the stub
        // by that number.
        AccountStub.get().addAccount("5550120", "pw-sms").mobile = "5550120";
        PasswordMasterActivityTest.signIn("5550120", "pw-sms");
        PasswordMasterActivityTest.unlockedNow();
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        idle();
        open(activity, 197184);
        activity.getSupportFragmentManager().findFragmentByTag("PwdSecurityInfoFragment").getView()
                .findViewWithTag(61).performClick();
        idle();
        activity.getSupportFragmentManager().findFragmentByTag("PwdMasterSmsVerifyFragment").getView()
                .findViewById(R.id.send_verify_code_btn).performClick();
        // Back before the code result has come.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The stub recording a code for the number shows that the request reached the server.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountStub.get().lastCode("5550120") != null;
            }
        });
        // Running pending work lets the late result be handled; the security page must still be
        // visible afterwards.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PwdSecurityInfoFragment").isVisible());
    }

    /**
     * Clicks the main page's view with the given tag and idles, so the opened fragment can be
     * looked up by its tag.
     */
    static void open(PasswordMasterActivity activity, int row) {
        activity.getSupportFragmentManager().findFragmentByTag("pwdMainFragment").getView()
                .findViewWithTag(row).performClick();
        idle();
    }
}
