/*
 * Fits a bitmap to a requested width and height in one static helper. It either centres the bitmap
 * unscaled on a blank canvas or scales it to cover the target and cuts out the centre.
 */
package com.mx.garralia.account.usercenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.mx.brisarex.utils.Logger;

public class BitmapUtils {
    private static final String TAG = "Utils";

    /**
     * 将bitmap变成width * height,并采用缩放算法
     */
    public static Bitmap scaleAndCrop(Matrix m, Bitmap bitmap, int width, int height, boolean scaleOnly) {
        Bitmap ret = null;
        int dx = bitmap.getWidth() - width;
        int dy = bitmap.getHeight() - height;
        // Taken when the source is smaller than the target in either direction and scaling is not
        // forced; nothing is scaled. For 100x300 into 200x200, dx=-100 and dy=100, so src is
        // (0,50,100,250) and dst is (50,0,150,200), leaving empty bars on both sides.
        if(!scaleOnly && (dx < 0 || dy < 0)){
            ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret);
            int left = Math.max(0, dx / 2);
            int top = Math.max(0, dy / 2);
            Rect src = new Rect(left, top, left + Math.min(width, bitmap.getWidth()), top + Math.min(height, bitmap.getHeight()));
            left = (width - src.width()) / 2;
            top = (height - src.height()) / 2;
            Rect dst = new Rect(left, top, width - left, height - top);
            Logger.logVerbose(TAG,"draw " + src.toString() + " ==> " + dst.toString());
            canvas.drawBitmap(bitmap, src, dst, null);

        }else{
            Matrix matrix = m;
            float dw = bitmap.getWidth();
            float dh = bitmap.getHeight();
            float scale = 0f;
            // Scales so the source covers the target. A source that is wider in ratio is fitted by
            // height: 400x300 into 200x200 gives scale 0.67, about 267x200, and then 33 pixels are
            // trimmed on the left. Scales from 0.9 to 1 are skipped and the surplus is cropped
            // instead. The caller's matrix m is overwritten by setScale, so it must be non-null
            // whenever scaling happens.
            if(dw / dh > (float)width / height){
                scale = (float)height / dh;
                if(scale < 0.9F || scale > 1F){
                    matrix.setScale(scale, scale);
                }else{
                    matrix = null;
                }
            }else{
                scale = (float)width / dw;
                if(scale < 0.9F || scale > 1F){
                    matrix.setScale(scale, scale);
                }else{
                    matrix = null;
                }
            }

            Bitmap scaled;
            if(matrix != null){
                scaled =  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }else{
                scaled = bitmap;
            }
            dx = Math.max(0, scaled.getWidth() - width);
            dy = Math.max(0, scaled.getHeight() - height);
            ret = Bitmap.createBitmap(scaled, dx / 2, dy / 2, width, height);
            // free the intermediate scaled copy, never the caller's bitmap
            if(scaled != bitmap){
                scaled.recycle();
            }
        }
        return ret;
    }
}
