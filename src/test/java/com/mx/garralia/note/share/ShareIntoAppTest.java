/*
 * Starts the share-receiving activities with the ACTION_SEND text/plain intent built by send() and
 * checks where each share ends up. For notes, the save dialog's right toolbar button stores the
 * text as a note titled with its first 20 characters, whose content body holds the full text. For
 * the browser activity, the link inside the text is handed to MxBrowserActivity. With no session,
 * the notes activity forwards to AccountActivity. Started activities are read through
 * Robolectric's shadow, and the sharing activity must be finishing.
 */
package com.mx.garralia.note.share;

import static com.mx.garralia.note.NoteTestSupport.guest;
import static com.mx.garralia.note.NoteTestSupport.idle;
import static com.mx.garralia.note.NoteTestSupport.note;
import static com.mx.garralia.note.NoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Shares from other apps (ACTION_SEND text/plain): text shared to the notes is saved as a text
 * note with its content file; a shared link opens in the browser; without a session the share
 * goes to the account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {
    private static final String TEXT = "Buy milk, eggs and bread for the weekend";

    @Test
    public void sharedTextIsSavedAsANote() throws Exception {
        guest();
        NoteSharedActivity activity = Robolectric.buildActivity(NoteSharedActivity.class, send(TEXT)).setup().get();
        idle();
        // The save dialog is a fragment found by its tag, and its Dialog window holds the buttons
        // and the confirm title.
        CollectShareFragment dialog = (CollectShareFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CollectShareFragment");
        assertNotNull("save dialog shown", dialog);
        Dialog window = dialog.getDialog();
        window.findViewById(R.id.toolbar_right_btn).performClick();

        // The title is matched against TEXT.substring(0, 20), which is "Buy milk, eggs and b", so
        // the note title must be the shared text cut to 20 characters.
        Note saved = waitFor("the text note", () -> note("et = 3 AND ft = 1 AND title = ?", TEXT.substring(0, 20)));
        // The body is read through NoteContentManager for the current user and the saved note's
        // id, so this checks the stored content and not the row.
        String body = NoteContentManager.getInstance().getContentBodyString(AccountManager.getInstance().getUserId(), saved.id);
        assertTrue(body, body.contains(TEXT));
        TextView title = waitFor("the saved view", () -> (TextView) window.findViewById(R.id.share_confirm_title));
        assertEquals(activity.getString(R.string.share_collected), title.getText().toString());
    }

    @Test
    public void sharedLinkOpensTheBrowser() throws Exception {
        guest();
        Activity activity = Robolectric.buildActivity(BrowserSharedActivity.class,
                send("Read this http://news.example/a")).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), next.getComponent().getClassName());
        // Only the link travels in the "url" extra; the words before it in the shared text are
        // dropped.
        assertEquals("http://news.example/a", next.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutASessionTheAccountScreenOpens() {
        // Logging out first removes any session, so the share takes the account path instead of
        // showing the save dialog.
        AccountManager.getInstance().logout();
        Activity activity = Robolectric.buildActivity(NoteSharedActivity.class, send(TEXT)).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
}
