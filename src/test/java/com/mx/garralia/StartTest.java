/*
 * Clicks through the launcher as a guest and follows the started intent into the browser activity.
 * It checks that the main fragment fills the content area and is visible, then prints every shown,
 * non-empty text of the home screen.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.main.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher (AccountActivity), its guest button and Next, then the browser screen
 * with the home page. Also the README's start command: it prints the texts the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void guestReachesTheHomeScreen() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Each idle runs the work that setup and the clicks posted to the main looper before the
        // next step.
        idle();
        account.findViewById(R.id.account_guest_login).performClick();
        idle();
        account.findViewById(R.id.next).performClick();
        idle();

        // Robolectric only records the started intent, so the test builds the browser activity
        // from it by hand.
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), next.getComponent().getClassName());
        MxBrowserActivity browser = Robolectric.buildActivity(MxBrowserActivity.class, next).setup().get();
        idle();
        Fragment home = browser.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(home instanceof MainFragment);
        assertTrue(home.isVisible());

        StringBuilder screen = new StringBuilder();
        collectTexts(home.getView(), screen);
        System.out.println("Home screen shows:" + screen);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void collectTexts(View view, StringBuilder out) {
        // A hidden view is skipped along with all its children; a null view, such as a fragment
        // without a view, adds nothing.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text goes on its own indented line, which is how the printed list is laid out.
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
