package com.mx.garralia.web.core;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Snapshots of client views kept in memory by tab group, in front of the disk cache of the
 * multi-window page. Bounded to an eighth of the heap.
 */
public class ClientViewCache {
    private static ClientViewCache sInstance;

    private final LruCache<String, Bitmap> mSnapshots;

    public static synchronized ClientViewCache getInstance() {
        if (sInstance == null) {
            sInstance = new ClientViewCache();
        }
        return sInstance;
    }

    private ClientViewCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mSnapshots = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public void putSnapshot(String groupId, Bitmap snapshot) {
        if (groupId != null && snapshot != null) {
            mSnapshots.put(groupId, snapshot);
        }
    }

    public Bitmap getSnapshot(String groupId) {
        return groupId == null ? null : mSnapshots.get(groupId);
    }

    public void removeSnapshot(String groupId) {
        if (groupId != null) {
            mSnapshots.remove(groupId);
        }
    }

    public void clear() {
        mSnapshots.evictAll();
    }
}
