/*
 * Builds a title bar in code as a RelativeLayout: a navigation item pinned left, a close item to
 * its right, the title after that, and a container pinned right that holds three menu items. build
 * creates every child once and hides it, and init and the setters then only change looks and
 * visibility. addMenuItem fills the menu slots one by one and stores each slot's id, which the
 * shared OnItemClickListener reports on click.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;

/**
 * Title bar: a navigation item on the left, an optional close item, the title, and up to three
 * menu items on the right. Menus are filled in the order they are added: the first becomes the
 * right menu, the second the middle one and the third the left one.
 */
public class MxToolBar extends RelativeLayout {

    /**
     * Has the fixed id R.id.toolbar_navigation, which the close item's layout rule points to;
     * starts GONE, and init or showNavigationIcon make it visible.
     */
    private ItemView mNavigationView;
    private ItemView mCloseView;
    private TextView mTitleView;
    private LinearLayout mRightContainer;
    /** Menu slots in add order: right, middle, left. */
    private final ItemView[] mMenus = new ItemView[3];
    /**
     * Ids reported on click, parallel to mMenus; an entry stays 0 until addMenuItem fills that
     * slot.
     */
    private final int[] mMenuIds = new int[3];
    /**
     * Next free slot in mMenus; it only grows, so each slot is filled at most once and never
     * reused.
     */
    private int mMenuCount = 0;
    /**
     * Shared by all three menu items and read at click time, so it may be set before or after the
     * menus are added.
     */
    private OnItemClickListener mItemClickListener;

    public MxToolBar(Context context) {
        super(context);
        build(context);
    }

    public MxToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context);
    }

    public MxToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build(context);
    }

    /** A wrapped height is one bar (toolbar_height); the items fill it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any mode other than EXACTLY is replaced: a wrap_content bar under a parent offering
        // AT_MOST 1000 px is measured at exactly toolbar_height, and the MATCH_PARENT items then
        // fill that height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    getResources().getDimensionPixelSize(R.dimen.toolbar_height), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void build(Context context) {
        mNavigationView = new ItemView(context);
        mNavigationView.setId(R.id.toolbar_navigation);
        mNavigationView.setVisibility(View.GONE);
        LayoutParams navParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        navParams.addRule(ALIGN_PARENT_LEFT);
        navParams.addRule(CENTER_VERTICAL);
        addView(mNavigationView, navParams);

        mCloseView = new ItemView(context);
        // Generated here because the title's RIGHT_OF rule later reads it through getId(); without
        // it getId() would return View.NO_ID instead of an id the rule can match.
        mCloseView.setId(View.generateViewId());
        mCloseView.setImageResource(R.drawable.max_browse_menu_icon_close);
        mCloseView.setVisibility(View.GONE);
        LayoutParams closeParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        closeParams.addRule(RIGHT_OF, R.id.toolbar_navigation);
        closeParams.addRule(CENTER_VERTICAL);
        addView(mCloseView, closeParams);

        mRightContainer = new LinearLayout(context);
        mRightContainer.setId(R.id.tool_bar_right_container_id);
        mRightContainer.setOrientation(LinearLayout.HORIZONTAL);
        mRightContainer.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rightParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(mRightContainer, rightParams);
        // The container holds left, middle, right from start to end.
        for (int i = mMenus.length - 1; i >= 0; i--) {
            // Copied into a final local so each click listener keeps its own slot index;
            // mMenuIds[slot] is read only on click, so the id that addMenuItem stores later is the
            // one reported.
            final int slot = i;
            // Because the loop runs from index 2 down to 0, index 0 (the right menu) is added last
            // and ends up at the container's end, next to the bar's right edge.
            mMenus[i] = new ItemView(context);
            mMenus[i].setVisibility(View.GONE);
            mMenus[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(mMenuIds[slot], v);
                    }
                }
            });
            mRightContainer.addView(mMenus[i], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mTitleView = new TextView(context);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RIGHT_OF, mCloseView.getId());
        titleParams.addRule(CENTER_VERTICAL);
        titleParams.leftMargin = dp(8);
        addView(mTitleView, titleParams);
    }

    /**
     * Default look: a visible back item on the left and the standard title style.
     */
    public void init() {
        // Sets the back icon and shows the navigation item; the title's colour and 18 sp size are
        // applied only here, so a bar that never calls init keeps the TextView defaults.
        mNavigationView.setImageResource(R.drawable.max_icon_back);
        mNavigationView.setVisibility(View.VISIBLE);
        mTitleView.setTextColor(getResources().getColor(R.color.common_text_black_dark));
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    /**
     * Only changes visibility; unless an icon is set through init or getNavigationView, the item
     * shows with no image.
     */
    public void showNavigationIcon() {
        mNavigationView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int resId) {
        mTitleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public ItemView getNavigationView() {
        return mNavigationView;
    }

    /**
     * Index 0 is the first slot addMenuItem fills, 1 the second and 2 the third; these getters
     * return the item even before it is filled, while it is still GONE.
     */
    public ItemView getRightMenu() {
        return mMenus[0];
    }

    public ItemView getMiddleMenu() {
        return mMenus[1];
    }

    public ItemView getLeftMenu() {
        return mMenus[2];
    }

    protected LinearLayout getRightContainer() {
        return mRightContainer;
    }

    public void setNavigationOnClickListener(OnClickListener listener) {
        mNavigationView.setOnClickListener(listener);
    }

    public void setCloseClickListener(OnClickListener listener) {
        mCloseView.setOnClickListener(listener);
    }

    public void setCloseViewVisibility(int visibility) {
        mCloseView.setVisibility(visibility);
    }

    /**
     * Fills the next free menu slot with an icon (iconRes) or a text (textRes); 0 leaves that part
     * out. Clicks on it report id. A fourth menu is ignored.
     */
    public void addMenuItem(int id, int iconRes, int textRes) {
        // With three menus already added mMenuCount is 3, so a fourth call stops here and its id
        // is never stored.
        if (mMenuCount >= mMenus.length) {
            return;
        }
        ItemView item = mMenus[mMenuCount];
        mMenuIds[mMenuCount] = id;
        mMenuCount++;
        // If both iconRes and textRes are non-zero, setText runs second and hides the icon, so the
        // text wins; if both are 0 the slot is still used up and made visible with nothing shown.
        if (iconRes != 0) {
            item.setImageResource(iconRes);
        }
        if (textRes != 0) {
            item.setText(textRes);
        }
        item.setVisibility(View.VISIBLE);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int menuId, View view);
    }

    /**
     * A toolbar item showing an icon, a text, or both.
     */
    public static class ItemView extends FrameLayout {
        /**
         * Image and text are stacked in the centre of the frame; each setter shows its own view
         * and hides the other, so only the most recently set kind of content is visible.
         */
        private final ImageView mImageView;
        private final TextView mTextView;

        public ItemView(Context context) {
            super(context);
            // 12 dp on each side widens the tappable area around the content; the height comes
            // from the MATCH_PARENT params the bar gives the item.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getResources().getDisplayMetrics());
            setPadding(padding, 0, padding, 0);
            mImageView = new ImageView(context);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mImageView.setVisibility(View.GONE);
            addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mTextView = new TextView(context);
            mTextView.setTextColor(getResources().getColor(R.color.common_text_black_dark));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mTextView.setVisibility(View.GONE);
            addView(mTextView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The children are not clickable, so taps on them fall through to this frame and reach
            // a listener set on the item.
            setClickable(true);
        }

        public void setImageResource(int resId) {
            mImageView.setImageResource(resId);
            mImageView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }

        public void setImageDrawable(Drawable drawable) {
            mImageView.setImageDrawable(drawable);
            mImageView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }

        public void setText(int resId) {
            setText(getResources().getText(resId));
        }

        public void setText(CharSequence text) {
            mTextView.setText(text);
            mTextView.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);
        }

        /**
         * Passes the state to both children so their disabled appearance, such as state-list
         * colours, follows the item.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            mImageView.setEnabled(enabled);
            mTextView.setEnabled(enabled);
        }
    }
}
