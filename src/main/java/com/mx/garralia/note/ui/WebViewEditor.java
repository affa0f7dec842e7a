/*
 * Drives an HTML editor page inside a WebView: each RichEditor call becomes a call on the page's
 * RE object, sent through executeScript, which holds scripts back until the editor page has
 * finished loading. The page talks back by navigating to re-callback, re-state and
 * re-command-state URLs. The WebViewClient catches these, storing the returned HTML in content or
 * passing formatting state to onContentChanged, and hands other navigations, requests and
 * page-finished events to overridable hooks. Text going into scripts is URL-encoded first.
 */
package com.mx.garralia.note.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mx.garralia.R;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A RichEditor on android.webkit.WebView. The editor page (editorUrl, in the assets) exposes the
 * RE object; it reports back by navigating to re-* scheme URLs, which the client below catches.
 */
public class WebViewEditor extends WebView implements RichEditor {
    private static final String LOG_TAG = "WebViewEditor";
    private static final String CALLBACK_SCHEME = "re-callback://";
    private static final String STATE_SCHEME = "re-state://";
    private static final String COMMAND_STATE_SCHEME = "re-command-state://";

    /**
     * initEditor reads this during construction, so it is loaded before a subclass's own field
     * initializers or constructor body run.
     */
    protected String editorUrl = "file:///android_asset/note_editor/editor_note.html";
    /** False until the editor page finished loading; scripts wait for it. */
    protected boolean ready = false;
    /**
     * The last HTML known on this side, set by setContent or by a re-callback message from the
     * page; getContent returns it without asking the page.
     */
    private String content = "";

    public WebViewEditor(Context context) {
        super(context);
        initEditor();
    }

    public WebViewEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEditor();
    }

    public WebViewEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initEditor();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initEditor() {
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any new load, including loadNoteContent, makes later scripts wait until the next
                // finish.
                ready = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.logDebug(LOG_TAG, "onPageFinished:" + url);
                // Only a finished page whose URL begins with editorUrl counts as ready; after any
                // other page, scripts keep retrying.
                ready = url != null && url.startsWith(editorUrl);
                WebViewEditor.this.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return WebViewEditor.this.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String decoded;
                // The whole URL is decoded, so '+' and %XX become text; a malformed escape makes
                // decode throw IllegalArgumentException, and the raw URL is used instead.
                try {
                    decoded = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return false;
                } catch (IllegalArgumentException e) {
                    decoded = url;
                }
                if (url.startsWith(CALLBACK_SCHEME)) {
                    content = decoded.substring(CALLBACK_SCHEME.length());
                    return true;
                } else if (url.startsWith(STATE_SCHEME)) {
                    return true;
                } else if (url.startsWith(COMMAND_STATE_SCHEME)) {
                    onContentChanged(decoded.substring(COMMAND_STATE_SCHEME.length()));
                    return true;
                }
                // Anything not from the editor goes to the subclass hook, which by default returns
                // false and lets the WebView load it.
                return WebViewEditor.this.shouldOverrideUrlLoading(view, url);
            }
        });
        // Loading starts as soon as the view is built; commands issued right after construction
        // wait in executeScript.
        loadUrl(editorUrl);
    }

    /** Hooks for subclasses. */
    public void onPageFinished(WebView webView, String url) {
    }

    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return null;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    /** The formatting state at the caret changed. */
    public void onContentChanged(String contents) {
        Logger.logDebug(LOG_TAG, "state:" + contents);
    }

    /** Runs the script once the editor page is ready, retrying every 100 ms until then. */
    protected void executeScript(final String script) {
        // Each waiting script re-posts itself every 100 ms with no limit, so scripts sent before
        // load pile up and run once ready turns true.
        if (ready) {
            runJavascript(script);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeScript(script);
                }
            }, 100);
        }
    }

    protected void runJavascript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * URLEncoder escapes quotes and backslashes (an apostrophe becomes %27), so the text cannot
     * end the single-quoted script argument; null becomes an empty string.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public void setContentPlaceHolder(String placeholder) {
        executeScript("javascript:RE.setPlaceholder('" + encode(placeholder) + "');");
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

    @Override
    public void setStrikeThrough() {
        executeScript("javascript:RE.setStrikeThrough();");
    }

    @Override
    public void setUnderline() {
        executeScript("javascript:RE.setUnderline();");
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

    @Override
    public void insertImage(String url) {
        // prepareInsert is queued first so it runs on the page before the insert.
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.insertImage('" + encode(url) + "');");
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
        requestFocus();
        executeScript("javascript:RE.focus();");
    }

    @Override
    public void focusFirst() {
        requestFocus();
        executeScript("javascript:RE.firstFocus();");
    }

    @Override
    public void setContent(String contents) {
        // Stored before the script runs, so getContent reflects it even while the page is still
        // loading.
        content = contents == null ? "" : contents;
        executeScript("javascript:RE.setHtml('" + encode(content) + "');");
    }

    public String getContent() {
        return content;
    }

    /** Loads the editor page for the note (the page asks for its content through NoteJs). */
    @Override
    public void loadNoteContent(String noteId, String timestamp) {
        loadUrl(NoteUtils.buildNoteUrl(noteId, timestamp));
    }

    public void onInfoChanged(String noteName, String noteAbstract) {
        loadUrl(NoteUtils.buildNoteUrl(noteName, noteAbstract));
    }

    @Override
    public void handleImageClick() {
        executeScript("javascript:RE.blurFocus();");
    }

    @Override
    public void replaceImage(String oldSrc, String newSrc) {
        executeScript("javascript:RE.replaceImage('" + encode(oldSrc) + "','" + encode(newSrc) + "');");
    }

    /** Keeps the caret visible above a bar of offset px at the bottom. */
    public void setBottomOffset(int offset) {
        // The offset goes in as a plain number, e.g. 48 gives RE.setBottomOffset(48);.
        executeScript("javascript:RE.setBottomOffset(" + offset + ");");
    }

    /** 0 edits the note, 1 shows it read-only. */
    public void setEditorMode(int mode) {
        // Only 0 gives RE.setEditable(true); 1 or any other value gives false.
        executeScript("javascript:RE.setEditable(" + (mode == 0) + ");");
    }

    /** Paints the editor in the colours of the current skin. */
    public void applySkin() {
        // This paints only the WebView's own background; the page's colours are not changed here.
        setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
    }
}
