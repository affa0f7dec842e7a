/*
 * Signs a new stub account in through AccountManager and waits until the current browser
 * database's path carries the user's id. It then drives FakeMailActivity: the add button must
 * yield one listed alias equal to the single alias FakeMailService holds for that uid. Unchecking
 * the alias's switch must set its server value to "0" and disable the first mail stored by
 * FakeMailManager.
 */
package com.mx.garralia.fakemail;

import static com.mx.garralia.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.stubserver.AccountStub;
import com.mx.stubserver.FakeMailService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Fake mail: a signed-in user asks for a new alias, sees it listed, and switches its delivery off;
 * the server and the stored copy follow.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeMailActivityTest {

    @Test
    public void newAliasIsListedAndSwitchedOff() throws Exception {
        // The nanoTime suffix gives each run an address that addAccount has not seen before.
        String email = "mail" + System.nanoTime() + "@example.com";
        final String uid = AccountStub.get().addAccount(email, "secret-pw").uid;
        AccountManager.getInstance().login(email, "secret-pw");
        // The wait checks both the user id and the database path, so the activity opens only after
        // the per-user database is current.
        waitFor(() -> uid.equals(AccountManager.getInstance().getUserId())
                && BrowserDatabase.getInstance().getCurrentDatabase().getPath().contains(uid));

        FakeMailActivity activity = Robolectric.buildActivity(FakeMailActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.fakemail_list);
        activity.findViewById(R.id.fakemail_add).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);

        Map<String, String> server = FakeMailService.instance().aliases(uid);
        assertEquals(1, server.size());
        String alias = server.keySet().iterator().next();
        // getView is called on the adapter directly to build the row for position 0 without
        // waiting for layout.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals(alias, ((TextView) row.findViewById(R.id.fakemail_alias)).getText().toString());

        ((Switch) row.findViewById(R.id.fakemail_switch)).setChecked(false);
        waitFor(() -> "0".equals(FakeMailService.instance().aliases(uid).get(alias)));
        waitFor(() -> !new FakeMailManager().getStoredMails().get(0).enabled);
    }
}
