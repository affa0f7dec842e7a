/*
 * Toolbar for a rich-text note editor. It inflates the editor_bar layout into itself and sends
 * every button click to one OnEditorBarActionListener as an integer action id. It also shows the
 * editor's current formatting on the toggle buttons. The action id is the clicked view's id, or
 * its Integer tag when one is set. setCommandState takes a JSON object of command flags and,
 * through updateCheckedState, sets each of the nine formatting buttons checked or unchecked.
 */
package com.mx.garralia.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.widget.LinearLayoutImageView;
import com.mx.brisarex.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑栏
 */
public class NoteEditorBar extends FrameLayout implements View.OnClickListener {
    /**
     * 日志Tag
     */
    private final String tag = "NoteEditorBar";

    /**
     * 编辑栏按钮点击回调
     */
    public interface OnEditorBarActionListener {
        /**
         * Receives either a view id from the editor_bar layout or the integer stored in the
         * clicked view's tag.
         */
        void onAction(int actionId);
    }

    /**
     * Single receiver for all clicks, set through setNoteEditorBarListener.
     */
    private OnEditorBarActionListener listener = null;
    /**
     * These are the toggle buttons whose checked state setCommandState keeps in step with the
     * editor. The keyboard, photo, image and clear buttons are plain views and are not kept as
     * fields.
     */
    private LinearLayoutImageView boldButton = null;
    private LinearLayoutImageView italicButton = null;
    private LinearLayoutImageView underlineButton = null;
    private LinearLayoutImageView deleteButton = null;
    private LinearLayoutImageView alignLeftButton = null;
    private LinearLayoutImageView alignCenterButton = null;
    private LinearLayoutImageView alignRightButton = null;
    private LinearLayoutImageView unorderedListButton = null;
    private LinearLayoutImageView orderedListButton = null;

    /**
     * Every constructor inflates the layout at once, so the bar has its children as soon as it is
     * created.
     */
    public NoteEditorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public NoteEditorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NoteEditorBar(Context context) {
        super(context);
        initViews();
    }


    /**
     * 初始化布局
     */
    public void initViews() {
        // The layout is inflated with no parent and then attached with addView, so its root takes
        // this FrameLayout's default layout params rather than its own layout_ attributes.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.editor_bar, null);
        addView(view);
        /**
         * 初始化键盘切换
         */
        View v = view.findViewById(R.id.editor_keyboard_id);
        v.setOnClickListener(this);

        /**
         * 初始化添加相片
         */
        v = view.findViewById(R.id.editor_photo_id);
        v.setOnClickListener(this);

        /**
         * 初始化添加图片
         */
        v = view.findViewById(R.id.editor_image_id);
        v.setOnClickListener(this);

        /**
         * 初始化粗体
         */
        boldButton = (LinearLayoutImageView) findViewById(R.id.editor_bold_id);
        boldButton.setClickListener(this);

        /**
         * 初始化斜体
         */
        italicButton = (LinearLayoutImageView) findViewById(R.id.editor_italic_id);
        italicButton.setClickListener(this);

        /**
         * 初始化下划线
         */
        underlineButton = (LinearLayoutImageView) findViewById(R.id.editor_underline_id);
        underlineButton.setClickListener(this);

        /**
         * 初始化删除线
         */
        deleteButton = (LinearLayoutImageView) findViewById(R.id.editor_delete_id);
        deleteButton.setClickListener(this);

        /**
         * 初始化左对齐
         */
        alignLeftButton = (LinearLayoutImageView) findViewById(R.id.editor_left_id);
        alignLeftButton.setClickListener(this);

        /**
         * 初始化居中
         */
        alignCenterButton = (LinearLayoutImageView) findViewById(R.id.editor_center_id);
        alignCenterButton.setClickListener(this);

        /**
         * 初始化右对齐
         */
        alignRightButton = (LinearLayoutImageView) findViewById(R.id.editor_right_id);
        alignRightButton.setClickListener(this);

        /**
         * 初始化有序列表
         */
        orderedListButton = (LinearLayoutImageView) findViewById(R.id.editor_ol_id);
        orderedListButton.setClickListener(this);

        /**
         * 初始化无序列表
         */
        unorderedListButton = (LinearLayoutImageView) findViewById(R.id.editor_ul_id);
        unorderedListButton.setClickListener(this);


        /**
         * 初始化清除格式
         */
        v = view.findViewById(R.id.editor_clear_id);
        v.setOnClickListener(this);
    }

    /**
     * 设置控制栏回调
     */
    public void setNoteEditorBarListener(OnEditorBarActionListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v.getTag() != null) {
            // A non-null tag overrides the view id and must hold an Integer, because the cast
            // unboxes it; any other tag type throws ClassCastException.
            id = (int) v.getTag();
        }
        Logger.logInfo(tag, "id:" + id);
        // The listener is called without a null check, so setNoteEditorBarListener must run before
        // the bar can be clicked.
        listener.onAction(id);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        Logger.logInfo(tag, "setVisibility:" + visibility);
    }

    /**
     * 设置当前的命令状态
     */
    public void setCommandState(String state) {
        // A null state leaves every button as it was.
        if (state == null) {
            return;
        }
        try {
            // Malformed JSON throws here and is caught below, leaving all buttons unchanged. For
            // example, {"bold":true,"italic":null} checks bold and unchecks italic and the other
            // seven buttons.
            JSONObject states = new JSONObject(state);

            updateCheckedState(states, "bold", boldButton);

            updateCheckedState(states, "italic", italicButton);

            updateCheckedState(states, "strikeThrough", deleteButton);

            updateCheckedState(states, "underline", underlineButton);

            updateCheckedState(states, "justifyLeft", alignLeftButton);

            updateCheckedState(states, "justifyCenter", alignCenterButton);

            updateCheckedState(states, "justifyRight", alignRightButton);

            updateCheckedState(states, "insertOrderedList", orderedListButton);

            updateCheckedState(states, "insertUnorderedList", unorderedListButton);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新点击状态
     *
     * @param states JSON对象
     * @param name   JScript中对应的变量
     */
    private void updateCheckedState(JSONObject states, String name, LinearLayoutImageView view) {
        if (view == null) {
            return;
        }
        try {
            boolean checked = false;
            // A missing key or a JSON null counts as false, so any command the state leaves out
            // clears its button.
            if (!states.isNull(name)) {
                // A value that is neither a boolean nor a "true"/"false" string throws here. The
                // catch below skips only this button, which keeps its previous state, and
                // setCommandState goes on with the next key.
                checked = states.getBoolean(name);
            }

            view.setChecked(checked);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
