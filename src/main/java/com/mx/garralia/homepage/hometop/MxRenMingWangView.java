/*
 * Lays out a horizontal row of tappable text labels built from a fixed map of labels to web
 * addresses. A tap looks up the tapped label's address, reports a stats event and posts an
 * OpenUrlEvent on the app bus. onMeasure gives children their wrap-content size while the view
 * takes the full sizes it is offered, and onLayout spreads the children across the whole width,
 * first flush left and last flush right.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;

import java.util.HashMap;

public class MxRenMingWangView extends ViewGroup {
    private int orientation;
    private Context context;
    /**
     * Keyed by the label text, so a label must show exactly its key for the click lookup to find
     * an address.
     */
    private HashMap<String, String> linkMap;
    private OnClickListener linkClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString();
                // A label with no entry in the map gives a null URL and the tap does nothing.
                String url = linkMap.get(text);
                if (!TextUtils.isEmpty(url)) {
                    StatsReporter.report("home_government_address");
                    MxBusProvider.getInstance().post(new OpenUrlEvent(url, OpenUrlEvent.isTabletPhoneNew()));
                }
            }

        }
    };

    public MxRenMingWangView(Context context) {
        super(context);
        linkMap = new HashMap<>();
        orientation = -1;
        initView();
    }

    public MxRenMingWangView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linkMap = new HashMap<>();
        orientation = -1;
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used as they come, whatever the mode, so the parent decides this
        // view's size.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int childCount = getChildCount();
        if (childCount > 0) {
            View view 		= getChildAt(0);
            int childWidth 	= view.getMeasuredWidth();
            int childNum 	= childCount;
            // Every child is assumed to be as wide as the first. Example: width 600 with 6
            // children of 60 gives (600-360)/5 = 48, so child i starts at i*108 and the last one
            // spans 540 to 600.
            int space 		= (width - childWidth * childNum) / (childNum - 1);
            for (int i = 0; i < getChildCount(); i++) {
                view = getChildAt(i);
                int startLeft = i * (childWidth + space);
                // Each child fills the full height of this view.
                view.layout(startLeft, 0, startLeft + childWidth, b - t);
            }

        }
    }

    private void initLinks() {
        linkMap.put("人民网", "http://m.people.cn/");
        linkMap.put("新华网", "http://m.news.cn/");
        linkMap.put("央视网", "http://m.cctv.com/index.shtml?k_f=cbsjysw_1");
        linkMap.put("网信网", "http://wap.cac.gov.cn/");
        linkMap.put("中国网", "http://m.china.com.cn/");
        linkMap.put("光明网", "http://m.gmw.cn/");
    }

    private void initView() {
        initLinks();
        context = AppContext.getAppContext();
        orientation = context.getResources().getConfiguration().orientation;
        ColorStateList colorStateList = context.getResources().getColorStateList(R.color.common_text_hint_color);
        // HashMap iteration order, not the order in initLinks, sets the left-to-right order of the
        // labels.
        for (String key : linkMap.keySet()) {
            TextView view = new TextView(getContext());
            view.setText(key);
            view.setTextColor(colorStateList);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            view.setOnClickListener(linkClickListener);
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

    }
}
