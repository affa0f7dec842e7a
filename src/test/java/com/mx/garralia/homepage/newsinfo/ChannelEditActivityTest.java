/*
 * Starts the home screen through HomeScreen.start, waits for the channel strip to show a Tech tab
 * and follows the more button's intent into ChannelEditActivity. Once the toolbar's right menu has
 * turned on edit mode, a tap on Tech moves it from the user grid to the other grid. A tap on the
 * other grid's first item then moves that channel to the end of the user grid. Back must store
 * both choices in news_channel_ex, read through selected(), and the strip must drop Tech and show
 * the added channel.
 */
package com.mx.garralia.homepage.newsinfo;

import static com.mx.garralia.main.HomeScreen.find;
import static com.mx.garralia.main.HomeScreen.findText;
import static com.mx.garralia.main.HomeScreen.idle;
import static com.mx.garralia.main.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.main.HomeScreen;
import com.mx.garralia.widget.MxToolBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Editing the news channels: "more" on the strip opens the editor; in edit mode a tap takes a
 * channel out and a tap on another channel adds it. Back stores the lists in news_channel_ex and
 * the strip's tabs follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelEditActivityTest {

    @Test
    public void removeAndAddChannelsSavedAndPosted() {
        FragmentActivity home = HomeScreen.start();
        MxInfoFlowLayout strip = find(home.getWindow().getDecorView(), MxInfoFlowLayout.class).get(0);
        waitFor("the channel tabs", () -> findText(strip, "Tech") != null);
        strip.findViewById(R.id.button_more_columns).performClick();
        idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelEditActivity.class.getName(), next.getComponent().getClassName());

        ChannelEditActivity edit = Robolectric.buildActivity(ChannelEditActivity.class, next).setup().get();
        GridView user = (GridView) edit.findViewById(R.id.user_channel_grid);
        GridView other = (GridView) edit.findViewById(R.id.other_channel_grid);
        // The starting sizes are kept so each move can be checked as one item leaving one grid and
        // joining the other.
        int userCount = user.getAdapter().getCount();
        int otherCount = other.getAdapter().getCount();
        find(edit.getWindow().getDecorView(), MxToolBar.class).get(0).getRightMenu().performClick();

        // Edit mode: "Tech" goes to the other channels; the first other channel comes in.
        int tech = position(user, "Tech");
        // performItemClick acts as a tap, passing Tech's position as both the position and the id.
        user.performItemClick(user.getChildAt(tech), tech, tech);
        idle();
        assertEquals(userCount - 1, user.getAdapter().getCount());
        assertEquals(otherCount + 1, other.getAdapter().getCount());
        // The name is read before the click, since the tapped item leaves the other grid.
        String added = name(other, 0);
        other.performItemClick(other.getChildAt(0), 0, 0);
        idle();
        assertEquals(userCount, user.getAdapter().getCount());
        // A channel moved in is appended, so with userCount channels again it sits at index
        // userCount - 1.
        assertEquals(added, name(user, userCount - 1));

        edit.onBackPressed();
        idle();
        // Tech must read 0 and the added channel 1. selected() returns -1 while a channel has no
        // stored row, so the wait also covers the save being written.
        waitFor("the stored channels", () -> selected("Tech") == 0 && selected(added) == 1);
        waitFor("the strip's tabs", () -> findText(strip, "Tech") == null);
        assertNotNull(findText(strip, added));
        assertNull(findText(strip, "Tech"));
    }

    /**
     * Linear search of the adapter by channel name. A missing channel throws AssertionError, which
     * fails the test with that name.
     */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(name(grid, i))) {
                return i;
            }
        }
        throw new AssertionError("no channel " + name);
    }

    /**
     * Reads the name field of the ChannelItem at that adapter position.
     */
    private static String name(GridView grid, int position) {
        return ((com.mx.garralia.homepage.newsinfo.bean.ChannelItem) grid.getAdapter().getItem(position)).name;
    }

    /** channel_user_selected of a stored channel, or -1. */
    private static int selected(String name) {
        try (Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase().rawQuery(
                "select channel_user_selected from news_channel_ex where channel_name = ?", new String[] {name})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
