/*
 * Stand-in for the camera class of the vendored QR capture/decoding sample (not served by any
 * registry). It opens no camera and delivers no preview frames; it only keeps the surface that the
 * capture screen hands it while the driver is "open". Codes are decoded from picked images by the
 * screens themselves (BitmapLuminanceSource + zxing).
 */
package com.mining.app.zxing.camera;

import android.app.Activity;
import android.view.SurfaceHolder;

import java.io.IOException;

/** Holds the capture surface between openDriver and closeDriver. */
public final class CameraManager {

    private static CameraManager sInstance;

    private Activity mActivity;
    private SurfaceHolder mHolder;

    private CameraManager() {
    }

    /** Creates the single instance; called before the first {@link #getInstance()}. */
    public static synchronized void init() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
    }

    public static synchronized CameraManager getInstance() {
        return sInstance;
    }

    /**
     * Takes the surface of the capture screen. Fails with an IOException when the surface is
     * not ready, as a real driver would.
     */
    public synchronized void openDriver(Activity activity, SurfaceHolder holder) throws IOException {
        if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            throw new IOException("surface not ready");
        }
        mActivity = activity;
        mHolder = holder;
    }

    /** Releases the surface; safe to call when nothing is open. */
    public synchronized void closeDriver() {
        mActivity = null;
        mHolder = null;
    }
}
