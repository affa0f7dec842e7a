/*
 * Opens the browser activity on one URL as the guest user and checks what collecting saves in the
 * current note database. The first test goes from the collect dialog to the edit dialog, sets a
 * padded title, taps Finish, and then checks the bookmark row and that both dialogs have been
 * removed. The second test hands selected text straight to the page's JavaScript bridge and waits
 * for a text note whose stored body holds it. Each saved row is polled with waitFor, not read at
 * once.
 */
package com.mx.garralia.note.collect;

import static com.mx.garralia.note.NoteTestSupport.guest;
import static com.mx.garralia.note.NoteTestSupport.idle;
import static com.mx.garralia.note.NoteTestSupport.note;
import static com.mx.garralia.note.NoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.web.js.impl.JsSelectText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Collect the current page as a bookmark: the title bar's collect button opens the collect
 * dialog; its title button opens the edit dialog, whose Finish saves a bookmark note row.
 * Text selected on a page and collected is saved as a text note.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectPageTest {
    /**
     * The same URL goes into the intent's "url" extra, is expected in the edit dialog's URL field,
     * and is matched against the url column of saved rows.
     */
    private static final String PAGE = "https://news.example/story/1";

    @Test
    public void collectButtonSavesThePageAsABookmark() throws Exception {
        // guest waits until the current database path no longer contains "USER", so the rows
        // queried below come from the guest's database.
        guest();
        Intent open = new Intent().putExtra("url", PAGE);
        final MxBrowserActivity browser = Robolectric.buildActivity(MxBrowserActivity.class, open).setup().get();
        idle();
        browser.findViewById(R.id.wt_collect).performClick();
        idle();
        // The collect dialog is found by the tag "CollectFragment"; the last assertion checks that
        // this tag is gone after the save.
        CollectChooseFragment choose = (CollectChooseFragment) browser.getSupportFragmentManager()
                .findFragmentByTag("CollectFragment");
        assertNotNull("collect dialog shown", choose);
        Dialog dialog = choose.getDialog();
        dialog.findViewById(R.id.note_title_edit_btn).performClick();
        idle();

        // The edit dialog is found by the tag "160", and the wait at the end polls the same tag
        // until it is removed.
        final CollectEditFragment edit = (CollectEditFragment) browser.getSupportFragmentManager().findFragmentByTag("160");
        assertNotNull("edit dialog shown", edit);
        assertEquals(PAGE, ((EditText) edit.getView().findViewById(R.id.note_url_et)).getText().toString());
        ((EditText) edit.getView().findViewById(R.id.note_title_et)).setText("  Story one  ");
        // Finish is the toolbar's right menu.
        edit.getToolbar().getRightMenu().performClick();

        Note saved = waitFor("the bookmark row", () -> note("url = ? AND ft = 1", PAGE));
        // The title was typed with spaces around it, so this expects the save to trim it.
        assertEquals("Story one", saved.title);
        assertEquals(1, saved.entryType);
        // The saved row's parentId must name a row with ft = 0 that already exists.
        assertNotNull("saved into an existing folder", note("id = ? AND ft = 0", saved.parentId));
        waitFor("the edit dialog closed", () -> browser.getSupportFragmentManager().findFragmentByTag("160") == null);
        assertNull(browser.getSupportFragmentManager().findFragmentByTag("CollectFragment"));
    }

    @Test
    public void selectedTextOnAPageIsSavedAsATextNote() throws Exception {
        guest();
        Intent open = new Intent().putExtra("url", PAGE);
        MxBrowserActivity browser = Robolectric.buildActivity(MxBrowserActivity.class, open).setup().get();
        idle();
        // "Collect text" runs the selection script; the page hands the text to its bridge.
        final JsSelectText.Bridge bridge = (JsSelectText.Bridge) shadowOf(browser.getWebView())
                .getJavascriptInterface(JsSelectText.KEY);
        // The bridge is called from another thread, as WebView calls JavaScript interfaces off the
        // main thread; join makes sure the call has returned before waitFor idles the main looper.
        Thread page = new Thread(() -> bridge.onTextSelected("  The river park opens in May.  "));
        page.start();
        page.join();

        // The text note is picked by et = 3 with the page URL; its body is read from the content
        // store by user id and note id, and contains allows for markup around the trimmed text.
        Note saved = waitFor("the text note", () -> note("url = ? AND et = 3", PAGE));
        String body = NoteContentManager.getInstance().getContentBodyString(AccountManager.getInstance().getUserId(), saved.id);
        assertTrue(body, body.contains("The river park opens in May."));
    }
}
