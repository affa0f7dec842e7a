package com.mx.garralia.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.menu.core.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-press menu of a page: a list of entries shown at the touch point. The owner fills it in
 * {@link MxContextMenuListener#onCreateMxContextMenu} and gets the chosen entry with the same
 * menu info.
 */
public class MxContextMenu {
    private final Context mContext;
    private final MxContextMenuListener mListener;
    private final PopupWindow mPopupWindow;
    private final LinearLayout mListView;
    private final List<MenuBuilder> mItems = new ArrayList<>();
    private ContextMenuInfo mMenuInfo;

    public MxContextMenu(Context context, MxContextMenuListener listener) {
        mContext = context;
        mListener = listener;
        mListView = new LinearLayout(context);
        mListView.setOrientation(LinearLayout.VERTICAL);
        mListView.setBackgroundColor(context.getResources().getColor(R.color.white));
        mPopupWindow = new PopupWindow(mListView,
                context.getResources().getDimensionPixelSize(R.dimen.context_menu_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.translucent));
    }

    /**
     * Adds an entry; used by {@link MxMenuInflater}.
     */
    public void add(MenuBuilder item) {
        mItems.add(item);
    }

    /**
     * Asks the listener for the entries of what info describes and, if it wants a menu and gave
     * entries, shows them at (x, y) inside view. Returns whether the menu is shown.
     */
    public boolean show(View view, ContextMenuInfo info, int x, int y) {
        mItems.clear();
        mListView.removeAllViews();
        mMenuInfo = info;
        if (!mListener.onCreateMxContextMenu(this, view, info) || mItems.isEmpty()) {
            return false;
        }
        for (MenuBuilder item : mItems) {
            mListView.addView(createItemView(item), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, location[0] + x, location[1] + y);
        return true;
    }

    private View createItemView(final MenuBuilder item) {
        TextView view = new TextView(mContext);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                mContext.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setText(item.getTitle());
        view.setTextColor(mContext.getResources().getColor(R.color.common_text_black_dark));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onMxMenuItemClick(item, mMenuInfo);
            }
        });
        item.setView(view);
        return view;
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Fills the menu for a long press and handles the chosen entry.
     */
    public interface MxContextMenuListener extends MenuBuilder.OnItemClickListener {
        /**
         * @return false to show no menu
         */
        boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenuInfo menuInfo);
    }
}
