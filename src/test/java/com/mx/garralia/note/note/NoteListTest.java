/*
 * Fills the guest's note database with a folder "Work" and a note "Plan" directly under the
 * all-notes folder, then works NoteActivity's lists through their row buttons. From the home it
 * opens all notes, favourites Plan and sends both rows to the trash, goes back, opens the trash,
 * restores Plan and deletes Work for good. After each click the database is polled with waitFor
 * until the row has the expected columns, and then the list is polled until the rows are gone. The
 * final asserts check that Plan kept its favourite mark through trash and restore and that Work's
 * row no longer exists.
 */
package com.mx.garralia.note.note;

import static com.mx.garralia.note.NoteTestSupport.find;
import static com.mx.garralia.note.NoteTestSupport.guest;
import static com.mx.garralia.note.NoteTestSupport.idle;
import static com.mx.garralia.note.NoteTestSupport.note;
import static com.mx.garralia.note.NoteTestSupport.row;
import static com.mx.garralia.note.NoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.utils.NoteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Notes home and folder lists: all notes from the home, favourite a note, delete notes to the
 * trash, and in the trash restore one and delete the other for good.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteListTest {
    /**
     * ALL is the parent of both test rows and the pid that a restored note gets back.
     */
    private static final String ALL = NoteFolderHelper.ALL_ID;

    @Test
    public void favouriteTrashRestoreAndDeleteForGood() throws Exception {
        guest();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // as every save does first: the all-notes folder is made when missing
        NoteUtils.getNoteOrDefault(db, ALL, true);
        // Both rows are inserted before the activity starts, so the first list already shows them.
        final Note work = Note.createFolder(Note.newId(), ALL, "Work", 0);
        final Note plan = Note.create(ALL, "Plan", 1);
        NoteSyncDao.insertNote(db, work, true);
        NoteSyncDao.insertNote(db, plan, true);

        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class).setup().get();
        idle();
        // open returns only after the adapter has at least one item, so row can find the rows once
        // it has laid the list out.
        RecyclerView list = open(activity, 1);
        assertTrue(row(list, "Work") != null);

        // The favourite button is clicked only after a long click on the same row; each row call
        // measures and lays out the list again before it searches.
        row(list, "Plan").performLongClick();
        row(list, "Plan").findViewById(R.id.note_fav_btn).performClick();
        waitFor("favourite", () -> note("id = ? AND ot = 1", plan.id));

        row(list, "Plan").findViewById(R.id.note_del_btn).performClick();
        // Sending to the trash sets pid to TRASH_ID while lid keeps ALL, the folder the note came
        // from.
        waitFor("Plan in the trash", () -> note("id = ? AND pid = ? AND lid = ?", plan.id, NoteFolderHelper.TRASH_ID, ALL));
        // Folder rows have folder_del_btn, while note rows use note_del_btn.
        row(list, "Work").findViewById(R.id.folder_del_btn).performClick();
        waitFor("Work in the trash", () -> note("id = ? AND pid = ?", work.id, NoteFolderHelper.TRASH_ID));
        // The list changes after the rows do, so its emptying is polled too.
        waitFor("the list without them", () -> row(list, "Plan") == null && row(list, "Work") == null);

        // Back returns to NotePager, which open asserts before clicking the trash entry.
        activity.onBackPressed();
        idle();
        RecyclerView trash = open(activity, 4);
        // In the trash list, note_edit_btn restores the note; the wait expects pid to be ALL
        // again.
        row(trash, "Plan").findViewById(R.id.note_edit_btn).performClick();
        waitFor("Plan restored", () -> note("id = ? AND pid = ?", plan.id, ALL));
        row(trash, "Work").findViewById(R.id.folder_del_btn).performClick();
        // In the trash, folder_del_btn removes the row itself, so the query returns null.
        waitFor("Work deleted for good", () -> note("id = ?", work.id) == null);
        waitFor("the trash list emptied", () -> row(trash, "Plan") == null && row(trash, "Work") == null);
        // openType is still 1 after Plan went to the trash and came back.
        assertEquals(1, note("id = ?", plan.id).openType);
        assertNull(note("id = ?", work.id));
    }

    /** Clicks the home entry (1 all notes, 4 trash) and returns the list that opens. */
    private static RecyclerView open(NoteActivity activity, int entry) throws Exception {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.note_activity_container);
        assertTrue(home instanceof NotePager);
        // The entry is autoboxed to an Integer, so the home view's tag must equal that Integer for
        // findViewWithTag to match.
        home.getView().findViewWithTag(entry).performClick();
        idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.note_activity_container);
        assertTrue(page instanceof NoteListFragment);
        RecyclerView list = find(page.getView(), RecyclerView.class);
        // waitFor keeps polling while the condition is false, so this returns only once the list
        // has at least one item.
        waitFor("the list", () -> list.getAdapter().getItemCount() > 0);
        return list;
    }
}
