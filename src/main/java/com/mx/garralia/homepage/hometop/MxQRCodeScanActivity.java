/*
 * Scans QR codes either live from the rear camera or from an image picked from the gallery, then
 * acts on the decoded text. On the camera path, onResume either starts the camera at once, when
 * the surface still exists, or waits for surfaceCreated. initCamera then opens the CameraManager
 * driver and creates a CaptureActivityHandler, which reports hits through handleDecode, and
 * onPause quits that handler and closes the driver. On the image path, the picker result is turned
 * into a file path and decodeImage is posted to resultHandler while a progress dialog shows; the
 * outcome comes back as a message to the same handler. Both paths end in showScanResult, which
 * opens links, dials tel: numbers or shows plain text in an info panel whose dismissal restarts
 * the preview.
 */
package com.mx.garralia.homepage.hometop;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.BitmapLuminanceSource;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.view.ViewfinderView;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.intent.CameraUtils;
import com.mx.garralia.intent.StatusBarHelper;
import com.mx.garralia.widget.MxProgressDialog;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 扫描QR Code 界面
 */
public class MxQRCodeScanActivity extends MxQRCodeBaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
    /**
     * scan logger
     */
    private static final String LOG = "qrcode";
    /**
     * Matches the image picker's result in onActivityResult; no other request code is handled.
     */
    private static final int REQUEST_CODE = 100;
    // 解析二维码结果UI提示
    private static final int PARSE_BARCODE_FAIL = 0x12f;
    private static final int PARSE_BARCODE_SUC = 0x12c;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume reads it to decide between
     * starting the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Neither this nor characterSet is given a non-null value in this class, so
     * CaptureActivityHandler is always built with null formats and a null charset.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MxProgressDialog progressDialog;
    private String photoPath;
    /**
     * Holds the sampled bitmap from the last decodeImage call, which is handed to showScanResult
     * on success.
     */
    private Bitmap scanBitmap;
    /**
     * Built without a looper argument, so it binds to the thread that creates the activity; the
     * posted decode and its result messages both run on that thread.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is created in onActivityResult before anything is posted here, so it
            // exists by the time a message arrives.
            progressDialog.dismiss();
            switch (msg.what) {
                case PARSE_BARCODE_SUC:
                    showScanResult((String) msg.obj, scanBitmap);
                    break;
                case PARSE_BARCODE_FAIL:
                    Toast.makeText(MxQRCodeScanActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                default:
            }
        }

    };
    private RelativeLayout qrInfoLayout;
    private ViewfinderView viewfinder;
    private CaptureActivityHandler captureHandler;
    private TextView qrInfoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fullscreen is set before setContentView so the layout is built without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.qr_scan);

        // Must run before the CameraManager.getInstance calls in initCamera and onPause.
        CameraManager.init();// 初始化 CameraManager
        viewfinder = findViewById(R.id.viewfinder_view);
        viewfinder.setmIsHomeQRCode(true);
        qrInfoLayout = findViewById(R.id.qr_info);

        Button btnBack = findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        Button btnImageScan = findViewById(R.id.button_function);
        btnImageScan.setOnClickListener(this);
        Button btnShare = findViewById(R.id.qr_share);
        btnShare.setOnClickListener(this);
        Button btnCopy = findViewById(R.id.qr_copy);
        btnCopy.setOnClickListener(this);
        Button btnCancel = findViewById(R.id.qr_cancel);
        btnCancel.setOnClickListener(this);
        qrInfoText = qrInfoLayout.findViewById(R.id.qr_info_text);
        // Lets long decoded text scroll inside the fixed info panel.
        qrInfoText.setMovementMethod(new ScrollingMovementMethod());

        // Only warns the user; the activity stays open and initCamera will simply fail quietly if
        // no camera opens.
        if (!CameraUtils.hasBackCamera()) {
            Toast.makeText(getApplicationContext(), R.string.qr_scan_toast_no_rear_camera, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_function:
                // The chooser result returns to onActivityResult under REQUEST_CODE.
                Intent innerIntent = new Intent(Intent.ACTION_PICK);
                innerIntent.setType("image/*");
                Intent wrapperIntent = Intent.createChooser(innerIntent, getString(R.string.qr_image));
                this.startActivityForResult(wrapperIntent, REQUEST_CODE);
                break;
            case R.id.qr_share:
                // Share and copy both act on whatever text the info panel currently holds.
                Browser.sendString(this, qrInfoText.getText().toString());
                break;
            case R.id.qr_copy:
                BitmapUtils.copyToClipboard(this, qrInfoText.getText());
                Toast.makeText(this, R.string.download_copy_success, Toast.LENGTH_SHORT).show();
                break;
            case R.id.qr_cancel:
                hideQrInfo();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick skips everything, so no dialog is shown and nothing is decoded.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE:
                    ContentResolver resolver = getContentResolver();
                    Uri uri = intent.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = resolver.query(uri, proj, null, null, null);
                    // moveToFirst is false on an empty cursor; photoPath then keeps whatever it
                    // held before this pick.
                    if (cursor != null && cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        photoPath = cursor.getString(column_index);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    Logger.logDebug(LOG, "photo path=" + photoPath);

                    // Not cancelable, so the dialog stays up until resultHandler dismisses it.
                    progressDialog = new MxProgressDialog(MxQRCodeScanActivity.this);
                    progressDialog.setLoadingText(getString(R.string.qr_scaning));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Posting instead of decoding inline lets onActivityResult return first, so
                    // the dialog can be shown before the decode takes the thread.
                    resultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null result, whether from an empty path, an unreadable file or no
                            // code found, becomes the failure toast.
                            Result result = decodeImage(photoPath);
                            if (result != null) {
                                Message m = resultHandler.obtainMessage();
                                m.what = PARSE_BARCODE_SUC;
                                m.obj = result.getText();
                                resultHandler.sendMessage(m);
                            } else {
                                Message m = resultHandler.obtainMessage();
                                m.what = PARSE_BARCODE_FAIL;
                                m.obj = getString(R.string.qr_scan_fail);
                                resultHandler.sendMessage(m);
                            }
                        }

                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns null for an empty path, a file BitmapFactory cannot decode, or an image with no
     * readable QR code; as a side effect it leaves scanBitmap set to the sampled image.
     */
    public Result decodeImage(String photo_path) {
        Result result = null;
        if (TextUtils.isEmpty(photo_path)) {
            return result;
        }

        Hashtable<DecodeHintType, String> hints = new Hashtable<>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); // 设置二维码内容的编码

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are loaded,
        // so this first decodeFile returns null.
        options.inJustDecodeBounds = true; // 先获取原大小
        scanBitmap = BitmapFactory.decodeFile(photo_path, options);
        options.inJustDecodeBounds = false; // 获取新的大小
        // Scales the height down to roughly 200 px, for example a 1000 px tall photo gives 5, and
        // the decoder may round that down to a power of two; anything under 200 px gives 0, which
        // is clamped to 1 below.
        int sampleSize = (int) (options.outHeight / (float) 200);

        if (sampleSize <= 0) {
            sampleSize = 1;
        }

        options.inSampleSize = sampleSize;
        scanBitmap = BitmapFactory.decodeFile(photo_path, options);
        if (scanBitmap == null) {
            return result;
        }

        // Luminance source to HybridBinarizer to QRCodeReader, so only the QR format is tried on a
        // picked image.
        BitmapLuminanceSource source = new BitmapLuminanceSource(scanBitmap);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        // Each ZXing failure is printed and leaves result null, so the caller sees it as a failed
        // scan.
        try {
            result = reader.decode(bitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusBarHelper.setStatusBarColor(this, Color.BLACK, false);
        getWindow().getDecorView().setSystemUiVisibility(~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SurfaceView surfaceView = findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore surfaceCreated() won't be called, so init the
            // camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the field matters because initCamera only creates a handler when it is null, so
        // the next resume gets a fresh one.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.getInstance().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // The timer is created once in onCreate and shut down only here.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * 扫描二维码成功后提供的回调接口
     */
    @Override
    public void handleDecode(Result obj, Bitmap barcode) {
        // Each live hit resets the inactivity timer before the result is routed.
        inactivityTimer.onActivity();
        showScanResult(obj.getText(), barcode);
    }

    private void showScanResult(final String resultString, Bitmap barcode) {
        if (TextUtils.isEmpty(resultString)) {
            Toast.makeText(MxQRCodeScanActivity.this, getString(R.string.qr_scan_fail), Toast.LENGTH_SHORT).show();
        } else {
            Logger.logDebug(LOG, "result=" + resultString);
            String result = resultString.trim();
            if (StringUtils.URL_PATTERN.matcher(result).matches() ||
                    (result.length() >= 20 && result.substring(0, 20).contains("://"))) {
                BitmapUtils.openUrl(result, MxBrowserActivity.class);
                finish();
            } else if (result.startsWith("tel:")) {
                Intent intentDial = new Intent(Intent.ACTION_DIAL);
                intentDial.setData(Uri.parse(result));
                try {
                    startActivity(intentDial);
                } catch (Exception ex) {
                    Logger.logInfo(LOG, "" + ex.getMessage(), ex);
                }
                finish();
            } else {
                // The activity stays open here; the preview is restarted only when the panel is
                // hidden.
                showQrInfo(result);
            }
        }
    }

    private void showQrInfo(String content) {
        qrInfoText.setText(content);
        qrInfoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // While the panel is shown, any key, not only back, hides it and is consumed.
        if (qrInfoLayout.getVisibility() == View.VISIBLE) {
            hideQrInfo();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * Sending restart_preview resumes live scanning; when the camera never opened there is no
     * handler and only the panel is hidden.
     */
    private void hideQrInfo() {
        qrInfoLayout.setVisibility(View.GONE);
        if (captureHandler != null) {
            captureHandler.sendEmptyMessage(R.id.restart_preview);
        }
    }

    /**
     * Any IOException or RuntimeException from opening the driver returns quietly, leaving
     * captureHandler null, so no scanning happens and getHandler returns null.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(this, surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;

        }
        // Created at most once per resume, because onPause sets it back to null.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(true, this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume then waits for surfaceCreated again instead of calling initCamera
        // directly.
        hasSurface = false;
    }

    @Override
    public ViewfinderView getViewfinder() {
        return viewfinder;
    }

    @Override
    public Handler getHandler() {
        // May be null before the camera opens, after a failed open, or after onPause.
        return captureHandler;
    }

    @Override
    public void drawViewfinder() {
        viewfinder.drawViewfinder();
    }

}
