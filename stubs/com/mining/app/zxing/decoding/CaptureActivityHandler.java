/*
 * Stand-in for the preview/decode handler of the vendored QR capture/decoding sample (not served
 * by any registry). Without camera frames there is no decode loop: the handler keeps the preview
 * state of its screen and resets its scanner when the preview (re)starts.
 */
package com.mining.app.zxing.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.mx.garralia.R;
import com.mx.garralia.homepage.hometop.MxQRCodeBaseActivity;

import java.util.Vector;

/** Drives the preview state of a capture screen on the main thread. */
public final class CaptureActivityHandler extends Handler {

    private enum State { PREVIEW, DONE }

    private final MxQRCodeBaseActivity mActivity;
    private State mState;

    /**
     * @param isHomeQRCode  whether the screen is the home-page scanner (kept by its viewfinder)
     * @param decodeFormats formats to look for; there are no frames to decode here
     * @param characterSet  character set of the codes; there are no frames to decode here
     */
    public CaptureActivityHandler(boolean isHomeQRCode, MxQRCodeBaseActivity activity,
            Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        mActivity = activity;
        if (activity.getViewfinder() != null) {
            activity.getViewfinder().setmIsHomeQRCode(isHomeQRCode);
        }
        restartPreview();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview && mState != State.DONE) {
            restartPreview();
        }
    }

    private void restartPreview() {
        mState = State.PREVIEW;
        mActivity.resetScanner();
    }

    /** Stops the preview; later restart messages are dropped. */
    public void quit() {
        mState = State.DONE;
        removeMessages(R.id.restart_preview);
    }
}
