/*
 * TextView that keeps the full text apart from what it shows. On the first draw after
 * setEllipsizeText, it replaces the displayed text with StringUtils.ellipsizeEnd's result when
 * ellipsize is END, or with the plain text otherwise. ellipsizeDirty set to true means this is
 * done, and it stops setText from running on every later draw. When the orientation changes, the
 * full text is restored and the flag cleared, so the next draw shortens it again for the new size.
 * orientation is read only in the three-argument constructor; the others leave it at -1, which
 * matches no real orientation value.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;

public class EllipsizeEndTextView extends TextView {
    private final String tag = "EllipsizeEndTextView";
    /**
     * Full, unshortened text; never null.
     */
    String text = "";
    int orientation = -1;
    /**
     * false means the stored text still has to be applied on the next onDraw.
     */
    boolean ellipsizeDirty = false;

    public EllipsizeEndTextView(Context context) {
        super(context);
    }

    public EllipsizeEndTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizeEndTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        orientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * Stores the text and asks for a draw, where the new text is shown.
     */
    public void setEllipsizeText(CharSequence text) {
        if (text == null) {
            this.text = "";
        } else {
            this.text = text.toString();
        }
        ellipsizeDirty = false;
        invalidate();

    }

    public void setEllipsizeText(int resId) {
        text = this.getContext().getResources().getString(resId);
        ellipsizeDirty = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base draw runs first; the setText below asks for another draw, and the flag keeps
        // that draw from repeating the work.
        super.onDraw(canvas);
        if (!ellipsizeDirty) {
            if (this.getEllipsize() == TextUtils.TruncateAt.END) {
                setText(StringUtils.ellipsizeEnd(text, this));
            } else {
                setText(text);
            }
            Logger.logDebug(tag, "onDraw");
            ellipsizeDirty = true;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != orientation) {
            ellipsizeDirty = false;
            // Shows the full text at once; the cleared flag makes the next onDraw shorten it
            // again.
            setText(text);
        }

    }
}
