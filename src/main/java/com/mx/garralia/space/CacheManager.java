package com.mx.garralia.space;

import android.preference.PreferenceManager;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cached storage figures of the signed-in user ({@link SpaceInfoStore}): computed on a worker
 * thread from the user's note folder and the note images, then stored and posted as a
 * {@link SpaceFetchDoneEvent}. Syncs and imports change the figures: clear forgets them, refresh
 * computes them again.
 */
public class CacheManager {
    private static final String LOG_TAG = "CacheManager";

    /** Server configuration key (UpdateManager) holding the user's space in bytes. */
    public static final String PREF_SPACE_TOTAL = "note_space_total";
    private static final long DEFAULT_SPACE_TOTAL = 1024L * 1024 * 1024;

    private static CacheManager instance;

    private ExecutorService mExecutor;

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private synchronized ExecutorService executor() {
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        return mExecutor;
    }

    /** Computes the figures in the background, stores them and posts a SpaceFetchDoneEvent. */
    public void fetchSpaceInfo() {
        executor().execute(new Runnable() {
            @Override
            public void run() {
                SpaceInfo info = computeSpaceInfo();
                SpaceInfoStore.saveSpaceInfo(info);
                MxBusProvider.getInstance().post(new SpaceFetchDoneEvent(info));
            }
        });
    }

    /** Forgets the stored figures and computes them again. */
    public void refresh() {
        SpaceInfoStore.clear();
        fetchSpaceInfo();
    }

    /** Forgets the stored figures; the next reader fetches them. */
    public void clear() {
        SpaceInfoStore.clear();
    }

    /** Stops the worker thread (app shutdown). */
    public synchronized void release() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    private SpaceInfo computeSpaceInfo() {
        try {
            String uid = AccountManager.getInstance().getUserId();
            long used = folderSize(new File(NoteContentManager.getInstance().getNoteDir(uid)))
                    + folderSize(new File(NoteImageManager.getInstance().getNoteImageDir()));
            long total = DEFAULT_SPACE_TOTAL;
            String configured = PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext())
                    .getString(PREF_SPACE_TOTAL, null);
            if (configured != null) {
                total = Long.parseLong(configured.trim());
            }
            return new SpaceInfo(used, total, SpaceInfo.STATE_OK);
        } catch (RuntimeException e) {
            Logger.logError(LOG_TAG, "computeSpaceInfo: " + e.getMessage());
            return new SpaceInfo(0, 0, SpaceInfo.STATE_INVALID);
        }
    }

    private static long folderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? folderSize(f) : f.length();
            }
        }
        return size;
    }
}
