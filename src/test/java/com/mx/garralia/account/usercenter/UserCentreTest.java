/*
 * Drives the signed-in account screens against the stub account service: the browser's user-centre
 * tab, the profile activity's nickname, gender and birthdate dialogs, and logout. Each test
 * creates its account in AccountStub and signs in through AccountScreens.signIn. It then builds
 * the activity with Robolectric, clicks views and idles the main looper. Each profile edit is
 * checked twice: on the row's right-hand text, polled by waitForRow, and on the stub account's
 * stored fields. The helpers okButton and first search a dialog's decor view depth first, because
 * the dialogs are reached only through that view.
 */
package com.mx.garralia.account.usercenter;

import static com.mx.garralia.account.view.AccountScreens.idle;
import static com.mx.garralia.account.view.AccountScreens.signIn;
import static com.mx.garralia.account.view.AccountScreens.started;
import static com.mx.garralia.account.view.AccountScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.widget.MxDatePicker;
import com.mx.stubserver.AccountStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The user centre tab, the profile page (nickname, gender, birthdate) and logout. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    @Test
    public void userCentreShowsTheUserAndOpensTheProfile() {
        // The stub must know the account before signIn, which then blocks until AccountManager
        // reports it as the online user.
        AccountStub.get().addAccount("centre@example.com", "centre-pass-1");
        signIn("centre@example.com", "centre-pass-1");
        MxBrowserActivity browser = Robolectric.buildActivity(MxBrowserActivity.class).setup().get();
        idle();
        // Idling after the click runs any work the click queued on the main looper before the
        // fragments are inspected.
        browser.findViewById(R.id.max_home_user_center).performClick();
        idle();

        // Keeps the last AccountPager among the activity's fragments; the nickname "centre"
        // expected below matches the part of the sign-in address before the @.
        Fragment pager = null;
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountPager) {
                pager = f;
            }
        }
        assertTrue(pager.isVisible());
        assertEquals("centre", ((TextView) pager.getView().findViewById(R.id.account_userinfo_nickname_tv)).getText().toString());
        pager.getView().findViewById(R.id.account_userinfo_edit_btn).performClick();
        started(browser, UserInfoActivity.class);
    }

    @Test
    public void profileChangesReachTheServiceAndLogoutReturnsToTheLauncher() {
        // The returned stub account is kept so the test can read what the service stored after
        // each edit.
        final AccountStub.Account account = AccountStub.get().addAccount("profile@example.com", "profile-pass-1");
        signIn("profile@example.com", "profile-pass-1");
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        idle();
        final ViewGroup list = (ViewGroup) activity.findViewById(R.id.account_userinfo_list);

        // Rows are found by integer tag; findViewWithTag compares with equals, so the boxed int
        // matches. Clicking the row tagged 198657 opens a dialog whose first EditText takes the
        // nickname.
        list.findViewWithTag(198657).performClick();
        idle();
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        first(dialog, EditText.class).setText("Profile Nick");
        okButton(dialog).performClick();
        // The row is polled rather than read at once, because the update need not finish within
        // the click; the stub field is checked only after that.
        waitForRow(list, 198657, "Profile Nick");
        assertEquals("Profile Nick", account.nickname);

        list.findViewWithTag(198659).performClick();
        idle();
        dialog = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // check(2) selects the radio button whose view id is 2; the stub is then expected to hold
        // gender 2, and the row to read Female.
        first(dialog, RadioGroup.class).check(2);
        okButton(dialog).performClick();
        waitForRow(list, 198659, "Female");
        assertEquals(2, account.gender);

        list.findViewWithTag(198660).performClick();
        idle();
        // The date dialog's picker holds three NumberPickers. Child 0 is the year, and children 1
        // and 2 give the two later fields of the expected 1990.05.03.
        MxDatePicker picker = first((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), MxDatePicker.class);
        NumberPicker year = (NumberPicker) picker.getChildAt(0);
        ((NumberPicker) picker.getChildAt(1)).setValue(5);
        ((NumberPicker) picker.getChildAt(2)).setValue(3);
        year.setValue(1990);
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand
        // with 2000 as the old value and 1990 as the new one, as a user scroll would.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, 2000, 1990);
        // The dialog is dismissed and Back is pressed on the activity; the row is expected to read
        // 1990.05.03 only after that.
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();
        idle();
        // The list is looked up again after Back instead of reusing the earlier reference.
        final ViewGroup rows = (ViewGroup) activity.findViewById(R.id.account_userinfo_list);
        waitForRow(rows, 198660, "1990.05.03");
        // The stub's birthday is only checked to be positive, not matched to a particular time
        // value.
        assertTrue(account.birthday > 0);

        // Logout is expected to start AccountActivity, go back to an anonymous online user, clear
        // auto-login, and keep this account first among the visible users.
        activity.findViewById(R.id.log_out_btn).performClick();
        idle();
        started(activity, AccountActivity.class);
        assertTrue(AccountManager.getInstance().isOnlineAnonymous());
        assertFalse(AccountManager.getInstance().hasAutoLogin());
        assertEquals("profile@example.com", AccountManager.getInstance().getVisibleUsers().get(0).account);
    }

    /**
     * Waits up to 30 s until the row with this tag shows value in its rightstr TextView. If the
     * row is missing, call throws, and waitUntil reports that at once as an AssertionError instead
     * of retrying.
     */
    private static void waitForRow(final ViewGroup list, final int id, final String value) {
        waitUntil("row " + id + " = " + value, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = list.findViewWithTag(id);
                return value.equals(((TextView) row.findViewById(R.id.rightstr)).getText().toString());
            }
        });
    }

    /**
     * Searches depth first for a Button whose text equals the platform OK string in the dialog's
     * context. Returns null when there is none; root itself is never tested.
     */
    private static Button okButton(ViewGroup root) {
        String ok = root.getContext().getString(android.R.string.ok);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && ok.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
            if (v instanceof ViewGroup) {
                Button b = okButton((ViewGroup) v);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first view of the given type below root in depth-first pre-order, or null if
     * there is none. Root itself is never matched, so callers pass a container such as a decor
     * view.
     */
    private static <T extends View> T first(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (type.isInstance(v)) {
                return type.cast(v);
            }
            if (v instanceof ViewGroup) {
                T t = first((ViewGroup) v, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
