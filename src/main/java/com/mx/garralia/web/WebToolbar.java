/*
 * Builds the browser's bottom toolbar with back, forward, home, menu, close and multi-window
 * buttons. Each button forwards its tap to a ToolbarListener and reports a stats event. The layout
 * is inflated straight into this LinearLayout from each constructor. The owner sets the listener
 * and calls updateButtons after navigation, so back, close and forward follow canGoBack and
 * canGoForward. While attached to a window, the toolbar is registered on the app bus, where
 * TracelessEvent and MultiPageEvent refresh the multi-window button.
 */
package com.mx.garralia.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.MultiPageEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.main.HomeGuideHelper;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.widget.MxMultiWindowButton;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

public class WebToolbar extends LinearLayout {
    ImageView forwardButton;
    ImageView backButton;
    ImageView homeButton;
    ImageView menuButton;
    ImageView closeButton;
    private MxMultiWindowButton multiWindowButton;
    private WebToolbar.ToolbarListener toolbarListener;

    private String logTag = "WebToolbar";
    /**
     * create listener for toolbar to decide whether show the view which is
     * listened
     *
     */
    public interface ToolbarListener {
        /**
         * the button of Multi-Windows
         */
        public void onMultiPages();

        /**
         * the button of back
         */
        public void onBack();

        /**
         * the button of previous of the current page
         */
        public void onForward();

        /**
         * the ability of back
         *
         * @return whether or not can go back
         */
        public boolean canGoBack();

        /**
         * the ability of the forward
         *
         * @return whether or not can go forward
         */
        public boolean canGoForward();

        /**
         * the button of going back to home page
         */
        public void onHome();

        /**
         * the button of menu
         */
        public void onMenu();

        /**
         * the button of close window
         */
        public void onClose();

        public boolean isMultiWindowVisible();

        public boolean isHomeVisible();

        public boolean isTitleVisible();
    }

    public WebToolbar(Context context) {
        super(context);
        initViews();
    }

    public WebToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WebToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * @return menu button
     */
    public ImageView getMenu() {
        return menuButton;
    }

    public ImageView getHomeView(){
        return homeButton;
    }

    private void initViews() {//初始化各个按钮

        // Passing this as the root attaches the layout's children directly to the toolbar. The
        // returned view is therefore the toolbar itself, and the lookups below search its subtree.
        View view = View.inflate(getContext(), R.layout.web_toolbar, this);

        closeButton = (ImageView) view.findViewById(R.id.max_home_close);
        forwardButton = (ImageView) view.findViewById(R.id.max_home_pre);
        backButton = (ImageView) view.findViewById(R.id.max_home_back);
        homeButton = (ImageView) view.findViewById(R.id.max_home);
        menuButton = (ImageView) view.findViewById(R.id.max_home_menu);

        // Each button handler does nothing while no listener is set. The stats event is reported
        // only after the listener call returns.
        forwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarListener != null) {
                    toolbarListener.onForward();
                    StatsReporter.report("web_tb_prev");
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarListener != null) {
                    toolbarListener.onBack();
                    StatsReporter.report("web_tb_back");
                }
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarListener != null) {
                    toolbarListener.onMenu();
                    StatsReporter.report("web_tb_menu");
                }
            }
        });

        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarListener != null) {
                    toolbarListener.onHome();
                    StatsReporter.report("web_tb_home");
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarListener != null) {
                    toolbarListener.onClose();
                    StatsReporter.report("web_tb_close");
                }
            }
        });

        multiWindowButton = (MxMultiWindowButton) view.findViewById(R.id.wt_multi_windows);

        // The click is taken on the wt_multi_windows_parent container instead of the counter
        // button. Besides opening the page list, it records a guide click under the
        // home_guide_click_multi_window_ prefix.
        view.findViewById(R.id.wt_multi_windows_parent).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarListener != null) {
                    toolbarListener.onMultiPages();
                    HomeGuideHelper.recordGuideClick("home_guide_click_multi_window_", true);
                    StatsReporter.report("web_multipage_from_title");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.logInfo(logTag, "onAttachedToWindow");
        // Registration follows window attachment, and onDetachedFromWindow undoes it. The
        // @Subscribe handlers below therefore run only between attach and detach.
        MxBusProvider.getInstance().register(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.logInfo(logTag, "onDetachedFromWindow");
        MxBusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * @param imgV 操作ImageView的启用和不启用,透明度啊啥的
     */
    public void enableView(ImageView imgV) {
        imgV.setAlpha(255);
        imgV.setEnabled(true);
    }

    /**
     * @param imgV 操作ImageView的启用和不启用,透明度啊啥的
     */
    public void disableView(ImageView imgV) {
        imgV.setAlpha(100);
        imgV.setEnabled(false);
    }

    /**
     * 根据可以后退还是前进
     * 设置前进后退按钮是否启用，以及是否隐藏
     */
    public void updateButtons() {

        // With no listener set, the buttons keep whatever state they already have.
        if (toolbarListener != null) {
            // Back and close share one slot. When back is possible, back is shown enabled and
            // close is hidden. Otherwise back is dimmed, and the backClose setting decides which
            // of the two is shown. Example: canGoBack false with backClose true shows only close.
            if (toolbarListener.canGoBack()) {
                enableView(backButton);///后退可见
                backButton.setVisibility(VISIBLE);
                closeButton.setVisibility(GONE);
            } else {
                disableView(backButton);
                if (BrowserSettings.getInstance().backClose) {
                    backButton.setVisibility(GONE);
                    closeButton.setVisibility(VISIBLE);
                } else {
                    backButton.setVisibility(VISIBLE);
                    closeButton.setVisibility(GONE);
                }
            }//后退是否可用

            // forwardButton follows canGoForward and is dimmed to alpha 100 of 255 when forward
            // navigation is not possible.
            if (toolbarListener.canGoForward()) {
                enableView(forwardButton);
            } else {
                disableView(forwardButton);
            }

        }
    }

    @Subscribe
    public void onTracelessEvent(TracelessEvent event) {
        // The multi-window button redraws its traceless indicator whenever that mode changes
        // anywhere in the app.
        multiWindowButton.updateTracelessState();
    }

    /**
     * 页面数量变化时执行
     *
     * @param event 当前的窗口打开的数量
     */
    @Subscribe
    public void onMultiPageEvent(MultiPageEvent event) {
        Logger.logInfo(logTag, "count=" + event.getPageCount());
        multiWindowButton.setCount(event.getPageCount());//多窗口的化数量的显示
    }

    /**
     * @param listener 监听
     */
    public void setToolbarListener(ToolbarListener listener) {
        // Set this before the first updateButtons call, because updateButtons does nothing while
        // the listener is null.
        this.toolbarListener = listener;
    }


}
