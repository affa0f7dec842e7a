package com.mx.garralia.note.note;

import static com.mx.garralia.note.NoteTestSupport.find;
import static com.mx.garralia.note.NoteTestSupport.guest;
import static com.mx.garralia.note.NoteTestSupport.idle;
import static com.mx.garralia.note.NoteTestSupport.note;
import static com.mx.garralia.note.NoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.ui.NoteRichEditor;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.event.SoftInputModeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Write a note: the notes home's create button opens the editor on the asset editor page; the
 * editor bar formats through the page script; the folder line picks the folder; Finish asks the
 * page for the note (it answers through the NoteJs bridge) and saves the note row in that folder
 * with its content file, then goes back to the notes home.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

    @Test
    public void createFormatAndSaveANote() throws Exception {
        guest();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        NoteUtils.getNoteOrDefault(db, null, true);
        // the default notes bring their own folder under All notes; the picker still lists All notes
        NoteSyncDao.insertNote(db, Note.createFolder("00000011-0000-0000-0000-000000000000", NoteFolderHelper.ALL_ID, "My notes", 0), true);
        Note folder = Note.createFolder(Note.newId(), NoteFolderHelper.ALL_ID, "Errands", 0);
        NoteSyncDao.insertNote(db, folder, true);
        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class).setup().get();
        idle();
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.note_activity_container);
        find(home.getView(), MxToolBar.class).getLeftMenu().performClick();
        idle();
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.note_activity_container);
        assertTrue(editor instanceof NoteEditFragment);

        WebView page = find(find(editor.getView(), NoteRichEditor.class), WebView.class);
        ShadowWebView shadow = shadowOf(page);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/note_editor/editor_note.html"));
        shadow.getWebViewClient().onPageFinished(page, url);
        idle();

        // the page reports focus in the text, the keyboard comes up: the editor bar shows
        NoteRichEditor.NoteEvaluateJavascript bridge = (NoteRichEditor.NoteEvaluateJavascript) shadow.getJavascriptInterface("NoteJs");
        bridge.onFocus("editor");
        idle();
        MxBusProvider.getInstance().post(new SoftInputModeEvent(SoftInputModeEvent.ACTION_SHOW, 600, page));
        idle();
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        bar.getContentView().findViewById(R.id.editor_bold_id).performClick();
        idle();
        assertTrue(shadow.getLastEvaluatedJavascript(), shadow.getLastEvaluatedJavascript().contains("setBold"));

        // the folder line of the page: the folder picker puts the note into "Errands"
        bridge.onSelectNote();
        AlertDialog picker = waitFor("the folder picker", ShadowAlertDialog::getLatestAlertDialog);
        CharSequence[] folders = shadowOf(picker).getItems();
        for (int i = 0; i < folders.length; i++) {
            if ("Errands".equals(folders[i].toString().trim())) {
                shadowOf(picker).clickOnItem(i);
            }
        }
        idle();

        find(editor.getView(), MxToolBar.class).getRightMenu().performClick();
        MxBusProvider.getInstance().post(new SoftInputModeEvent(SoftInputModeEvent.ACTION_HIDE, 0, page));
        idle();
        assertTrue(shadow.getLastEvaluatedJavascript(), shadow.getLastEvaluatedJavascript().contains("Note.getNoteInfo(false)"));
        // the page's answer to getNoteInfo
        bridge.getNoteInfo("{\"title\":\" Weekly shopping \",\"url\":\"\",\"temp\":false,\"content\":\"<b>milk</b> and bread\"}");

        Note saved = waitFor("the note row", () -> note("title = ? AND ft = 1", "Weekly shopping"));
        assertEquals(1, saved.status);
        assertEquals(folder.id, saved.parentId);
        // the content file is written after the row
        waitFor("the note body", () -> String.valueOf(NoteContentManager.getInstance()
                .getContentBodyString(AccountManager.getInstance().getUserId(), saved.id)).contains("<b>milk</b> and bread"));
        waitFor("back on the notes home", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.note_activity_container) instanceof NotePager);
    }
}
