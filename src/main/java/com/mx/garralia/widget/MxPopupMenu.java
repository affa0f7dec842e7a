package com.mx.garralia.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.brisarex.utils.DensityUtils;

/**
 * Vertical list of items with a divider between each pair. A click reports the item's id and then
 * dismisses the menu.
 */
public class MxPopupMenu extends PopupWindow implements View.OnClickListener {

	private final static String LOGTAG = "MxPopupMenu";
	
	private Context context;
	private LinearLayout menuLayout;
	private OnItemClickListener listener;
	
	/**
	 * 0 is never a valid resource id, so it marks an item with no icon.
	 */
	public static final int NULL_ICON = 0;
        
	public MxPopupMenu(Context context) {
		super(context);
		this.context = context;
		
		//setContentView
		menuLayout = new LinearLayout(this.context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		menuLayout.setLayoutParams(lp);
		menuLayout.setBackgroundResource(R.drawable.note_popup_menu_bg);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		
		this.setContentView(menuLayout);
		
		// Focusable plus outside-touchable lets a touch outside the menu dismiss it. On older
		// Android versions this also needs the background drawable set below.
		this.setFocusable(true);
		this.setTouchable(true);
		this.setOutsideTouchable(true);
		
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.translucent));
	}

	public void addItem(int id, int icon, String txt) {
		// A divider goes only before the second and later children, so 3 items give 2 dividers. A
		// divider added by the caller also counts as a child.
		if (this.menuLayout.getChildCount() > 0) {
			this.addDivider();
		}
		
		View itemView = createItemView();
		bindItemView(itemView, id, icon, txt);        
                
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuLayout.addView(itemView, lp);
	}
	
	public void addDivider() {
		View split = createDividerView();
		menuLayout.addView(split);
	}
	
	private View createItemView() {
		View view = View.inflate(this.context, R.layout.note_popup_menu_item_layout, null);
		return view;
	}

	private View createDividerView() {
		View view = new View(this.context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int)this.context.getResources().getDimension(R.dimen.common_divider_height));
		view.setLayoutParams(lp);
		view.setBackgroundColor(this.context.getResources().getColor(R.color.gray));
		return view;
	}

	public void showAtAnchor(View anchor) {                
		// Places the menu 8dp left of and 2dp below the anchor's bottom-left corner.
		int xoff = DensityUtils.dp2px(8.0F);
		xoff = 0 - xoff;
                
		int yoff = DensityUtils.dp2px(2.0F);
                
		this.showAsDropDown(anchor, xoff, yoff);  
	}
        
	@Override
	public void onClick(View view) {
		if (this.listener != null && view != null) {
			Object tag = view.getTag();
			// Only Integer tags are reported; bindItemView sets the boxed id, so item clicks pass.
			// The menu is dismissed even with no listener.
			if (tag != null && tag instanceof Integer) {
				this.listener.onItemClick((Integer)Integer.class.cast(tag), view);
			}
		}
		this.dismiss();
	}

	private void bindItemView(View itemView, int id, int icon, String txt) {
		ImageView icon_v = (ImageView)itemView.findViewById(R.id.icon_iv);
		// With no icon or empty text, that part is hidden rather than left blank.
		if (icon != NULL_ICON) {
			icon_v.setImageResource(icon);
		} else {                
			icon_v.setVisibility(View.GONE);
		}
                
		TextView title = (TextView)itemView.findViewById(R.id.title_tv);
		if (!TextUtils.isEmpty(txt)) {
			title.setText(txt);
		} else {
			title.setVisibility(View.GONE);
		}
                
		itemView.setTag(id);

		itemView.setOnClickListener(this);
	}
        
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
        
	public interface OnItemClickListener {
		void onItemClick(int id, View view);
	}

}
