package com.mx.garralia.note;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.utils.NoteContentManager;

import java.io.Serializable;
import java.util.UUID;

/**
 * One row of the note table: a folder (fileType 0) or a note (fileType 1). The comment after each
 * stored field names its column. Fields without a column live only in memory.
 */
public class Note implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /** id: the uuid of the note, upper case. */
    public String id = "";
    /** pid: the id of the parent folder. */
    public String parentId = "";
    /** lid: the link id sent in the server's extend block. */
    public String lid = "";
    /** ot: 1 when the folder is opened (expanded) on the notes page. */
    public int openType;
    /** ft: 0 folder, 1 note. */
    public int fileType = 1;
    /** et: 0 text note, 1 url (bookmark), 2 page content, 3 text, 5 screenshot, 6 image. */
    public int entryType;
    /** title. */
    public String title = "";
    /** url. */
    public String url = "";
    /** summary: first characters of the body. */
    public String summary = "";
    /** tu: thumbnail url. */
    public String thumbUrl = "";
    /** fs: size of the body file. */
    public long fileSize;
    /** ns: size of the body text. */
    public long noteSize;
    /** fh: MD5 of the body file, upper case. */
    public String fileHash = "";
    /** ct. */
    public long createTime;
    /** ut: last local or server modification. */
    public long updateTime;
    /** lvt: last visit. */
    public long visitTime;
    /** cp: 1 while the content still has to be pushed. */
    public int contentStatus = 1;
    /** up: 1 while the metadata still has to be pushed. */
    public int localChange = 1;
    /** pos: order among the siblings. */
    public int position;
    /** usn: the server version of the note, 0 before the first push. */
    public int version;
    /** status: 0 synced, 1 new, 2 modified, 3 deleted. */
    public int status;
    /** mc: bit 1 set when the body changed since the last push. */
    public int syncFlags;
    /** ctt: 0 none, 2 offline edit, 3 conflict copy, 4 conflict to confirm. */
    public int conflictType;
    /** ctsd: the id of the note a conflict copy belongs to. */
    public String linkedId = "";
    /** download: 0 none, 1 downloading, 3 offline copy complete. */
    public int downloadState;
    /** num: number of children of a folder. */
    public int childCount;
    /** vt: visit count. */
    public int visitCount;
    /** sm: 1 for notes created on this device that the server has not confirmed. */
    public int extraStatus;
    /** an: 1 once an anonymous note has been moved into an account. */
    public int accountType;
    /** df: 1 for default notes from the assets. */
    public int defaultFlag;
    /** of: the folder is kept offline. */
    public boolean downOffline;

    // Not stored.
    /** Body text held in memory by the editor and the content DAO. */
    public String content = "";
    /** Body with the masked ("***") parts of an encrypted note. */
    public String maskedText = "";
    public int editState;
    public int lockState;
    public boolean showBadge;
    public int opType;
    public int createPlatform = 2;
    public int modifyPlatform = 2;
    public int hiddenFlag;
    public int folderFlag;
    public int quoteFlag;
    public String syncId = "";
    private String userId;

    public Note() {
    }

    /** A new note with a fresh id under parentId. */
    public static Note create(String parentId, String title, int position) {
        return createNote(newId(), parentId, title, position);
    }

    public static Note createNote(String id, String parentId, String title, int position) {
        Note note = new Note();
        note.id = id;
        note.parentId = parentId;
        note.title = title;
        note.position = position;
        note.fileType = 1;
        long now = System.currentTimeMillis();
        note.createTime = now;
        note.updateTime = now;
        note.visitTime = now;
        note.status = 1;
        note.extraStatus = 1;
        return note;
    }

    public static Note createFolder(String id, String parentId, String title, int position) {
        Note folder = createNote(id, parentId, title, position);
        folder.fileType = 0;
        folder.contentStatus = 0;
        return folder;
    }

    public static String newId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    public String getUserId() {
        return userId != null ? userId : AccountManager.getInstance().getUserId();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The database of the note's user. */
    public SQLiteDatabase getDatabase() {
        return BrowserDatabase.getInstance().getUserDatabase(getUserId());
    }

    /** The folder that holds the body files of the note's user. */
    public String getNoteDir() {
        return NoteContentManager.getInstance().getNoteDir(getUserId());
    }

    public Note copy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new Note(parcel);
        } finally {
            parcel.recycle();
        }
    }

    protected Note(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        lid = in.readString();
        openType = in.readInt();
        fileType = in.readInt();
        entryType = in.readInt();
        title = in.readString();
        url = in.readString();
        summary = in.readString();
        thumbUrl = in.readString();
        fileSize = in.readLong();
        noteSize = in.readLong();
        fileHash = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        visitTime = in.readLong();
        contentStatus = in.readInt();
        localChange = in.readInt();
        position = in.readInt();
        version = in.readInt();
        status = in.readInt();
        syncFlags = in.readInt();
        conflictType = in.readInt();
        linkedId = in.readString();
        downloadState = in.readInt();
        childCount = in.readInt();
        visitCount = in.readInt();
        extraStatus = in.readInt();
        accountType = in.readInt();
        defaultFlag = in.readInt();
        downOffline = in.readInt() != 0;
        content = in.readString();
        maskedText = in.readString();
        editState = in.readInt();
        lockState = in.readInt();
        userId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(lid);
        dest.writeInt(openType);
        dest.writeInt(fileType);
        dest.writeInt(entryType);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(summary);
        dest.writeString(thumbUrl);
        dest.writeLong(fileSize);
        dest.writeLong(noteSize);
        dest.writeString(fileHash);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeLong(visitTime);
        dest.writeInt(contentStatus);
        dest.writeInt(localChange);
        dest.writeInt(position);
        dest.writeInt(version);
        dest.writeInt(status);
        dest.writeInt(syncFlags);
        dest.writeInt(conflictType);
        dest.writeString(linkedId);
        dest.writeInt(downloadState);
        dest.writeInt(childCount);
        dest.writeInt(visitCount);
        dest.writeInt(extraStatus);
        dest.writeInt(accountType);
        dest.writeInt(defaultFlag);
        dest.writeInt(downOffline ? 1 : 0);
        dest.writeString(content);
        dest.writeString(maskedText);
        dest.writeInt(editState);
        dest.writeInt(lockState);
        dest.writeString(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /** Two notes are the same note when their ids are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Note && id != null && id.equals(((Note) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Note{id=" + id + ", pid=" + parentId + ", title=" + title + ", ft=" + fileType
                + ", et=" + entryType + ", status=" + status + ", usn=" + version + ", url=" + url + "}";
    }
}
