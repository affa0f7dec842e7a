package com.mx.garralia.note.sync;

import com.mx.garralia.note.Note;

/**
 * Answer of a content transfer step (pre_up, up_blk, end_up, pre_dl, dl_blk, end_dl): the
 * transfer's remote id and session, the largest block the server takes, the note entry and, for
 * downloads, one Base64 block.
 */
public class UploadResult extends NoteUploadResult {
    private String sessionId = "";
    private int maxBlockSize = 64 * 1024;
    private Note entry;
    private String block = "";

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getMaxBlockSize() {
        return maxBlockSize;
    }

    public void setMaxBlockSize(int maxBlockSize) {
        this.maxBlockSize = maxBlockSize;
    }

    public Note getEntry() {
        return entry;
    }

    public void setEntry(Note entry) {
        this.entry = entry;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }
}
