/*
 * Builds a horizontal strip of text tabs, one per channel, inside a ColumnHorizontalScrollView
 * with edge shades and a "more" button. Each tab's id and child position equal its index in the
 * channel list. Tapping a tab restyles every tab and passes its index to the
 * ChannelSelectListener. onNewsPageChanged restyles the tabs from the pager's position and
 * smooth-scrolls the selected tab toward the screen centre. setChannelData appends tabs for the
 * first fill, and onNewsChannelChangedEvent clears the strip before rebuilding it.
 */
package com.mx.garralia.homepage.newsinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.homepage.NewsPageChangeListener;
import com.mx.garralia.homepage.newsinfo.bean.ChannelItem;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;

import java.util.List;

// 新闻推荐页的频道view
public class NewsChannelView extends FrameLayout implements NewsPageChangeListener {
    /**
     * Receives the child index of the tapped tab, which MxInfoFlowLayout uses as the pager page.
     */
    public interface ChannelSelectListener {
        void onChannelSelected(int position);
    }

    private ChannelSelectListener mChannelSelectListener;

    public void setChannelSelectedListener(ChannelSelectListener listener) {
        this.mChannelSelectListener = listener;
    }

    public NewsChannelView(Context context) {
        super(context);
        initView();
    }

    private List<ChannelItem> mChannelItems;

    /**
     * Adds tabs without removing any, so it suits only an empty strip; onNewsChannelChangedEvent
     * is the path that clears first.
     */
    public void setChannelData(List<ChannelItem> channelItems) {
        this.mChannelItems = channelItems;
        initChannelData(channelItems);
    }

    public NewsChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private ColumnHorizontalScrollView mColumnHorizontalScrollView;
    private LinearLayout mChannelContent;
    private View mChannelMore;
    private ImageView mLeftShade;
    private ImageView mRightShade;

    /**
     * Clearing first keeps child positions equal to list indices, which initChannelData relies on
     * when inserting at index i.
     */
    public void onNewsChannelChangedEvent(List<ChannelItem> channelItems) {
        if (mChannelContent != null) {
            mChannelContent.removeAllViews();
            initChannelData(channelItems);
        }
    }

    //set Listener for the add button
    private View.OnClickListener mChannelMoreClickListener;

    public void setChannelMoreListener(View.OnClickListener listener) {
        //将点击事件传进来
        this.mChannelMoreClickListener = listener;
    }

    private void initView() {
        // The screen width is taken once here and used as the viewport width when centring a
        // selected tab.
        mScreenWidth = BitmapUtils.getScreenWidth(getContext());
        // The layout is inflated with no parent, then added at the end of initView with
        // FrameLayout's default layout params.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.news_channel_layout, null);
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) view.findViewById(R.id.channel_scroll_layout);
        mLeftShade = (ImageView) view.findViewById(R.id.shade_left);
        mRightShade = (ImageView) view.findViewById(R.id.shade_right);
        mChannelContent = (LinearLayout) view.findViewById(R.id.channel_content);
        mChannelMore = view.findViewById(R.id.button_more_columns);
        mColumnHorizontalScrollView.setParam(mScreenWidth, mChannelContent, mLeftShade, mRightShade, mChannelMore);
        mChannelMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChannelMoreClickListener != null) {
                    mChannelMoreClickListener.onClick(v);
                }
                // The stat is reported on every click, whether or not a listener is set.
                StatsReporter.report("news_add_channel");
            }
        });
        addView(view);
    }

    private int mScreenWidth;

    private void initChannelData(List<ChannelItem> channelItems) {
        this.mChannelItems = channelItems;
        // Each tab is built from this list. The list must not be null, and each name becomes its
        // tab's text.
        for (int i = 0; i < mChannelItems.size(); i++) {
            final ChannelItem channel = mChannelItems.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // 6 dp on both sides gives a 12 dp gap between neighbouring tabs.
            params.leftMargin = BitmapUtils.dpToPx(getContext(), 6);
            params.rightMargin = params.leftMargin;
            TextView columnTextView = new TextView(getContext());
            columnTextView.setTextAppearance(getContext(), R.style.top_category_scroll_view_item_text);
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setPadding(5, 5, 5, 5);
            // Ids equal the list index, so they repeat across separate strips but are unique
            // within this one.
            columnTextView.setId(i);
            columnTextView.setSingleLine();
            columnTextView.setTextColor(getResources().getColor(R.color.top_category_scroll_view_text_normal_day));
            columnTextView.setText(mChannelItems.get(i).name);

            // The highlight colour is set after the text appearance, so the appearance does not
            // override it.
            if (channel.isSelected) {
                columnTextView.setTextColor(getResources().getColor(R.color.common_main));
                columnTextView.setSelected(true);
            }
            columnTextView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    StatsReporter.report("news_click_to_switch_channel");
                    // This loop's i shadows the outer index, so the listener gets the tapped
                    // view's current child position, not the index captured when the tab was
                    // built.
                    for (int i = 0; i < mChannelContent.getChildCount(); i++) {
                        TextView localView = (TextView) mChannelContent.getChildAt(i);
                        if (localView != v) {
                            localView.setSelected(false);
                            localView.setTextColor(getResources().getColor(R.color.top_category_scroll_view_text_normal_day));
                            localView.setTextAppearance(getContext(), R.style.top_category_scroll_view_item_text);
                        } else {
                            localView.setSelected(true);
                            localView.setTextColor(getResources().getColor(R.color.common_main));
                            localView.setTextAppearance(getContext(), R.style.top_category_scroll_view_item_text_focus);
                            if (mChannelSelectListener != null) {
                                // The listener is called only once, for the tapped view. The other
                                // tabs are just restyled.
                                mChannelSelectListener.onChannelSelected(i);
                            }
                        }
                    }
                }
            });
            mChannelContent.addView(columnTextView, i, params);
        }
    }

    @Override
    public void onNewsPageChanged(int position) {
        if (mChannelContent != null) {
            // A position with no matching child leaves every tab unselected and does not scroll.
            int count = mChannelContent.getChildCount();
            for (int i = 0; i < count; i++) {
                TextView childView = (TextView) mChannelContent.getChildAt(i);
                childView.setSelected(position == i);
                if (position == i) {
                    childView.setTextColor(getResources().getColor(R.color.common_main));
                    childView.setTextAppearance(getContext(), R.style.top_category_scroll_view_item_text_focus);
                    // Before the first layout, both the width and the left are 0, so the scroll
                    // target is negative.
                    int width = childView.getMeasuredWidth();
                    int left = childView.getLeft();
                    // Centres the tab on the screen. A left of 400, a width of 120 and a screen of
                    // 1080 give 400 + 60 - 540 = -80; HorizontalScrollView clamps that to 0, so
                    // the strip stays at its start.
                    int newPos = left + width / 2 - mScreenWidth / 2;
                    Logger.logInfo("kobe", "width= " + width + " left=" + left + "new pos=" + newPos);
                    mColumnHorizontalScrollView.smoothScrollTo(newPos, 0);
                } else {
                    childView.setTextColor(getResources().getColor(R.color.top_category_scroll_view_text_normal_day));
                    childView.setTextAppearance(getContext(), R.style.top_category_scroll_view_item_text);
                }
            }
        }
    }

    /**
     * GONE also frees the button's space in the layout, unlike INVISIBLE.
     */
    public void setChannnelMoreVisible(boolean visible) {
        if (visible) {
            mChannelMore.setVisibility(View.VISIBLE);
        } else {
            mChannelMore.setVisibility(View.GONE);
        }
    }
}
