package com.mx.garralia.account.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Steps the account tests share: the launcher, typing, Next, and bounded waits. */
public final class AccountScreens {

    private AccountScreens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (idling the main looper) until the condition holds, up to 30 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                // Moves the main looper's clock too, so delayed posts (e.g. 300 ms) run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    public static AccountActivity launch() {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The account screen shown under the tag, once it is there and visible. */
    public static Fragment screen(final AccountActivity activity, final String tag) {
        waitUntil("screen " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isVisible();
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    public static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    public static void next(AccountActivity activity) {
        activity.findViewById(R.id.next).performClick();
        idle();
    }

    /** The next activity started from this one, waiting for it; fails when it is of another class. */
    public static Intent started(final Activity from, Class<?> cls) {
        final Intent[] found = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shadowOf(from).getNextStartedActivity();
                return found[0] != null;
            }
        });
        assertNotNull(found[0]);
        if (!cls.getName().equals(found[0].getComponent().getClassName())) {
            fail("started " + found[0].getComponent().getClassName() + " instead of " + cls.getName());
        }
        return found[0];
    }

    /** Signs the account in through AccountManager (the setup of tests that start signed in). */
    public static void signIn(final String account, String password) {
        AccountManager.getInstance().login(account, password);
        waitUntil("sign-in of " + account, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.equals(AccountManager.getInstance().getOnlineUser().account);
            }
        });
    }
}
