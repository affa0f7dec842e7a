/*
 * Lets the user crop a picture to a fixed ratio for the avatar. onCreate reads the ratio, output
 * size and target URI from the intent and decodes the picture once, so that neither side exceeds
 * 2048. If the picture or the target URI is missing, it cancels at once. Otherwise the done button
 * runs saveCrop, and the result code reports whether the file was written.
 */
package com.mx.garralia.account.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a picture for the avatar: shows the picture of the intent's data URI and, on "done",
 * writes its centred part of ratio aspectX:aspectY, scaled to outputX x outputY, as PNG to the
 * file of the MediaStore.EXTRA_OUTPUT URI, then returns RESULT_OK.
 */
public class CropImageActivity extends MxActivity implements View.OnClickListener {

    private static final String LOG_TAG = "CropImageActivity";
    /** Longest side of the picture kept in memory while cropping. */
    private static final int MAX_DECODE_SIZE = 2048;

    /**
     * Set only in onCreate; the click listeners are attached after the null check, so saveCrop
     * always sees a decoded bitmap.
     */
    private Bitmap source;
    private Uri outputUri;
    private int aspectX;
    private int aspectY;
    private int outputX;
    private int outputY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_crop_image_layout);

        Intent intent = getIntent();
        outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Clamped to at least 1 so the divisions by aspectX and aspectY in saveCrop never divide
        // by zero.
        aspectX = Math.max(1, intent.getIntExtra("aspectX", 1));
        aspectY = Math.max(1, intent.getIntExtra("aspectY", 1));
        // 0, the default, keeps the crop's own size; saveCrop scales only when both values are
        // above 0.
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        source = decode(intent.getData());
        if (source == null || outputUri == null) {
            ToastManager.getInstance().show(R.string.account_update_avatar_failed);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);
        findViewById(R.id.crop_done).setOnClickListener(this);
        findViewById(R.id.crop_cancel).setOnClickListener(this);
    }

    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return ImageUtils.decodeSampledFile(uri.getPath(), MAX_DECODE_SIZE, MAX_DECODE_SIZE);
        }
        InputStream in = null;
        try {
            // First the size only, then the picture scaled down by a power of two to fit.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            FileUtils.closeQuietly(in);
            int sample = 1;
            // Doubles the sample until both sides fit: 5000x3000 goes from 1 to 2, where 2500 is
            // still too wide, then to 4, decoding about 1250x750.
            while (options.outWidth / sample > MAX_DECODE_SIZE || options.outHeight / sample > MAX_DECODE_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            Logger.logError(LOG_TAG, "cannot read " + uri + ": " + e);
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.crop_done) {
            if (saveCrop()) {
                Intent result = new Intent();
                result.setData(outputUri);
                setResult(Activity.RESULT_OK, result);
            } else {
                ToastManager.getInstance().show(R.string.account_update_avatar_failed);
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        } else if (id == R.id.crop_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /** Cuts the largest centred area of the wanted ratio, scales it and writes the PNG. */
    private boolean saveCrop() {
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        // Starts from the full width and falls back to the full height: for 1200x800 at 1:1,
        // cropHeight 1200 exceeds 800, so the crop is 800x800 at offset (200, 0). Integer division
        // rounds sizes and offsets down.
        int cropHeight = width * aspectY / aspectX;
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = height * aspectX / aspectY;
        }
        // Math.max keeps a tiny source, where integer division can give 0, from asking for a
        // zero-sized bitmap.
        Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                Math.max(1, cropWidth), Math.max(1, cropHeight));
        if (outputX > 0 && outputY > 0) {
            // Scales to exactly outputX x outputY, so an output size whose ratio differs from
            // aspectX:aspectY stretches the crop.
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        // Only the path of outputUri is used, so it must name a file; a null path reports failure.
        String path = outputUri.getPath();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Missing parent directories are created above; the boolean from saveAsPng is what onClick
        // turns into RESULT_OK or RESULT_CANCELED.
        return ImageUtils.saveAsPng(file, cropped);
    }
}
