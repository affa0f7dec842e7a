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
public class NoteSyncConflictTest {

    @Test
    public void bothSidesChangedPushesTheLocalChangeOnTop() throws Exception {
        String uid = login();
        Note note = pushedNote("Shopping", "<p>milk</p>");
        // another device renames it on the server
        JsonObject entry = new JsonObject();
        entry.addProperty("uuid", note.id);
        entry.addProperty("pid", note.parentId);
        entry.addProperty("fn", "Groceries");
        entry.addProperty("ft", 1);
        entry.addProperty("rv", note.version);
        assertEquals(0, call("modify", uid, entry).get("code").getAsInt());
        // and it is renamed here too
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        ContentValues values = new ContentValues();
        values.put("title", "Shopping list");
        NoteDao.updateNote(db, note.id, values);
        NoteDao.markModified(db, note.id);

        NoteSync.startSync(0L, true);
        // pulled first (the server's version is taken over), then the local change is pushed on top
        Note merged = waitFor("the merged note", () -> note("id = ? AND status = 0 AND usn > ?", note.id,
                String.valueOf(note.version + 1)));
        assertEquals("Shopping list", merged.title);
        JsonObject server = call("meta", uid, note.id).getAsJsonObject("data");
        assertEquals("Shopping list", server.get("fn").getAsString());
        assertEquals(merged.version, server.get("rv").getAsInt());
    }
}
