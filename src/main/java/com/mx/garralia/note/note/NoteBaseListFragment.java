/*
 * Base for list pages. It builds a RecyclerView with an empty view over it and stays registered on
 * the event bus from onCreate to onDestroy. The list is reloaded on start, on return from the back
 * stack and after row operations. refreshData runs loadData on a background executor, and
 * notifyDataLoaded moves back to the UI thread; isLoading and reloadPending fold overlapping
 * requests into one follow-up load. The edit, delete and favorite handlers choose their action
 * from the note's folder and type, and run database work off the UI thread.
 */
package com.mx.garralia.note.note;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.core.Interface.IMultistatgePage;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.db.NoteTrashDao;
import com.mx.garralia.note.note.callback.NoteItemListener;
import com.mx.garralia.note.note.callback.OperationListener;
import com.mx.garralia.note.note.callback.OperationResult;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * A page with a list of notes: the list is loaded off the UI thread (loadData) and shown on it
 * (onDataLoaded); an empty view stands in for an empty list. Rows report to the page as a
 * NoteItemListener.
 */
public abstract class NoteBaseListFragment extends ToolbarBaseFragment implements NoteItemListener, IMultistatgePage {
    protected List<Note> noteList = new ArrayList<Note>();
    /** The folder the list belongs to; all notes unless the page shows another one. */
    protected String folderId = NoteFolderHelper.ALL_ID;
    protected boolean isLoading = false;
    /**
     * Set when refreshData is called during a load; the load that finishes then starts exactly one
     * more, however many requests came in.
     */
    private boolean reloadPending = false;
    private FrameLayout contentContainer;
    private RecyclerView recyclerView;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy; subclasses receive @Subscribe events only
        // between the two calls.
        MxBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    public abstract RecyclerView.Adapter getListAdapter();

    public abstract View createEmptyView();

    /** Reads the list; runs off the UI thread. */
    public abstract void loadData();

    @Override
    public View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentContainer = new FrameLayout(inflater.getContext());
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The adapter is fetched once here, so getListAdapter must already return a ready instance
        // when the view is created.
        recyclerView.setAdapter(getListAdapter());
        contentContainer.addView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = createEmptyView();
        if (emptyView != null) {
            // Starts hidden so the empty view does not flash before the first load decides the
            // count.
            emptyView.setVisibility(View.GONE);
            contentContainer.addView(emptyView);
        }
        return contentContainer;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts only after createBodyView has run, so onDataLoaded has an empty
        // view to update.
        refreshData();
    }

    public FrameLayout getContentContainer() {
        return contentContainer;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /** Loads the list again and shows it. */
    public void refreshData() {
        // A request made during a load is not dropped: it is remembered and replayed when that
        // load ends, so the shown list does not miss a change made mid-load.
        if (isLoading) {
            reloadPending = true;
            return;
        }
        setLoading(true);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // loadData runs on the executor thread and must not touch views; its results reach
                // the screen only through onDataLoaded on the UI thread.
                loadData();
                notifyDataLoaded();
            }
        });
    }

    /** Hands a finished load to the UI thread. */
    protected void notifyDataLoaded() {
        BrowserNavigator.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before onDataLoaded, so a refreshData called from there starts a new
                // load instead of only marking one pending.
                setLoading(false);
                boolean reload = reloadPending;
                reloadPending = false;
                // A page detached during the load skips showing the result and drops any pending
                // reload, since it has no view left to update.
                if (isAdded()) {
                    onDataLoaded();
                    if (reload) {
                        refreshData();
                    }
                }
            }
        });
    }

    /** Shows the loaded list. */
    public void onDataLoaded() {
        // The base version only toggles the empty view from the adapter's count; it does not hand
        // noteList to the adapter.
        updateEmptyState(getListAdapter().getItemCount());
    }

    public void updateEmptyState(int count) {
        if (emptyView != null) {
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemRemoved(int position) {
        refreshData();
    }

    @Override
    public void onBackStackVisible() {
        refreshData();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /** Opens a note in the editor; a folder gets a rename dialog. */
    protected void editNote(final Note note, int position) {
        if (NoteFolderHelper.TRASH_ID.equals(note.parentId)) {
            // In the trash the edit button restores the note into the folder it came from.
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // With a null parentId, restore falls back to the note's lid, then to all
                    // notes if that folder no longer exists; the ListChanged event is posted
                    // instead of calling refreshData here.
                    NoteTrashDao.restore(BrowserDatabase.getInstance().getCurrentDatabase(), note, null);
                    BrowserNavigator.postEventOnUi(new NoteEvent.ListChanged());
                }
            });
            return;
        }
        // Any fileType other than 0 is a note and goes to the editor; fileType 0 is a folder and
        // falls through to the rename dialog.
        if (note.fileType != 0) {
            NoteManager.openNote(getActivity(), note);
            return;
        }
        final EditText input = new EditText(getActivity());
        input.setText(note.title);
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.note_rename_folder_title)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        final String title = input.getText().toString().trim();
                        // A blank or whitespace-only name is ignored, and the dialog closes
                        // without a rename.
                        if (TextUtils.isEmpty(title)) {
                            return;
                        }
                        NoteOperations.renameFolder(note, title, new OperationListener() {
                            @Override
                            public void onResult(OperationResult result) {
                                // The list reloads whatever the result, so after a failed rename
                                // the stored title is shown.
                                refreshData();
                            }
                        });
                    }
                })
                .show();
    }

    /** Moves the note to the trash. */
    protected void deleteNote(Note note, int position) {
        OperationListener listener = new OperationListener() {
            @Override
            public void onResult(OperationResult result) {
                // Only a successful delete reloads; on failure the list stays as it was.
                if (result.isSuccess()) {
                    refreshData();
                }
            }
        };
        // A note already in the trash is deleted for good.
        if (NoteFolderHelper.TRASH_ID.equals(note.parentId)) {
            NoteOperations.deleteForever(getActivity(), note, listener);
        } else {
            NoteOperations.moveToTrash(getActivity(), note, listener);
        }
    }

    /** Adds the note to the favorites or takes it out; with reload the list is read again. */
    protected void favoriteNote(final Note note, int position, final boolean reload) {
        // The new state is the opposite of the current one and is computed before the background
        // write.
        final boolean favorite = !NoteUtils.isFavorite(note);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                android.content.ContentValues values = new android.content.ContentValues();
                // The row's ot column and the in-memory openType get the same value, 1 for
                // favorite and 0 otherwise, so the rows can be redrawn without reading the list
                // again.
                values.put("ot", favorite ? 1 : 0);
                NoteDao.updateNote(BrowserDatabase.getInstance().getCurrentDatabase(), note.id, values);
                NoteDao.markModified(BrowserDatabase.getInstance().getCurrentDatabase(), note.id);
                note.openType = favorite ? 1 : 0;
                BrowserNavigator.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reload) {
                            refreshData();
                        } else {
                            // Without reload the rows are redrawn from the in-memory note, whose
                            // openType has already changed.
                            getListAdapter().notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }
}
