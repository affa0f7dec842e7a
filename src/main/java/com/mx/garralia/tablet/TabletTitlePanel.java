/*
 * Tablet web title bar that replaces the panel's content with its own inflated layout and
 * registers itself as click handler for its buttons. onClick turns taps into calls on two
 * listeners: back and forward go to the toolbar listener, the rest go to titlePanelListener2 as a
 * direct method call or a numeric action code. reset reads navigation and visibility flags from
 * the toolbar listener to enable or disable buttons, and setUrl swaps the collect button for a
 * search icon on the home URL. Both listeners need to be set before taps, touches or reset, since
 * most of those paths use them without a null check.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.address.SearchPageLauncher;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.web.TitlePanel;
import com.mx.garralia.web.WebTitlePanel;
import com.mx.garralia.web.WebToolbar;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.brisarex.utils.ClickUtils;

/**
 * The top panel for tablet
 */
public class TabletTitlePanel extends WebTitlePanel {
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView closeButton;
    private ImageView menuButton;
    private ImageView revocationButton;
    private ImageView qrButton;
    private ImageView homeSearchIcon;
    private ImageView shareButton;
    /**
     * Set only through setTitlePanelListener; onClick and onInterceptTouchEvent read this field
     * rather than a listener held by the superclass.
     */
    TitlePanel.TitlePanelListener titlePanelListener2;

    public TabletTitlePanel(Context context) {
        super(context);
        init(context);
    }

    public TabletTitlePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabletTitlePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from every constructor after the superclass constructor, so any views already
     * attached are removed by removeAllViews below and replaced by rootView.
     */
    private void init(Context context) {
        this.context = context;
        rootView = (LinearLayout) View.inflate(context, R.layout.tablet_top_panel, null);
        menuButton = (ImageView) rootView.findViewById(R.id.wt_menu);
        menuButton.setOnClickListener(this);
        // Sets the menu icon from the current traceless flag right after menuButton exists, since
        // setEditMode does nothing while the button is null.
        setEditMode(GhostModeState.getInstance().traceless);

        refreshView = (ImageView) rootView.findViewById(R.id.tab_title_refresh_iv);
        stopLoadingView = (ImageView) rootView.findViewById(R.id.tablet_title_stop_loading_iv);
        stopLoadingView.setOnClickListener(this);
        stopLoadingView.setVisibility(GONE);
        shareButton = (ImageView) rootView.findViewById(R.id.wt_share);
        shareButton.setOnClickListener(this);
        backButton = (ImageView) rootView.findViewById(R.id.max_home_back);
        backButton.setOnClickListener(this);
        forwardButton = (ImageView) rootView.findViewById(R.id.max_home_pre);
        forwardButton.setOnClickListener(this);
        closeButton = (ImageView) rootView.findViewById(R.id.max_home_close);
        closeButton.setOnClickListener(this);
        revocationButton = (ImageView) rootView.findViewById(R.id.mx_title_revocation);
        revocationButton.setOnClickListener(this);
        qrButton = (ImageView) rootView.findViewById(R.id.open_qr);
        qrButton.setOnClickListener(this);

        iconView = (ImageView) rootView.findViewById(R.id.wt_note);
        iconView.setOnClickListener(this);
        homeSearchIcon = (ImageView) rootView.findViewById(R.id.home_search_icon);
        homeSearchIcon.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.wt_title);
        titleView.setOnClickListener(this);

        adBlockCountView = (TextView) rootView.findViewById(R.id.web_adblock);
        adBlockCountView.setOnClickListener(this);
        refreshView.setOnClickListener(this);
        stopLoadingView.setOnClickListener(this);
        titleContainer = (LinearLayout) rootView.findViewById(R.id.web_title_container);

        collectButton = (ImageView) rootView.findViewById(R.id.tab_title_collect);
        collectButton.setOnClickListener(this);

        initProgressBar();
        removeAllViews();
        // The -1 sizes are MATCH_PARENT for both width and height, so the inflated layout fills
        // the panel.
        addView(rootView, -1, -1);
        setState(0);
    }

    @Override
    public void setTitlePanelListener(TitlePanel.TitlePanelListener listener) {
        titlePanelListener2 = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each case maps one view id to one listener call; ids not listed are ignored.
        switch (id) {
            case R.id.wt_share:
                titlePanelListener2.onTitleAction(200);
                break;
            case R.id.max_home_back:
                this.toolbarListener.onBack();
                break;
            case R.id.max_home_pre:
                this.toolbarListener.onForward();
                break;
            // Both the title text and the home search icon open the search page anchored to
            // rootView with the current url, then set state 1 and report a web_title stat.
            case R.id.home_search_icon:
            case R.id.wt_title:
                SearchPageLauncher.getInstance().showFromView((FragmentActivity) getContext(), url, rootView);
                setState(1);
                StatsReporter.report("web_title");
                break;
            case R.id.wt_menu:
                // The menu and note actions fire only when ClickUtils.isFastClick returns false.
                if(!ClickUtils.isFastClick()) {
                    titlePanelListener2.onTitleAction(204);
                }
                break;
            case R.id.wt_note:
                if(!ClickUtils.isFastClick()) {
                    titlePanelListener2.onTitleAction(0);
                }
                break;
            case R.id.web_adblock:
                // Opens the ad-block popup anchored to the tapped view; onConfigurationChanged
                // closes it again.
                showAdBlockPopup(v);
                break;
            case R.id.tab_title_collect:
                if(titlePanelListener2 != null) {
                    this.titlePanelListener2.onTitleAction(2);
                }
                break;
            case R.id.mx_title_revocation:
                this.titlePanelListener2.onTitleAction(107);
                break;

            case R.id.tablet_title_stop_loading_iv:
                titlePanelListener2.onStop();
                break;

            case R.id.tab_title_refresh_iv:
                titlePanelListener2.onRefresh();
                break;

            case R.id.open_qr:
                titlePanelListener2.onTitleAction(9);
                break;

        }
    }


    @Override
    public void setUrl(String url){
        // The superclass stores the url first, and the home-only views are then updated from it.
        super.setUrl(url);
        updateHomeViews();
    }

    private void updateHomeViews(){
        if(!TextUtils.isEmpty(url)) {
            if ("mx://home".equals(url)) {
                collectButton.setVisibility(View.GONE);
                homeSearchIcon.setVisibility(View.VISIBLE);
            } else {
                collectButton.setVisibility(View.VISIBLE);
                homeSearchIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setEditMode(boolean isEdit) {
        // The null check lets this run before init has found the menu button; true shows the
        // stealth menu icon, false the normal one.
        if(menuButton != null) {
            if(isEdit) {
                menuButton.setImageResource(R.drawable.maxpad_menustealth);
            } else {
                menuButton.setImageResource(R.drawable.max_tabbar_menu_normal);
            }
        }
    }

    @Override
    public void setToolBarListener(WebToolbar.ToolbarListener listener) {
        this.toolbarListener = listener;
    }

    @Override
    public void reset() {
        if (toolbarListener.canGoBack()) {
            enableView(backButton);
        } else {
            disableView(backButton);
        }

        if (toolbarListener.canGoForward()) {
            enableView(forwardButton);
        } else {
            disableView(forwardButton);
        }

        if (toolbarListener.isMultiWindowVisible()) {
            enableView(refreshView);
        } else {
            disableView(refreshView);
        }

        if (toolbarListener.isHomeVisible()) {
            enableView(revocationButton);
        } else {
            disableView(revocationButton);
        }

        if (toolbarListener.isTitleVisible()) {
            enableView(shareButton);
        } else {
            disableView(shareButton);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            titlePanelListener2.onIconClick();
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig){
        // Any open ad-block popup is dismissed when the configuration changes.
        super.onConfigurationChanged(newConfig);
        if(adBlockPopup !=  null) {
            adBlockPopup.dismiss();
        }
    }
}
