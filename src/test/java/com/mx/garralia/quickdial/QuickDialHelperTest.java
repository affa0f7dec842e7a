package com.mx.garralia.quickdial;

import static com.mx.garralia.main.HomeScreen.waitFor;
import static com.mx.garralia.quickdial.QuickDialTest.longOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.main.HomeScreen;
import com.mx.stubserver.IconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The built-in quick-dial entries of the server config (the stub's quickdial.xml) are merged into
 * the table with their icons; a user's tile without an icon address gets its icon looked up.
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
        QuickDialDbUtils.countById(video);
        QuickDialHelper.getInstance().setupQuickDialData();
        assertEquals(1, longOf("select deleted from mxquickdial where _id = " + video));
        assertEquals(4, longOf("select count(*) from mxquickdial where source = 1"));

        // A tile of the user's own: its icon address is looked up, then the icon stored.
        long blog = QuickDialDbUtils.addQuickDial("Blog", "http://blog.example/");
        QuickDialDbUtils.postAddResult(activity, blog);
        waitFor("the looked-up icon", () -> longOf("select count(*) from mxquickdial where _id = " + blog
                + " and icon is not null") == 1);
        assertTrue(IconService.get().lookedUp().contains("http://blog.example/"));
    }
}
