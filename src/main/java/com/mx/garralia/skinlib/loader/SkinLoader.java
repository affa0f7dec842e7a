package com.mx.garralia.skinlib.loader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;

import com.mx.garralia.skinlib.listener.ILoaderListener;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.utils.SkinUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves colours, drawables and assets for the current skin. The default skin ("skin_default") is
 * the app's own resources. The night skin ("nightskin.skin") lives in the app as well: for a
 * resource named X it serves the resource of the same type named night_X when the app has one,
 * else X; for an asset "dir/name" it opens "dir/night_name" when present. The skin name is kept
 * in preferences, so the night skin comes back at the next start.
 */
public class SkinLoader {
    private static final String TAG = "SkinLoader";
    private static final String NIGHT_PREFIX = "night_";

    private static SkinLoader instance;

    private Context mContext;
    private String mSkinName = SkinUtils.SKIN_DEFAULT;
    private boolean mNight = false;
    /** Default-skin id -> id served in the night skin (the same id when there is no night_ one). */
    private final SparseIntArray mNightIds = new SparseIntArray();
    private final List<SkinChangeListener> mListeners = new ArrayList<>();

    private SkinLoader() {
    }

    public static synchronized SkinLoader getInstance() {
        if (instance == null) {
            instance = new SkinLoader();
        }
        return instance;
    }

    /**
     * Takes back the skin saved in preferences.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        String saved = SkinUtils.getCurrentSkinName(mContext);
        if (isKnownSkin(saved)) {
            select(saved);
        } else {
            select(SkinUtils.SKIN_DEFAULT);
        }
        Logger.logDebug(TAG, "init, skin=" + mSkinName);
    }

    private Context context() {
        if (mContext == null) {
            mContext = AppContext.getAppContext();
        }
        return mContext;
    }

    private static boolean isKnownSkin(String skinName) {
        return SkinUtils.SKIN_DEFAULT.equals(skinName) || SkinUtils.SKIN_NIGHT.equals(skinName);
    }

    private synchronized void select(String skinName) {
        mSkinName = skinName;
        mNight = SkinUtils.SKIN_NIGHT.equals(skinName);
        mNightIds.clear();
    }

    public String getCurrentSkinName() {
        return mSkinName;
    }

    /**
     * Switches to skinName and saves it. The listener hears onStart, then onSuccess, or onFailed
     * for a skin that does not exist. Registered SkinChangeListeners are told only by
     * notifySkinUpdate, which callers run once their transition is shown.
     */
    public void loadSkin(String skinName, ILoaderListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        if (!isKnownSkin(skinName)) {
            Logger.logError(TAG, "unknown skin: " + skinName);
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        select(skinName);
        SkinUtils.setCurrentSkinName(context(), skinName);
        Logger.logDebug(TAG, "loaded skin " + skinName);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Goes back to the default skin, saves it and tells the registered listeners.
     */
    public void restoreDefaultSkin() {
        select(SkinUtils.SKIN_DEFAULT);
        SkinUtils.setCurrentSkinName(context(), SkinUtils.SKIN_DEFAULT);
        notifySkinUpdate();
    }

    public void attach(SkinChangeListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void detach(SkinChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Tells every registered listener to apply the current skin.
     */
    public void notifySkinUpdate() {
        List<SkinChangeListener> copy;
        synchronized (mListeners) {
            copy = new ArrayList<>(mListeners);
        }
        Logger.logDebug(TAG, "notifySkinUpdate " + mSkinName + " to " + copy.size());
        for (SkinChangeListener listener : copy) {
            listener.applySkin();
        }
    }

    /**
     * The id to use for resId in the current skin.
     */
    private synchronized int resolve(int resId) {
        if (!mNight || resId == 0) {
            return resId;
        }
        int cached = mNightIds.get(resId, 0);
        if (cached != 0) {
            return cached;
        }
        int result = resId;
        Resources res = context().getResources();
        try {
            int nightId = res.getIdentifier(NIGHT_PREFIX + res.getResourceEntryName(resId),
                    res.getResourceTypeName(resId), res.getResourcePackageName(resId));
            if (nightId != 0) {
                result = nightId;
            }
        } catch (Resources.NotFoundException e) {
            Logger.logError(TAG, "no resource " + resId);
        }
        mNightIds.put(resId, result);
        return result;
    }

    public int getColor(int resId) {
        return ContextCompat.getColor(context(), resolve(resId));
    }

    public ColorStateList getColorStateList(int resId) {
        return ContextCompat.getColorStateList(context(), resolve(resId));
    }

    /**
     * Null for id 0 (no drawable given).
     */
    public Drawable getDrawable(int resId) {
        if (resId == 0) {
            return null;
        }
        return ContextCompat.getDrawable(context(), resolve(resId));
    }

    /**
     * Opens an asset of the current skin.
     */
    public InputStream openAsset(String path) throws IOException {
        if (mNight) {
            int slash = path.lastIndexOf('/');
            String nightPath = path.substring(0, slash + 1) + NIGHT_PREFIX + path.substring(slash + 1);
            try {
                return context().getAssets().open(nightPath);
            } catch (IOException e) {
                Logger.logDebug(TAG, "no night asset " + nightPath + ", default served");
            }
        }
        return context().getAssets().open(path);
    }
}
