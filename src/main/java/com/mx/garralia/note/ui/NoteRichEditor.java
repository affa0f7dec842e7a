/*
 * Container that picks and hosts the note editor engine. initEditor prefers a Crosswalk-based
 * NoteWalkViewEditor when Crosswalk is supported and its library is present. It falls back to a
 * WebView-based NoteWebViewEditor when Crosswalk is not usable or its setup throws
 * UnsatisfiedLinkError. The chosen engine is kept in noteEditor, added as the full-size child and
 * given its title, URL and content placeholders. The lifecycle methods dispatch by engine type,
 * and Crosswalk teardown also clears static fields inside Crosswalk by reflection, while
 * NoteEvaluateJavascript is the script bridge exposed as NoteJs that turns page callbacks into
 * NoteEvent posts.
 */
package com.mx.garralia.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.intent.CrossWalkUtils;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.reflect.ReflectUtils;
import com.mx.brisarex.utils.Logger;

import java.util.HashMap;

import org.xwalk.core.XWalkSettings;

/**
 * 笔记内容编辑器(纯内容)
 */

public class NoteRichEditor extends LinearLayout {

    /**
     * TAG log标签
     */
    private final String tag = "NoteRichEditor";

    /**
     * Active engine, set only by initWebViewEditor or initCrosswalkEditor. Every constructor runs
     * initEditor with EDITOR_WEBVIEW, which always creates one of the two, so this is non-null
     * after construction.
     */
    private NoteEditor noteEditor = null;

    /**
     * 设置编辑器是否可以编辑
     */
    private boolean editable = true;
    /**
     * 没有皮肤
     */
    private boolean skinDisabled = false;

    /**
     * 编辑器类型为WebView内核
     */
    public static final int EDITOR_WEBVIEW = 1;

    /**
     * 编辑器类型为Crosswalk内核
     */
    public static final int EDITOR_CROSSWALK = 0;
    /**
     * 编辑器类型
     */
    private int editorType = EDITOR_WEBVIEW;

    public NoteRichEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initEditor(EDITOR_WEBVIEW);
    }

    public NoteRichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEditor(EDITOR_WEBVIEW);
    }

    public NoteRichEditor(Context context) {
        super(context);
        initEditor(EDITOR_WEBVIEW);
    }

    /**
     * editable and skinDisabled must be assigned before initEditor, because initEditor passes them
     * to the engine constructor.
     */
    public NoteRichEditor(Context context, boolean editable) {
        super(context);
        this.editable = editable;
        initEditor(EDITOR_WEBVIEW);
    }

    public NoteRichEditor(Context context, boolean editable, boolean skinDisabled) {
        super(context);
        this.editable = editable;
        this.skinDisabled = skinDisabled;
        initEditor(EDITOR_WEBVIEW);
    }

    /**
     * 获取当前的编辑器
     */
    public NoteEditor getNoteEditor() {
        return noteEditor;
    }

    /**
     * 根据类型初始化笔记
     */
    public void initEditor(int type) {
        // Removes any previous engine view so that a repeated call does not stack a second engine.
        removeAllViews();

        editorType = type;

        /**
         * 优先使用Crosswalk内核
         */
        if (CrossWalkUtils.isXWalkSupported() && CrossWalkUtils.isLibraryAvailable(getContext())) {
            // This overrides the type argument: whenever Crosswalk is usable it wins, even when
            // EDITOR_WEBVIEW was requested, which is what every constructor passes.
            CrossWalkUtils.initXWalkCore(getContext());
            editorType = EDITOR_CROSSWALK;
            Logger.logInfo(tag, "use crosswalk");
        }

        Logger.logDebug(tag, "initEditorType:" + (editorType == EDITOR_CROSSWALK ? "crosswalk" : "webview"));

        /**
         * 当前内核定义为Crosswalk内核，初始化失败时改用WebView内核
         */
        if (editorType == EDITOR_CROSSWALK) {
            // initCrosswalkEditor returns false only after an UnsatisfiedLinkError, and the
            // WebView engine is then built in its place.
            if (!initCrosswalkEditor()) {
                editorType = EDITOR_WEBVIEW;
            }
        }

        /**
         * 当前内核定义为Webview内核
         */
        if (editorType == EDITOR_WEBVIEW) {
            initWebViewEditor();
        }
        /**
         * 设置提示语
         */
        if (noteEditor != null) {
            //标题提示语
            String placeholder = getContext().getString(R.string.common_title);
            // Placeholders are sent only once an engine exists; the texts come from the app's
            // string resources.
            noteEditor.setTitlePlaceHolder(placeholder);

            //url提示语
            placeholder = getContext().getString(R.string.note_url_input_hint);
            noteEditor.setUrlPlaceHolder(placeholder);

            //content提示语
            placeholder = getContext().getString(R.string.note_create_content_hint);
            noteEditor.setContentPlaceHolder(placeholder);
        }
    }

    /**
     * 初始化Webview内核
     */
    private boolean initWebViewEditor() {
        // The WebView engine is built on the application context, while the Crosswalk engine gets
        // this view's own context.
        NoteWebViewEditor editor = new NoteWebViewEditor(getContext().getApplicationContext(), editable, skinDisabled);
        addView(editor, new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        noteEditor = editor;
        // Always reports success, since this path has no failure case.
        return true;
    }

    /**
     * 初始化Crosswalk内核
     */
    public boolean initCrosswalkEditor() {
        try {
            NoteWalkViewEditor editor = new NoteWalkViewEditor(getContext(), editable, skinDisabled);

            //设置单列布局
            editor.getSettings().setLayoutAlgorithm(XWalkSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // Registers the page bridge under the script name NoteJs; in this class only the
            // Crosswalk engine is given it.
            editor.addJavascriptInterface(
                new NoteEvaluateJavascript(), "NoteJs");

            // noteEditor is assigned before the surface adjustments below. If an
            // UnsatisfiedLinkError is thrown after this point, noteEditor still points at this
            // engine until initEditor overwrites it with the WebView one.
            noteEditor = editor;

            /**
             * 调整Crosswalk内部SurfaceView的背景与层级
             */
            SurfaceView view = CrossWalkUtils.findSurfaceView(editor);
            // When Crosswalk renders through a SurfaceView, that view gets the skin's background
            // colour, a translucent pixel format and a Z-order above the window. onHiddenChanged
            // later looks for this same SurfaceView.
            if (view != null) {
                //设置背景颜色
                view.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
                //设置为半透明格式
                view.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
                //设置为画布顶部
                view.setZOrderOnTop(true);
            }

            // When rendering goes through a TextureView instead, only its background colour is
            // set.
            TextureView textureView = CrossWalkUtils.findTextureView(editor);
            if (textureView != null) {
                textureView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
            }
            addView(editor, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } catch (UnsatisfiedLinkError e) {
            // Only UnsatisfiedLinkError is caught, the error for native code that cannot be
            // linked; other throwables propagate out of initEditor.
            e.printStackTrace();
            Logger.logError(tag, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * 设置当前的笔记Id
     *
     * @param noteId 笔记ID
     */
    public void setNoteId(String noteId) {
        // The engine uses this id when answering intercepted resource loads, as in
        // NoteWalkViewEditor.shouldInterceptLoadRequest2.
        noteEditor.setNoteId(noteId);
    }

    /**
     * 设置是否可点击
     */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        Logger.logInfo(tag, "clickable:" + clickable);
    }

    /**
     * 当Fragment重新得到焦点
     */
    public void onResume() {
        Logger.logDebug(tag, "onResume");
        // Anything that is not the Crosswalk engine is cast to NoteWebViewEditor, which holds
        // because initEditor only creates these two types.
        if (noteEditor instanceof NoteWalkViewEditor) {
            NoteWalkViewEditor editor = NoteWalkViewEditor.class.cast(noteEditor);
            editor.resumeTimers();
        } else {
            NoteWebViewEditor editor = NoteWebViewEditor.class.cast(noteEditor);
            editor.resumeTimers();
        }
    }

    /**
     * 当Fragment失去焦点
     */
    public void onPause() {
        Logger.logDebug(tag, "onPause");
        // Only the Crosswalk engine pauses its timers; the WebView engine is left running here.
        if (noteEditor != null && noteEditor instanceof NoteWalkViewEditor) {
            NoteWalkViewEditor editor = NoteWalkViewEditor.class.cast(noteEditor);
            editor.pauseTimers();
        }
    }

    /**
     * Fragment销毁事件
     */
    public void onDestroy() {
        if (noteEditor instanceof NoteWalkViewEditor) {
            NoteWalkViewEditor editor = NoteWalkViewEditor.class.cast(noteEditor);
            // The engine is destroyed first. Then the static references Crosswalk keeps to an
            // activity, to extension contexts and to message handlers are dropped, since static
            // fields would otherwise hold them beyond this view.
            editor.onDestroy();

            /**
             * 释放Crosswalk内部持有的静态引用
             */
            releaseXWalkPresentation();
            if (editor.getExtensionManager() != null) {
                editor.getExtensionManager().onDestroy();
            }
            clearXWalkExtensions();
            clearXWalkMessaging();
        } else if (noteEditor instanceof NoteWebViewEditor) {
            NoteWebViewEditor editor = (NoteWebViewEditor) noteEditor;
            editor.destroy();
        }
    }

    /**
     * 清除XWalkPresentationHost单例及其持有的Activity引用
     */
    private void releaseXWalkPresentation() {
        // The fields are changed only when the singleton exists; the activity field is cleared
        // before the singleton itself.
        if (ReflectUtils.forClassName("org.xwalk.core.internal.XWalkPresentationHost").getField("sInstance") != null) {
            //将Activity引用置空
            ReflectUtils.forClassName("org.xwalk.core.internal.XWalkPresentationHost")
                .setField("sEnduringActivity", (Object) null);

            //将单例对象置空
            ReflectUtils.forClassName("org.xwalk.core.internal.XWalkPresentationHost")
                .setField("sInstance", (Object) null);
        }
    }

    /**
     * 清除Crosswalk内核的Internal扩展
     */
    private void clearXWalkExtensions() {
        //封装Crosswalk扩展类型
        HashMap<String, String> internalHash = new HashMap<>();
        // Maps each built-in extension's script key to the field in that extension that holds a
        // Context or Activity.
        internalHash.put("jsapi/launch_screen_api.js", "mContext");
        internalHash.put("jsapi/wifidirect_api.js", "mActivity");

        //反射Crosswalk内部扩展的实现类
        ReflectUtils reflectUtils = ReflectUtils.forClassName("org.xwalk.core.internal.extension.BuiltinXWalkExtensions");

        // For each listed extension present in sBuiltinExtensions, that field is set to null;
        // absent keys are skipped.
        if (reflectUtils.getField("sBuiltinExtensions") != null) {
            //获取sBuiltinExtensions参数
            HashMap<String, Object> extHash = (HashMap<String, Object>) reflectUtils.getField("sBuiltinExtensions");

            //释放各内部扩展持有的Context/Activity对象
            for (String key : internalHash.keySet()) {
                if (extHash != null && extHash.get(key) != null) {
                    ReflectUtils.forObject(extHash.get(key)).setField(internalHash.get(key), (Object) null);
                }
            }
        }
    }

    /**
     * 清空Crosswalk消息扩展的静态sMethodMap
     */
    private void clearXWalkMessaging() {
        //反射Crosswalk内部消息扩展的实现类
        ReflectUtils reflectUtils = ReflectUtils.forClassName("org.xwalk.core.internal.extension.api.messaging.Messaging");

        if (reflectUtils.getField("sMethodMap") != null) {
            //获取sMethodMap参数
            HashMap<Integer, Object> messageHash = (HashMap<Integer, Object>) reflectUtils.getField("sMethodMap");

            //清除对应的Map对象
            if (messageHash != null) {
                // Empties the shared static map in place rather than replacing it.
                messageHash.clear();
            }
        }
    }

    /**
     * 当当前Fragment隐藏的时候处理
     */
    public void onHiddenChanged(boolean isHidden) {
        Logger.logDebug(tag, "onHiddenChanged:" + isHidden);
        if (noteEditor instanceof NoteWalkViewEditor) {
            NoteWalkViewEditor editor = NoteWalkViewEditor.class.cast(noteEditor);

            // setZOrderOnTop put this SurfaceView above the window in initCrosswalkEditor, so the
            // editor is set GONE or VISIBLE together with the hidden state. With no SurfaceView,
            // or with the WebView engine, nothing changes.
            SurfaceView view = CrossWalkUtils.findSurfaceView(editor);

            //存在SurfaceView时随隐藏状态切换编辑器的可见性
            if (view != null) {
                if (isHidden) {
                    editor.setVisibility(View.GONE);
                } else {
                    editor.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * 获取当前的Content内容
     */
    public View getContentView() {
        // Returns the engine as a plain View, or null only when noteEditor is neither engine type.
        if (noteEditor instanceof NoteWalkViewEditor) {
            return (NoteWalkViewEditor) noteEditor;
        } else if (noteEditor instanceof NoteWebViewEditor) {
            return (NoteWebViewEditor) noteEditor;
        }
        return null;
    }

    /**
     * 笔记内容事件处理
     */
    public static class NoteEvaluateJavascript {
        //获取笔记内容
        @android.webkit.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void getNoteInfo(String info) {
            // Each bridge method carries both the WebView and the Crosswalk JavascriptInterface
            // annotations, so either engine can expose it. Each wraps its argument in the matching
            // NoteEvent and hands it to BrowserNavigator.postEventOnUi.
            Logger.logDebug("NoteEvaluateJavascript", info);

            NoteEvent.NoteInfoEvent event = new NoteEvent.NoteInfoEvent(info);
            BrowserNavigator.postEventOnUi(event);
        }

        //选择笔记事件
        @android.webkit.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void onSelectNote() {
            // Takes no argument; only the event type carries meaning.
            NoteEvent.SelectNoteEvent event = new NoteEvent.SelectNoteEvent();
            BrowserNavigator.postEventOnUi(event);
        }

        //获取焦点事件
        @android.webkit.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void onFocus(String type) {
            Logger.logInfo("NoteEvaluateJavascript", "onFocus:" + type);

            NoteEvent.FocusEvent event = new NoteEvent.FocusEvent(type);
            BrowserNavigator.postEventOnUi(event);
        }

        //图片点击事件
        @android.webkit.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void onImgClick(String url) {
            Logger.logInfo("NoteEvaluateJavascript", "ImgClick");

            NoteEvent.ImageClickEvent event = new NoteEvent.ImageClickEvent(url);
            BrowserNavigator.postEventOnUi(event);
        }
    }

}
