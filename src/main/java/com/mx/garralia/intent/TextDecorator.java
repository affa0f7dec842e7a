/*
 * Wraps a string and builds a display form of it through chained calls, each returning the same
 * instance. The ellipsize methods always shorten from the untouched source and replace the result
 * with a plain String. highlight adds colour spans to the current result, so any ellipsizing must
 * come before highlight or it discards the spans. highlight finds the match in the source and uses
 * firstDiffIndex to map that range onto a result that may have been cut short.
 */
package com.mx.garralia.intent;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.Logger;

public class TextDecorator {

    private static final String LOGTAG = "TextDecorator";

    private CharSequence source;
    private CharSequence result;

    private TextDecorator(CharSequence source) {
        this.source = source;
        this.result = source;
    }


    public static TextDecorator of(String text) {
        return new TextDecorator(text);
    }

    public TextDecorator ellipsizeWithDots(TextPaint paint, int width) {
        if(!TextUtils.isEmpty(source)){
            // Subtracts twice the measured width of "..." before ellipsizing, e.g. width 300 with
            // "..." measuring 20 leaves 260 for the text.
            float availableWidth = width - paint.measureText("...") * 2;
            CharSequence ellipsizeTitle = TextUtils.ellipsize(source, paint, availableWidth, TextUtils.TruncateAt.END);

            result = ellipsizeTitle.toString();
        }
        return this;
    }

    public TextDecorator ellipsize(TextPaint paint, int width) {
        if(!TextUtils.isEmpty(source)){
            CharSequence ellipsizeTitle = TextUtils.ellipsize(source, paint, width, TextUtils.TruncateAt.END);
            result = ellipsizeTitle.toString();
        }
        return this;
    }

    public TextDecorator highlight(CharSequence highlight, int highlightColor, int bgColor) {
        Logger.logInfo(LOGTAG,"source: " + source + "; ---- highLight: " + highlight);

        if(!TextUtils.isEmpty(source) && !TextUtils.isEmpty(highlight)){

            // Matches case-insensitively on lowercased copies and uses the first occurrence only.
            int start = source.toString().toLowerCase().indexOf(highlight.toString().toLowerCase());

            Logger.logInfo(LOGTAG,"start: " + start);

            if(start>=0){

                int end = start + highlight.length();

                Logger.logInfo(LOGTAG,"end1: " + end);

                // A zero colour means none was given, so a colour resource id is used instead;
                // both values are resolved through SkinLoader.getColor.
                if(highlightColor == 0){
                    highlightColor = R.color.common_text_blue; // default color for highlighting
                }

                if(bgColor == 0){
                    bgColor = R.color.common_text_hint_color;
                }

                SpannableString spannable = new SpannableString(result);

                int diffIndex = firstDiffIndex();

                // When the result was cut before the match ended, the span is stretched to the end
                // of the result so the ellipsis is highlighted. E.g. source "Hello World"
                // ellipsized to "Hello W…" gives diffIndex 7. Highlight "world" has start 6 and
                // end 11, and since 7 <= 7 the span becomes 6 to 8. For "orld" start is 7, so the
                // span becomes 7 to 8, covering only the ellipsis.
                if(diffIndex<result.length()){
                    if(end>diffIndex){
                        if(start+1<=diffIndex){
                            end = result.length();
                        } else {
                            start = diffIndex;

                            end = result.length();
                        }
                    }
                } else {
                    // result is a pure prefix of source, so both ends are clamped to its length.
                    start = Math.min(start, result.length());
                    end = Math.min(end, result.length());
                }

                spannable.setSpan(new ForegroundColorSpan(SkinLoader.getInstance().getColor(highlightColor)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new BackgroundColorSpan(SkinLoader.getInstance().getColor(bgColor)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result = spannable;
            }
        }
        return this;

    }

    /**
     * Returns the first index where result and source differ. If they match all the way, it
     * returns the result's length when both are equal and the source length when result is a
     * shorter prefix, which sends highlight into the clamping branch.
     */
    private int firstDiffIndex(){
        int i = 0;
        for(;i<result.length();i++){
            if(result.charAt(i) != source.charAt(i)){
                return i;
            }
        }
        if(result.length() == source.length()){
            return result.length();
        } else {
            return source.length();
        }
    }

    /**
     * Logs the result text each time before returning it.
     */
    public CharSequence getResult(){
        Logger.logInfo(LOGTAG,result.toString());
        return result;
    }
}
