/*
 * Generates a four-character code with SecureRandom, keeps it in the code field and renders it
 * into a bitmap with jittered, rotated, coloured glyphs and crossing lines. The constructor
 * inflates the layout and draws the first code. Tapping the image or calling reset draws a new
 * code, and isCodeCorrect compares the typed text with whichever code is current.
 */
package com.mx.garralia.account.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;

import java.security.SecureRandom;

/**
 * A code made on the device that the user has to copy after repeated failures: a picture of four
 * random characters (tap it for another one) and the field to type them in.
 */
public class LocalVerifyCodeLayout extends LinearLayout {

    /**
     * 55 characters; look-alike letters and digits such as I, i, l, 1, O, o and 0 are left out.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    private static final int CODE_LENGTH = 4;
    private static final int IMAGE_WIDTH = 240;
    private static final int IMAGE_HEIGHT = 96;
    private static final int NOISE_LINES = 6;

    /**
     * Used both to pick the characters and to jitter the drawing.
     */
    private final SecureRandom random = new SecureRandom();
    private EditText verifyEdit;
    private ImageView verifyImage;
    private String code;

    public LocalVerifyCodeLayout(Context context) {
        this(context, null);
    }

    public LocalVerifyCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.account_local_verify_code_layout, this, true);
        verifyEdit = (EditText) findViewById(R.id.local_verify_edit);
        verifyImage = (ImageView) findViewById(R.id.local_verify_img);
        verifyImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCode();
            }
        });
        // This sets the image before the first display and ensures code is non-null before
        // isCodeCorrect can run.
        changeCode();
    }

    public EditText getVerifyEdit() {
        return verifyEdit;
    }

    /** Whether the typed text is the code shown (case does not matter). */
    public boolean isCodeCorrect() {
        String typed = verifyEdit.getText().toString().trim();
        // Empty text never matches. The trimmed text is compared ignoring case, so "abcd" matches
        // "ABCD".
        return !TextUtils.isEmpty(typed) && typed.equalsIgnoreCase(code);
    }

    /** Shows a new code. */
    public void changeCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        // code is replaced before the drawing, so a check made after a tap compares against the
        // new picture.
        code = sb.toString();
        verifyImage.setImageBitmap(drawCode(code));
    }

    /** Shows a new code and clears what was typed. */
    public void reset() {
        // Clears the field so old input is not checked against the new code.
        verifyEdit.setText("");
        changeCode();
    }

    private Bitmap drawCode(String text) {
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(240, 240, 240));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(IMAGE_HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        // The width is split into length + 1 slots. With 4 characters, step is 240 / 5 = 48, so
        // glyph i starts at x = 48 * (i + 0.5): 24, 72, 120 and 168. The last slot is left as
        // margin.
        float step = IMAGE_WIDTH / (float) (text.length() + 1);
        for (int i = 0; i < text.length(); i++) {
            // Channels below 120 keep the glyphs dark against the light grey background.
            paint.setColor(Color.rgb(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            // The baseline is 62.4 (0.65 of 96), plus 0 to 18, minus 9.6, which places it between
            // 52.8 and 70.8.
            float y = IMAGE_HEIGHT * 0.65f + random.nextInt(IMAGE_HEIGHT / 5) - IMAGE_HEIGHT / 10f;
            canvas.save();
            // Rotates each glyph by -15 to 14 degrees around its own anchor; save and restore keep
            // each rotation to a single glyph.
            canvas.rotate(random.nextInt(30) - 15, step * (i + 0.5f), y);
            canvas.drawText(String.valueOf(text.charAt(i)), step * (i + 0.5f), y, paint);
            canvas.restore();
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < NOISE_LINES; i++) {
            // The lines use channels up to 199, so they are lighter on average than the glyphs.
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(IMAGE_WIDTH), random.nextInt(IMAGE_HEIGHT),
                    random.nextInt(IMAGE_WIDTH), random.nextInt(IMAGE_HEIGHT), paint);
        }
        return bitmap;
    }
}
