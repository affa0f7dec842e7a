package com.mx.brisarex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoding, scaling, cropping and saving of images.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";
    private static final int JPEG_QUALITY = 90;

    /**
     * Only the bounds and MIME type of the image file (outWidth, outHeight, outMimeType); no
     * pixels are decoded.
     */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * The image format from the file's content: "gif", "png", "jpeg", "webp" ..., or null when
     * the file is no image.
     */
    public static String getImageType(String path) {
        String mime = getBitmapOptions(path).outMimeType;
        if (mime == null) {
            return null;
        }
        int slash = mime.indexOf('/');
        return slash >= 0 ? mime.substring(slash + 1) : mime;
    }

    /**
     * Decodes the file, sampled down by powers of two while it stays at least maxWidth x
     * maxHeight, so the bitmap is not much larger than needed.
     */
    public static Bitmap decodeSampledFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = getBitmapOptions(path);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the file sampled to about the screen size and turns it upright by the given
     * rotation (degrees, as from {@link #getRotationDegree(String)}).
     */
    public static Bitmap decodeBitmap(Context context, String path, int degree) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Bitmap bitmap = decodeSampledFile(path, dm.widthPixels, dm.heightPixels);
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * The clockwise rotation in degrees that the file's EXIF orientation asks for; 0 when there
     * is none or the file cannot be read.
     */
    public static int getRotationDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Logger.logDebug(TAG, "getRotationDegree " + path + ": " + e);
            return 0;
        }
    }

    /**
     * The file path behind a file or media content URI, or null when the provider has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
            return null;
        } catch (RuntimeException e) {
            Logger.logDebug(TAG, "getPathFromUri " + uri + ": " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Scales the bitmap to the largest size that fits width x height, keeping its aspect ratio.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * The largest centred circle of the bitmap, transparent outside.
     */
    public static Bitmap cropCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    /**
     * A width x height image with rounded corners of the given radius: the bitmap scaled to
     * fill it, or, without a bitmap, the fallback drawable. Null when there is neither.
     */
    public static Bitmap createRoundedThumbnail(Bitmap bitmap, Drawable fallback, float radius, int width, int height) {
        if ((bitmap == null && fallback == null) || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF bounds = new RectF(0, 0, width, height);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Bitmap source = bitmap;
        if (source == null) {
            source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas drawableCanvas = new Canvas(source);
            fallback.setBounds(0, 0, width, height);
            fallback.draw(drawableCanvas);
        }
        canvas.drawBitmap(source, null, bounds, paint);
        return out;
    }

    /**
     * Saves the bitmap as a JPEG file at the path, replacing an existing file.
     *
     * @return true when the file was written
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        return compressTo(bitmap, Bitmap.CompressFormat.JPEG, JPEG_QUALITY, new File(path));
    }

    /**
     * Saves the bitmap as a PNG file, replacing an existing file.
     *
     * @return true when the file was written
     */
    public static boolean saveAsPng(File file, Bitmap bitmap) {
        return compressTo(bitmap, Bitmap.CompressFormat.PNG, 100, file);
    }

    /**
     * The power-of-two sample size that keeps the decoded image at least reqWidth x reqHeight.
     */
    static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static boolean compressTo(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean written = bitmap.compress(format, quality, out);
            out.flush();
            return written;
        } catch (IOException e) {
            Logger.logError(TAG, "save " + file + ": " + e);
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }
}
