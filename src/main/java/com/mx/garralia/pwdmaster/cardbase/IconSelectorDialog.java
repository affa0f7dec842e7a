/*
 * Bottom sheet dialog for choosing one of ICON_COUNT numbered icons, laid out on grid pages in a
 * ViewPager with a dot indicator. Every show rebuilds the content view, the pages and the dots,
 * then sets up the window at the screen bottom. Tapping an icon posts a ValueHolder carrying the
 * 1-based icon number on the bus and dismisses the dialog. The dialog is registered on the bus
 * only while it is attached to a window.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;

public class IconSelectorDialog extends MxAlertDialog {

    /**
     * Icons are numbered 1 through 110.
     */
    private static final int ICON_COUNT = 110;
    private static final String LOGTAG = "IconSelectorDialog";
    /**
     * At the 7 columns assumed by computeColumnSpacing, a full page holds three rows.
     */
    private static final int ICON_COUNT_PER_PAGE = 21;
    private View dialogView;
    private ViewPager pager;
    private int animationStyle = R.style.MxDialogAnimate;
    private ArrayList<IconPage> pages = new ArrayList<>();
    private LinearLayout dotContainer;
    /**
     * Index of the dot that is currently highlighted. updateDots greys this one before it
     * highlights the new page.
     */
    private int currentPage = 0;
    private Context context;

    public IconSelectorDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MxBusProvider.getInstance().register(this);
    }

    @Override
    public void show() {
        // The view must exist before the window is configured and shown. Because it is rebuilt on
        // every show, the pages and dots start fresh each time.
        initView();
        configureWindow();
        super.show();
    }

    private void initView() {
        dialogView = View.inflate(getContext(), R.layout.pwd_icon_selector_dialog, null);
        setContentView(dialogView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setupPager();
    }

    private void configureWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.dimAmount = 0.2f;
        // Lifts the sheet by the navigation bar height so the bar does not cover the bottom of the
        // sheet.
        if (BitmapUtils.hasNavigationBar(context)) {
            layoutParams.y = BitmapUtils.getNavigationBarHeight(context);
        }

        window.setAttributes(layoutParams);
        animationStyle = R.style.AnimationBottomInBottomOut;
        window.setWindowAnimations(animationStyle);
        window.getDecorView().setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupPager() {
        pages.clear();
        // Six pages of 21 slots give 126 slots. Pages 0 to 4 hold 105 icons, and page 5 holds the
        // remaining 5 (106 to 110).
        for (int i = 0; i < 6; i++) {
            pages.add(new IconPage(getContext(), i));
        }

        pager = (ViewPager) dialogView.findViewById(R.id.vp_pwd_icon_selector);
        dotContainer = (LinearLayout) dialogView.findViewById(R.id.point_container);
        pager.setAdapter(new PagerAdapter() {

            // Pages are all built up front, so the adapter only attaches and detaches them, and
            // matches a view to its object by identity.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        });

        // The dots must exist before updateDots, because it reads dotContainer children by index.
        createDots();
        pager.setCurrentItem(0);
        updateDots(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Greys the previously selected dot, highlights the dot at position, and records it as
     * current. Both indexes must be below the number of dots.
     */
    private void updateDots(int position) {
        ((ImageView)dotContainer.getChildAt(currentPage)).setImageResource(R.drawable.pwd_icon_dot);
        ((ImageView)dotContainer.getChildAt(position)).setImageResource(R.drawable.pwd_icon_dot_blue);
        currentPage = position;
    }

    /**
     * One 5 dp dot per page, each after the first set off by a 5 dp left margin.
     */
    private void createDots() {
        for (int i = 0; i < pages.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.pwd_icon_dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    BitmapUtils.dpToPx(getContext(), 5),
                    BitmapUtils.dpToPx(getContext(), 5));
            if (i > 0) {
                params.setMargins(
                        BitmapUtils.dpToPx(getContext(), 5), 0, 0, 0);
            }
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            dotContainer.addView(imageView);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        MxBusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * A single page of the selector: a grid of up to ICON_COUNT_PER_PAGE icon numbers, filled once
     * when the page is built.
     */
    private class IconPage extends FrameLayout {
        private static final int DEFAULT_COLUMN = 7;
        private View pageView;
        private GridView grid;
        private ArrayList<Integer> iconIds = new ArrayList<>();

        public IconPage(final Context context, final int page) {
            super(context);
            initPage(context, page);
        }

        private void initPage(final Context context, final int page) {
            // Page p holds the numbers p*21+1 up to p*21+21, cut off at ICON_COUNT. For page 5, i
            // = 0..4 gives 106..110.
            for (int i = 0; i < ICON_COUNT_PER_PAGE; i++) {
                if (page * ICON_COUNT_PER_PAGE + i < ICON_COUNT) {
                    iconIds.add(page * ICON_COUNT_PER_PAGE + i + 1);
                }
            }
            pageView = View.inflate(context, R.layout.pwd_icon_selector_view, null);

            grid = (GridView)pageView.findViewById(R.id.pwd_icon_rv);
            grid.setHorizontalSpacing(computeColumnSpacing());
            IconGridAdapter iconGridAdapter = new IconGridAdapter();
            grid.setAdapter(iconGridAdapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rebuilds the icon number with the same formula used to fill iconIds, so it
                    // matches the tapped cell.
                    MxBusProvider.getInstance().post(new ValueHolder(page * ICON_COUNT_PER_PAGE + position + 1));
                    IconSelectorDialog.this.dismiss();
                }
            });

            addView(pageView);

        }

        private int computeColumnSpacing() {
            // Screen width converted to dp, so the spacing formula can work in dp units.
            int screenWidth = BitmapUtils.pxToDp(AppContext.getAppContext(), AppContext.getAppContext().getResources().getDisplayMetrics().widthPixels);
            Logger.logInfo(LOGTAG, "" + screenWidth);
            //公式： （屏幕宽度 - grid的padding值 - （icon尺寸*7）） / (7-1)
            int itemSpacing = (screenWidth - 32 - 40 * 7) / 6;
            return BitmapUtils.dpToPx(AppContext.getAppContext(), itemSpacing);
        }

        private class IconGridAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return iconIds.size();
            }

            /**
             * The adapter exposes no item or id; the click listener works from the position alone.
             */
            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IconViewHolder iconViewHolder = null;
                // Inflates a row only when there is no view to recycle, and caches its ImageView
                // in the tag so reused views skip findViewById.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.pwd_icon_item, null);
                    iconViewHolder = new IconViewHolder();
                    iconViewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_pwd_item);
                    convertView.setTag(iconViewHolder);
                } else {
                    iconViewHolder = (IconViewHolder)convertView.getTag();
                }

                Logger.logDebug(LOGTAG, "" + iconIds.get(position));
                iconViewHolder.iconView.setImageDrawable(CardIconProvider.getInstance().getIconDrawable(getContext(), iconIds.get(position)));
                return convertView;
            }

            public class IconViewHolder {
                ImageView iconView;
            }
        }
    }
}
