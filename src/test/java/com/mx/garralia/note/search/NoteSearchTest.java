/*
 * Drives the notes UI end to end. Two notes are pushed, the notes home's toolbar opens the search
 * page, and a keyword with spaces around it is submitted through the search panel's editor action.
 * The test then checks the result list, the search request recorded by the stub server, the stored
 * history, and the history list after going back. Each step is followed by idle() so posted UI
 * work finishes before the next fragment lookup.
 */
package com.mx.garralia.note.search;

import static com.mx.garralia.note.NoteTestSupport.find;
import static com.mx.garralia.note.NoteTestSupport.idle;
import static com.mx.garralia.note.NoteTestSupport.login;
import static com.mx.garralia.note.NoteTestSupport.pushedNote;
import static com.mx.garralia.note.NoteTestSupport.row;
import static com.mx.garralia.note.NoteTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.widget.MxToolBar;
import com.mx.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Search notes: the notes home's search button opens the search page; a keyword searches the note
 * server and lists the matching notes; the keyword is kept in the history shown on the search page.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteSearchTest {

    @Test
    public void keywordListsMatchingNotesAndIsKeptInHistory() throws Exception {
        login();
        pushedNote("Camping trip", "<p>Pack the tent and the stove</p>");
        pushedNote("Shopping", "<p>milk and bread</p>");

        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class).setup().get();
        idle();
        // The middle menu of the home page's toolbar leads to NoteSearchFragment, as the next
        // assertion confirms.
        find(page(activity).getView(), MxToolBar.class).getMiddleMenu().performClick();
        idle();
        assertTrue(page(activity) instanceof NoteSearchFragment);
        NoteSearchPanel panel = find(page(activity).getView(), NoteSearchPanel.class);
        // The keyword has spaces around it. Both the request check and the stored history below
        // expect "tent" without them.
        panel.getEditText().setText(" tent ");
        panel.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();

        assertTrue(page(activity) instanceof NoteSearchResultFragment);
        RecyclerView results = find(page(activity).getView(), RecyclerView.class);
        waitFor("the result", () -> row(results, "Camping trip"));
        assertNull(row(results, "Shopping"));
        boolean searched = false;
        for (StubServer.Request request : StubServer.requests()) {
            // The flag is OR-ed over every recorded request, so one matching request to the search
            // endpoint anywhere in the list is enough.
            searched |= request.path.endsWith("/mole/library/v1/search") && request.bodyText().contains("\"q\":\"tent\"");
        }
        assertTrue("server search sent", searched);

        // The saved history is read back through NoteSearchHelper and must hold exactly the one
        // trimmed keyword.
        waitFor("the history", () -> Collections.singletonList("tent").equals(NoteSearchHelper.loadSearchHistory(activity)));
        activity.onBackPressed();
        idle();
        RecyclerView history = find(page(activity).getView(), RecyclerView.class);
        // One keyword yields two adapter items, and the keyword is the second child, as checked
        // below.
        waitFor("the history shown", () -> history.getAdapter().getItemCount() == 2);
        // Measuring and laying the list out at a fixed size makes the RecyclerView create child
        // views, so getChildAt(1) exists.
        history.measure(0, 0);
        history.layout(0, 0, 1080, 1920);
        assertEquals("tent", ((TextView) history.getChildAt(1)).getText().toString());
    }

    /**
     * This is re-read on every call because each navigation puts a different fragment into
     * note_activity_container.
     */
    private static Fragment page(NoteActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.note_activity_container);
    }
}
