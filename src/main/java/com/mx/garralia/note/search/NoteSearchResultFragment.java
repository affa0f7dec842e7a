/*
 * Shows the notes matching one keyword and lets the user open, favorite, edit, trash or restore
 * them. The keyword comes from the fragment arguments, and loadData runs the search through
 * NoteSyncHelper on a background thread. onDataLoaded then removes the loading GIF shown since
 * onActivityCreated and fills the adapter under a count header. Each hit is replaced by its
 * current local database row, and hits missing there or with status 3 are dropped. Adapter
 * positions are one past noteList indices, which is why updates use index + 1 and deletes read
 * position - 1.
 */
package com.mx.garralia.note.search;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.BackStackListener;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteFolderPicker;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.db.NoteSyncFlags;
import com.mx.garralia.note.db.NoteTrashDao;
import com.mx.garralia.note.note.NoteBaseListFragment;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.note.note.NoteOperations;
import com.mx.garralia.note.note.callback.MainThreadRunner;
import com.mx.garralia.note.note.callback.OperationListener;
import com.mx.garralia.note.note.callback.OperationResult;
import com.mx.garralia.note.sync.MetaListResult;
import com.mx.garralia.note.sync.NoteSyncHelper;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.util.ListIterator;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NoteSearchResultFragment extends NoteBaseListFragment {
    private static final String TAG = "NoteSearchResultFragment";
    public static final String KEY_SEARCH_KEYWORD = "keyword";
    /**
     * Set once in onCreate; a null or empty value means loadData runs no search.
     */
    private String keyword;
    private NoteSearchResultAdapter resultAdapter;

    /**
     * Created on the first showLoadingView call and reused after that.
     */
    private GifImageView loadingView = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "onResume");
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            keyword = bundle.getString(KEY_SEARCH_KEYWORD, null);
            Logger.logInfo(TAG, keyword);
        }
    }

    @Override
    public RecyclerView.Adapter getListAdapter() {
        // Built on the first request and returned again on later calls, with this fragment
        // registered as its item listener.
        if (null == resultAdapter) {
            resultAdapter = new NoteSearchResultAdapter(getActivity());
            resultAdapter.setListener(this);
        }
       return resultAdapter;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner stays until onDataLoaded removes it.
        showLoadingView();
    }

    @Override
    public void onToolbarReady(MxToolBar toolBar) {
        super.onToolbarReady(toolBar);
        setTitleRes(R.string.note_search_result_title);
    }

    @Override
    public void onToolbarItemClick(int menuItemid, View actionView) {
        super.onToolbarItemClick(menuItemid, actionView);
    }

    @Override
    public View createEmptyView() {
        TextView textView = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        textView.setText(R.string.note_empty_hint_msg);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_text_size_small));
        return textView;
    }

    @Subscribe
    public void onNoteChangeEvent(NoteEvent.NoteChangedEvent event) {
        // updateNote runs off the UI thread and the row refresh is posted back. Only a true result
        // redraws the row, at index + 1 to step past the leading row.
        if (null != event && null != event.getNote()) {
            final Note note = event.getNote();
            Logger.logDebug(TAG, "list changed note = " + note.toString());
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (resultAdapter.updateNote(note)) {
                        final int index = noteList.indexOf(note);
                        BrowserNavigator.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultAdapter.notifyItemChanged(index + 1);
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe
    public void onParentFolderSelected(final NoteEvent.ParentFolderSelectedEvent event) {
        // Ignores the event once the fragment has no activity or is detached.
        if (null != getActivity() && !isDetached()) {
            Logger.logDebug(TAG, "onParentFolderSelected:" + isHidden() + " tag:" + event.getTag());
            final Note toNote = event.getFolder();
            final Note note = event.getNote();
            if (null != toNote && null != note) {
                NoteUtils.saveTrashLastParentId(toNote.id);
                // The position is taken before the restore starts. The listener updates that
                // entry's parentId and redraws row position + 1 only when the note was found and
                // the restore succeeded.
                final int position = noteList.indexOf(note);
                OperationListener listener = new OperationListener() {
                    @Override
                    public void onResult(final OperationResult result) {
                        if (result.isSuccess() && !isDetached()) {
                            if (position != -1) {
                                noteList.get(position).parentId = toNote.id;
                                resultAdapter.notifyItemChanged(position + 1);
                                Logger.logDebug(TAG, "restore success");
                            }
                        }
                    }
                };
                restoreNote(note, toNote.id, listener);
            }
        }
    }

    private void restoreNote(final Note note, final String parentId, final OperationListener listener) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The listener is called only for a successful restore, so a failed restore
                // produces no callback; notes with fileType 1 are also marked for sync.
                boolean result = NoteTrashDao.restore(BrowserDatabase.getInstance().getCurrentDatabase(), note, parentId);
                if (result) {
                    if (note.fileType == 1) {
                        NoteSyncFlags.markForSync(BrowserDatabase.getInstance().getCurrentDatabase(), note, true);
                    }
                    MainThreadRunner.notifyListener(listener, new OperationResult(result));
                }
            }
        });
    }

    @Override
    public void refreshData() {
        // Nothing happens until NoteUtils reports data loaded. If no note with id folderId exists,
        // the page asks the activity to go back unless handleBackPressed consumes the press.
        if (NoteUtils.isDataLoaded()) {
            if (NoteDao.noteExists(BrowserDatabase.getInstance().getCurrentDatabase(), folderId)) {
                // The isLoading check keeps a second refresh from starting another load while one
                // is running.
                if (!isLoading) {
                    setLoading(true);
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                            notifyDataLoaded();
                        }
                    });
                }
            } else {
                if (!handleBackPressed()) {
                    ((BackStackListener) getActivity()).goBack();
                }
            }
        } else {
            Logger.logDebug(TAG, "data has not loaded");
        }
    }

    @Override
    public void loadData() {
        // Only a MetaListResult is used; any other result, or an empty keyword, leaves noteList as
        // it was.
        if (!TextUtils.isEmpty(keyword)) {
            Logger.logDebug(TAG, "begin load result");
            SyncResult result = NoteSyncHelper.search(keyword, AccountManager.getInstance().getOnlineUser());
            if (result instanceof MetaListResult) {
                MetaListResult posResult = MetaListResult.class.cast(result);
                noteList = posResult.getNotes();
                if (null != noteList && noteList.size() > 0) {
                    filterDeletedNotes();
                }
            }
        }
    }

    /**
     * Walks the list with its iterator so entries can be removed or swapped in place. Each hit is
     * re-read by id, dropped if missing or at status 3, and otherwise replaced by the database
     * copy. With hits [A, B] where B has status 3, the list becomes [A as stored].
     */
    private void filterDeletedNotes() {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (null != noteList) {
            ListIterator<Note> itr = noteList.listIterator();
            while (itr.hasNext()) {
                Note tempNote = NoteDao.getNote(database, itr.next().id);
                if (null == tempNote || tempNote.status == 3) {
                    itr.remove();
                } else {
                    itr.set(tempNote);
                }
            }
        }
    }

    @Override
    public void onDataLoaded() {
        // All UI work is skipped once the fragment is no longer added. The list is filtered once
        // more on a background thread before the header, notes and empty state are set on the UI
        // thread.
        if (isAdded()) {
            removeLoadingView();
            runInBackgroundThen(new Runnable() {
                @Override
                public void run() {
                    filterDeletedNotes();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    resultAdapter.setHeaderText(buildHeaderText());
                    resultAdapter.setNotes(noteList);
                    updateEmptyState(getListAdapter().getItemCount());
                }
            });
        }
    }

    @Override
    public void onItemClick(Note note, View view) {
        // Only fileType 1 items react. entryType 1 opens the note's url in the browser; other
        // entry types open the note with the keyword passed along.
        if (null != note && note.fileType == 1) {
            if (note.entryType == 1) {
                BrowserNavigator.startBrowser(note.url, getActivity());
            } else {
                NoteManager.openNote(getActivity(), note, keyword);
            }
            NoteSearchHelper.setSearchDataChanged(true);
        }
    }

    @Override
    public void onItemAction(final Note note, View view, final int position) {
        switch (view.getId()) {
            case R.id.folder_fav_btn:
            case R.id.note_fav_btn:
                // Unlike delete and edit, favoriting does not set the search-data-changed flag.
                favoriteNote(note, position, false);
                break;
            case R.id.folder_del_btn:
            case R.id.note_del_btn:
                onDeleteNote(note, position);
                NoteSearchHelper.setSearchDataChanged(true);
                break;
            case R.id.folder_edit_btn:
            case R.id.note_edit_btn:
                onEditNote(note, position);
                NoteSearchHelper.setSearchDataChanged(true);
                break;
        }
    }

    /**
     * A note whose parentId is the trash id opens the folder picker instead of the editor, and its
     * open menus are closed.
     */
    private void onEditNote(final Note note, final int position) {
        // note already lies in the trash folder
        if ("00000002-0000-0000-0000-000000000000".equals(note.parentId)) {
            NoteFolderPicker.open(getActivity(), note, null, TAG, 2);
            resultAdapter.closeMenus();
        } else {
            editNote(note, position);
        }
    }

    private void onDeleteNote(final Note note, final int position) {
        // A note already in the trash is deleted for good; any other note goes through deleteNote,
        // which moves it to the trash and keeps it listed.
        if ("00000002-0000-0000-0000-000000000000".equals(note.parentId)) {
            NoteOperations.deleteForever(getActivity(), note, new OperationListener() {
                @Override
                public void onResult(final OperationResult result) {
                    if (result.isSuccess()) {
                        if (isDetached())
                            return;
                        runInBackgroundThen(new Runnable() {
                            @Override
                            public void run() {
                                // The identity check skips the update when the entry at position -
                                // 1 is no longer this same note object.
                                if (null != noteList && position - 1 < noteList.size() && note == noteList.get(position - 1)) {
                                    final Note moveToTrashNote = NoteDao.getNote(BrowserDatabase.getInstance().getCurrentDatabase(), note.id);
                                    noteList.set(position - 1, moveToTrashNote);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // The empty state uses the adapter's new count, while the header
                                // is rebuilt from noteList.
                                resultAdapter.removeNote(note);
                                updateEmptyState(resultAdapter.getItemCount());
                                resultAdapter.setHeaderText(buildHeaderText());
                                resultAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            // Menus close right away, before the delete result arrives.
            resultAdapter.closeMenus();
        } else {
            deleteNote(note, position);
        }
    }

    /**
     * backgroundWork runs on the background executor, and uiFollowUp runs on the UI thread only after backgroundWork
     * returns. If backgroundWork throws, uiFollowUp never runs.
     */
    private void runInBackgroundThen(final Runnable backgroundWork, final Runnable uiFollowUp) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                backgroundWork.run();
                BrowserNavigator.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uiFollowUp.run();
                    }
                });
            }
        });
    }

    @Override
    protected void deleteNote(final Note note, int position) {
        NoteOperations.moveToTrash(getActivity(), note, new OperationListener() {
            @Override
            public void onResult(OperationResult result) {
                if (result.isSuccess()) {
                    // Setting parentId to the trash id makes later edit and delete actions on this
                    // row take their trash branches.
                    note.parentId = "00000002-0000-0000-0000-000000000000";
                    resultAdapter.notifyDataSetChanged();
                }
            }
        });
        resultAdapter.closeMenus();
    }

    private String buildHeaderText() {
        try {
            if (null != noteList && noteList.size() > 0) {
                // With keyword "cat" and 3 notes, the formatter receives ("cat", 3); a null or
                // empty list gives no header.
                return String.format(getString(R.string.note_search_result_header_formatter), keyword, noteList.size());
            }
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logInfo(TAG, "onHiddenChanged:" + hidden);
        // The adapter is refreshed each time the page is shown again.
        if(!hidden) {
            resultAdapter.refresh();
        }
    }

    private void showLoadingView() {
        if (null == loadingView) {
            loadingView = new GifImageView(getContext());
        }

        loadingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If the GIF asset cannot be opened, the drawable stays null and the empty view is still
        // added.
        GifDrawable gifDrawable = null;
        try {
            gifDrawable = new GifDrawable(SkinLoader.getInstance().openAsset("images/common_loading.gif"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingView.setImageDrawable(gifDrawable);
        // The spinner is a centered square whose side is twice the common_s_plus dimension.
        int pixel_w_h = getContext().getResources().getDimensionPixelSize(R.dimen.common_s_plus) * 2;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pixel_w_h, pixel_w_h);
        lp.gravity = Gravity.CENTER;
        getContentContainer().addView(loadingView, lp);
    }

    private void removeLoadingView() {
        getContentContainer().removeView(loadingView);
    }
}
