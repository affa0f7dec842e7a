/*
 * Binds rows of a list in which every row gets note-style binding: the base binding first, then
 * the update time, then either the URL with no thumbnail (entryType 1) or the summary with a
 * thumbnail and no link icon. The favourite image follows NoteUtils.isFavorite, and the delete
 * button is always made visible. conflictType 4 hides the favourite button, shows the conflict
 * confirm image and uses the light title colour. bindNoteState runs for every row.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.Logger;

public class NoteRecentlyAdapter extends NoteBaseListAdapter {

    private static final String TAG = "NoteRecentlyAdapter";

    public NoteRecentlyAdapter(Context context) {
        super(context);
    }

    @Override
    public NoteHolder createNoteHolder(ViewGroup parent, int viewType) {
        return new NoteHolder(createItemView(parent, viewType), viewType);
    }

    @Override
    public void bindNoteHolder(NoteHolder holder, int position) {
        super.bindNoteHolder(holder, position);

        final Note note = getNote(position);
        // Unlike NoteListAdapter, fileType is not checked here, so every row gets a time and a URL
        // or summary, and no child count.
        setTimeText(holder.timeView, "" + DateUtils.formatDate(note.updateTime));
        if (note.entryType == 1) {
            Logger.logInfo(TAG, "POSITION : " + position + "; url : " + note.url);
            setContentText(holder.summaryView, note.url);
            holder.thumbnailView.setVisibility(View.GONE);
        } else {
            setContentText(holder.summaryView, note.summary);
            bindThumbnail(holder.thumbnailView, note);
            holder.linkIconView.setVisibility(View.GONE);
        }
        if (NoteUtils.isFavorite(note)) {
            holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_selected_img));
        } else {
            holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_normal_img));
        }
        holder.deleteButton.setVisibility(View.VISIBLE);
        // Both branches set favourite visibility and title colour, so a recycled holder never
        // keeps the state from its last binding.
        if (note.conflictType == 4) {
            holder.favButton.setVisibility(View.GONE);
            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_confirm_img_pressed));
            int color = SkinLoader.getInstance().getColor(R.color.common_text_black_light);
            holder.titleView.setTextColor(color);
        } else {
            holder.favButton.setVisibility(View.VISIBLE);

            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_edit_img));
            int color = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
            holder.titleView.setTextColor(color);
        }
        // Sync state is bound for every row, whatever its conflictType.
        bindNoteState(note, holder);

    }

}
