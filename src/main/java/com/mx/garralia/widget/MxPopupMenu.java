/*
 * Builds a popup menu as a vertical LinearLayout of rows inside a focusable PopupWindow that also
 * closes on outside touches. Rows come from addItem, addCustomView or add; the first two overloads
 * and add put a divider before every row except the first. Tagged rows report their Integer id
 * through onClick to the OnItemClickListener and the MxMenuListener, then dismiss the window. Rows
 * from add go to the MenuBuilder listener instead. The menu opens as a drop-down under an anchor,
 * flipped above when space is short, or at a point relative to the anchor given to the
 * constructor.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.menu.core.MenuBuilder;
import com.mx.brisarex.utils.BitmapUtils;

public class MxPopupMenu extends PopupWindow implements View.OnClickListener {

	private final static String LOGTAG = "MxPopupMenu";
	
	protected Context context;
	protected LinearLayout menuLayout;
	private OnItemClickListener listener;
	private MxMenuListener menuListener;
	/** For entries added from menu XML (see MxMenuInflater). */
	protected MenuBuilder.OnItemClickListener mItemClickListener;
	/**
	 * createItemView inflates this layout. bindItemView looks up icon_iv and title_tv without null
	 * checks, so a layout missing either one throws in the three-argument addItem.
	 */
	private int itemLayoutRes = R.layout.note_popup_menu_item_layout;
	/**
	 * Read each time a divider is created, so setDividerColor affects only dividers added after
	 * the call.
	 */
	private int dividerColorRes = R.color.gray;
	/** Anchor for showMenu; null for menus shown with show or showAtAnchor. */
	private View anchorView;
	
	public static final int NULL_ICON = 0;
        
	/**
	 * A menu with the given background and item layout (which holds icon_iv and title_tv).
	 */
	public MxPopupMenu(Context context, int bgres, int layoutres) {
		this(context);
		menuLayout.setBackgroundResource(bgres);
		itemLayoutRes = layoutres;
	}

	/**
	 * A context menu shown over anchor by showMenu; a null background keeps the default one.
	 */
	public MxPopupMenu(View anchor, Drawable background, int width, int height) {
		this(anchor.getContext());
		anchorView = anchor;
		if (background != null) {
			menuLayout.setBackgroundDrawable(background);
		}
		this.setWidth(width);
		this.setHeight(height);
	}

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
		
		this.setFocusable(true);
		this.setTouchable(true);
		this.setOutsideTouchable(true);
		
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// The window gets a translucent background of its own, separate from menuLayout's
		// background.
		this.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.translucent));
	}

	public MxPopupMenu addItem(int id, int icon, String txt) {
		// A divider comes first only when rows already exist. Three calls give five children:
		// item, divider, item, divider, item.
		if (this.menuLayout.getChildCount() > 0) {
			this.addDivider();
		}
		
		View itemView = createItemView();
		bindItemView(itemView, id, icon, txt);        
                
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuLayout.addView(itemView, lp);
		return this;
	}
	
	public void addDivider() {
		View split = createDividerView();
		menuLayout.addView(split);
	}
	
	protected View createItemView() {
		return View.inflate(this.context, itemLayoutRes, null);
	}

	private View createDividerView() {
		View view = new View(this.context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int)this.context.getResources().getDimension(R.dimen.common_divider_height));
		view.setLayoutParams(lp);
		view.setBackgroundColor(this.context.getResources().getColor(dividerColorRes));
		return view;
	}

	public void showAtAnchor(View anchor) {                
		// Shifts the drop-down 8dp left and 2dp down from the anchor's bottom-left corner.
		int xoff = BitmapUtils.dpToPx(context, 8.0F);
		xoff = 0 - xoff;
                
		int yoff = BitmapUtils.dpToPx(context, 2.0F);
                
		this.showAsDropDown(anchor, xoff, yoff);  
	}
        
	@Override
	public void onClick(View view) {
		// Both listeners may fire for one click, and the menu is dismissed even when neither is
		// set. That dismissal reaches onMenuDismiss through the listener installed by
		// setMenuListener.
		if (this.listener != null && view != null) {
			Object tag = view.getTag();
			if (tag != null && tag instanceof Integer) {
				this.listener.onItemClick(Integer.class.cast(tag), view);
			}
		}
		if (this.menuListener != null && view != null && view.getTag() instanceof Integer) {
			this.menuListener.onMenuItemClick((Integer) view.getTag(), view);
		}
		this.dismiss();
	}

	private void bindItemView(View itemView, int id, int icon, String txt) {
		ImageView icon_v = (ImageView)itemView.findViewById(R.id.icon_iv);
		// NULL_ICON hides the icon view, and an empty or null title hides the title. A row can
		// therefore show only an icon or only text.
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
                
		// The id is boxed to an Integer, which is the only tag type onClick forwards.
		itemView.setTag(id);

		itemView.setOnClickListener(this);
	}
        
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
        
	public interface OnItemClickListener {
		void onItemClick(int id, View view);
	}

	/**
	 * Item with an icon and a title, greyed out and not clickable when enabled is false.
	 */
	public MxPopupMenu addItem(int id, int icon, String title, boolean enabled) {
		if (this.menuLayout.getChildCount() > 0) {
			this.addDivider();
		}
		View item = createItemView();
		bindItem(item, id, icon, title, enabled);
		menuLayout.addView(item, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	/**
	 * Tags the item with id, routes its clicks to this menu and shows icon (NULL_ICON hides it).
	 */
	public void setupItem(View item, int id, int icon) {
		item.setTag(id);
		item.setOnClickListener(this);
		ImageView iconView = (ImageView) item.findViewById(R.id.icon_iv);
		// Unlike bindItemView, this tolerates layouts without an icon view. It sets VISIBLE
		// explicitly, so a row that was hidden earlier shows again.
		if (iconView != null) {
			if (icon != NULL_ICON) {
				iconView.setImageResource(icon);
				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}
	}

	protected void bindItem(View item, int id, int icon, String title, boolean enabled) {
		setupItem(item, id, icon);
		TextView titleView = (TextView) item.findViewById(R.id.title_tv);
		if (titleView != null) {
			titleView.setText(title);
		}
		// Must follow setupItem, because setOnClickListener makes the view clickable again.
		// setClickable(false) here is what keeps disabled rows from reporting clicks.
		item.setEnabled(enabled);
		item.setClickable(enabled);
		item.setAlpha(enabled ? 1f : 0.4f);
	}

	/**
	 * A caller-built row; clickable rows report id like items do.
	 */
	public MxPopupMenu addCustomView(int id, View view, boolean clickable) {
		// Custom rows get no divider. Non-clickable ones keep no tag and never reach onClick.
		if (clickable) {
			view.setTag(id);
			view.setOnClickListener(this);
		}
		menuLayout.addView(view, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	/**
	 * Adds one row per entry, for menus inflated from XML; a click goes to onContextMenuItemClick.
	 */
	public void add(final MenuBuilder entry) {
		if (this.menuLayout.getChildCount() > 0) {
			this.addDivider();
		}
		View item = createItemView();
		bindItem(item, entry.getCommandId(), entry.getIconRes(),
				entry.getTitle() != null ? entry.getTitle().toString() : null, true);
		// Replaces the listener that bindItem set to this menu, so these rows skip
		// OnItemClickListener and MxMenuListener. The window is dismissed before the entry is
		// handled.
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onContextMenuItemClick(entry);
			}
		});
		// Stores the created row on the entry.
		entry.setView(item);
		menuLayout.addView(item, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Handles a chosen XML entry: passes it to the item click listener, without menu info.
	 */
	protected void onContextMenuItemClick(MenuBuilder item) {
		if (mItemClickListener != null) {
			mItemClickListener.onMxMenuItemClick(item, (ContextMenu.ContextMenuInfo) null);
		}
	}

	public void setItemClickListener(MenuBuilder.OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Removes all rows.
	 */
	public void clear() {
		// Dividers are removed along with the rows, while the listeners stay set.
		menuLayout.removeAllViews();
	}

	public void setDividerColor(int colorRes) {
		dividerColorRes = colorRes;
	}

	public MxPopupMenu setMenuListener(MxMenuListener listener) {
		menuListener = listener;
		// Replaces any dismiss listener set earlier. It reads menuListener at dismiss time, so a
		// later setMenuListener(null) silences it.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (menuListener != null) {
					menuListener.onMenuDismiss();
				}
			}
		});
		return this;
	}

	/**
	 * Measured height of the rows at the menu's width.
	 */
	protected int getMenuHeight() {
		// Both specs are UNSPECIFIED, so the rows are measured with no limit in either direction.
		// This lets the height be known before the window is placed.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		menuLayout.measure(widthSpec, heightSpec);
		return menuLayout.getMeasuredHeight();
	}

	/**
	 * Drops the menu below anchor, or opens it above when the space below is too small.
	 */
	public void show(View anchor, int xoff, int yoff) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
		int spaceBelow = screenHeight - location[1] - anchor.getHeight();
		int menuHeight = getMenuHeight();
		// The menu flips only when it does not fit below and there is more room above. Example:
		// screen 1920, anchor top 1500 and height 100 give spaceBelow 320. A 400px menu then moves
		// yoff by minus 500, so it spans 1100 to 1500 and ends at the anchor's top.
		if (menuHeight > spaceBelow && location[1] > spaceBelow) {
			yoff = yoff - anchor.getHeight() - menuHeight;
		}
		this.showAsDropDown(anchor, xoff, yoff);
		if (menuListener != null) {
			menuListener.onMenuShow();
		}
	}

	/**
	 * Opens the menu at (x, y) relative to the anchor given to the constructor.
	 */
	public void showMenu(int gravity, int x, int y) {
		int[] location = new int[2];
		// anchorView is set only by the View constructor. With the other constructors it is null
		// and this call throws.
		anchorView.getLocationInWindow(location);
		// The offsets are added to the anchor's position in its window, not on screen.
		this.showAtLocation(anchorView, gravity, location[0] + x, location[1] + y);
		if (menuListener != null) {
			menuListener.onMenuShow();
		}
	}

	public interface MxMenuListener {
		void onMenuDismiss();

		void onMenuItemClick(int itemId, View item);

		void onMenuShow();
	}

}
