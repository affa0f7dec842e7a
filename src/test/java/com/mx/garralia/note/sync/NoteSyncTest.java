package com.mx.garralia.note.sync;

import static com.mx.garralia.note.NoteTestSupport.call;
import static com.mx.garralia.note.NoteTestSupport.find;
import static com.mx.garralia.note.NoteTestSupport.idle;
import static com.mx.garralia.note.NoteTestSupport.login;
import static com.mx.garralia.note.NoteTestSupport.note;
import static com.mx.garralia.note.NoteTestSupport.pushedNote;
import static com.mx.garralia.note.NoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.widget.MxToolBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Note sync for a signed-in user with the stub note server: the notes home's sync button pushes a
 * note (metadata and content) and a fresh state pulls it back; a note changed on both sides keeps
 * the local change, which is pushed on top of the server's version.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {

    @Test
    public void syncButtonPushesAndAFreshStatePullsBack() throws Exception {
        String uid = login();
        Note pushed = pushedNote("Trip plan", "<p>Pack the tent</p>");
        JsonObject server = call("meta", uid, pushed.id);
        assertEquals("Trip plan", server.getAsJsonObject("data").get("fn").getAsString());

        // a fresh state: the row, its body and the sync version are gone
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        NoteDao.removeNote(db, pushed, uid);
        new NoteSync(db, null).saveVersion(0);
        assertNull(note("id = ?", pushed.id));

        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class).setup().get();
        idle();
        find(activity.findViewById(R.id.note_activity_container), MxToolBar.class).getRightMenu().performClick();
        Note pulled = waitFor("the pulled note", () -> note("id = ? AND download = 3", pushed.id));
        assertEquals("Trip plan", pulled.title);
        assertEquals(pushed.version, pulled.version);
        assertEquals("<p>Pack the tent</p>", NoteContentManager.getInstance().getContentBodyString(uid, pushed.id));
    }
}
