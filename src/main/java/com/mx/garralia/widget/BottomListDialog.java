/*
 * Bottom-sheet list dialog built on MxAlertDialog. Fluent calls add item views and dividers to a
 * vertical LinearLayout. show() passes the container to a Builder with bottom gravity, full width,
 * no title and slide animation. setContainer(null) must come first, because only that path
 * inflates the default scroll layout and finds listLayout, which addItem and addDivider write
 * into. Every item click goes to the listener first and then dismisses the dialog.
 */
package com.mx.garralia.widget;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.brisarex.utils.AppContext;

/**
 * <p> 通用底部对话框
 * <p>
 * 配合MxAlertDialog使用的底部列表对话框
 */
public class BottomListDialog extends MxAlertDialog implements View.OnClickListener {
    private ViewGroup container = null;
    private LinearLayout listLayout = null;
    private View.OnClickListener itemClickListener = null;

    public BottomListDialog(Context context) {
        super(context);
    }

    /**
     * A non-null container is stored as given and listLayout is left unset; null inflates the
     * default layout and finds its list container.
     */
    public BottomListDialog setContainer(ViewGroup container) {
        this.container = container;
        if(this.container == null) {
            this.container = (ViewGroup) View.inflate(getContext(), R.layout.scoller_linearlayout, null);
            listLayout = (LinearLayout) this.container.findViewById(R.id.container_layout);
        }

        return this;
    }

    public BottomListDialog addItem(int id, @DrawableRes int drawableId, String title, @LayoutRes int layoutId) {
        // A layoutId of 0 selects the default icon-plus-title item layout.
        if(layoutId == 0) layoutId = R.layout.list_image_item_view;

        View item = View.inflate(getContext(), layoutId, null);
        // The given id is how the listener tells items apart through v.getId().
        item.setId(id);

        // A 0 drawable or an empty title leaves the layout's own icon or text. Layouts without
        // R.id.icon or R.id.title are skipped quietly.
        if(drawableId != 0) {
            ImageView iconView = (ImageView) item.findViewById(R.id.icon);
            if(null != iconView) {
                iconView.setImageResource(drawableId);
            }
        }

        if(!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) item.findViewById(R.id.title);
            if(null != titleView) {
                titleView.setText(title);
            }
        }

        listLayout.addView(item);
        item.setOnClickListener(this);

        return this;
    }

    public BottomListDialog addTopDivider() {
        // Top divider spans the full width, with left margin 0.
        addDivider(0);

        return this;
    }

    public BottomListDialog addDivider(int leftMargin) {
        View dividerView = new View(this.getContext());
        dividerView.setBackgroundResource(R.color.common_divider_bg);
        // Thickness comes from the common divider dimension, so all dividers match.
        int dividerHeight = AppContext.getDimensionPixelSize(R.dimen.common_divider_height);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
        dividerLp.setMargins(leftMargin, 0, 0, 0);
        dividerView.setLayoutParams(dividerLp);
        listLayout.addView(dividerView);
        registerSkinBackground(dividerView, R.color.common_divider_bg);

        return this;
    }

    public void show(Activity act) {
        Builder builder = new Builder(act);
        builder.setView(this.container)
                .setFlags(MxAlertDialog.FLAG_GRAVITY_BOTTOM | MxAlertDialog.FLAG_FULL_WIDTH | MxAlertDialog.FLAG_NO_TITLE | MxAlertDialog.FLAG_SLIDE_ANIMATION)
                .setOwnerActivity(act).setDialog(this).create().show();
    }

    @Override
    public void onClick(View v) {
        if(null != itemClickListener) {
            itemClickListener.onClick(v);
        }

        // Dismisses on every click, after the listener returns, whether or not a listener is set.
        this.dismiss();
    }

    public BottomListDialog setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;

        return this;
    }
}
