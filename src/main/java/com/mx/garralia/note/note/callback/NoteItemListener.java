/*
 * Callbacks a note list raises for item clicks, per-item action views and item removal.
 */
package com.mx.garralia.note.note.callback;

import android.view.View;

import com.mx.garralia.note.Note;

public interface NoteItemListener {
    void onItemClick(Note note, View view);
    void onItemAction(Note note, View view, int position);
    void onItemRemoved(int position);
}
