package com.mx.garralia.note.note;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.ui.NoteEditor;
import com.mx.garralia.note.ui.NoteRichEditor;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;

/**
 * A page that shows one note in the editor. Until the note is loaded (loadData) an overlay covers
 * the editor; it stays, with a message, when the note cannot be shown.
 */
public abstract class NoteContentFragment extends ToolbarBaseFragment {
    /** The note as opened; null for a new note. */
    protected Note mNote;
    protected Note mParentFolder;
    protected NoteRichEditor mRichEditor;
    protected NoteEditor mEditor;
    /** Covers the editor while loading or when the note is unavailable. */
    protected View mOverlayView;
    /** Set while the page waits for the picker or the camera. */
    protected boolean mStartedForResult = false;
    protected int mOrientation;
    /** The other side of a conflict of mNote (its copy, or the note a copy belongs to). */
    protected Note mConflictNote;

    /** Creates the editor view (and sets mRichEditor and mEditor). */
    protected abstract View createEditorView();

    /** Reads the note and shows it (showEditor) or says it is unavailable. */
    protected abstract void loadData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.addView(createEditorView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView overlay = new TextView(inflater.getContext());
        overlay.setGravity(Gravity.CENTER);
        overlay.setText(R.string.note_loading);
        overlay.setBackgroundColor(getResources().getColor(R.color.common_app_bg));
        overlay.setClickable(true);
        mOverlayView = overlay;
        frame.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mOrientation = getResources().getConfiguration().orientation;
        loadData();
    }

    /** Reads the other side of mNote's conflict and tells the user that it exists. */
    protected void loadConflictNote(SQLiteDatabase db) {
        if (mNote == null || TextUtils.isEmpty(mNote.linkedId)) {
            return;
        }
        mConflictNote = NoteDao.getNote(db, mNote.linkedId);
        if (mConflictNote != null) {
            final String title = mConflictNote.title;
            runOnUiThreadIfAdded(new Runnable() {
                @Override
                public void run() {
                    ToastManager.getInstance().show(getString(R.string.note_conflict_copy_exists, title));
                }
            });
        }
    }

    /** Takes the overlay away. */
    protected void showEditor() {
        mOverlayView.setVisibility(View.GONE);
        mRichEditor.setVisibility(View.VISIBLE);
    }

    /** Keeps the editor covered and says why. */
    protected void showNoteUnavailable() {
        ((TextView) mOverlayView).setText(R.string.note_unavailable);
        mOverlayView.setVisibility(View.VISIBLE);
    }

    /** Shows the folder of the note in the editor page. */
    protected void updateFolderInfo() {
        if (mParentFolder != null && mEditor != null) {
            mEditor.setFolderName(NoteUtils.getFolderTitle(mParentFolder));
        }
    }

    /** Hides or shows the status bar while the page is shown. */
    protected void setFullScreen(boolean fullScreen) {
        if (getActivity() == null) {
            return;
        }
        if (fullScreen) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRichEditor != null) {
            mRichEditor.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRichEditor != null) {
            mRichEditor.onPause();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mRichEditor != null) {
            mRichEditor.onHiddenChanged(hidden);
        }
    }
}
