/*
 * One test takes the home page's first quick-dial grid through add, folder, delete and open. It
 * checks each result in the views through tile and in the mxquickdial table through longOf. The
 * steps share the grid and the tiles found in it, so each depends on the earlier ones; the Blog
 * tile added first is the one deleted later. tile finds a tile by the title on its QuickDialItem
 * tag. longOf returns the first column of the first row of one SQL query on the current database.
 * Starting the browser, searching the view tree and waiting come from HomeScreen.
 */
package com.mx.garralia.quickdial;

import static com.mx.garralia.main.HomeScreen.find;
import static com.mx.garralia.main.HomeScreen.findText;
import static com.mx.garralia.main.HomeScreen.idle;
import static com.mx.garralia.main.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.main.HomeScreen;
import com.mx.garralia.main.QuickDialFirstLayout;
import com.mx.garralia.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The quick-dial grid on the home page: tap a tile to open its site, add a tile by address, drop
 * a tile on another to make a folder, delete a tile with its delete button.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickDialTest {

    @Test
    public void openAddFolderAndDelete() {
        MxBrowserActivity activity = HomeScreen.start();
        // The first page's grid (the second page has one of its own).
        QuickDialFirstLayout first = find(activity.getWindow().getDecorView(), QuickDialFirstLayout.class).get(0);
        // Tiles are looked up under this drag layer only, so tiles in the second page's grid are
        // never matched.
        MxQuickDialDragLayer grid = find(first, MxQuickDialDragLayer.class).get(0);
        // Built-in tiles load later than the activity start, so the test waits for two of them
        // before using the grid.
        waitFor("built-in tiles", () -> tile(grid, "Mail") != null && tile(grid, "Games") != null);

        // Add: the add tile, "custom URL" in the menu, then title and address.
        for (MxQuickItemView view : find(grid, MxQuickItemView.class)) {
            if (view.isAdd()) {
                // Clicks each add tile the grid holds; the menu it opens is then taken as the
                // latest dialog.
                view.performClick();
            }
        }
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The "custom URL" menu entry is found by using the drawable resource id as its view id.
        menu.findViewById(R.drawable.max_quickaccess_add_icon_url).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.qd_add_title)).setText("Blog");
        ((EditText) add.findViewById(R.id.qd_add_url)).setText("blog.example");
        findText(add.getWindow().getDecorView(), activity.getString(R.string.common_ok)).performClick();
        waitFor("the new tile", () -> tile(grid, "Blog") != null);
        assertEquals("http://blog.example", ((QuickDialItem) tile(grid, "Blog").getTag()).url);

        // Folder: drop "Games" on "Mail".
        MxQuickItemView games = tile(grid, "Games");
        MxQuickItemView mail = tile(grid, "Mail");
        long gamesId = ((QuickDialItem) games.getTag()).id;
        // Calls the drop handler directly with Games as the dragged view and its tag as the drag
        // info, at zero offsets, instead of performing a drag gesture.
        mail.dropOnFolder(grid.getDragCellLayer(), games, 0, 0, 0, 0, games.getTag());
        idle();
        long mailId = ((QuickDialItem) mail.getTag()).id;
        // Games' parent_id gives the new folder's row, which must be a folder holding both tiles
        // as its only two live children.
        long folder = longOf("select parent_id from mxquickdial where _id = " + gamesId);
        assertEquals(1, longOf("select is_folder from mxquickdial where _id = " + folder));
        assertEquals(folder, longOf("select parent_id from mxquickdial where _id = " + mailId));
        assertEquals(2, longOf("select count(*) from mxquickdial where parent_id = " + folder + " and deleted = 0"));

        // Delete: the delete button of "Blog" soft-deletes its row.
        long blogId = ((QuickDialItem) tile(grid, "Blog").getTag()).id;
        tile(grid, "Blog").findViewById(R.id.qd_item_delete).performClick();
        // A soft delete sets deleted to 1 and keeps the row.
        waitFor("the soft delete", () -> longOf("select deleted from mxquickdial where _id = " + blogId) == 1);

        // Open: tapping "News" opens its site in the browser.
        tile(grid, "News").performClick();
        idle();
        // The site opens in the fragment tagged "webview" inside the same activity.
        WebViewFragment web = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview");
        assertNotNull(web);
        assertTrue(web.isVisible());
        assertEquals("http://news.example/", activity.getWebView().getUrl());
    }

    /**
     * Returns the first tile whose tag is a QuickDialItem with exactly this title, or null; tiles
     * tagged otherwise are skipped, and the null is what the waitFor lambdas test for.
     */
    static MxQuickItemView tile(android.view.View root, String title) {
        for (MxQuickItemView view : find(root, MxQuickItemView.class)) {
            if (view.getTag() instanceof QuickDialItem && title.equals(((QuickDialItem) view.getTag()).title)) {
                return view;
            }
        }
        return null;
    }

    public static long longOf(String sql) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // Returns -1 when the query yields no row; try-with-resources closes the cursor either
            // way.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }
}
