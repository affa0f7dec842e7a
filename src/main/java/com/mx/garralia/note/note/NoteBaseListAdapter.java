/*
 * Binds Note rows for a RecyclerView and keeps at most one row's action menu open at a time.
 * openedPosition tracks that row. A long press moves it and redraws both the old row and the new
 * one. A tap while a menu is open only closes the menu. setNotes resets it because old positions
 * no longer match the new list. Subclasses build the holders through createNoteHolder and use the
 * protected helpers to fill in text, the thumbnail and the sync mark.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.note.callback.NoteItemListener;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.skinlib.loader.SkinLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of notes and folders. A tap opens the row (listener.onItemClick); a long press opens the
 * row's menu, whose buttons go to listener.onItemAction.
 */
public abstract class NoteBaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    protected List<Note> notes = new ArrayList<Note>();
    protected NoteItemListener listener;
    protected String folderId;
    /**
     * -1 means no menu is open; otherwise it is the adapter position whose menuView is shown.
     */
    private int openedPosition = -1;

    public NoteBaseListAdapter(Context context) {
        this.context = context;
    }

    public void setListener(NoteItemListener listener) {
        this.listener = listener;
    }

    public void setNotes(List<Note> notes) {
        // A null list becomes an empty one, so getItemCount and getNote never see null.
        this.notes = notes != null ? notes : new ArrayList<Note>();
        openedPosition = -1;
        notifyDataSetChanged();
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /** Closes the opened row menu. */
    public void closeMenus() {
        if (openedPosition != -1) {
            // The field is cleared before notifying, so the rebind of that row hides its menu.
            int position = openedPosition;
            openedPosition = -1;
            notifyItemChanged(position);
        }
    }

    /** The note of an adapter position. */
    public Note getNote(int position) {
        return notes.get(position);
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // fileType 0 marks a folder and selects view type 0; every other fileType shares view type
        // 1, matching the two layouts in createItemView.
        return getNote(position).fileType == 0 ? 0 : 1;
    }

    public abstract NoteHolder createNoteHolder(ViewGroup parent, int viewType);

    protected View createItemView(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.note_list_folder_item : R.layout.note_list_note_item;
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNoteHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNoteHolder((NoteHolder) holder, position);
    }

    /** Title, menu state and the listeners; subclasses fill in the rest of the row. */
    public void bindNoteHolder(final NoteHolder holder, int position) {
        final Note note = getNote(position);
        holder.titleView.setText(note.title);
        // Visibility is set on every bind because holders are recycled; a holder reused from the
        // opened row would otherwise keep its menu shown.
        holder.menuView.setVisibility(position == openedPosition ? View.VISIBLE : View.GONE);
        if (holder.linkIconView != null) {
            holder.linkIconView.setVisibility(note.entryType == 1 ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap after a menu opens is spent closing it, so no row is opened by
                // accident.
                if (openedPosition != -1) {
                    closeMenus();
                } else if (listener != null) {
                    listener.onItemClick(note, v);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int old = openedPosition;
                // Uses the holder's current position, not the bound one, which can be stale after
                // inserts or removals. Example: with the menu open on row 2, a long press on row 5
                // sets openedPosition to 5, redraws row 2 without its menu and row 5 with it.
                openedPosition = holder.getAdapterPosition();
                if (old != -1) {
                    notifyItemChanged(old);
                }
                notifyItemChanged(openedPosition);
                return true;
            }
        });
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // All three buttons share this listener; the receiver tells them apart by the
                    // clicked view v.
                    listener.onItemAction(note, v, holder.getAdapterPosition());
                }
            }
        };
        holder.favButton.setOnClickListener(action);
        holder.editButton.setOnClickListener(action);
        holder.deleteButton.setOnClickListener(action);
    }

    protected void setContentText(TextView view, String text) {
        if (view == null) {
            return;
        }
        // A null or empty text hides the view instead of leaving a blank line.
        view.setText(text == null ? "" : text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setTimeText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /** The thumbnail from the local thumbnail file; hidden when there is none. */
    protected void bindThumbnail(ImageView view, Note note) {
        if (view == null) {
            return;
        }
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(note.thumbUrl)) {
            NoteImageManager manager = NoteImageManager.getInstance();
            // The local file name is derived from thumbUrl; nothing is downloaded here, so a
            // missing file or one that cannot be decoded just hides the view.
            File file = new File(manager.getThumbPath(manager.getThumbName(note.thumbUrl)));
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /** The sync mark: waiting to be pushed, or a conflict to confirm. */
    protected void bindNoteState(Note note, NoteHolder holder) {
        if (holder.syncStateView == null) {
            return;
        }
        // A conflict takes precedence over a pending status, and any nonzero status shows the
        // pending mark.
        if (note.conflictType != 0) {
            holder.syncStateView.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_state_conflict));
            holder.syncStateView.setVisibility(View.VISIBLE);
        } else if (note.status != 0) {
            holder.syncStateView.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_state_pending));
            holder.syncStateView.setVisibility(View.VISIBLE);
        } else {
            holder.syncStateView.setVisibility(View.GONE);
        }
    }
}
