/*
 * Loads the script text of a raw resource once and caches it. getCode is synchronized, so
 * concurrent first calls read the resource only once.
 */
package com.mx.garralia.web.js;

import android.content.Context;

import com.mx.brisarex.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A script kept as a raw resource, read once on first use.
 */
public class JsFileCode {
    private static final String LOGTAG = "JsFileCode";

    private final Context mContext;
    private final int mRawResId;
    private String mCode;

    public JsFileCode(Context context, int rawResId) {
        // Holds the application context when there is one, so the cached object does not keep the
        // passed context alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mRawResId = rawResId;
    }

    public synchronized String getCode() {
        if (mCode == null) {
            InputStream in = null;
            try {
                in = mContext.getResources().openRawResource(mRawResId);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The bytes are decoded only after all chunks are in, so a UTF-8 character split
                // across two reads still decodes whole.
                mCode = out.toString("UTF-8");
            } catch (IOException e) {
                Logger.logError(LOGTAG, "cannot read script " + mRawResId + ": " + e);
                // Nothing is cached on failure, so the next call tries to read the resource again.
                return "";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return mCode;
    }
}
