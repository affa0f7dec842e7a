/*
 * Serves a few bundled images to a WebView: a request URL containing a known marker substring is
 * answered with a response streaming the matching asset opened through SkinLoader. It also
 * switches a WebView to a software layer on SDK levels below Jelly Bean.
 */
package com.mx.garralia.intent;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.Logger;

import java.io.InputStream;

public class WebViewUtils {
    public static final String LOG_TAG = "WebViewUtils";
    public static final String ASSET_IMAGE_NEWS_DEFAULT_ICON = "images/news_default_img_icon.png";
    public static final String ASSET_IMAGE_NOTE_LOCK = "images/note_lock_img.png";
    public static final String ASSET_IMAGE_LOADING_GIF= "images/common_loading.gif";

    /**
     * Markers are checked in the order gif, news image, note lock, and the first one contained in
     * the URL wins; the mime type is image/png unless the gif matched. Returns null for an empty
     * URL, a URL with no marker, or an exception while opening the asset, which is printed.
     */
    public static WebResourceResponse getAssetImageResponse(String url) {
        WebResourceResponse response = null;
        if (!TextUtils.isEmpty(url)) {
            Logger.logInfo(LOG_TAG, "getAssertImageByUrl:" + url);
            InputStream inputStream = null;
            String mimeType = "image/png";

            try {
                if (url.contains("mx5_assets_loading_gif")) {
                    inputStream = SkinLoader.getInstance().openAsset(ASSET_IMAGE_LOADING_GIF);
                    mimeType = "image/gif";
                }else if (url.contains("mx5_assets_news_default_image")) {
                    inputStream = SkinLoader.getInstance().openAsset(ASSET_IMAGE_NEWS_DEFAULT_ICON);
                } else if (url.contains("mx5_assets_note_lock_img")) {
                    inputStream = SkinLoader.getInstance().openAsset(ASSET_IMAGE_NOTE_LOCK);
                }

                if (inputStream != null) {
                    response = new WebResourceResponse(mimeType, "UTF-8", inputStream);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }
    
    public static void setHardwareLayerWorkaround(WebView webView){
        // Below API 16 the WebView's layer type is set to software.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
        }
    }
}
