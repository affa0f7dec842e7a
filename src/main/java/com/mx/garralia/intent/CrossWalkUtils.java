/*
 * Locates the Crosswalk native library in the app's private data directory, decides whether
 * Crosswalk may be used on this device, and searches a view tree for the first TextureView or
 * SurfaceView. getLibraryDir feeds both getLibraryPath, used by isLibraryAvailable, and
 * initXWalkCore, which hands the directory to XWalkCoreWrapper. The two find methods share the
 * same breadth-first search over nested ViewGroups and differ only in the view type they match.
 */
package com.mx.garralia.intent;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import com.mx.brisarex.DebugTool;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;

import java.util.LinkedList;
import java.util.List;

import org.xwalk.core.XWalkCoreWrapper;
import org.xwalk.core.XWalkPreferences;

public class CrossWalkUtils
{
    public static final String LOG_TAG = "CrossWalkUtils";

    /**
     * Builds the path from the package name, e.g. package "a.b" gives
     * "/data/data/a.b/app_xwalkcore/".
     */
    public static String getLibraryDir(Context context)
    {
        return "/data/data/" + context.getPackageName() + "/app_xwalkcore/";
    }

    public static String getLibraryPath(Context context)
    {
        return getLibraryDir(context) + "libxwalkcore.so";
    }

    public static boolean isLibraryAvailable(Context context)
    {
        // An x86 ABI counts as unavailable even when the library file is present.
        if (Build.CPU_ABI.equals("x86"))
            return false;
        else {
            return FileUtils.fileExists(getLibraryPath(context));
        }
    }

    public static boolean isXWalkSupported()
    {
        // With debugging on, every SDK level passes; otherwise only levels 16 to 20 inclusive do.
        if (!DebugTool.isDebugEnabled())
        {
            if (Build.VERSION.SDK_INT <= 15 || Build.VERSION.SDK_INT > 20) {
                return false;
            }
        }
        return true;
    }

    public static boolean initXWalkCore(Context context) {
        XWalkCoreWrapper.setLibraryDir(getLibraryDir(context));

        // the preference is read but not acted on
        if (!XWalkPreferences.getBooleanValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW)) {
        }

        // Returns true on every call, so the result never reports a failure.
        return true;
    }


    /**
     * Uses the LinkedList as a FIFO queue, so views closer to the root are found first. For a root
     * whose child is a FrameLayout holding a TextureView, the root's children are scanned, the
     * FrameLayout is queued, and the TextureView is returned on the second pass. Returns null when
     * the tree has none.
     */
    public static TextureView findTextureView(ViewGroup presentationViewGroup) {
        int childCount = presentationViewGroup.getChildCount();
        List<ViewGroup> list = new LinkedList();
        list.add(presentationViewGroup);
        TextureView textureView = null;
        while (list.size() > 0) {
            ViewGroup remove = list.remove(0);
            for (int i = 0; i < remove.getChildCount(); i++) {
                String tagName = remove.getChildAt(i).getClass().getName();
                Logger.logDebug(LOG_TAG, "getTextureView:" + tagName);

                if (remove.getChildAt(i) instanceof TextureView) {
                    textureView = (TextureView) remove.getChildAt(i);
                    // childCount is the root's child count, not that of the group being scanned.
                    Logger.logDebug(LOG_TAG, childCount + " " + tagName);
                    // Stops scanning the current group; the check below then returns before any
                    // queued group is visited.
                    break;
                } else if (remove.getChildAt(i) instanceof ViewGroup) {
                    list.add((ViewGroup) remove.getChildAt(i));
                }
            }
            if (textureView != null) {
                return textureView;
            }
        }
        return textureView;
    }

    /**
     * Same breadth-first search as findTextureView, matching SurfaceView instead.
     */
    public static SurfaceView findSurfaceView(ViewGroup presentationViewGroup) {
        int childCount = presentationViewGroup.getChildCount();
        List<ViewGroup> list = new LinkedList();
        list.add(presentationViewGroup);
        SurfaceView surfaceView = null;
        while (list.size() > 0) {
            ViewGroup remove = list.remove(0);
            for (int i = 0; i < remove.getChildCount(); i++) {
                String tagName = remove.getChildAt(i).getClass().getName();
                Logger.logDebug(LOG_TAG, "getSurfaceView:" + tagName);

                if (remove.getChildAt(i) instanceof SurfaceView) {
                    surfaceView = (SurfaceView) remove.getChildAt(i);
                    Logger.logDebug(LOG_TAG, childCount + " " + tagName);
                    break;
                } else if (remove.getChildAt(i) instanceof ViewGroup) {
                    list.add((ViewGroup) remove.getChildAt(i));
                }
            }
            if (surfaceView != null) {
                return surfaceView;
            }
        }
        return surfaceView;
    }
}
