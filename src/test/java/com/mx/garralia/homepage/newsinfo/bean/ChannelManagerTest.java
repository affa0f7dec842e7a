/*
 * Checks that ChannelManager marks one item of a channel list as selected by name, clears the flag
 * on the other items, finds the selected item again, and picks the first item when the name is
 * empty.
 */
package com.mx.garralia.homepage.newsinfo.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelManagerTest {
    @Test
    public void selectingAChannelClearsTheOthers() {
        ChannelManager manager = ChannelManager.getInstance();
        // The ArrayList copy lets the test add an item without changing the manager's own list;
        // the items are the same objects, so the selection flags read below are theirs.
        List<ChannelItem> items = new ArrayList<>(manager.getUserDefaultChannels());
        ChannelItem sports = new ChannelItem(2, "Sports", 1, false, false, true, "sports", 1);
        items.add(sports);
        // The name passed is "SPORTS" for an item named "Sports", so the test expects the name
        // match to ignore case.
        assertSame(sports, manager.setSelectedItem(items, "SPORTS"));
        assertFalse(items.get(0).isSelected);
        assertSame(sports, manager.findSelectedItem(items));
        // An empty name falls back to the default channel.
        assertSame(items.get(0), manager.setSelectedItem(items, ""));
        assertTrue(items.get(0).isSelected);
    }
}
