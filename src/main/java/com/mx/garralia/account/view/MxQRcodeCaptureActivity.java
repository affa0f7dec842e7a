/*
 * Runs a camera QR scanner and then a QR login: a decoded text is decrypted into a session id,
 * verified through AccountManager, and then followed by background polling until the other side
 * agrees or rejects, after which account info is fetched and used to log in. Background runnables
 * report only through `messageHandler`, which reschedules polls or switches views on the main
 * thread. Three overlapping views (scan, confirm, error) are switched by `showView`, which also
 * sets the `isPolling` and `isCancelled` flags that decide whether late poll results still count.
 * The camera is opened on resume, once a preview surface exists, and closed on pause.
 */
package com.mx.garralia.account.view;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.homepage.hometop.MxQRCodeBaseActivity;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class MxQRcodeCaptureActivity extends MxQRCodeBaseActivity implements
        SurfaceHolder.Callback, View.OnClickListener, AccountCallbacks.AccountCallback,
        AccountCallbacks.QrLoginListener {

    /**
     * View states passed to `showView`. Each state makes one of the three views visible and hides
     * the other two.
     */
    private static final int SHOW_SCAN_VIEW = 0;
    private static final int SHOW_CONFIRM_VIEW = 1;
    private static final int SHOW_ERROR_VIEW = 2;

    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists. `surfaceCreated` sets it and `surfaceDestroyed`
     * clears it. `initPreview` opens the camera at once when it is true, and otherwise waits for
     * `surfaceCreated`.
     */
    private boolean hasSurface;
    /**
     * `initPreview` sets this and `characterSet` to null before the camera opens, so
     * `CaptureActivityHandler` is always built with null for both.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;

    private View qrScanView;
    private View qrErrorView;
    private View qrConfirmView;

    /**
     * Delay in seconds before the next poll. Each no-op or account-info failure pre-increments it,
     * so three no-ops in a row wait 1 s, 2 s and 3 s (6 s in total). Agree, reject, status failure
     * and account-info success reset it to 0.
     */
    private long retrySeconds = 0;

    /**
     * Set true when verification succeeds in `onLoginResult(int, String)`. It is cleared by the
     * scan and error views, by `onDestroy` and by a status failure or reject. While it is false,
     * no-op and account-info failures are dropped instead of rescheduled.
     */
    private boolean isPolling = false;
    /**
     * Set true when the user goes back to the scan view, so that late agree or reject results are
     * ignored. The confirm and error views clear it.
     */
    private boolean isCancelled = false;

    private static final String ACCOUNT_MGR_TAG = "MxAccount";

    /**
     * `msg.what` codes posted from the background runnables to `messageHandler`.
     */
    private static final int PARSE_BARCODE_FAIL = 303;

    private static final int FETCH_PC_STATUS_AGREE = 304;
    private static final int FETCH_PC_STATUS_FAIL = 305;
    private static final int FETCH_PC_STATUS_REJECT = 306;
    private static final int FETCH_PC_STATUS_NO_OPT = 307;

    private static final int FETCH_ACCOUNT_INFO_SUC = 308;
    private static final int FETCH_ACCOUNT_INFO_FAIL = 309;

    /**
     * Values of the `qrc_status` field in a status response. `checkPcStatus` maps 0, 1 and 2 to
     * their own messages and sends every other value to `FETCH_PC_STATUS_FAIL`.
     */
    private static final int QRC_STATUS_NO_OPT = 0;
    private static final int QRC_STATUS_REJECT = 1;
    private static final int QRC_STATUS_AGREE = 2;
    private static final int QRC_STATUS_INVALID_SSID = 3;

    /**
     * The no-argument `Handler` binds to the looper of the thread that builds the activity. That
     * is the main thread, so view changes made here run on the UI thread even though the polling
     * runs in the background.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PARSE_BARCODE_FAIL:
                    Toast.makeText(MxQRcodeCaptureActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;

                // On agreement the account-info fetch starts with no delay, and `retrySeconds` is
                // reset so its retries start again from 1 s. `msg.obj` carries the session id.
                case FETCH_PC_STATUS_AGREE:
                    if (!isCancelled) {
                        String qrcSsid = (String) msg.obj;
                        fetchAccountInfo(qrcSsid, 0);
                        logMessage("fetch pc agreement success, prepare to fetch account info...");
                        retrySeconds = 0;
                    }
                    break;

                // Not gated on `isCancelled`, so a failure shows the error view even after the
                // user has returned to the scan view.
                case FETCH_PC_STATUS_FAIL:
                    retrySeconds = 0;
                    isPolling = false;
                    showScanError();
                    logMessage("fetch pc agreement failed");
                    break;

                // Stops polling and shows the reject hint, but only while the confirm flow has not
                // been cancelled.
                case FETCH_PC_STATUS_REJECT:
                    if (!isCancelled) {
                        logMessage("fetch pc reject success, prepare to show hint...");

                        retrySeconds = 0;
                        isPolling = false;
                        String hint = getResources().getString(
                                R.string.qr_reject);
                        String info = getResources().getString(
                                R.string.qr_reject_description);
                        showErrorHint(hint, info);
                        showView(SHOW_ERROR_VIEW);
                    }
                    break;

                // The other side has not answered yet. The same session id is polled again, one
                // second later than last time, as long as polling is still active.
                case FETCH_PC_STATUS_NO_OPT:
                    if (isPolling) {
                        String qrcSsid = (String) msg.obj;
                        checkPcStatus(qrcSsid, ++retrySeconds);
                        logMessage("fetch pc agreement no operation, continue after " + retrySeconds + " seconds");
                    }
                    break;

                // `msg.obj` is the JSON response whose `result` was 1. `loginWithQr` then checks
                // `is_valid` before logging in.
                case FETCH_ACCOUNT_INFO_SUC:
                    retrySeconds = 0;
                    JSONObject jsonObj = (JSONObject) msg.obj;
                    if (jsonObj != null) {
                        loginWithQr(jsonObj);
                    } else {
                        showScanError();
                    }

                    logMessage("fetch account info received");
                    break;

                // Retries the fetch with a growing delay for as long as `isPolling` stays true.
                case FETCH_ACCOUNT_INFO_FAIL:
                    if (isPolling) {
                        String qrcSsid = (String) msg.obj;
                        fetchAccountInfo(qrcSsid, ++retrySeconds);
                        logMessage("fetch account info failed, continue after " + retrySeconds + " seconds");
                    }

                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.qr_capture);


        // The views must be found before the network check, because `showNetworkError` calls
        // `showView`, which does nothing while any of the three views is null.
        initScanView();
        initConfirmView();
        initErrorView();

        if (!NetworkUtils.isNetworkAvailable()) {
            showNetworkError();
        }
    }

    /**
     * `hasSurface` starts false, so the first `initPreview` registers a surface callback instead
     * of opening the camera.
     */
    private void initScanView() {
        qrScanView = findViewById(R.id.qr_scan);
        CameraManager.init();
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.toolbar_navigation).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
    }

    private void initConfirmView() {
        qrConfirmView = findViewById(R.id.qr_confirm);
        MxToolBar confirmToolBar = (MxToolBar) qrConfirmView.findViewById(R.id.confirm_tool_bar);
        confirmToolBar.init();
        confirmToolBar.setTitle(R.string.qr_confirm_title);
        // Going back from the confirm view uses `SHOW_SCAN_VIEW`, which also stops polling and
        // marks the flow cancelled.
        confirmToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(SHOW_SCAN_VIEW);
            }
        });

        qrConfirmView.findViewById(R.id.confirm_cancel_login).setOnClickListener(this);
        qrConfirmView.findViewById(R.id.confirm_rescan).setOnClickListener(this);
    }

    private void initErrorView() {
        qrErrorView = findViewById(R.id.qr_error);
        MxToolBar errorToolBar = (MxToolBar) qrErrorView.findViewById(R.id.error_tool_bar);
        errorToolBar.init();
        errorToolBar.setTitle(R.string.qr_error_title);
        errorToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(SHOW_SCAN_VIEW);
            }
        });

        qrErrorView.findViewById(R.id.error_rescan).setOnClickListener(this);
    }

    /**
     * Returns silently if the views are not yet found. Besides visibility, each state sets the
     * polling flags: scan restarts the preview and cancels any poll, confirm clears the cancel
     * mark without touching `isPolling`, and error stops polling.
     */
    private void showView(int state) {
        if (qrScanView == null || qrConfirmView == null || qrErrorView == null) {
            return;
        }

        switch (state) {
            case SHOW_SCAN_VIEW:
                qrScanView.setVisibility(View.VISIBLE);
                qrConfirmView.setVisibility(View.INVISIBLE);
                qrErrorView.setVisibility(View.INVISIBLE);
                // Sends a restart to the decode handler. This has no effect while the camera is
                // closed and `captureHandler` is null.
                restartPreview();

                isPolling = false;
                isCancelled = true;
                break;
            case SHOW_CONFIRM_VIEW:
                qrScanView.setVisibility(View.INVISIBLE);
                qrConfirmView.setVisibility(View.VISIBLE);
                qrErrorView.setVisibility(View.INVISIBLE);

                isCancelled = false;
                StatsReporter.report("login_scan_qr_success");

                break;
            case SHOW_ERROR_VIEW:
                qrScanView.setVisibility(View.INVISIBLE);
                qrConfirmView.setVisibility(View.INVISIBLE);
                qrErrorView.setVisibility(View.VISIBLE);

                isPolling = false;
                isCancelled = false;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the generic scan-error texts on the error view.
     */
    private void showScanError() {
        showErrorHint(getResources().getString(R.string.qr_scan_error), getResources().getString(R.string.qr_help_desc));
        showView(SHOW_ERROR_VIEW);
    }

    @Override
    public void onClick(View v) {
        // Navigation and cancel close the activity, both rescan buttons return to the scanner, and
        // the help button and the ok button toggle between the help button and the help layout.
        switch (v.getId()) {
            case R.id.toolbar_navigation:
                finish();
                break;
            case R.id.confirm_cancel_login:
                finish();
                break;
            case R.id.confirm_rescan:
                showView(SHOW_SCAN_VIEW);
                break;
            case R.id.error_rescan:
                showView(SHOW_SCAN_VIEW);
                break;
            case R.id.btn_help:
                findViewById(R.id.btn_help).setVisibility(View.INVISIBLE);
                findViewById(R.id.qr_help_layout).setVisibility(View.VISIBLE);
                break;
            case R.id.ok:
                findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
                findViewById(R.id.qr_help_layout).setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // `onPause` closed the camera, so the preview is set up again on every resume.
        initPreview();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void restartPreview() {
        if (captureHandler != null) {
            captureHandler.sendEmptyMessage(R.id.restart_preview);
        }
    }

    /**
     * When the surface already exists the camera opens immediately. Otherwise `this` is registered
     * as the holder callback and `surfaceCreated` opens it later.
     */
    private void initPreview() {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            openCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
    }

    /**
     * The handler is quit and nulled before the driver closes, so that `openCamera` builds a fresh
     * handler on the next resume.
     */
    private void closeCamera() {
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.getInstance().closeDriver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        // Clearing `isPolling` makes any poll result that still arrives stop instead of scheduling
        // another one.
        inactivityTimer.shutdown();
        isPolling = false;
        super.onDestroy();
    }

    @Override
    public void handleDecode(Result result, Bitmap arg1) {
        // Called with each decoded barcode. The inactivity timer is reset before the text is
        // handled.
        inactivityTimer.onActivity();
        handleQrText(result.getText(), arg1);
    }

    /**
     * Empty text only shows a toast. Otherwise the text after the first `data=` is decrypted with
     * the `AccountManager` key and parsed as JSON into a `QrInfo`. For example, a text that
     * contains `.com` and ends in `data=XYZ` gives isBeta false and the payload `XYZ`.
     */
    private void handleQrText(String textQr, Bitmap arg1) {
        if (TextUtils.isEmpty(textQr)) {
            Toast.makeText(MxQRcodeCaptureActivity.this,
                    getString(R.string.qr_scan_fail), Toast.LENGTH_SHORT)
                    .show();
        } else {
            textQr = textQr.trim();

            // only codes containing ".com" are treated as non-beta
            boolean isBeta = true;
            {
                if (!TextUtils.isEmpty(textQr)) {
                    if (textQr.contains(".com")) {
                        isBeta = false;
                    } else {
                        isBeta = true;
                    }
                }
            }

            // Everything after the first `data=` to the end of the text is taken as the payload,
            // including any later parameters.
            int index = textQr.indexOf("data=");
            if (index != -1) {
                String dataTxt = textQr.substring(index + "data=".length());
                try {
                    String json = CryptoUtils
                            .decrypt(dataTxt, AccountManager.getInstance().getDecryptKey());
                    JSONObject jsonObject = new JSONObject(json);
                    QrInfo qrInfo = parseQrInfo(jsonObject);
                    handleQrInfo(qrInfo, isBeta);
                } catch (Exception e) {
                    logMessage("invalid data = " + dataTxt);
                    showScanError();
                }
            } else {
                showScanError();
            }
        }
    }

    /**
     * Only `result` 1, message `ok` and type `qrc` lead to verification. Any other values return
     * without changing the view. `this` is registered as the QR login listener first, so that the
     * outcome arrives in `onLoginResult(int, String)`.
     */
    private void handleQrInfo(QrInfo qrInfo, boolean beta) {
        if (qrInfo != null) {
            if (qrInfo.result == 1 && "ok".equals(qrInfo.message)
                    && "qrc".equals(qrInfo.msgType)) {
                AccountManager.getInstance().setQrLoginListener(this);
                AccountManager.getInstance().verifyQrCode(qrInfo.ssid, beta);
            }
        } else {
            Toast.makeText(MxQRcodeCaptureActivity.this, "tryToVerifyQrCode failed cause qrInfo is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs in only when both `result` and `is_valid` are 1. A missing key throws and shows the
     * scan error. `this` is registered as the account callback before the login, so the outcome
     * reaches `onLoginResult(int)` and `onLoginError`.
     */
    private void loginWithQr(JSONObject jsonObj) {
        if (jsonObj != null) {
            try {
                int result = jsonObj.getInt("result");
                if (result == 1 && jsonObj.getInt("is_valid") == 1) {
                    AccountManager.getInstance().setAccountCallback(this);
                    AccountManager.getInstance().loginWithQrInfo(jsonObj.toString());
                } else {
                    showScanError();
                }
            } catch (Exception e) {
                showScanError();
                logMessage("tryToLoginWithQr failed cause json Exception");
            }
        }
    }

    private void logMessage(String message) {
        Logger.logDebug(ACCOUNT_MGR_TAG, message);
    }

    /**
     * All four keys are required. If any one of them is missing, the partly filled object is
     * discarded and null is returned.
     */
    private QrInfo parseQrInfo(JSONObject jsonObject) {
        QrInfo qrInfo = null;

        if (jsonObject != null) {
            try {
                qrInfo = new QrInfo();
                qrInfo.ssid = jsonObject.getString("qrc_ssid");
                qrInfo.result = jsonObject.getInt("result");
                qrInfo.msgType = jsonObject.getString("msg_type");
                qrInfo.message = jsonObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                qrInfo = null;
            }
        }

        return qrInfo;
    }

    /**
     * If the driver fails to open, no decode handler is created, so no decoding takes place until
     * a later resume succeeds. An existing handler is kept rather than replaced.
     */
    private void openCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(this, surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(false, this, decodeFormats,
                    characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The guard keeps the camera from being opened twice if the callback repeats while the
        // surface is alive.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        hasSurface = false;
    }

    /**
     * Returns null while the camera is closed.
     */
    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * Result of QR verification. On 0, `data` is the session id: polling is enabled before the
     * first status check, which runs at once (delay 0), and the confirm view is shown. Error codes
     * 69, 70 and 1001 choose the expired, used-by-other and network texts; any other code keeps
     * the generic scan error.
     */
    @Override
    public void onLoginResult(int result, String data) {
        if (result == 0) {
            isPolling = true;
            checkPcStatus(data, 0);
            showView(SHOW_CONFIRM_VIEW);
        } else {
            String hint = getResources().getString(
                    R.string.qr_scan_error);
            String info = getResources().getString(
                    R.string.qr_help_desc);

            if (69 == result) {
                hint = getResources().getString(R.string.qr_error_expired_hint);
                info = getResources().getString(R.string.qr_error_expired_details);
            } else if (70 == result) {
                hint = getResources().getString(R.string.qr_error_used_by_other_hint);
                info = getResources().getString(R.string.qr_error_used_by_other_details);
            } else if (1001 == result) {
                hint = getResources().getString(R.string.qr_network_error_hint);
                info = getResources().getString(R.string.qr_network_error_details);
            }

            showErrorHint(hint, info);
            showView(SHOW_ERROR_VIEW);
        }
    }

    @Override
    public void onLoginProgress(int isLoggedIn) {

    }

    /**
     * Any non-zero login error falls back to the generic scan error.
     */
    @Override
    public void onLoginError(int result) {
        if (result != 0) {
            showScanError();
        }
    }

    /**
     * Fields filled from the decrypted QR JSON. The defaults are overwritten by `parseQrInfo`,
     * except `isValid`.
     */
    private static class QrInfo {
        String ssid = "";
        int result = 1;
        String msgType = "";
        String message = "";
        boolean isValid = true;
    }

    /**
     * Only sets the texts. Callers follow it with `showView(SHOW_ERROR_VIEW)` to make them
     * visible.
     */
    private void showErrorHint(String hint, String desc) {
        if (qrErrorView != null) {
            TextView txtHint = (TextView) qrErrorView.findViewById(R.id.qr_error_hint);
            TextView txtDesc = (TextView) qrErrorView.findViewById(R.id.qr_error_desc);

            txtHint.setText(hint);
            txtDesc.setText(desc);
        }
    }

    private void showNetworkError() {
        showErrorHint(getResources().getString(R.string.qr_network_error_hint), getResources().getString(R.string.qr_network_error_details));
        showView(SHOW_ERROR_VIEW);
    }

    /**
     * When offline, the error view is shown and nothing is scheduled. Otherwise the fetch runs on
     * the background executor after `delay` seconds (a delay of 3 waits 3000 ms). The session id
     * goes back in every failure message so the handler can retry with it, and a null response
     * also ends up as a failure through the caught exception.
     */
    private void fetchAccountInfo(final String data, final long delay) {
        if (!NetworkUtils.isNetworkAvailable()) {
            showNetworkError();
            return;
        }

        BackgroundExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = AccountManager.getInstance().fetchQrAccountInfo(data);
                    int result = jsonObj.getInt("result");
                    Message msg = Message.obtain();
                    if (result == 1) {
                        msg.what = FETCH_ACCOUNT_INFO_SUC;
                        msg.obj = jsonObj;
                    } else {
                        msg.what = FETCH_ACCOUNT_INFO_FAIL;
                        msg.obj = data;
                    }

                    messageHandler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = FETCH_ACCOUNT_INFO_FAIL;
                    msg.obj = data;
                    messageHandler.sendMessage(msg);
                }
            }
        }, 1000 * delay);
    }

    /**
     * Same scheduling as `fetchAccountInfo`. `msg.obj` is always the session id, so that the agree
     * and no-op branches can continue with it.
     */
    private void checkPcStatus(final String data, final long delay) {
        if (!NetworkUtils.isNetworkAvailable()) {
            showNetworkError();
            return;
        }

        BackgroundExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = AccountManager.getInstance().fetchPcStatus(data);
                    if (jsonObj == null) {
                        isPolling = false;
                        showScanError();
                    } else {
                        int result = jsonObj.getInt("result");
                        Message msg = Message.obtain();
                        msg.obj = data;
                        if (result == 1) {
                            // `qrc_status` is read only when `result` is 1. Any other `result` is
                            // a failure.
                            int qrc_status = jsonObj.getInt("qrc_status");
                            if (QRC_STATUS_AGREE == qrc_status) {
                                msg.what = FETCH_PC_STATUS_AGREE;
                            } else if (QRC_STATUS_REJECT == qrc_status) {
                                msg.what = FETCH_PC_STATUS_REJECT;
                            } else if (QRC_STATUS_NO_OPT == qrc_status) {
                                msg.what = FETCH_PC_STATUS_NO_OPT;
                            } else {
                                msg.what = FETCH_PC_STATUS_FAIL;
                            }
                        } else {
                            msg.what = FETCH_PC_STATUS_FAIL;
                        }

                        messageHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = FETCH_PC_STATUS_FAIL;
                    msg.obj = data;
                    messageHandler.sendMessage(msg);
                }
            }
        }, 1000 * delay);
    }

    /**
     * Result of the login started in `loginWithQr`. On success the activity finishes with result
     * code 100. Non-zero results get no handling here.
     */
    @Override
    public void onLoginResult(int result) {
        if (0 == result) {
            setResult(100);
            finish();
        }
    }

    @Override
    public ViewfinderView getViewfinder() {
        return viewfinderView;
    }

    /**
     * Redraws the viewfinder overlay.
     */
    @Override
    public void resetScanner() {
        viewfinderView.drawViewfinder();
    }
}
