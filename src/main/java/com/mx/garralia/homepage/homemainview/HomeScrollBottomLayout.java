/*
 * FrameLayout that holds the home page news feed when the hideNews setting is off. It can show,
 * hide or recreate the feed, and after inflation it turns off scrolling in a HomeScrollView
 * parent. Key events go to the feed, except that with volume scrolling on, volume-up at the top of
 * the feed reports an open state change to the listener. In landscape it caps the feed height to
 * the space left on screen.
 */
package com.mx.garralia.homepage.homemainview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.homepage.newsinfo.MxInfoFlowLayout;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.utils.BitmapUtils;

public class HomeScrollBottomLayout extends FrameLayout {
	private final String logTag = "HomeScrollBottomLayout";
	private MxInfoFlowLayout newsLayout;
	private StateOpenListener stateOpenListener;

	public HomeScrollBottomLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}

	public HomeScrollBottomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public HomeScrollBottomLayout(Context context) {
		super(context);
		initLayout();
	}

	public void setStateOpenListener(StateOpenListener stateOpenListener) {
        this.stateOpenListener = stateOpenListener;
	}

	/**
	 * The hideNews setting is read once, when the view is built; without news there is no child
	 * view.
	 */
	private void initLayout() {
		if (!BrowserSettings.getInstance().hideNews) {
			newsLayout = new MxInfoFlowLayout(getContext());
			addView(newsLayout);
		} else {
			setParentScrollable(false);
		}

	}


	/**
	 * 显示或隐藏新闻栏
	 */
	public void setEnableNewsModule(boolean isOpen) {
		// Shows the existing feed again if it was hidden, and builds a new one only when the
		// layout has no child at all; turning the feed off only hides it and keeps the instance.
		if (isOpen) {
			if (newsLayout != null && newsLayout.getVisibility() == View.GONE) {// 开启原生新闻栏
				newsLayout.setVisibility(View.VISIBLE);
			} else if (getChildCount() == 0) {// 重新添加新闻栏
				newsLayout = new MxInfoFlowLayout(getContext());
				addView(newsLayout);
			}

		} else {
			if (newsLayout != null) {
				newsLayout.setVisibility(View.GONE);
			}
		}

	}


	public MxInfoFlowLayout getMxInfoFlowLayout() {
		return newsLayout;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setParentScrollable(false);
	}

	/**
	 * Has an effect only when the direct parent is a HomeScrollView.
	 */
	private void setParentScrollable(boolean isScrollable) {
		ViewParent parent = getParent();
		if (parent instanceof HomeScrollView) {
            HomeScrollView activity = (HomeScrollView) parent;
			activity.setScrollingEnabled(isScrollable);
		}
	}
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		boolean isScrollBottom = false;
		// When volume scrolling is on and the feed is at its top, volume-up reports an open state
		// of true and consumes the key; stateOpenListener must be set in that case. Other keys
		// return whatever the feed's own key handler returns.
		if (BrowserSettings.getInstance().quickScrollByVolume && getMxInfoFlowLayout()!= null){
			if (keyCoder == KeyEvent.KEYCODE_VOLUME_UP && getMxInfoFlowLayout().isTop()){
				stateOpenListener.onOpenStateChanged(true);
				isScrollBottom = true;
			}else{
				isScrollBottom = (getMxInfoFlowLayout()!= null)?getMxInfoFlowLayout().onKeyDown(keyCoder, event):false;
			}
		}else{
			isScrollBottom = (getMxInfoFlowLayout()!= null)?getMxInfoFlowLayout().onKeyDown(keyCoder, event):false;
		}
		return isScrollBottom;
	}
	// 横屏时按屏幕高度限定信息流布局的高度
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newsLayout != null){
			final ViewGroup.LayoutParams layoutParams = newsLayout.getLayoutParams();
			// Configuration value 2 is Android's landscape orientation constant.
			if(newConfig.orientation ==2){
				float dimension = getResources().getDimension(R.dimen.main_toolbar_height);
				int statusHeight = BitmapUtils.getStatusBarHeight(getContext());
				// New height = screen height minus toolbar height minus status bar height, e.g.
				// 1080 - 150 - 60 = 870 px.
				int newHeight = (int) (BitmapUtils.getScreenHeight(getContext()) - dimension -statusHeight);
				layoutParams.height = newHeight;
			}else{
				// In other orientations the feed sizes itself to its content.
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			newsLayout.setLayoutParams(layoutParams);
		}
	}
}
