/*
 * Suggestion that also carries a host, path, hit count and an icon held only through a weak
 * reference, so the bitmap can be garbage collected.
 */
package com.mx.garralia.address.model;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class BitmapSuggestion extends Suggestion {
    public String host;
    public WeakReference<Bitmap> icon = null;
    public int hitCount = 0;
    public String path;
    public String url2;

    /**
     * Sets url2 and the displayed text to the same value; the inherited url field is left
     * unchanged.
     */
    public void setUrl(String url) {
        this.url2 = url;
        this.text = url;
    }
}
