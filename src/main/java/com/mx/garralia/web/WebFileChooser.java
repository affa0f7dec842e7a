package com.mx.garralia.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.mx.garralia.R;
import com.mx.brisarex.utils.Logger;

/**
 * The file chooser of pages (input type=file): starts the picker from the browser fragment and
 * hands the picked files back to the page when the result comes.
 */
public class WebFileChooser {
    private static final String LOGTAG = "WebFileChooser";
    public static final int REQUEST_CODE_FILE_CHOOSER = 0x4d46;

    private static WebFileChooser sInstance;

    private Activity mActivity;
    private ValueCallback<Uri[]> mCallback;

    public static synchronized WebFileChooser getInstance() {
        if (sInstance == null) {
            sInstance = new WebFileChooser();
        }
        return sInstance;
    }

    private WebFileChooser() {
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public boolean isCallbackEmpty() {
        return mCallback == null;
    }

    /**
     * Starts the picker for the page's accepted types; a page still waiting for an earlier pick
     * gets nothing for it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showFileChooser(Fragment fragment, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        if (mCallback != null) {
            mCallback.onReceiveValue(null);
        }
        mCallback = callback;
        Intent intent = params != null ? params.createIntent() : null;
        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        Activity activity = mActivity != null ? mActivity : fragment.getActivity();
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.web_choose_upload));
        try {
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivityForResult(chooser, REQUEST_CODE_FILE_CHOOSER);
            } else {
                activity.startActivityForResult(chooser, REQUEST_CODE_FILE_CHOOSER);
            }
        } catch (ActivityNotFoundException e) {
            Logger.logWarn(LOGTAG, "no file picker: " + e);
            mCallback.onReceiveValue(null);
            mCallback = null;
        }
    }

    /**
     * The picker's result, handed to the waiting page.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int resultCode, Intent data) {
        if (mCallback == null) {
            return;
        }
        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        mCallback.onReceiveValue(result);
        mCallback = null;
    }
}
