package com.mx.garralia.note.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebResourceResponse;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.web.js.JsFactory;
import com.mx.brisarex.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WalkViewEditor extends XWalkView implements RichEditor {
    private final String logTag = "NoteWalkViewEditor";
    private TextChangeListener textChangeListener;
    private DecorationChangeListener decorationChangeListener;
    private InitialLoadListener initialLoadListener;
    /**
     * Last HTML set through setContent or reported by the page in a callback; returned by
     * getContent.
     */
    private String content;
    /**
     * Loaded by initEditor and compared, ignoring case, with each finished URL to decide
     * readiness; a subclass overriding initEditor can reassign it before calling
     * super.initEditor().
     */
    protected String editorUrl = "file:///android_asset/note_editor/editor.html";
    /**
     * Gate for executeScript. It is reassigned on every finished load, so loading any other URL
     * sets it back to false and queues later scripts again.
     */
    protected boolean ready = false;

    /**
     * URL prefixes the page navigates to in order to report back; shouldOverrideUrlLoading
     * consumes them instead of loading them.
     */
    private static final String STATE_SCHEME = "re-state://";
    private static final String CALLBACK_SCHEME = "re-callback://";
    private static final String COMMAND_STATE_SCHEME = "re-command-state://";

    /**
     * Names are matched as substrings of the upper-cased state string in handleStateCheck.
     */
    public enum FormatStyle {
        BOLD,
        ITALIC,
        SUBSCRIPT,
        SUPERSCRIPT,
        STRIKETHROUGH,
        UNDERLINE,
        H1,
        H2,
        H3,
        H4,
        H5,
        H6,
    };

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    public interface DecorationChangeListener {
        void onStateChanged(String text, List<FormatStyle> types);
    }

    public interface InitialLoadListener {
        void onInitialLoad(boolean isReady);
    }

    public WalkViewEditor(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WalkViewEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initEditor();
        this.setAndroidVersion();
        this.applyAttributes(context, attrs);
    }

    protected void initEditor() {
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setUIClient(new XWalkUIClient(this) {
            @Override
            public void onReceivedTitle(XWalkView view, String title) {
                super.onReceivedTitle(view, title);
                // The arrival of a page title is one readiness signal; onEditorReady is also
                // called from onLoadFinished, so a subclass may see it more than once per load.
                onEditorReady();
            }
        });

        setResourceClient(new XWalkResourceClient(this) {
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                Logger.logDebug(logTag, "onPageFinished url:" + url);
                // Called for every finished URL, not only editorUrl.
                onEditorReady();

                // The night-mode script is evaluated directly, bypassing the ready gate, before
                // any queued script can run.
                if (BrowserSettings.getInstance().isNightSkin()) {
                    evaluateJavascript(JsFactory.getInstance().getJsObject("nightmode").getJsScript(), null);
                    // In night mode, ready is set 100 ms late so that queued scripts run after the
                    // night-mode script. The listener below is called before that and receives
                    // whether the finished URL is editorUrl.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ready = url.equalsIgnoreCase(editorUrl);
                        }
                    }, 100);
                } else {
                    ready = url.equalsIgnoreCase(editorUrl);
                }

                if (initialLoadListener != null) {
                    initialLoadListener.onInitialLoad(url.equalsIgnoreCase(editorUrl));
                }

                // The subclass hook runs last, after ready and the listener are handled, except
                // for the delayed night-mode update.
                onLoadFinished2(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
                return shouldInterceptLoadRequest2(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                boolean bOverride = false;
                Logger.logDebug(logTag, "shouldOverrideUrlLoading url:" + url);
                String decode;
                try {
                    decode = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If UTF-8 is unsupported, the URL is not overridden and XWalk loads it.
                    return bOverride;
                } catch (IllegalArgumentException e) {
                    // Malformed percent escapes make URLDecoder throw IllegalArgumentException;
                    // the raw URL is then used unchanged.
                    decode = url;
                }
                bOverride = true;
                // Prefix tests run on the raw url. The callback and state handlers receive the
                // decoded text, while command-state reports pass on the raw, still-encoded
                // remainder.
                if (TextUtils.indexOf(url, CALLBACK_SCHEME) == 0) {
                    handleCallback(decode);
                } else if (TextUtils.indexOf(url, STATE_SCHEME) == 0) {
                    handleStateCheck(decode);
                } else if (TextUtils.indexOf(url, COMMAND_STATE_SCHEME) == 0) {
                    onContentChanged(url.replaceFirst(COMMAND_STATE_SCHEME, ""));
                } else {
                    // Any other URL goes to the subclass hook, which returns false by default so
                    // XWalk loads it.
                    bOverride = shouldOverrideUrlLoading2(view, url);
                }

                return bOverride;
            }
        });

        // Starts loading the page; ready stays false until onLoadFinished sees this URL.
        load(editorUrl, null);
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(DecorationChangeListener listener) {
        decorationChangeListener = listener;
    }

    public void setOnInitialLoadListener(InitialLoadListener listener) {
        initialLoadListener = listener;
    }

    private void handleCallback(String url) {
        Logger.logDebug(logTag, "callback:" + url);
        // Everything after the prefix is taken as the editor HTML and replaces the cached content
        // before the listener is told.
        content = url.replaceFirst(CALLBACK_SCHEME, "");
        if (textChangeListener != null) {
            textChangeListener.onTextChanged(content);
        }
    }

    public void onContentChanged(String contents) {
    }

    private void handleStateCheck(String url) {
        Logger.logDebug(logTag, "stateCheck:" + url);
        String state = url.replaceFirst(STATE_SCHEME, "").toUpperCase(Locale.ENGLISH);
        List<FormatStyle> types = new ArrayList<>();
        for (FormatStyle type : FormatStyle.values()) {
            if (TextUtils.indexOf(state, type.name()) != -1) {
                types.add(type);
            }
        }
        if (decorationChangeListener != null) {
            decorationChangeListener.onStateChanged(state, types);
        }
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        Logger.logDebug(logTag, "applyAttributes");
        final int[] attrsArray = new int[]{
            android.R.attr.gravity
        };
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);

        // Only android:gravity is read; -1 when it is absent, which matches no case, so nothing is
        // sent. A combined value such as CENTER_HORIZONTAL|TOP also matches no case; only single
        // constants and CENTER are handled.
        int gravity = ta.getInt(0, -1);
        switch (gravity) {
            case Gravity.CENTER_HORIZONTAL:
                executeScript("javascript:RE.setTextAlign(\"center\")");
                break;
            case Gravity.RIGHT:
                executeScript("javascript:RE.setTextAlign(\"right\")");
                break;
            case Gravity.LEFT:
                executeScript("javascript:RE.setTextAlign(\"left\")");
                break;
            case Gravity.CENTER_VERTICAL:
                executeScript("javascript:RE.setVerticalAlign(\"middle\")");
                break;
            case Gravity.TOP:
                executeScript("javascript:RE.setVerticalAlign(\"top\")");
                break;
            case Gravity.BOTTOM:
                executeScript("javascript:RE.setVerticalAlign(\"bottom\")");
                break;
            case Gravity.CENTER:
                executeScript("javascript:RE.setVerticalAlign(\"middle\")");
                executeScript("javascript:RE.setTextAlign(\"center\")");
                break;
        }

        // Returns the TypedArray to the framework once the gravity has been read.
        ta.recycle();
    }

    public void setAndroidVersion() {
        // Sends the device API level as a bare number, e.g. RE.setAndroidVersion(30);.
        executeScript("javascript:RE.setAndroidVersion(" + Build.VERSION.SDK_INT + ");");
    }

    public void setEditorFontSize(int px) {
        // The value goes out with a px unit, e.g. 16 becomes RE.setFontSize('16px').
        executeScript("javascript:RE.setFontSize('" + px + "px');");
    }

    public void setEditorBackgroundColor(int color) {
        executeScript("javascript:RE.setBackgroundColor('" + toHexColor(color) + "');");
    }

    public void setEditorWidth(int px) {
        executeScript("javascript:RE.setWidth('" + px + "px');");
    }

    public void setEditorHeight(int dp) {
        executeScript("javascript:RE.setHeight('" + dp + "px');");
    }

    public void setContentEditable(boolean contentEditable) {
        executeScript("javascript:RE.setContentEditable(" + contentEditable + ");");
    }

    @Override
    public void setContentPlaceHolder(String placeholder) {
        executeScript("javascript:RE.setPlaceholder('" + placeholder + "');");
    }

    @Override
    public void removeFormat() {
        executeScript("javascript:RE.removeFormat();");
    }

    @Override
    public void setBold() {
        executeScript("javascript:RE.setBold();");
    }

    @Override
    public void setItalic() {
        executeScript("javascript:RE.setItalic();");
    }

    public void setSubscript() {
        executeScript("javascript:RE.setSubscript();");
    }

    public void setSuperscript() {
        executeScript("javascript:RE.setSuperscript();");
    }

    @Override
    public void setStrikeThrough() {
        executeScript("javascript:RE.setStrikeThrough();");
    }

    @Override
    public void setUnderline() {
        executeScript("javascript:RE.setUnderline();");
    }

    public void setTextColor(int color) {
        // Both scripts go through executeScript. When queued, they are posted in call order with
        // the same 100 ms delay, so prepareInsert still runs first.
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.setTextColor('" + toHexColor(color) + "');");
    }

    public void setTextBackgroundColor(int color) {
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.setTextBackgroundColor('"
            + toHexColor(color) + "');");
    }

    public void setHeading(int heading) {
        // The level is passed as a quoted string, e.g. 2 becomes RE.setHeading('2').
        executeScript("javascript:RE.setHeading('" + heading + "');");
    }

    public void setIndent() {
        executeScript("javascript:RE.setIndent();");
    }

    public void setOutdent() {
        executeScript("javascript:RE.setOutdent();");
    }

    @Override
    public void setAlignLeft() {
        executeScript("javascript:RE.setJustifyLeft();");
    }

    @Override
    public void setAlignCenter() {
        executeScript("javascript:RE.setJustifyCenter();");
    }

    @Override
    public void setAlignRight() {
        executeScript("javascript:RE.setJustifyRight();");
    }

    public void setBlockquote() {
        executeScript("javascript:RE.setBlockquote();");
    }

    @Override
    public void insertImage(String url) {
        Logger.logInfo(logTag, "insertImage:" + url);
        executeScript("javascript:RE.prepareInsert();");
        try {
            // The URL is form-encoded like other string arguments, so the page sees e.g. a space
            // as '+'.
            executeScript("javascript:RE.insertImage('" + URLEncoder.encode(url, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void insertUnorderedList() {
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.insertUnOrderEdList();");
    }

    @Override
    public void insertOrderedList() {
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.insertOrderEdList();");
    }

    @Override
    public void focusEditor() {
        // requestFocus gives the XWalkView itself input focus; RE.focus then places the caret
        // inside the page.
        requestFocus();
        executeScript("javascript:RE.focus();");
    }

    @Override
    public void focusFirst() {
        requestFocus();
        executeScript("javascript:RE.firstFocus();");
    }

    private String toHexColor(int color) {
        // Alpha is masked off and the RGB printed as six upper-case hex digits, e.g. 0xFF3366CC
        // gives #3366CC and 0x80000000 gives #000000.
        return String.format("#%06X", (0xFFFFFF & color));
    }

    // Runs the script once the editor page is ready, retrying every 100 ms until then
    protected void executeScript(final String script) {
        // There is no retry limit; the script keeps re-posting itself every 100 ms until ready is
        // true, and each retry is logged.
        if (ready) {
            runJavascript(script);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeScript(script);
                    Logger.logInfo(logTag, script);
                }
            }, 100);
        }
    }

    protected void runJavascript(String script) {
        // Runs the script at once with no result callback, without checking ready.
        evaluateJavascript(script, null);
    }

    @Override
    public void setContent(String contents) {
        Logger.logDebug(logTag, "contents:" + contents);
        // Null is sent as an empty document. The cached content is the plain, unencoded HTML and
        // is set even while the script is still queued.
        if (contents == null) {
            contents = "";
        }
        try {
            executeScript("javascript:RE.setHtml('" + URLEncoder.encode(contents, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        content = contents;
    }

    @Override
    public void loadNoteContent(String noteId, String timestamp) {

    }

    public String getContent() {
        return content;
    }

    @Override
    public void handleImageClick() {
        // A tap on an image only selects it; the caret leaves the text so no keyboard opens.
        executeScript("javascript:RE.blurFocus();");
    }

    @Override
    public void replaceImage(String oldSrc, String newSrc) {
        try {
            // Both sources are encoded separately and passed as two quoted arguments in old, new
            // order.
            executeScript("javascript:RE.replaceImage('" + URLEncoder.encode(oldSrc, "UTF-8") + "','"
                + URLEncoder.encode(newSrc, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public WebResourceResponse shouldInterceptLoadRequest2(XWalkView view, String url) {
        // Subclass hook; returning null lets XWalk load the resource itself.
        return null;
    }

    public void onLoadFinished2(XWalkView view, String url) {

    }

    /**
     * Subclass hook for URLs that carry none of the three report prefixes; false lets XWalk load
     * them.
     */
    public boolean shouldOverrideUrlLoading2(XWalkView view, String url) {
        return false;
    }

    /**
     * Subclass hook run on each received title and each finished load; empty here.
     */
    public void onEditorReady() {

    }
}
