/*
 * A note editor built on WebViewEditor. It loads a bundled HTML note page and registers a
 * JavaScript bridge under the name NoteJs. Page callbacks become NoteEvent objects handed to
 * BrowserNavigator.postEventOnUi, and note fields such as URL, folder, title, placeholders and
 * lock icon go to the page as Note.* script calls. The editable flag can be set only by the
 * four-argument constructor. It decides whether the page is made read-only after loading, whether
 * link taps leave the editor, and whether keyboard shrinkage reserves room for the editor bar.
 * Resource requests are resolved against the current noteId, so setNoteId has to come before
 * content that needs it loads.
 */
package com.mx.garralia.note.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NoteWebViewEditor extends WebViewEditor implements NoteEditor {
    private static final String LOG_TAG = "NoteWebViewEditor";
    /**
     * Orientation seen at the previous size change; onSizeChanged compares it with the current one
     * to tell a keyboard-driven shrink from a rotation.
     */
    private int lastOrientation;
    /**
     * Passed with every intercepted resource request to NoteUtils.interceptRequest; stays empty
     * until setNoteId is called.
     */
    protected String noteId = "";
    /**
     * True unless the four-argument constructor says otherwise; read by onPageFinished,
     * shouldOverrideUrlLoading and onSizeChanged.
     */
    private boolean editable = true;
    /**
     * When true, applySkin skips the changeSkin call into the page but still runs the superclass
     * skinning.
     */
    private boolean skinDisabled = false;
    private String pendingText = "";

    public NoteWebViewEditor(Context context) {
        super(context);
    }

    public NoteWebViewEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteWebViewEditor(Context context, AttributeSet attrs,
                         final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The only constructor that can make the editor read-only or skip the page skin.
     */
    public NoteWebViewEditor(Context context, boolean isEditable, boolean disableSkin) {
        super(context);
        this.editable = isEditable;
        this.skinDisabled = disableSkin;
    }

    @Override
    protected void initEditor() {
        // editorUrl is pointed at the note page and the NoteJs bridge registered before delegating
        // to super.initEditor(); the starting orientation is recorded last for onSizeChanged.
        editorUrl = "file:///android_asset/note_editor/editor_note.html";
        addJavascriptInterface(new NoteRichEditor.NoteEvaluateJavascript(), "NoteJs");
        setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        super.initEditor();
        lastOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Read-only mode is applied only after the page has loaded, by telling the page script to
        // turn editing off; editable pages get nothing here.
        if (!editable)
            executeScript("javascript:RE.setEditable('false');");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        Logger.logDebug(LOG_TAG, "shouldInterceptRequest:" + url);
        // Each resource request is answered by NoteUtils with the current noteId; a null result
        // from this callback lets the WebView load the resource normally.
        return NoteUtils.interceptRequest(url, this.noteId);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // In edit mode every URL is left to the WebView (false). In read-only mode every URL is
        // consumed (true): http links open in MxBrowserActivity, mailto links go to an email app,
        // and any other scheme is dropped.
        boolean bOverride = true;
        if (!editable) {
            if (TextUtils.indexOf(url, "http") == 0) {
                // Open the content in the browser
                Intent intent = new Intent(ForegroundActivityTracker.getInstance().getActivity(), MxBrowserActivity.class);
                intent.putExtra("url", url);
                ForegroundActivityTracker.getInstance().getActivity().startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    // NEW_TASK lets startActivity work even when getContext() is not an Activity
                    // context.
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            bOverride = false;
        }
        return bOverride;
    }

    /**
     * Page script calls these methods on a WebView background thread; each wraps its argument in a
     * NoteEvent and posts it through BrowserNavigator.
     */
    public static class NoteEvaluateJavascript {
        @JavascriptInterface
        public void getNoteInfo(String infoType) {
            Logger.logDebug("NoteEvaluateJavascript", infoType);
            BrowserNavigator.postEventOnUi(new NoteEvent.NoteInfoEvent(infoType));
        }

        @JavascriptInterface
        public void onSelectNote() {
            BrowserNavigator.postEventOnUi(new NoteEvent.SelectNoteEvent());
        }

        @JavascriptInterface
        public void onFocus(String focus) {
            Logger.logInfo("NoteEvaluateJavascript", "onFocus:" + focus);
            BrowserNavigator.postEventOnUi(new NoteEvent.FocusEvent(focus));
        }

        @JavascriptInterface
        public void onImgClick(String imgSrc) {
            Logger.logInfo("NoteEvaluateJavascript", "ImgClick");
            BrowserNavigator.postEventOnUi(new NoteEvent.ImageClickEvent(imgSrc));
        }
    }

    @Override
    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    @Override
    public void setUrl(String url) {
        try {
            // The URL is form-encoded so a quote cannot close the single-quoted JS string; for
            // example a b'c arrives in the page as a+b%27c.
            executeScript("javascript:Note.setUrl('" + URLEncoder.encode(url, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFolderName(String name) {
        try {
            executeScript("javascript:Note.setFolderName('" + URLEncoder.encode(name, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTitle(String title) {
        Logger.logInfo("NoteWebViewEditor", "setTitle:" + title);
        try {
            executeScript("javascript:Note.setTitle('" + URLEncoder.encode(title, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestNoteInfo(boolean bContent) {
        // The boolean is concatenated as the literal true or false, giving e.g.
        // Note.getNoteInfo(true);.
        executeScript("javascript:Note.getNoteInfo(" + bContent + ");");
    }

    @Override
    public void setTitlePlaceHolder(String placeHolder) {
        executeScript("javascript:Note.setTitlePlaceholder('" + placeHolder + "');");
    }

    @Override
    public void setUrlPlaceHolder(String placeHolder) {
        executeScript("javascript:Note.setUrlPlaceholder('" + placeHolder + "');");
    }

    @Override
    public void setKeyWord(String words) {

    }

    @Override
    public void setEditorMode(int maDiarymode) {

    }

    @Override
    public void showLockIcon() {
        executeScript("javascript:Note.showLockIcon();");
    }

    @Override
    public void hideLockIcon() {
        executeScript("javascript:Note.hideLockIcon();");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.logInfo(LOG_TAG, "onSizeChanged:" + w + " " + h + " " + oldw + " " + oldh);
        int curOrientation = getResources().getConfiguration().orientation;
        // When the view shrinks without a rotation (keyboard shown), leave room for the editor bar
        if (oldh != 0 && h < oldh && lastOrientation == curOrientation && editable) {
            int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.note_editor_bar_height);
            super.onSizeChanged(w, h - toolbarHeight, oldw, oldh);
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        // Updated on every call so the next size change compares against this orientation.
        lastOrientation = curOrientation;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    @Override
    public void loadNoteContent(String noteId, String timestamp) {
        // Navigates the WebView to the URL NoteUtils builds from the note id and timestamp.
        String url = NoteUtils.buildNoteUrl(noteId, timestamp);
        Logger.logDebug(LOG_TAG, url);
        this.loadUrl(url);
    }

    @Override
    public void onContentChanged(String contents) {
        super.onContentChanged(contents);
        // Besides the superclass handling, every command-state report is also posted as a
        // CommandStateEvent.
        BrowserNavigator.postEventOnUi(new NoteEvent.CommandStateEvent(contents));
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public void removeLoading() {
        executeScript("javascript:removeLoading();");
    }

    @Override
    public void setContent(final String html) {
        // The page's loading indicator is removed first, then the HTML is handed to the
        // superclass.
        removeLoading();
        super.setContent(html);
    }


    @Override
    public void applySkin() {
        super.applySkin();
        // Unless disabled, the page is told the current skin name after super.applySkin() reskins
        // the native view.
        if (!skinDisabled) {
            String skinName = SkinLoader.getInstance().getCurrentSkinName();
            runJavascript("javascript:changeSkin('" + skinName + "');");
        }
    }
}
