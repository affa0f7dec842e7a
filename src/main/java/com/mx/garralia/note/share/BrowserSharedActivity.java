/*
 * Receives content that another app shares into this one and routes it once the user is known to
 * be signed in. onCreate parses the incoming Intent into a SharedContent. With auto-login it
 * passes that to handleShare; without it, it opens the account screen and closes. handleShare
 * sends an extracted URL straight to the browser and raises a confirmation dialog for anything
 * else, and subclasses can replace that choice. SharedContent is Serializable so it can travel in
 * a Bundle, and it classifies a share as a URL, plain text or an image.
 */
package com.mx.garralia.note.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.image.cache.ImageCacheUtils;
import com.mx.brisarex.dataurl.DataUrl;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class BrowserSharedActivity extends MxActivity {
    public static final String LOG_TAG = "NoteSharedActivity";
    /**
     * Values for SharedContent.shareType, which isUrl and isImage compare against; a share not
     * detected as a URL or an image is SHARE_TYPE_NOT_URL.
     */
    public static final int SHARE_TYPE_URL = 1;
    public static final int SHARE_TYPE_NOT_URL = 2;
    public static final int SHARE_TYPE_IMAGE = 3;

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        SharedContent shared = new SharedContent(getIntent());
        // Without auto-login the parsed content is not passed to the account screen and this
        // activity finishes at once, so the share is dropped and must be made again after signing
        // in.
        final boolean hasAutoLogin = AccountManager.getInstance().hasAutoLogin();
        if (hasAutoLogin) {
            handleShare(shared);
        } else {
            openAccount();
            finish();
        }
    }


    /**
     * 根据是否分享的是Url，决定是要直接打开新页面还是弹出对话框
     */
    protected void handleShare(SharedContent shared) {
        {
            // Only a URL extracted from the shared text counts here; plain text and images both
            // get the confirmation dialog, and dismissing it finishes this activity.
            if (!shared.isUrl()) {
                showConfirmDialog(this);
            } else{
                BrowserNavigator.startShareBrowser(shared.getUrl(), this);
                finish();
            }
        }
    }

    void showConfirmDialog(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The tag is built from this activity's component name, so a dialog the fragment manager
        // already holds, such as one restored after rotation, is reused instead of a second one
        // being stacked on top.
        Fragment f = fragmentManager.findFragmentByTag("" + getComponentName());
        if (f == null) {
            ShareConfirmFragment mshareFragment = new ShareConfirmFragment();
            mshareFragment.setArguments(new Bundle());
            mshareFragment.show(activity.getSupportFragmentManager(),
                    "" + getComponentName());
        }
    }

    private void openAccount() {
        Intent accountIntent = new Intent(this, AccountActivity.class);
        startActivity(accountIntent);
    }


    /**
     * Parsed view of a share Intent. CollectShareFragment reads an instance back from its
     * arguments under the key "share", so any field added here must be serializable too.
     */
    public static class SharedContent implements Serializable {
        String url;
        String title;
        int shareType;
        String text;
        SharedContent(Intent data) {
            parseIntent(data);
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }


        /**
         * Order matters: the text and title decide between a URL share and a plain-text share
         * first, and the image branch below then overrides url and shareType only when no title
         * was derived from the text.
         */
        private void parseIntent(Intent data) {
            String shareText = data.getStringExtra(Intent.EXTRA_TEXT);
            String shareTitle = data.getStringExtra(Intent.EXTRA_TITLE);
            String type = data.getType();
            boolean isImage = type.startsWith("image/");
            String shareUrl = null;
            text=shareText;
            if (!TextUtils.isEmpty(shareText)) {
                shareUrl = DataUrl.extractUrl(shareText);
                if (shareTitle == null && shareUrl != null) {
                    // When the text holds more than the URL, the part before the URL becomes the
                    // title: for the text "Look at this " followed by a URL U that extractUrl
                    // returns, the title is "Look at this ". A text that is exactly the URL leaves
                    // title null at this point.
                    if (shareText.length() > shareUrl.length()) {
                        shareTitle = shareText.substring(0, shareText.indexOf(shareUrl));
                        title = shareTitle;
                    }
                }
            }
            if (shareUrl != null) {
                shareType = SHARE_TYPE_URL;
                url = shareUrl;
            } else {
                shareType = SHARE_TYPE_NOT_URL;
                url = shareText;
            }
            // An image type wins only when no title came from the text, so a share that carries
            // both leading text with a URL and an image is kept as a URL share. The stream is
            // looked up first as a Uri extra, then as a plain string extra.
            if (isImage && title == null) {
                Uri uri = data.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    url = uri.toString();
                } else {
                    String fileName = data.getExtras().getString(Intent.EXTRA_STREAM);
                    url = fileName;
                    if (!url.contains("://")) {
                        url = "file://" + fileName;
                    }
                }
                shareType = SHARE_TYPE_IMAGE;
            }

            // title is reset to the Intent's own title, which equals the value derived above when
            // one was derived. If it is still null and a URL was found, the text before the URL is
            // used.
            title = shareTitle;

            if (title == null && shareUrl != null) {
                title = shareText.substring(0, shareText.indexOf(shareUrl));
            }

            Logger.logError(LOG_TAG, "share=" + toString());
        }

        public String saveImageFile(Activity activity, Uri uri) {
            String filename = null;
            File target = ImageCacheUtils.createImageFile(activity);
            if (target != null) {
                String path = "file://" + target.getAbsolutePath();
                if (uri != null) {
                    try {
                        ImageUtils.saveAsPng(target, MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri));
                        filename = path;
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }
            }
            return filename;
        }

        public boolean isUrl() {
            return shareType == SHARE_TYPE_URL;
        }

        @Override
        public String toString() {
            return "," + "url=" + url + "," + "title=" + title + "," + "type=" + shareType + "," + "isUrl=" + isUrl() + "," + "isImage=" + isImage() + "text=" + text;
        }

        public boolean isImage() {
            return shareType == SHARE_TYPE_IMAGE;
        }
    }
}
