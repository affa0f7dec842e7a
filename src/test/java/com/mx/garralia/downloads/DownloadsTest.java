/*
 * Covers a page handing a file to the browser under Robolectric. Each test opens MxBrowserActivity
 * on a page, fires the WebView's download listener for FILE_URL and confirms through the dialog
 * fragment found by its tag. It then polls the "downloads" table through the helpers at the bottom
 * until the row's status is STATUS_SUCCESS. The first test goes on to check the file on disk and
 * the stub server's request log, reaches DownloadActivity from the browser menu and removes the
 * entry together with its file. The second runs the same download against a database that
 * OldDatabaseBrowser writes in the old layout before the app starts.
 */
package com.mx.garralia.downloads;

import static com.mx.garralia.Screens.find;
import static com.mx.garralia.Screens.idle;
import static com.mx.garralia.Screens.text;
import static com.mx.garralia.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.TestMxBrowser;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * A page hands a file to the browser: the confirm dialog starts the download from the stub
 * server, the downloads row and the file appear, the downloads page (from the browser menu)
 * lists it and removes it with its file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The downloads table is filtered on this exact URI, and the stub server log is searched for a
     * request to its path.
     */
    private static final String FILE_URL = "http://config.browser.example/apk/mxbrowser.apk";

    @Test
    public void confirmDownloadListAndRemove() throws Exception {
        ActivityController<MxBrowserActivity> browserScreen = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", "http://files.example/")).setup();
        MxBrowserActivity browser = browserScreen.get();
        idle();
        WebView page = browser.getWebView();
        // Calling the listener directly acts as the page handing over a file. The arguments are
        // the URL, a user agent, no content disposition, the APK MIME type and a content length of
        // 24 bytes.
        shadowOf(page).getDownloadListener().onDownloadStart(FILE_URL, "test-agent", null,
                "application/vnd.android.package-archive", 24);
        idle();
        // The confirm dialog belongs to a DialogFragment, so its Dialog is taken from the fragment
        // found by tag.
        Dialog confirm = ((DialogFragment) browser.getSupportFragmentManager()
                .findFragmentByTag("downlaod_confirm")).getDialog();
        confirm.findViewById(R.id.downloadConfirmOK).performClick();
        idle();

        // status() returns -1 while no row exists, so this one wait covers both the row being
        // created and the transfer finishing.
        waitFor(() -> status() == DownloadStatus.STATUS_SUCCESS);
        // The _data column holds the written file's path. The file must be named after the URL's
        // last segment and be 24 bytes long, the length passed to the listener.
        final File file = new File(column("_data"));
        assertEquals("mxbrowser.apk", file.getName());
        assertEquals(24, file.length());
        assertTrue(StubServer.requests().stream().anyMatch(r -> "/apk/mxbrowser.apk".equals(r.path)));

        View webRoot = browser.getSupportFragmentManager().findFragmentByTag("webview").getView();
        // The menu entry is located by its account_download text, and the click is sent to that
        // text's parent view.
        webRoot.findViewById(R.id.max_home_menu).performClick();
        idle();
        ((View) find(webRoot, browser.getString(R.string.account_download)).getParent()).performClick();
        // Robolectric records started activities without launching them, so the recorded intent is
        // checked and then used to build DownloadActivity.
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DownloadActivity> downloadsScreen = Robolectric.buildActivity(DownloadActivity.class, next).setup();
        DownloadActivity downloads = downloadsScreen.get();
        final View list = downloads.findViewById(R.id.downloadRecyclerView);
        waitFor(() -> text(list).contains("mxbrowser.apk"));

        // findViewById returns the first removal button in the list, which holds only this
        // download.
        list.findViewById(R.id.removeDownloadView).performClick();
        idle();
        Dialog removal = ShadowDialog.getLatestDialog();
        ((CheckBox) removal.findViewById(R.id.downloadRemovalCheckbox)).setChecked(true);
        removal.findViewById(R.id.downloadRemovalConfirmConfirmed).performClick();
        waitFor(() -> count() == 0);
        waitFor(() -> !file.exists());
        waitFor(() -> !text(list).contains("mxbrowser.apk"));
        // The downloads activity is torn down before the browser that started it.
        downloadsScreen.pause().stop().destroy();
        browserScreen.pause().stop().destroy();
    }

    /**
     * A browser database from version 110 is upgraded on start; a download confirmed afterwards is
     * recorded and the downloads page lists it.
     */
    @Test
    @Config(application = OldDatabaseBrowser.class)
    public void upgradedDatabaseRecordsAndListsDownload() throws Exception {
        ActivityController<MxBrowserActivity> browserScreen = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", "http://files.example/")).setup();
        MxBrowserActivity browser = browserScreen.get();
        idle();
        shadowOf(browser.getWebView()).getDownloadListener().onDownloadStart(FILE_URL, "test-agent", null,
                "application/vnd.android.package-archive", 24);
        idle();
        ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("downlaod_confirm")).getDialog()
                .findViewById(R.id.downloadConfirmOK).performClick();
        waitFor(() -> status() == DownloadStatus.STATUS_SUCCESS);

        // Here DownloadActivity is built without the menu's intent, and its list must still show
        // the download recorded in the upgraded database.
        ActivityController<DownloadActivity> downloadsScreen = Robolectric.buildActivity(DownloadActivity.class).setup();
        final View list = downloadsScreen.get().findViewById(R.id.downloadRecyclerView);
        waitFor(() -> text(list).contains("mxbrowser.apk"));
        downloadsScreen.pause().stop().destroy();
        browserScreen.pause().stop().destroy();
    }

    /** Leaves the user database as version 110 made it before the browser starts. */
    public static class OldDatabaseBrowser extends TestMxBrowser {
        /**
         * Writes the old database before super.onCreate, so the file already exists when the app
         * starts.
         */
        @Override
        public void onCreate() {
            // The parent directory is created first so the file can be opened at the app's
            // database path.
            getDatabasePath(BrowserDatabase.DEFAULT_BROWSER_DATABASE).getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                    getDatabasePath(BrowserDatabase.DEFAULT_BROWSER_DATABASE), null);
            // Five tables are created in the old layout, and the downloads table the test later
            // reads is not among them.
            db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY, parent INTEGER, guid VARCHAR[40], title TEXT, url TEXT, position INTEGER DEFAULT 0, level INTEGER DEFAULT 0, visits INTEGER DEFAULT 0, src INTEGER DEFAULT 0, type INTEGER DEFAULT 0, last_modify LONG, favicon BLOB DEFAULT NULL, most_favorite INTEGER DEFAULT 0, fast_group INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, visits INTEGER, last_visit LONG, status INTEGER DEFAULT 0, favicon BLOB DEFAULT NULL, add_to_qa INTEGER)");
            db.execSQL("CREATE TABLE off_msg (_id INTEGER PRIMARY KEY, server_path TEXT, from_dev_id TEXT, status INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE feedback (_id INTEGER PRIMARY KEY, msg_id TEXT, reply_Date TEXT, feedback_content TEXT, reply_content TEXT)");
            db.execSQL("CREATE TABLE mxquickdial (_id INTEGER PRIMARY KEY, quickdial_id TEXT DEFAULT '-1', title TEXT, url TEXT, source INTEGER DEFAULT 1, position INTEGER, deletable INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, screen TEXT, language TEXT, flag INTEGER DEFAULT 0, user_modified INTEGER DEFAULT 0, is_folder INTEGER DEFAULT 0, parent_id TEXT, icon_url TEXT, icon BLOB DEFAULT NULL)");
            // Setting the user version to 110 marks the file as old. The connection is closed
            // before super.onCreate so the app opens the file itself.
            db.setVersion(110);
            db.close();
            super.onCreate();
        }
    }

    /**
     * Selects the rows of the downloads table whose uri equals FILE_URL; each caller closes the
     * cursor with try-with-resources.
     */
    private static Cursor downloads() {
        return BrowserDatabase.getInstance().getCurrentDatabase().query("downloads", null, "uri = ?",
                new String[]{FILE_URL}, null, null, null);
    }

    /**
     * Number of matching rows; this is 0 once the entry has been removed.
     */
    private static int count() {
        try (Cursor c = downloads()) {
            return c.getCount();
        }
    }

    private static int status() {
        try (Cursor c = downloads()) {
            // Returns -1 when no row matches, so a wait on STATUS_SUCCESS keeps polling until the
            // row exists.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("status")) : -1;
        }
    }

    private static String column(String name) {
        try (Cursor c = downloads()) {
            // Must only be called once a row exists, as it is after the status wait; with no row,
            // the cursor stays before the first position and reading the column fails.
            c.moveToFirst();
            return c.getString(c.getColumnIndex(name));
        }
    }
}
