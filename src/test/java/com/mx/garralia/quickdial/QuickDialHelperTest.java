package com.mx.garralia.quickdial;

import static com.mx.garralia.main.HomeScreen.waitFor;
import static com.mx.garralia.quickdial.QuickDialTest.longOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.main.HomeScreen;
import com.mx.garralia.update.UpdateManager;
import com.mx.stubserver.ConfigService;
import com.mx.stubserver.IconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The built-in quick-dial entries of the server config (the stub's quickdial.xml) are merged into
 * the table with their icons; a user's tile without an icon address gets its icon looked up; a newer
 * list's new entry takes its place in the list and the tiles after it move along.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickDialHelperTest {

    @Test
    public void builtinEntriesMergedAndIconsFetched() {
        MxBrowserActivity activity = HomeScreen.start();
        waitFor("the built-in rows with icons", () -> longOf("select count(*) from mxquickdial"
                + " where source = 1 and icon is not null") == 4);
        assertEquals(1, longOf("select count(*) from mxquickdial where url = 'http://mail.example/'"
                + " and quickdial_id = '2' and deleted = 0"));

        // Merging the same version again changes nothing: a built-in the user deleted stays deleted.
        long video = longOf("select _id from mxquickdial where url = 'http://video.example/'");
        QuickDialDbUtils.removeById(video);
        QuickDialHelper.getInstance().setupQuickDialData();
        assertEquals(1, longOf("select deleted from mxquickdial where _id = " + video));
        assertEquals(4, longOf("select count(*) from mxquickdial where source = 1"));

        // A tile of the user's own: its icon address is looked up, then the icon stored.
        long blog = QuickDialDbUtils.addQuickDial("Blog", "http://blog.example/");
        QuickDialDbUtils.postAddResult(activity, blog);
        waitFor("the looked-up icon", () -> longOf("select count(*) from mxquickdial where _id = " + blog
                + " and icon is not null") == 1);
        assertTrue(IconService.get().lookedUp().contains("http://blog.example/"));

        // A newer list with a new entry in second place: the entry takes that place, and the tiles
        // after it move along.
        ConfigService.get().setQuickDialList("<quickdial>"
                + "<item quickdialid=\"1\" title=\"News\" url=\"http://news.example/\" iconurl=\"http://icons.example/news.png\"/>"
                + "<item quickdialid=\"5\" title=\"Shop\" url=\"http://shop.example/\" iconurl=\"http://icons.example/shop.png\"/>"
                + "<item quickdialid=\"2\" title=\"Mail\" url=\"http://mail.example/\" iconurl=\"http://icons.example/mail.png\"/>"
                + "<item quickdialid=\"3\" title=\"Video\" url=\"http://video.example/\" iconurl=\"http://icons.example/video.png\"/>"
                + "<item quickdialid=\"4\" title=\"Games\" url=\"http://games.example/\" iconurl=\"http://icons.example/games.png\"/>"
                + "</quickdial>", 3);
        try {
            UpdateManager.getInstance().checkServerConfig(AppConfig.configUrl, true, AppConfig.getSystemLanguage(), true);
            waitFor("the new entry", () -> longOf("select count(*) from mxquickdial where url = 'http://shop.example/'") == 1);
            assertEquals(1, longOf("select position from mxquickdial where url = 'http://shop.example/'"));
            assertEquals(2, longOf("select position from mxquickdial where url = 'http://mail.example/'"));
        } finally {
            ConfigService.get().setQuickDialList(null, 2);
        }
    }
}
