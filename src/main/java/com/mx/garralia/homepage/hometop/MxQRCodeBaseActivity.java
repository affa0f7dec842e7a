package com.mx.garralia.homepage.hometop;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.zxing.Result;
import com.mining.app.zxing.view.ViewfinderView;
import com.mx.garralia.core.MxActivity;

/**
 * Base of the screens that scan QR codes with the camera. The camera and decoding classes call
 * back through these members: the handler that drives the preview, the viewfinder drawn over it
 * and the decoded result. The screen stays on while the camera surface is shown.
 */
public abstract class MxQRCodeBaseActivity extends MxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MxActivity.onResume clears the flag when the wakelock setting is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** A code was decoded from the preview; barcode is the frame it was found in. */
    public abstract void handleDecode(Result result, Bitmap barcode);

    public abstract ViewfinderView getViewfinder();

    /** The handler of the preview and decode loop; null while the camera is closed. */
    @Override
    public abstract Handler getHandler();

    /** The preview (re)starts: the scan frame is drawn afresh. */
    public void resetScanner() {
        drawViewfinder();
    }

    /** Redraws the viewfinder over the preview. */
    public void drawViewfinder() {
        ViewfinderView viewfinder = getViewfinder();
        if (viewfinder != null) {
            viewfinder.drawViewfinder();
        }
    }
}
