package com.mx.garralia.downloads;

import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the user removed while they may still be running: their transfer stops and writes no
 * more to the table.
 */
public class DownloadRecordRemover {
    private static DownloadRecordRemover sInstance;

    private final Set<Integer> mRemoved = new HashSet<>();
    /** Downloads with an id up to this one were all removed. */
    private int mRemovedUpTo = -1;

    public static synchronized DownloadRecordRemover getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadRecordRemover();
        }
        return sInstance;
    }

    private DownloadRecordRemover() {
    }

    public synchronized void markRemoved(int id) {
        if (id >= 0) {
            mRemoved.add(id);
        }
    }

    /**
     * Every download that exists now counts as removed.
     */
    public synchronized void markAllRemoved() {
        mRemovedUpTo = Math.max(mRemovedUpTo, DownloadManager.getInstance().getLastId());
    }

    public synchronized boolean isRemoved(int id) {
        return id <= mRemovedUpTo || mRemoved.contains(id);
    }
}
