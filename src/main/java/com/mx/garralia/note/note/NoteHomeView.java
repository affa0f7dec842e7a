/*
 * Shows the notes home as one vertical list of plain text rows: four fixed entries followed by a
 * block of rows for the folders and notes found directly under the all-notes id. refresh reads the
 * database on a background thread and hands the list to the UI thread, where showItems rebuilds
 * only the lower block. All rows send their clicks to one listener, and the row's tag tells them
 * apart: an Integer 1 to 4 for a fixed entry, or the Note itself for a database item.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.List;

/**
 * The notes home: the fixed entries (tags 1 all notes, 2 favorites, 3 recent, 4 trash) and below
 * them the folders and notes at the top of all notes (tagged with their Note).
 */
public class NoteHomeView extends LinearLayout {
    private OnClickListener itemClickListener;
    private LinearLayout itemsLayout;

    public NoteHomeView(Context context) {
        super(context);
    }

    public NoteHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds the fixed entries and the (empty) item list. */
    public void init() {
        // Clearing first lets init run more than once; each run rebuilds the fixed rows and makes
        // a new items block, dropping any rows refresh added.
        removeAllViews();
        setOrientation(VERTICAL);
        addView(createRow(R.string.note_folder_all, 1));
        addView(createRow(R.string.note_folder_favorite, 2));
        addView(createRow(R.string.note_home_recent, 3));
        addView(createRow(R.string.note_folder_trash, 4));
        itemsLayout = new LinearLayout(getContext());
        itemsLayout.setOrientation(VERTICAL);
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setItemClickListener(OnClickListener listener) {
        itemClickListener = listener;
    }

    /** Reads the top folders and notes again and shows them. */
    public void refresh() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The query runs off the UI thread; only the finished list is passed back, since
                // views may be touched on the UI thread alone.
                final List<Note> notes = NoteSyncDao.getChildren(
                        BrowserDatabase.getInstance().getCurrentDatabase(), NoteFolderHelper.ALL_ID);
                BrowserNavigator.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showItems(notes);
                    }
                });
            }
        });
    }

    private void showItems(List<Note> notes) {
        // Covers a refresh that finishes before init was called: init builds the fixed rows and
        // the items block first.
        if (itemsLayout == null) {
            init();
        }
        itemsLayout.removeAllViews();
        for (Note note : notes) {
            TextView row = createTextRow();
            // A folder (fileType 0) shows its title and child count, so a folder with 3 children
            // shows its title followed by " (3)"; any other type shows the bare title.
            String text = note.fileType == 0
                    ? NoteUtils.getFolderTitle(note) + " (" + note.childCount + ")" : note.title;
            row.setText(text);
            row.setTag(note);
            itemsLayout.addView(row);
        }
    }

    private TextView createRow(int titleRes, int id) {
        TextView row = createTextRow();
        row.setText(titleRes);
        row.setTag(Integer.valueOf(id));
        return row;
    }

    private TextView createTextRow() {
        TextView row = new TextView(getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.note_list_padding);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_text_size_small));
        row.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        // The listener field is read at click time, so rows built before setItemClickListener
        // still reach it, and clicks are dropped while it is null.
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(v);
                }
            }
        });
        return row;
    }
}
