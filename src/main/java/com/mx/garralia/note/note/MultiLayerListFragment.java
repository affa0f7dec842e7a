package com.mx.garralia.note.note;

import android.os.Bundle;
import android.text.TextUtils;

import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.squareup.otto.Subscribe;

import java.util.Stack;

/**
 * A list page that walks into folders: folderStack holds the folders opened on this page (the top
 * one is shown); back goes up one folder before it leaves the page.
 */
public abstract class MultiLayerListFragment extends NoteBaseListFragment {
    protected final Stack<String> folderStack = new Stack<String>();
    protected Note currentFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String parentId = args != null ? args.getString("parent_id") : null;
        folderStack.push(TextUtils.isEmpty(parentId) ? NoteFolderHelper.ALL_ID : parentId);
    }

    /** The page title while no folder is shown. */
    public abstract String getTitle();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getTitle());
    }

    /** Shows the folder inside the current one. */
    public void openFolder(String id) {
        folderStack.push(id);
        refreshData();
    }

    @Override
    public boolean handleBackPressed() {
        if (folderStack.size() > 1) {
            folderStack.pop();
            refreshData();
            return true;
        }
        return false;
    }

    /** Shows the list again after one of its notes changed. */
    public void refreshAfterNoteChange(Note note) {
        updateEmptyState(getListAdapter().getItemCount());
    }

    @Subscribe
    public void onParentFolderChanged(NoteEvent.ParentFolderChanged e) {
        if (e.getFolder() != null && !folderStack.isEmpty() && e.getFolder().id.equals(folderStack.peek())) {
            refreshData();
        }
    }
}
