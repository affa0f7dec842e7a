/*
 * Runs the middle band of the home screen: the quick-dial scroll area, a spacer, a channel icon, a
 * row of recommended links and a gap view. Their sizes and visibility follow two BrowserSettings
 * flags, hideNews and recommendWebsites. The scroll height is first set by updateScrollHeight and,
 * when hideNews is on, then raised by one extra dimension; that pair runs after the first layout,
 * on configuration change and when hideNews changes. While attached to a window the view listens
 * on the bus for setting, sync and dialog-stop events. The channel icon's visibility is worked out
 * on a background thread and applied on the UI thread through VisibilityHandler.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;

import com.mx.garralia.R;
import com.mx.garralia.event.AddQuickDialItemDialogStopEvent;
import com.mx.garralia.event.SettingChangeEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.homepage.HomeScrollUpLayout;
import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.garralia.quickdial.QuickDialPullScrollView;
import com.mx.garralia.quickdial.QuickDialManager;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class QuickHomeMiddle extends FrameLayout {
    private static final String LOGTAG = "QuickHomeMiddle";
    private QuickDialPullScrollView quickDialScrollView;
    private View contentView;
    private ImageView channelIcon;
    private Space middleSpace;
    /**
     * This and upSearchEnabled cache the last applied setting, so onSettingChanged only acts when
     * a flag actually changes.
     */
    private boolean   renMinEnabled = true;
    private MxRenMingWangView renMinView;
    private View gapView;
    /**
     * Expects the target view in msg.obj and a visibility constant in arg1; a message without a
     * view is ignored.
     */
    public static class VisibilityHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.obj != null){
                ((View)msg.obj).setVisibility(msg.arg1);
            }
        }
       
    }
    
    private boolean   upSearchEnabled = false;
    private VisibilityHandler channelHandler = new VisibilityHandler();
    public QuickHomeMiddle(Context context) {
        super(context);
        setupUI(context);
    }

    public QuickHomeMiddle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public QuickHomeMiddle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI(context);
    }

    public QuickDialPullScrollView getQuickDialPullScrollView() {
        return quickDialScrollView;
    }

    private void setupUI(Context context) {
        // With this as root the layout is attached inside this frame, and inflate returns that
        // root, so contentView is this view.
        contentView = inflate(context, R.layout.quick_home_middle_layout,this);
        quickDialScrollView = (QuickDialPullScrollView) contentView.findViewById(R.id.qd_scrollview_id);
        // The listener removes itself after its first call, so this setup runs only once.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        middleSpace = (Space) contentView.findViewById(R.id.middle_space);
        channelIcon = (ImageView)contentView.findViewById(R.id.max_home_channel);
        gapView     = contentView.findViewById(R.id.gap_view);
        initRenMinView();
        
        upSearchEnabled = BrowserSettings.getInstance().hideNews;
        renMinEnabled   = BrowserSettings.getInstance().recommendWebsites;
        gapView.setVisibility(upSearchEnabled ? View.GONE : View.VISIBLE);
        refreshChannelIcon();
    }

    private void initRenMinView() {
        renMinView = (MxRenMingWangView) findViewById(R.id.ren_min_view);
        // INVISIBLE keeps the row's space in the layout, unlike GONE; the row shows only in a
        // Chinese locale with the setting on.
        boolean shouldVisible = com.mx.garralia.analytics.AppConfig.isChineseLocale() && BrowserSettings.getInstance().recommendWebsites;
        renMinView.setVisibility(shouldVisible?View.VISIBLE:View.INVISIBLE);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Runs after the first layout, when the parent chain and child heights that
            // getUpLayoutHeight reads are in place.
            updateScrollHeight();
            if(BrowserSettings.getInstance().hideNews) {
                ViewGroup.LayoutParams layoutParams = quickDialScrollView.getLayoutParams();
                // Together with updateScrollHeight this nets out to: portrait loses and regains
                // the dimension, so its height is screen minus top, status bar and toolbar;
                // landscape gains it twice.
                layoutParams.height += (int)getResources().getDimension(R.dimen.space_height_up_search_different);
                quickDialScrollView.setLayoutParams(layoutParams);
            }
            
            if (contentView != null) {
                // API 16 and above have removeOnGlobalLayoutListener; older releases only have the
                // deprecated name.
                if (Build.VERSION.SDK_INT > 15)
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    /**
     * With news shown the scroll area simply matches its parent. With news hidden it is the screen
     * height minus what sits above and the toolbar. Example in portrait: 1920 - 600 top - 60
     * status - 150 toolbar - 40 = 1070, and the caller's +40 brings it to 1110.
     */
    private void updateScrollHeight() {
        if (quickDialScrollView != null) {
            boolean hideNews = BrowserSettings.getInstance().hideNews;
            ViewGroup.LayoutParams layoutParams = quickDialScrollView.getLayoutParams();
            if(!hideNews) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int topH = getUpLayoutHeight();
                    int height = BitmapUtils.getScreenHeight(AppContext.getAppContext()) -  topH
                            -  BitmapUtils.getStatusBarHeight(AppContext.getAppContext())
                            - (int) getResources().getDimension(R.dimen.tb_bg_height)
                            + (int) getResources().getDimension(R.dimen.space_height_up_search_different);
                    layoutParams.height = height;
                } else {
                    int topH = getUpLayoutHeight();
                    int height = BitmapUtils.getScreenHeight(AppContext.getAppContext()) -  topH
                            -  BitmapUtils.getStatusBarHeight(AppContext.getAppContext())
                            - (int) getResources().getDimension(R.dimen.tb_bg_height)
                            - (int) getResources().getDimension(R.dimen.space_height_up_search_different);
                    layoutParams.height = height;
                }    
            }
            quickDialScrollView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup.LayoutParams layoutParams = middleSpace.getLayoutParams();
        // The spacer height is read again because the dimension can resolve differently after the
        // configuration changes.
        layoutParams.height = (int) getResources().getDimension(R.dimen.home_search_space);
        middleSpace.setLayoutParams(layoutParams);

        updateScrollHeight();
        if(BrowserSettings.getInstance().hideNews) {
            ViewGroup.LayoutParams scrollParams = quickDialScrollView.getLayoutParams();
            scrollParams.height += (int)getResources().getDimension(R.dimen.space_height_up_search_different);
            quickDialScrollView.setLayoutParams(scrollParams);
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to window attachment, so a detached view gets no bus events and is
        // not held by the bus.
        MxBusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      MxBusProvider.getInstance().unregister(this);
    }
    
    @Subscribe
    public void onAddQuickDialItemDialogStopEvent(AddQuickDialItemDialogStopEvent event) {
        refreshChannelIcon();
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        // Only sync events with this exact id refresh the icon.
        if(event != null && event.getSyncId() == 8388635) {
            refreshChannelIcon();
        }
    } 
    public void onResume()
    {
        refreshChannelIcon();
    }
    
    
    /**
     * Returns without touching the icon while the news module is hidden or an import is running.
     * Otherwise the item count runs on BackgroundExecutor, and the result hops to the UI thread
     * and then through one more channelHandler message before it is applied.
     */
    private void refreshChannelIcon() {
        boolean forbidChannel =  NewsDataHelper.getInstance().shouldHideNewsModule();
        if(forbidChannel) {
            return ;
        }
        boolean importing = ImportAlertController.getInstance().isImporting();
        if(importing) {
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                // The icon is hidden exactly when the count is zero.
                final boolean hidden = QuickDialManager.getInstance().countVisibleItems(1) == 0;
                BrowserNavigator.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.obj = channelIcon;
                        msg.arg1 = hidden ? View.GONE : View.VISIBLE;
                        channelHandler.sendMessage(msg);
                    }
                });
            }
        });
    }
    public void onPause() {
    
    }
    @Subscribe
    public void onSettingChanged(SettingChangeEvent event) {
        boolean recommendWebsites = BrowserSettings.getInstance().recommendWebsites;
        if(this.renMinEnabled != recommendWebsites) {
            this.renMinEnabled = recommendWebsites;
            applyRenMinVisibility();
        }
        boolean hideNews = BrowserSettings.getInstance().hideNews;
        if(this.upSearchEnabled != hideNews) {
           this.upSearchEnabled = hideNews;
           applyUpSearchChange();
        }
    }

    private void applyRenMinVisibility() {
        // Uses the same rule as initRenMinView, so the locale is checked again on each change.
        boolean shouldVisible = com.mx.garralia.analytics.AppConfig.isChineseLocale() && BrowserSettings.getInstance().recommendWebsites;
        if(renMinView != null) {
            renMinView.setVisibility(shouldVisible?View.VISIBLE:View.INVISIBLE);
        }
    }
    
    /**
     * Repeats the height pair from the layout listener and also switches the gap view, which is
     * hidden whenever news is hidden.
     */
    private void applyUpSearchChange() {
        updateScrollHeight();
        boolean hideNews = BrowserSettings.getInstance().hideNews;
        if(hideNews) {
            ViewGroup.LayoutParams layoutParams = quickDialScrollView.getLayoutParams();
            layoutParams.height += (int)getResources().getDimension(R.dimen.space_height_up_search_different);
            quickDialScrollView.setLayoutParams(layoutParams);
        }
        gapView.setVisibility(hideNews ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Walks up the parents until it finds a HomeScrollUpLayout. It then adds the height of that
     * layout's first QuickHomeTop child, the home_search_space dimension and, when visible, the
     * links row height. It returns 0 when this view has no parent yet.
     */
    private int getUpLayoutHeight() {
        int upHeight = 0;
        ViewParent parent = getParent();
        if(parent != null) {
            
            while(!(parent instanceof HomeScrollUpLayout)) {
                parent = parent.getParent();
            }
            
            View topView = null;
            for(int i = 0 ; i < ((HomeScrollUpLayout)parent).getChildCount(); ++i) {
                View child = ((HomeScrollUpLayout)parent).getChildAt(i);
                if(child instanceof QuickHomeTop) {
                    topView = child;
                    break;
                }
            }
            if(topView != null) {
                upHeight += topView.getHeight();
                Logger.logDebug("tlrk", "topHeight="+topView.getHeight());
            }
            if(middleSpace != null) {
                Configuration config = getResources().getConfiguration();
                // Uses the dimension, not the spacer's measured height, which is only logged.
                float paddingVal = getResources().getDimension(R.dimen.home_search_space);
                upHeight += (int)paddingVal;
                Logger.logDebug("tlrk", "spaceHeight="+middleSpace.getHeight());
            }
            if(renMinView != null && renMinView.getVisibility() == VISIBLE) {
                upHeight += renMinView.getHeight();
                Logger.logDebug("tlrk", "renminHeight="+renMinView.getHeight());
            }
            
        }
        return upHeight;
        
    }
}
