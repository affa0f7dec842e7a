package com.mx.garralia.main;

import static com.mx.garralia.main.HomeScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.usercenter.AccountPager;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.note.note.NotePager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen's three pages (quick dial, notes, user centre): switched by SwitchHomePageEvent
 * and by the bottom toolbar, exactly one page shown and one toolbar item selected.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Test
    public void pagesSwitchOnEventsAndToolbar() {
        MxBrowserActivity activity = HomeScreen.start();
        MainFragment home = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(QuickDialPager.class, shown(activity).getClass());
        assertTrue(home.getView().findViewById(R.id.max_home).isSelected());

        MxBusProvider.getInstance().post(new SwitchHomePageEvent("moerku"));
        idle();
        assertEquals(NotePager.class, shown(activity).getClass());

        MxBusProvider.getInstance().post(new SwitchHomePageEvent("user_center"));
        idle();
        assertEquals(AccountPager.class, shown(activity).getClass());

        // An unknown tag leaves the page as it is.
        MxBusProvider.getInstance().post(new SwitchHomePageEvent("elsewhere"));
        idle();
        assertEquals(AccountPager.class, shown(activity).getClass());

        MxBusProvider.getInstance().post(new SwitchHomePageEvent("home"));
        idle();
        assertEquals(QuickDialPager.class, shown(activity).getClass());
        assertTrue(home.getView().findViewById(R.id.max_home).isSelected());

        // The toolbar's notes item switches too and takes the selection.
        home.getView().findViewById(R.id.max_home_moerku).performClick();
        idle();
        assertEquals(NotePager.class, shown(activity).getClass());
        assertTrue(home.getView().findViewById(R.id.max_home_moerku).isSelected());
        assertTrue(!home.getView().findViewById(R.id.max_home).isSelected());
    }

    /** The one visible page of the three. */
    private static Fragment shown(MxBrowserActivity activity) {
        Fragment visible = null;
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if ((page instanceof QuickDialPager || page instanceof NotePager || page instanceof AccountPager)
                    && page.isVisible()) {
                assertEquals("two pages shown", null, visible);
                visible = page;
            }
        }
        return visible;
    }
}
