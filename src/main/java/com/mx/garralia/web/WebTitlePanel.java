/*
 * Implements the browser title bar from the web_title_panel layout. It shows the page title, a
 * favicon or a secure-scheme icon, an ad-block counter and refresh/stop buttons, and draws a thin
 * load-progress strip with the nested ProgressTextView. The host pushes page state in through the
 * TitlePanel setters. setUrl should come before setIcon and setAdBlockVisible, because both read
 * the stored url. Taps go through a single onClick switch to the TitlePanelListener, to the search
 * page, or to an ad-block popup that is kept in a field so a configuration change can dismiss it.
 */
package com.mx.garralia.web;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.address.SearchPageLauncher;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.MxPopupWindow;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;

import org.galvovo.android.BrowserAdBlocker;

public class WebTitlePanel extends FrameLayout implements View.OnClickListener,
        TitlePanel {
    /**
     * Draws a horizontal strip whose width is progress/maxProgress of the view's drawing width,
     * using a drawable the outer class can replace. Nothing is drawn once progress equals the
     * maximum.
     */
    static class ProgressTextView extends View {
        protected static final String LOGTAG = "ProgressTextView";
        private Drawable background;

        /**
         * Keeping these as floats keeps the ratio in dispatchDraw fractional instead of truncating
         * it to 0 by integer division.
         */
        private float progress = 0;
        private float maxProgress = 100;

        private boolean autoAnimate = true;

        private ValueAnimator animator;
        private float previousProgress = 0;

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            // At exactly 100 of 100 the strip is not drawn, so a finished load leaves no bar
            // behind.
            if (progress == maxProgress) {
                return;
            }

            float pRatio = progress / maxProgress;

            Rect rect = new Rect();
            getDrawingRect(rect);

            int left = rect.left;
            int maxWidth = rect.right;
            // Example: progress 30 with a drawing rect from 0 to 1080 gives pRatio 0.3 and a width
            // of 324, so the drawable spans 0 to 324.
            int width = (int) (pRatio * maxWidth);
            int right = left + width;

            background.setBounds(rect.left, rect.top, right, rect.bottom);
            background.draw(canvas);
        }

        public ProgressTextView(Context context) {
            super(context);
            loadBackground();
        }

        public ProgressTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            loadBackground();
        }

        private void loadBackground() {
            // This is only the default drawable. initProgressBar of the outer class swaps it for
            // R.drawable.blue.
            background = getContext().getResources().getDrawable(
                    R.drawable.addr_progress_bg);
        }

        private void cancelAnimation() {
            if (animator != null) {
                animator.cancel();
            }
        }

        public void setProgressDrawable(Drawable drawable) {
            this.background = drawable;
        }

        /**
         * The new value is stored and a redraw requested. A value above previousProgress also
         * cancels the animator, and cancelAnimation accepts a null animator.
         */
        public void setProgress(int progress) {
             this.progress = progress;

            if (this.progress > previousProgress) {
                cancelAnimation();
            }

             invalidate();
        }
    }

    /**
     * Both states passed to setState end with rootView visible.
     */
    protected static final int STATE_VIEW_PANEL = 0;
    protected static final int STATE_EDIT_PANEL = 1;
    protected ImageView collectButton;
    protected ImageView iconView;
    protected ImageView refreshView;
    protected LinearLayout rootView;
    protected TextView titleView;//titl显示的webview的标题名字
    protected TextView adBlockCountView;//显示当前网页拦截广告的数量
    protected ImageView stopLoadingView;
    protected Context context;
    protected LinearLayout titleContainer;
    protected MxPopupWindow adBlockPopup;
    TitlePanel.TitlePanelListener titlePanelListener;
    protected WebToolbar.ToolbarListener toolbarListener;
    private final int maxProgress = 99;
    /** url of the current page */
    protected String url = "";
    private ImageView httpsIcon;//网页的安全标识


    public WebTitlePanel(Context context) {
        super(context);
        init(context);
    }

    public WebTitlePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebTitlePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void clearState() {

    }

    /**
     * Runs once from each constructor. It finds the child views in the inflated layout and makes
     * this panel the click listener for the ad-block counter, refresh, stop, title container and
     * collect button. Stop starts hidden, which matches the not-loading state of setLoadingState.
     */
    private void init(Context context) {
        this.context = context;
        //初始化操作
        rootView = (LinearLayout) View.inflate(context,R.layout.web_title_panel, null);

        httpsIcon = (ImageView) rootView.findViewById(R.id.wt_https_icon);

        refreshView = (ImageView) rootView.findViewById(R.id.mx_title_refresh_iv);

        stopLoadingView = (ImageView) rootView.findViewById(R.id.mx_title_stop_loading_iv);
        stopLoadingView.setVisibility(View.GONE);

        //titl显示的webview的标题名字
        titleView = (TextView) rootView.findViewById(R.id.wt_title);
        //显示当前网页拦截广告的数量
        adBlockCountView = (TextView) rootView.findViewById(R.id.web_adblock);
        adBlockCountView.setOnClickListener(this);
        refreshView.setOnClickListener(this);
        stopLoadingView.setOnClickListener(this);

        titleContainer = (LinearLayout) rootView.findViewById(R.id.web_title_container);
        titleContainer.setOnClickListener(this);

        collectButton = (ImageView) rootView.findViewById(R.id.wt_collect);
        collectButton.setOnClickListener(this);

        // This must follow the inflation, because the progress view is added into the layout's
        // progress_panel frame.
        initProgressBar();

        addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setState(STATE_VIEW_PANEL);
    }

    /**
     * The starting value of 30 draws a 30% strip until setProgress is first called. The visibility
     * of the parent frame is left as the layout sets it.
     */
    protected void initProgressBar() {
        progressView = new ProgressTextView(getContext());
        progressView.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.blue));
        progressView.setProgress(30);
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.progress_panel);
        frameLayout.addView(progressView);
    }

    protected void setState(int state) {
        if (state == STATE_EDIT_PANEL) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUrl(String url) {//url就是web的路径地址
        this.url = url;
        setState(STATE_VIEW_PANEL);
    }

    @Override
    public void setIcon(Bitmap favicon) {
        // A null url is parsed as an empty string. That has no scheme, so the favicon branch is
        // taken.
        Uri uri = Uri.parse(url == null ? "" : url);
        if (uri.getScheme() != null && uri.getScheme().equals("https")) {
            httpsIcon.setImageDrawable(getResources().getDrawable(R.drawable.max_browse_title_icon_fasety));
        } else {
            if (favicon == null) {
                httpsIcon.setImageDrawable(getResources().getDrawable(R.drawable.max_browse_title_icon_earth));
            } else {
                httpsIcon.setImageBitmap(favicon);
            }
        }
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void setProgress(int progress) {
        // The strip's parent frame is visible only for values strictly between 0 and 100. The
        // value still reaches ProgressTextView either way. Example: 100 hides the frame, and
        // ProgressTextView also skips drawing at its maximum.
        if (progress > 0 && progress < 100) {
            ((View)progressView.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)progressView.getParent()).setVisibility(View.INVISIBLE);
        }
        progressView.setProgress(progress);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_title_container:
                // The cast requires the view's context to be a FragmentActivity. The current url
                // pre-fills the search page.
                SearchPageLauncher.getInstance().showWithUrl((FragmentActivity) getContext(), url);
                setState(STATE_EDIT_PANEL);
                StatsReporter.report("web_title");
                break;
            case R.id.web_adblock:
                showAdBlockPopup(v);
                break;
            case R.id.wt_collect:
                if (titlePanelListener != null) {
                    // The collect button passes action code 2 to the listener, if one is set.
                    titlePanelListener.onTitleAction(2);
                }
                break;
            case R.id.mx_title_refresh_iv:
                titlePanelListener.onRefresh();
                break;
            case R.id.mx_title_stop_loading_iv:
                titlePanelListener.onStop();
                break;
            default:
                break;
        }

    }

    /**
     * ImageView.setAlpha(int) takes values from 0 to 255: 255 is fully opaque and 100 dims the
     * image. The enabled flag changes together with it, so a dimmed button also stops firing
     * clicks.
     */
    public void enableView(ImageView gb) {
        gb.setAlpha(255);
        gb.setEnabled(true);
    }

    public void disableView(ImageView gb) {
        gb.setAlpha(100);
        gb.setEnabled(false);
    }

    @Override
    public void setTitlePanelListener(TitlePanelListener titlePanelListener) {
        this.titlePanelListener = titlePanelListener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setAdBlockVisible(boolean flag) {
        if (flag) {
            // The local url shadows the field and holds only the host, so every page of one host
            // shares one blocked count. A count of 1 to 99 is shown as digits, and above 99 the
            // text becomes the popup_window_adblock_up_limit string. Null or 0 hides the counter.
            // Example: 150 shows the up-limit string.
            String url = StringUtils.getHost(getUrl());
            Integer count = BrowserAdBlocker.getInstance().getDomainBlockedCount(url);
            Logger.logDebug(TAG, "" + url);
            Logger.logDebug(TAG, "" + count);
            if (count != null && count > 0) {
                adBlockCountView.setVisibility(View.VISIBLE);
                String countStr = count.toString();
                adBlockCountView.setText(countStr);
                if (count > 99) {
                    adBlockCountView.setText(getContext().getResources().getString(R.string.popup_window_adblock_up_limit));
                }
            } else {
                adBlockCountView.setVisibility(View.GONE);
            }
        } else {
            adBlockCountView.setVisibility(View.GONE);
        }
    }

    /**
     * A new popup is built on every tap. The field keeps only the latest one for
     * onConfigurationChanged to dismiss.
     */
    protected void showAdBlockPopup(View v) {
        View adblockView = LayoutInflater.from(context).inflate(R.layout.adblock_popwindow_layout, null);
        TextView adcountTextView = (TextView) adblockView.findViewById(R.id.ad_count);
        adBlockPopup = new MxPopupWindow(adblockView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        adBlockPopup.setTouchable(true);
        adBlockPopup.setOutsideTouchable(true);
        adBlockPopup.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_browse_adb_bg_bubble));
        // On phones the popup is anchored at the counter's left edge. Otherwise it is shifted left
        // by the adb_pop dimension.
        if (AppConfig.getInstance().isPhone()) {
            adBlockPopup.showAsDropDown(v, 0, 0);
        } else {
            adBlockPopup.showAsDropDown(v, -getResources().getDimensionPixelOffset(R.dimen.adb_pop), 0);
        }
        // The counter's current text, either digits or the up-limit string, fills the popup
        // message.
        String countStr = (String) ((TextView) v).getText();
        adcountTextView.setText(String.format(getContext().getResources().getString(R.string.popup_window_adblock_domain_blocked), countStr));
        TextView adSet = (TextView) adblockView.findViewById(R.id.ad_set);
        adSet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), SettingPage.class);
                // NEW_TASK lets startActivity work even when the view's context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Marks the launch source with the intent_resource_webtitlepanel value, stored
                // under the intent_resource key.
                intent.putExtra(getResources().getString(R.string.intent_resource), getResources().getString(R.string.intent_resource_webtitlepanel));
                getContext().startActivity(intent);
                adBlockPopup.dismiss();
            }
        });

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup was positioned against the old layout, so it is closed on rotation and any
        // other configuration change.
        if (adBlockPopup != null) {
            adBlockPopup.dismiss();
        }
    }

    @Override
    public void setLoadingState(boolean isLoading) {
        // Refresh and stop swap visibility, so exactly one of the two is shown at a time.
        if (isLoading) {
            if (refreshView != null) {
                refreshView.setVisibility(View.GONE);
            }
            if (stopLoadingView != null) {
                stopLoadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (refreshView != null) {
                refreshView.setVisibility(View.VISIBLE);
            }
            if (stopLoadingView != null) {
                stopLoadingView.setVisibility(View.GONE);
            }
        }
    }
    private static final String TAG = "WebTitlePanel";
    private ProgressTextView progressView;

    @Override
    public int getProgressHeight() {
        // Returns 0 until the progress view has been laid out.
        return progressView.getHeight();
    }


    /**
     * setToolBarListener, setEditMode and reset have empty bodies here, so calling them through
     * TitlePanel changes nothing in this panel.
     */
    @Override
    public void setToolBarListener(WebToolbar.ToolbarListener toolbarListener) {

    }


    @Override
    public void setEditMode(boolean isEdit) {

    }

    @Override
    public void reset() {

    }


}
