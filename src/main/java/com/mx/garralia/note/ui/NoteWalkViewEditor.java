/*
 * Crosswalk-based note editor. It loads a bundled HTML editor asset and drives it with javascript:
 * snippets for title, URL, folder, placeholders, lock icon, loading state, skin and content. In
 * read-only mode it makes the page non-editable after each load and consumes every navigation
 * itself, opening web links in the browser activity and mailto links in a send-to intent. Resource
 * requests are answered by NoteUtils.interceptRequest using the current noteId, and each content
 * change is posted as a command-state event. setBottomOffset schedules a ScrollFollower, which
 * waits for scrolling to settle and then scrolls further by the editor-bar height.
 */
package com.mx.garralia.note.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;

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
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.xwalk.core.XWalkView;

public class NoteWalkViewEditor extends WalkViewEditor implements NoteEditor {
    /* 日志标签 */
    private final static String LOG_TAG = "NoteWalkViewEditor";

    /* 当前笔记的ID */
    private String noteId = "";

    /* 关键词 */
    private String keyword = "";

    /* 是否可编辑 */
    private boolean editable = true;

    /* 失效皮肤变化 */
    private boolean skinDisabled = false;

    /**
     * 滚动条处理
     */
    private ScrollFollower scrollFollower = null;

    /**
     * 构造函数1
     */
    public NoteWalkViewEditor(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public NoteWalkViewEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor sets editable and skinDisabled; the others keep editable true and
     * skinDisabled false.
     */
    public NoteWalkViewEditor(Context context, boolean editable, boolean skinDisabled) {
        super(context);
        this.editable = editable;
        this.skinDisabled = skinDisabled;
    }

    /**
     * 初始化编辑本地URL
     */
    @Override
    protected void initEditor() {
        // The asset page and background are set before delegating to the base initEditor, so both
        // are in place when it runs.
        editorUrl = "file:///android_asset/note_editor/editor_note.html";

        //设置背景颜色
        setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));

        //加载完成
        super.initEditor();
    }

    /**
     * 设置笔记Id
     */
    @Override
    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    /**
     * 设置当前的URL
     */
    @Override
    public void setUrl(String url) {
        try {
            // The text is form-encoded, so quotes cannot end the script's string literal: a b's
            // becomes a+b%27s, and the page receives this encoded form.
            String encodeUrl = URLEncoder.encode(url, "UTF-8");
            String jsUrl = "javascript:Note.setUrl('" + encodeUrl + "');";
            executeScript(jsUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置当前文件夹
     */
    @Override
    public void setFolderName(String folderName) {
        try {
            // Encoded in the same way as in setUrl.
            String encodeFolderName = URLEncoder.encode(folderName, "UTF-8");
            String jsFolderName = "javascript:Note.setFolderName('" + encodeFolderName + "');";
            executeScript(jsFolderName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置标题
     */
    @Override
    public void setTitle(String title) {
        Logger.logInfo(LOG_TAG, "setTitle:" + title);
        try {
            // Encoded in the same way as in setUrl.
            String encodeTitle = URLEncoder.encode(title, "UTF-8");
            String jsTitle = "javascript:Note.setTitle('" + encodeTitle + "');";
            executeScript(jsTitle);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求笔记信息
     */
    @Override
    public void requestNoteInfo(boolean requestContent) {
        // The flag is spliced in as the literal true or false.
        String jsRequestNote = "javascript:Note.getNoteInfo(" + requestContent + ");";
        executeScript(jsRequestNote);
    }

    /**
     * 设置标题编辑提示符
     */
    @Override
    public void setTitlePlaceHolder(String placeholder) {
        // Unlike setTitle, the placeholder is inserted without encoding, so it reaches the page as
        // written.
        String jsTitlePlaceholder = "javascript:Note.setTitlePlaceholder('" + placeholder + "');";
        executeScript(jsTitlePlaceholder);
    }

    /**
     * 设置网址编辑提示符
     */
    @Override
    public void setUrlPlaceHolder(String placeholder) {
        // Inserted as written, in the same way as the title placeholder.
        String jsUrlPlaceholder = "javascript:Note.setUrlPlaceholder('" + placeholder + "');";
        executeScript(jsUrlPlaceholder);
    }

    /**
     * 设置关键词
     */
    @Override
    public void setKeyWord(String keyword) {
        this.keyword = keyword;
    }

    /**
     * 根据编辑栏高度延迟调整滚动位置
     */
    @Override
    public void setBottomOffset(int heightControlBar) {
        // contentHeight is scaled by getScaleY and is used only in the log lines below.
        int contentHeight = (int) (getContentHeight() * getScaleY());

        Logger.logInfo(LOG_TAG, "scaleY:" + getScaleY() + " height:" + getHeight()
            + " offset:" + computeVerticalScrollOffset() + " range:" + computeVerticalScrollRange() + " extent:" + computeVerticalScrollExtent());
        Logger.logInfo(LOG_TAG, "scrollY:" + computeVerticalScrollOffset() + " contentHeight:" + contentHeight + " height:" + getHeight()
            + " editorBar:" + heightControlBar + "x:" + getPaddingTop() + " y:" + getPaddingBottom());

        // Each call replaces the follower, so it starts from the current offset and bar height
        // with its elapsed time at zero.
        int scrollTo = computeVerticalScrollOffset();
        // A negative offset schedules nothing and leaves any pending follower in place, because
        // the cancel happens inside this check.
        if (scrollTo >= 0) {
            if (scrollFollower != null) {
                removeCallbacks(scrollFollower);
            }
            scrollFollower = new ScrollFollower(scrollTo, heightControlBar, this);
            // The first run comes 500 ms later, and after that the follower reposts itself.
            postDelayed(scrollFollower, 500);
        }
    }

    /**
     * 显示锁图标
     */
    @Override
    public void showLockIcon() {
        executeScript("javascript:Note.showLockIcon();");
    }

    /**
     * 隐藏锁图标
     */
    @Override
    public void hideLockIcon() {
        executeScript("javascript:Note.hideLockIcon();");
    }

    /**
     * 加载生成的笔记地址
     */
    @Override
    public void onInfoChanged(String noteName, String noteAbstract) {
        String initHtml = NoteUtils.buildNoteUrl(noteName, noteAbstract);
        Logger.logDebug(LOG_TAG, initHtml);
        // Loads the generated note URL, which replaces the current page.
        load(initHtml, null);
    }

    /**
     * WebView加载完成
     */
    @Override
    public void onLoadFinished2(XWalkView view, String url) {
        if (!editable) {
            // In read-only mode, editing is switched off in the page each time a load finishes.
            executeScript("javascript:RE.setEditable('false');");
        }
    }

    /**
     * 接管截取URL加载请求
     */
    @Override
    public WebResourceResponse shouldInterceptLoadRequest2(XWalkView view, String url) {
        // noteId is an empty string until setNoteId is called.
        return NoteUtils.interceptRequest(url, noteId);
    }

    /**
     * 接管截取URL加载
     */
    @Override
    public boolean shouldOverrideUrlLoading2(XWalkView view, String url) {
        if (!editable) {
            // The check matches any URL that starts with http, so https too, and the link opens in
            // MxBrowserActivity started from the current foreground activity.
            if (TextUtils.indexOf(url, "http") == 0) {
                //跳转到新的地址
                Intent intent = new Intent(ForegroundActivityTracker.getInstance().getActivity(), MxBrowserActivity.class);
                intent.putExtra("url", url);
                ForegroundActivityTracker.getInstance().getActivity().startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                // This intent is started from the view's context rather than an activity, so it
                // carries FLAG_ACTIVITY_NEW_TASK. When no app handles mailto, the exception is
                // printed and the link is dropped.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    exception.printStackTrace();
                }
            }

            // In read-only mode every link is consumed, including schemes that neither branch
            // handles, so the page never navigates. When the page is editable, returning false
            // lets the view load the URL itself.
            return true;
        } else {
            return false;
        }
    }

    /**
     * HTML内容发生改变
     */
    @Override
    public void onContentChanged(String content) {
        super.onContentChanged(content);

        // The content string is forwarded unchanged as the payload of a command-state event.
        NoteEvent.CommandStateEvent event = new NoteEvent.CommandStateEvent(content);
        BrowserNavigator.postEventOnUi(event);
    }

    /**
     * 当编辑器销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending follower. A follower in mid-poll reposts the same instance on this
        // view, so this removes it as well.
        if (scrollFollower != null) {
            removeCallbacks(scrollFollower);
        }
    }

    /**
     * 移除加载动画
     */
    public void removeLoading() {
        //移除加载动画
        runJavascript("javascript:removeLoading();");
    }

    /**
     * 设置当前HTML的内容
     */
    @Override
    public void setContent(String content) {
        // The loading animation is removed before the content is applied.
        removeLoading();
        super.setContent(content);
    }

    /**
     * 编辑器就绪后，未禁用皮肤时同步当前皮肤
     */
    @Override
    public void onEditorReady() {
        super.onEditorReady();
        if (!skinDisabled) {
            // The skin name is inserted without encoding. With skinDisabled, no skin script is
            // sent.
            runJavascript("javascript:changeSkin('" + SkinLoader.getInstance().getCurrentSkinName() + "');");
        }
    }

    /**
     * 在这边跟随滚动条滚动
     */
    public static class ScrollFollower implements Runnable {
        /**
         * lastOffset 0 means no non-zero reading yet; step is the poll interval in ms, elapsed is
         * the total polling time, baseOffset is the offset when scheduled, and extraOffset is the
         * bar height.
         */
        int lastOffset = 0;
        int step = 100;
        int elapsed = 0;
        int baseOffset = 0;
        int extraOffset = 0;
        /**
         * A weak reference, so a queued follower does not keep the view alive.
         */
        WeakReference<XWalkView> viewRef = null;

        public ScrollFollower(int offset, int extra, XWalkView view) {
            baseOffset = offset;
            extraOffset = extra;
            viewRef = new WeakReference<XWalkView>(view);
        }

        @Override
        public void run() {
            // Reads 0 when the view is gone, and the rest of the run is then skipped.
            int nowOffset = 0;
            if (viewRef.get() != null) {
                nowOffset = viewRef.get().computeVerticalScrollOffset();
            }

            if (viewRef.get() != null) {
                // While no non-zero offset has been seen, or the offset still changes between
                // polls, it reposts every step ms until elapsed reaches 5000, about 50 runs. If
                // scrolling never settles in that time, it stops without scrolling.
                if (lastOffset == 0) {
                    lastOffset = nowOffset;
                    elapsed += step;
                    if (elapsed < 5000 && viewRef.get() != null) {
                        viewRef.get().postDelayed(this, step);
                    }
                } else if (nowOffset != lastOffset) {
                    lastOffset = nowOffset;
                    elapsed += step;
                    if (elapsed < 5000 && viewRef.get() != null) {
                        viewRef.get().postDelayed(this, step);
                    }
                } else {
                    // Once two polls agree, it scrolls only if the view has moved past baseOffset.
                    // With base 400 and extra 200, settling at 500 scrolls to 600, settling at 700
                    // scrolls to 900, and settling at 350 does nothing. This branch does not
                    // repost, so the follower ends here.
                    if (nowOffset > baseOffset) {
                        if (nowOffset > (baseOffset + extraOffset)) {
                            viewRef.get().scrollTo(0, nowOffset + extraOffset);
                        } else {
                            viewRef.get().scrollTo(0, baseOffset + extraOffset);
                        }
                    }
                }
            }
        }
    }
}
