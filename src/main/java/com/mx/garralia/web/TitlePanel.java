/*
 * Declares what a browser title bar must offer. Setters push page state into the bar: url, title,
 * favicon, load progress, loading flag and ad-block visibility. A listener interface carries the
 * user's actions on the bar back to its owner.
 */
package com.mx.garralia.web;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 标题栏接口
 */
public interface TitlePanel {

    public void setEditMode(boolean isEdit);

    public void setAdBlockVisible(boolean flag);

    public void setLoadingState(boolean isLoading);

    /**
     * 　进度条的高度
     */
    public int getProgressHeight();

    public void setIcon(Bitmap favicon);

    public void setProgress(int progress);

    /**
     * 设置标题
     */
    public void setTitle(String title);

    public View getView();

    public void setTitlePanelListener(TitlePanelListener titlePanelListener);

    /**
     * 监听标题栏事件
     */
    public interface TitlePanelListener {

        /**
         * Implementations call these hooks when the user taps parts of the bar. onTitleAction
         * receives an integer code chosen by the implementation.
         */
        public void onIconClick();

        /**
         * @param type 기능 분류
         */
        public void onTitleAction(int type);

        public void onRefresh();

        public void onStop();
    }


    /**
     * url的set方法
     * @param url 使得标题的栏目设置url
     */
    public void setUrl(String url);

    public void setToolBarListener(WebToolbar.ToolbarListener toolbarListener);

    /**
     *  复原
     */
    public void reset();


}
