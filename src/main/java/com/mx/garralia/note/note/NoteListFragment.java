/*
 * Shows the children of one folder in a RecyclerView, using NoteListAdapter and the folder stack
 * kept by MultiLayerListFragment. loadData reads the folder on top of folderStack and its children
 * from the current database. onDataLoaded then hands the children to the adapter and sets the
 * title, which is left as is when the folder row is missing. Otto subscriptions keep the list in
 * step: a list change reloads the children, a sync event with the handled id re-reads the folder
 * and refreshes, and a meta event for a folder that no longer exists shows a toast and goes back.
 * Toolbar items 1 to 3 open search, open favourites or create a note in the current folder.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.Interface.BackStackListener;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.search.NoteSearchHelper;
import com.mx.garralia.note.utils.NoteSyncIconHelper;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.EmptyStackException;
import java.util.LinkedList;

public class NoteListFragment extends MultiLayerListFragment {
    private final String logTag = "NoteListFragment";

    /**
     * Created lazily by getListAdapter; the click handlers, subscribers and data callbacks use it
     * directly, so they rely on getListAdapter having run first.
     */
    private NoteBaseListAdapter adapter;

    public NoteListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public RecyclerView.Adapter getListAdapter() {
        // Built once; later calls return the same instance, with this fragment as its listener.
        if (adapter == null) {
            adapter = new NoteListAdapter(getActivity());
            adapter.setListener(this);
        }
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is cleared before refreshData, so one change causes exactly one reload.
        if (NoteSearchHelper.hasSearchDataChanged()) {
            NoteSearchHelper.setSearchDataChanged(false);
            refreshData();
        }
    }

    @Override
    public void onToolbarReady(MxToolBar mxToolBar) {
        // The ids 1, 2 and 3 added here are the ids dispatched in onToolbarItemClick.
        mxToolBar.addMenuItem(1, R.drawable.note_search_img_selector, 0);
        mxToolBar.addMenuItem(2, R.drawable.note_fav_img_selector, 0);
        mxToolBar.addMenuItem(3, R.drawable.note_create_img_selector, 0);
    }

    @Override
    public void onToolbarItemClick(int id, View v) {
        if (id == 1) {
            // Anonymous online accounts get a message instead of the search page, and the adapter
            // menus are not closed in that case.
            if (!AccountManager.getInstance().isOnlineAnonymous()) {
                NoteManager.openSearch(getActivity());
                adapter.closeMenus();
            } else {
                //游客登录下搜索
                GeoPermissionDialogs.getInstance().showMessage(getActivity(), R.string.note_search_guest_tip);
            }
        } else if (id == 2) {
            NoteManager.openFavorites((Context) getActivity());
            adapter.closeMenus();
        } else if (id == 3) {
            // peek throws EmptyStackException on an empty folderStack; the note is then created in
            // a fixed folder id and the stats event is skipped. The finally block closes the menus
            // in every case.
            try {
                NoteManager.createNoteInFolder(getActivity(), folderStack.peek());
                StatsReporter.report("note_new_create_in_list");
            } catch (EmptyStackException e) {
                NoteManager.createNoteInFolder(getActivity(), "00000001-0000-0000-0000-000000000000");
                e.printStackTrace();
            } finally {
                adapter.closeMenus();
            }
        }
    }

    @Subscribe
    public void onListChanged(NoteEvent.ListChanged e) {
        // Reloads the children of folderId straight from the database instead of going through
        // loadData, so the title and currentFolder stay unchanged.
        adapter.setNotes(NoteSyncDao.getChildren(BrowserDatabase.getInstance().getCurrentDatabase(), folderId));
    }

    @Subscribe
    @Override
    public void onParentFolderChanged(NoteEvent.ParentFolderChanged e) {
        // The adapter is only touched while an activity is attached and the fragment is not
        // detached; a null folder leaves the adapter's folder id as it was.
        super.onParentFolderChanged(e);
        if (getActivity() != null) {
            if (!isDetached()) {
                final Note folder = e.getFolder();
                if (folder != null) {
                    adapter.setFolderId(folder.id);
                }
            }
        }
    }

    @Override
    public void onItemClick(Note note, View v) {
        // fileType 0 opens as a folder. fileType 1 with entryType 1 is marked visited and opened
        // in the browser by its URL, and other fileType 1 entries go to NoteManager.openNote. Any
        // other fileType does nothing.
        if (note.fileType == 0) {
            openFolder(note.id);
        } else if (note.fileType == 1) {
            if (note.entryType == 1) {
                NoteUtils.markVisited(BrowserDatabase.getInstance().getCurrentDatabase(), note);
                BrowserNavigator.startBrowser(note.url, getActivity());
            } else {
                NoteManager.openNote(getActivity(), note);
            }
        }
    }

    @Override
    public void onItemAction(Note note, View v, int position) {
        // Folder and note rows map their matching buttons to one action each; every favourite
        // click passes true to favoriteNote, and unknown view ids are ignored.
        switch (v.getId()) {
            case R.id.folder_edit_btn:
            case R.id.note_edit_btn:
                editNote(note, position);
                break;
            case R.id.folder_del_btn:
            case R.id.note_del_btn:
                deleteNote(note, position);
                break;
            case R.id.folder_fav_btn:
            case R.id.note_fav_btn:
                favoriteNote(note, position, true);
                break;
        }
    }


    @Override
    public void loadData() {
        // Requires a non-empty folderStack, since peek is not guarded here.
        folderId = folderStack.peek();
        currentFolder = NoteDao.getNote(BrowserDatabase.getInstance().getCurrentDatabase(), folderId);
        // A missing folder gives an empty LinkedList rather than null, so onDataLoaded can always
        // hand noteList to the adapter.
        if (currentFolder != null) {
            noteList = NoteSyncDao.getChildren(BrowserDatabase.getInstance().getCurrentDatabase(), folderId);
        } else {
            noteList = new LinkedList<Note>();
        }
    }

    @Override
    public void onDataLoaded() {
        // The title and navigation icon are only updated when the folder row was found.
        if (currentFolder != null) {
            setTitle(currentFolder.title);
            getMxToolbar().showNavigationIcon();
        }
        adapter.setNotes(noteList);
        super.onDataLoaded();
    }

    @Override
    public void refreshAfterNoteChange(Note note) {
        // The adapter gets noteList before the base refresh runs.
        adapter.setNotes(noteList);
        super.refreshAfterNoteChange(note);
    }

    @Override
    public String getTitle() {
        return getString(R.string.account_molebox);
    }

    @Override
    public View createEmptyView() {
        // Builds the empty view in code as a wrap-content TextView, centred horizontally and
        // pushed down by note_empty_margin_top. getDimension already returns pixels, so the size
        // is applied with COMPLEX_UNIT_PX to avoid scaling it a second time.
        TextView tv = new TextView(getActivity());
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lps.topMargin = getResources().getDimensionPixelSize(R.dimen.note_empty_margin_top);
        lps.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setText(R.string.note_empty_hint_msg);
        tv.setLayoutParams(lps);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_text_size_small));
        return tv;
    }

    @Subscribe
    public void onSyncEvent(SyncEvent e) {
        if (e != null) {
            Logger.logDebug("NoteBaseListFragment", "SyncEvent:" + e.toString());

            // Only this sync id is handled. The animation stops even when the fragment is hidden,
            // but the folder is re-read and refreshData called only while it is visible and the
            // folder still exists.
            if (e.getSyncId() == 8388632) {
                NoteSyncIconHelper.getInstance().stopAnimation();
                if (isVisible()) {
                    currentFolder = NoteDao.getNote(BrowserDatabase.getInstance().getCurrentDatabase(), folderId);
                    if (currentFolder != null) {
                        refreshData();
                    }
                }
            }
        }
    }

    /**
     * Casts the host activity to BackStackListener; a host that does not implement it throws
     * ClassCastException here.
     */
    private void showFolderDeletedAndExit() {
        ToastManager.getInstance().show(R.string.note_folder_has_deleted);
        ((BackStackListener) getActivity()).goBack();
    }

    @Subscribe
    public void onNoteDealMetaEvent(NoteEvent.DealMeta e) {
        Logger.logDebug(logTag, "onNoteDealMetaEvent:"+e);
        // Acts only while visible and after a folder has been loaded, and only when that folder's
        // id is no longer in the database.
        if (isVisible() && currentFolder != null
                && !NoteDao.noteExists(BrowserDatabase.getInstance().getCurrentDatabase(), currentFolder.id)) {
            showFolderDeletedAndExit();
        }
    }

}
