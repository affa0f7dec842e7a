package com.mx.garralia.main;

import static com.mx.garralia.main.HomeScreen.findText;
import static com.mx.garralia.main.HomeScreen.idle;
import static com.mx.garralia.main.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.usercenter.AccountPager;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.multiwindow.MultiWindowPage;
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

    /**
     * Touches on the home page: holding Home and dragging up brings up the float toolbar, a release
     * straight up on its menu opens the mode menu, a release to the right opens the pages; a tap on
     * Notes opens the notes page.
     */
    @Test
    public void floatToolbarFromHomeAndNotesTap() {
        final MxBrowserActivity activity = HomeScreen.start();
        final View window = activity.getWindow().getDecorView();
        final View root = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        Rect notes = rect(root.findViewById(R.id.max_home_moerku));
        touch(window, MotionEvent.ACTION_DOWN, notes.centerX(), notes.centerY());
        touch(window, MotionEvent.ACTION_UP, notes.centerX(), notes.centerY());
        idle();
        assertEquals(NotePager.class, shown(activity).getClass());

        Rect home = rect(root.findViewById(R.id.max_home));
        touch(window, MotionEvent.ACTION_DOWN, home.centerX(), home.bottom - 2);
        touch(window, MotionEvent.ACTION_MOVE, home.centerX(), home.top - 40);
        touch(window, MotionEvent.ACTION_MOVE, home.centerX(), home.top - 120);
        waitFor("float buttons", () -> root.findViewById(R.id.tb_float_menu).isShown());
        assertTrue(root.findViewById(R.id.tb_float_close).isShown());
        assertTrue(root.findViewById(R.id.tb_float_multi_page).isShown());
        Rect menu = rect(root.findViewById(R.id.tb_float_menu));
        touch(window, MotionEvent.ACTION_MOVE, home.centerX(), menu.centerY());
        touch(window, MotionEvent.ACTION_UP, home.centerX(), menu.centerY());
        waitFor("mode menu", () -> {
            TextView night = findText(root, activity.getString(R.string.menu_moon));
            return night != null && night.isShown();
        });

        // Dragging from Home to the right releases on the pages button.
        activity.onBackPressed();
        idle();
        touch(window, MotionEvent.ACTION_DOWN, home.centerX(), home.bottom - 2);
        touch(window, MotionEvent.ACTION_MOVE, home.centerX() + 40, home.centerY());
        touch(window, MotionEvent.ACTION_MOVE, root.getWidth() - 10, menu.centerY());
        touch(window, MotionEvent.ACTION_UP, root.getWidth() - 10, menu.centerY());
        waitFor("pages", () -> MultiWindowPage.getInstance().isShowing());
    }

    private static Rect rect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // not recycled: the float toolbar keeps the last move and may read it again on a long press
        view.dispatchTouchEvent(event);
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
