/*
 * Runs a drag-and-drop session for quick-dial item views inside a frame layout. startDrag records
 * where the finger grabbed the view and plays a lift animation. When that animation ends, the view
 * is copied into a bitmap scaled by 1.35, and with action 0 the original view is hidden. On each
 * move, dispatchDraw paints that bitmap under the finger, and onTouchEvent searches the view tree
 * for DropTarget children, sending them enter, over and exit callbacks. On touch up the drop is
 * offered to the target found and the result is reported to the current DragSource. endDrag then
 * shows the source view again and posts an end event on the bus. While dragging, a ScrollRunnable
 * that posts itself again scrolls the ScrollView set by setCurrentCellScrollView whenever the
 * finger sits in its top or bottom zone.
 */
package com.mx.garralia.quickdial.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.homepage.homemainview.HomeScrollView;
import com.mx.garralia.quickdial.MxQuickItemView;
import com.mx.garralia.quickdial.QuickDialScrollView;
import com.mx.garralia.quickdial.core.DragCallbacks.DragSource;
import com.mx.garralia.quickdial.core.DragCallbacks.DropTarget;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public abstract class DragLayerLayout extends FrameLayout implements View.OnLongClickListener {
	public final static String TAG = "DragLayerLayout";
	public final static String TAG_DRAG = "DragLayerLayoutDrag";
	private static final float DRAG_SCALE = 12.0F;
	private DragSource dragSource;
	private Object dragData;
	private View dragSourceView;
	private DropTarget lastDropTarget;
	private boolean dragInProgress;
	protected DragCellLayout dragCellLayer;

	// 横坐标
	private float touchDownX;
	// 纵坐标
	private float touchDownY;

	// 图片在X方向上偏移量
	private int bitmapOffsetX;
	// 图片在Y方向上偏移量
	private int bitmapOffsetY;
	private float touchOffsetX; // the X offset from the touch point to the
									// left of the drag view
	private float touchOffsetY; // the Y offset from the touch point to the
									// top of the drag view
	private final int defaultScrollStep = 20;

	/**
	 * scrollRunnableState holds one of these two values; while it is stateActive,
	 * setScrollDirection does not post the runnable again, so only one 20 ms loop runs at a time.
	 */
	private final int stateIdle = 0;
	private final int stateActive = 1;
	// 默认值
	private int scrollStep = defaultScrollStep;
	private int scrollRunnableState = stateIdle;

	private int scrollDirection = -1; // 默认为-1,不在任何范围内
	private final static int SCROLL_INVALID = -1;
	private final static int SCROLL_TOP = 2;
	private final static int SCROLL_BOTTOM = 3;
	/**
	 * Y thresholds for auto-scroll. In cell mode they are measured from scrollViewTop; otherwise
	 * they are compared directly with the touch y in this layout.
	 */
	private float scrollTopZone = 0;
	private float scrollBottomZone = 0;
	/**
	 * Lowest scroll position allowed when scrolling up outside cell mode; set through
	 * setScrollViewTop.
	 */
	private float scrollViewTopMin = 0;
	/**
	 * Offset of the scroll view inside this layout plus this layout's own top;
	 * updateScrollForCellY subtracts it from the touch y.
	 */
	private float scrollViewTop = 0;

	// 滑动runnable
	private ScrollRunnable scrollRunnable = new ScrollRunnable();
	// 控制是否可以滑动
	private boolean autoScrollEnabled = true;

	// 处于滑动范围的顶部
	protected float parentTop = 0;
	// 在滑动范围的底部
	protected float parentBottom = 0;
	private ScrollView cellScrollView = null;

	/**
	 * Scratch objects reused on every move to avoid allocations; findDropTargetIn writes the
	 * target-local drop coordinates into dropLocation.
	 */
	private final Rect dropRect = new Rect();
	private final int[] dropLocation = new int[2];

	/**
	 * Shared scratch rect for startDrag, findDropTargetIn and findDropTargetAt; each call
	 * overwrites it.
	 */
	private Rect hitRect = new Rect();

	/**
	 * Created only when the lift animation ends; while it is null or recycled, onTouchEvent
	 * ignores moves and nothing extra is drawn.
	 */
	private Bitmap dragBitmap = null;

	/**
	 * Views skipped by findDropTargetIn; findDropTargetAt does not consult this list.
	 */
	protected List<View> ignoredViews = new ArrayList<View>();

	/**
	 * Set when the lift animation starts and cleared by endDrag; dragInProgress instead marks that
	 * the drop itself has not yet been done.
	 */
	protected boolean dragging = false;
    //用于标识是否在cell界面进行滑动
	private boolean cellScrollMode = false;

	// folder拖拽controller
	protected DragEventListener folderDragController = null;

	/**
	 * Sent with every DragEvent; on phones, a value of 0 doubles the cell-height part of the top
	 * scroll zone.
	 */
	protected int workspaceNum = 0;

	/***
	 * 自定义runnable，循环判断是否需要滑动
	 */
	public class ScrollRunnable implements Runnable {
		/**
		 * Moves cellScrollView by scrollStep (20 px) per tick. In cell mode the upward target is
		 * clamped at 0, for example 15 - 20 = -5 becomes 0. Outside cell mode it is clamped at
		 * scrollViewTopMin. The loop stops once dragging is false or the state is idle, because
		 * the repost only happens inside both checks.
		 */
		@Override
		public void run() {

			// 正在拖动&&当前view滚动view
			if (dragging && cellScrollView != null && !(cellScrollView instanceof HomeScrollView)) {

				Logger.logDebug(TAG, "verticalScrollRunnable:" + scrollDirection);
				if (scrollDirection == SCROLL_TOP) {
					int top = cellScrollView.getScrollY() - scrollStep;
					if (cellScrollMode) {
						// 如果在cell页面中进行滑动
						top = top <= 0 ? 0 : top;

					} else {
						// For example, with scrollViewTopMin 100 and scrollY 110, the target 90 is
						// raised to 100.
						if (top <= scrollViewTopMin) {
							Logger.logDebug("tlrk", "mScrollVerTopMini=" + scrollViewTopMin + " mScrollVerTopZone = " + scrollTopZone);
							top = (int) scrollViewTopMin;
						}
					}
					cellScrollView.scrollTo(0, top);
				} else if (scrollDirection == SCROLL_BOTTOM) {
					// No clamp here; ScrollView.scrollTo keeps the position inside its content
					// range.
					int top = cellScrollView.getScrollY() + scrollStep;
					cellScrollView.scrollTo(0, top);
					Logger.logDebug(TAG, "VerticalScrollRunnable : bottom :" + top);
				}

				if (scrollRunnableState == stateActive) {
					postDelayed(this, 20);
				}

			}
		}
	}

	// constructor
	public DragLayerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DragLayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragLayerLayout(Context context) {
		super(context);
	}

	// 添加忽略的view
	public void addIgnoredView(View view) {
		// Adding the same view twice keeps a single entry.
		if (!ignoredViews.contains(view))
			ignoredViews.add(view);
	}

	// 清空忽略的view
	public void clearIgnoredViews() {
		ignoredViews.clear();
	}

	public boolean isIgnoredView(View view) {
		return ignoredViews.contains(view);
	}

	// 设定拖动源
	public void setDragSource(DragSource dragSource) {
		// Copies the drag info from the current source into the new one before replacing it, so a
		// source must already be set.
		dragSource.setDragInfo(this.dragSource.getDragInfo());
		this.dragSource = dragSource;
	}

	/**
	 * Converts the view's origin into this layout's coordinates and stores the grab offset. For
	 * example, a view at (40,300) touched at (70,330) gives offsets (30,30). touchDownX and
	 * touchDownY come from the last ACTION_DOWN seen in onInterceptTouchEvent. Always returns
	 * true.
	 */
	public boolean startDrag(View view, DragSource source, Object dragInfo, int dragAction) {

		Logger.logInfo(TAG, "===========================startDrag=============================");

		Rect r = hitRect;

		r.set(view.getScrollX(), view.getScrollY(), 0, 0);
		offsetDescendantRectToMyCoords(view, r);

		touchOffsetX = touchDownX - r.left;
		touchOffsetY = touchDownY - r.top;

		view.clearFocus();
		view.setPressed(false);

		animateDragStart(view, dragAction);

		dragInProgress = true;
		dragSourceView = view;
		dragSource = source;
		// 获取文件夹拖拽信息
		dragData = dragInfo;
		Logger.logInfo(TAG, "X=" + dragSourceView.getX() + "; Y=" + dragSourceView.getY());
		Logger.logInfo(TAG, "ALPHA =" + dragSourceView.getAlpha());

		// The start event carries 0; endDrag posts the matching event with 1.
		MxBusProvider.getInstance().post(new DragEvent(0, workspaceNum));
		invalidate();
		return true;
	}

	// 拖拽开始
	private void animateDragStart(final View dragView, final int dragAction) {

		// Set at once, so onInterceptTouchEvent starts claiming events now, even though moves are
		// ignored until the bitmap exists after the 320 ms animation.
		dragging = true;

		AnimatorSet toolBarHiddenAnim = new AnimatorSet();

		ObjectAnimator toolbarHiddenAnimX = ObjectAnimator.ofFloat(dragView, "scaleX", 1.0F, 1.35F);
		ObjectAnimator toolbarHiddenAnimY = ObjectAnimator.ofFloat(dragView, "scaleY", 1.0F, 1.35F);

		toolBarHiddenAnim.play(toolbarHiddenAnimX).with(toolbarHiddenAnimY);

		toolBarHiddenAnim.setDuration(320);
		toolBarHiddenAnim.setInterpolator(new FastOutSlowInInterpolator());
		toolBarHiddenAnim.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				Logger.logInfo(TAG, "onAnimationStart");
				MxQuickItemView itemView = MxQuickItemView.class.cast(dragView);
				itemView.hideDeleteButton(false);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				Logger.logInfo(TAG, "onAnimationEnd");
				// The snapshot is scaled by 1.35, the same factor the animation reaches, so the
				// floating bitmap matches the lifted size.
				buildDragBitmap(dragView);
				Logger.logInfo(TAG, "onAnimationEnd: dragAction=" + dragAction);
				// Action 0 hides the source view. If the drag already ended during the animation,
				// the new bitmap is recycled instead; other actions leave the view visible.
				if (dragAction == 0) {
					if (dragging)
						dragView.setVisibility(View.GONE);
					else {
						if (dragBitmap != null) {
							dragBitmap.recycle();
						}
					}

				}

				if (dragView instanceof MxQuickItemView) {
					if (MxQuickItemView.class.cast(dragView).isDeletable()) {
						MxQuickItemView.class.cast(dragView).showDeleteButton(false);
					}
				}
				// Scale is reset so the view has normal size when endDrag makes it visible again.
				dragView.setScaleX(1);
				dragView.setScaleY(1);
			}
		});
		toolBarHiddenAnim.start();
	}

	/**
	 * 获取scrollview顶部距离父布局 top
	 * 
	 * @param scrollView
	 * @param parent
	 * @return
	 */
	public float getScrollViewTop(final ScrollView scrollView, ViewGroup parent) {
		Logger.logDebug(TAG, "getScrollViewTop");
		float top = 0;
		if (scrollView != null && parent != null) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View childView = parent.getChildAt(i);
				if (childView instanceof DragCellScrollView) {
					if (childView.getId() == scrollView.getId()) {
						top = scrollView.getTop();
						break;
					}
				} else if (childView instanceof ViewGroup) {
					// 递归查找
					top = getScrollViewTop(scrollView, (ViewGroup) childView);
					if (top <= 0) {
						continue;
					} else
						return top + childView.getTop();
				}

			}
		}

		return top;
	}

	/**
	 * 设置当前滑动view
	 * 
	 * @param cellScrollView
	 * @param scrollMode
	 */
	public void setCurrentCellScrollView(ScrollView cellScrollView, boolean scrollMode) {
		cellScrollMode = scrollMode;
		this.cellScrollView = cellScrollView;
		scrollViewTop = getScrollViewTop(cellScrollView, DragLayerLayout.this) + this.getTop();

		int cellHeight = QuickDialConfig.getInstance().getCellHeight();
	
		if (cellScrollMode) {
			scrollBottomZone = cellHeight * 2;
			scrollTopZone = cellHeight / 2;
		} else {
			int cellBottom = cellHeight;

			int[] location = new int[2];
			cellScrollView.getLocationOnScreen(location);
			Logger.logDebug(TAG, "scrollView:ScreenX:" + location[0] + " y:" + location[1]);

			int top = location[1];
			int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
			// 判断scrollView 类型
			int quickDialTopHeight = 0;
			if (cellScrollView instanceof QuickDialScrollView) {
				QuickDialScrollView quickDialScrollView = (QuickDialScrollView) cellScrollView;
				quickDialTopHeight = quickDialScrollView.getTopHeight();
			}
			// 区分平板布局
			if (AppConfig.getInstance().isTablet()) {
				scrollTopZone = quickDialTopHeight;
				// On tablets the bottom zone also subtracts the scroll view's top on screen, taken
				// from getLocationOnScreen.
				scrollBottomZone = screenHeight - top - cellBottom;
			} else {
				//首页时候，增大可拖动范围
				if(workspaceNum == 0){
					scrollTopZone = quickDialTopHeight + cellHeight * 2;
				}else{
					scrollTopZone = quickDialTopHeight + cellHeight;
				}
				scrollBottomZone = screenHeight - cellBottom;
			}

		}

		Logger.logDebug(TAG, "cellScrollView height:" + cellScrollView.getHeight() + "bottomHeight:" + parentBottom + " parentTop:" + parentTop);
		Logger.logDebug(TAG, "scrollVerBottomZone:" + scrollBottomZone);
		Logger.logDebug(TAG, "scrollVerTopZOne:" + scrollTopZone);
		Logger.logDebug(TAG, "scrollViewTop:" + scrollViewTop);

		scrollRunnableState = stateIdle;
	}

	// 设置滑动到的最小位置
	public void setScrollViewTop(int top) {
		// Sets the floor used when scrolling up, not scrollViewTop.
		scrollViewTopMin = top;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events are swallowed for the whole drag.
		if (dragging) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Logger.logInfo(TAG_DRAG, "------dispatch start--------");
		// 拖动效果
		if (dragging && dragBitmap != null && !dragBitmap.isRecycled()) {
			Paint p = new Paint();
			p.setAlpha(200);
			float x = getScrollX() + touchDownX - touchOffsetX - bitmapOffsetX;
			float y = getScrollY() + touchDownY - touchOffsetY - bitmapOffsetY;
			canvas.drawBitmap(dragBitmap, x, y, p);
		}
		Logger.logInfo(TAG_DRAG, "------dispatch end--------\n");
	}

	/**
	 * called when drag end
	 */
	public void endDrag() {

		Logger.logDebug(TAG, "begin end drag :" + dragging);

		// 正在拖动
		if (dragging) {
			dragging = false;

			if (dragBitmap != null) {
				dragBitmap.recycle();
			}

			// 显示原来的view
			if (dragSourceView != null) {
				Logger.logDebug(TAG, "origin view is visible:" + (dragSourceView.getVisibility() == View.VISIBLE));
				dragSourceView.setVisibility(View.VISIBLE);
			}

			Logger.logInfo(TAG, "===========================endDrag=============================");
			MxBusProvider.getInstance().post(new DragEvent(1, workspaceNum));
			// 取消滑动runnable的移动
			removeCallbacks(scrollRunnable);
		}
	}

	/**
	 * With the reference cleared, endDrag can no longer make that view visible again.
	 */
	public void clearDragSource() {
		dragSourceView = null;
	}

	// 在每个view中都需要绑定touch事件
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Logger.logDebug(TAG, "dispatchTouchEvent" + ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Logger.logDebug(TAG, "onInterceptTouchEvent" + ev);
		if (dragging)
			Logger.logDebug(TAG, "onInterceptTouchEvent" + ev.getAction() + "x:" + ev.getX() + " y:" + ev.getY());
		boolean intercept = false;
		int action = ev.getActionMasked();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = x;
			touchDownY = y;
			lastDropTarget = null;

			Logger.logDebug(TAG, "onInterceptTouchEvent:down x:" + touchDownX + " y:" + touchDownY);
			// 文件夹控制拖拽
			return folderDragController.handleQuickDialEvent(ev);
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:

		case MotionEvent.ACTION_UP:
			// dropAt returns false only when no target was found, and then dragInProgress stays
			// set.
			if (dragInProgress && dropAt(x, y)) { // here is DROP
				dragInProgress = false;
			}

			endDrag(); // here is END DRAG
			break;
		}
		if (dragging)
			intercept = true;
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			// 未进行拖动返回false
			return false;
		}
		Logger.logDebug(TAG, "onTouchEvent" + ev.getAction() + " x:" + ev.getX() + " y:" + ev.getY());
		int action = ev.getActionMasked();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = x;
			touchDownY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves that arrive before the bitmap exists, or after it was recycled, are not
			// consumed.
			if (dragBitmap != null && !dragBitmap.isRecycled()) {
				// 是否支持自动滑动
				if (autoScrollEnabled) {

					if (!cellScrollMode) {
						updateScrollForY((int) y);
					} else {
						updateScrollForCellY((int) y);
					}
				}
				// The repaint area is the old bitmap bounds joined with the new ones, each padded
				// by 1 px. For example, a 135x135 bitmap moving from left 100 to 110 repaints x 99
				// to 246.
				int leftX = getScrollX();
				int topY = getScrollY();
				int left = (int) (leftX + touchDownX - touchOffsetX - bitmapOffsetX);
				int top = (int) (topY + touchDownY - touchOffsetY - bitmapOffsetY);
				// dragRect设定范围内重绘
				Bitmap b = dragBitmap;
				int w = b.getWidth();
				int h = b.getHeight();
				final Rect r = dropRect;
				r.set(left - 1, top - 1, left + w + 1, top + h + 1);
				// Updated before the lookup so dispatchDraw paints at the newest point.
				touchDownX = x;
				touchDownY = y;
				// 获取当前滑动点的横纵坐标（）
				int newTouchX = (int) (leftX + x - touchOffsetX - bitmapOffsetX);
				int newTouchY = (int) (topY + y - touchOffsetY - bitmapOffsetY);
				r.union(newTouchX - 1, newTouchY - 1, newTouchX + w + 1, newTouchY + h + 1);

				final int[] dropLoc = dropLocation;

				final DropTarget dropTarget = findDropTarget((int) x, (int) y, dropLoc);
				if (dropTarget != null) {
					Logger.logDebug(TAG, "touchevent drop isDropTarget:" + dropTarget.getClass().getSimpleName());
					// If the target is the same as on the last move, it gets onDragOver. If it
					// changed, the old target gets onDragExit and the new one gets an enter call.
					if (lastDropTarget == dropTarget) {
						dropTarget.onDragOver(dragSource, dragSourceView, dropLoc[0], dropLoc[1], (int) touchOffsetX, (int) touchOffsetY, dragData);
					} else {
						// 不同targe，向底层目标滑动
						if (lastDropTarget != null) {
							lastDropTarget.onDragExit(dragSource, dragSourceView, dropLoc[0], dropLoc[1], (int) touchOffsetX, (int) touchOffsetY, dragData);
						}
						// On entering a QuickDialScrollView, the source becomes dragCellLayer,
						// carrying the info from the dragged item's own source. The enter call
						// then goes to the dragged item view rather than to the target, and that
						// view must be a DragItemView.
						if (dropTarget instanceof QuickDialScrollView) {
							DragItemView dragItemView = (DragItemView) dragSourceView;
							dragSource = dragCellLayer;
							dragSource.setDragInfo(dragItemView.getDragSource().getDragInfo());
							dragItemView.onDragEnter(dragSource, dragSourceView, dropLoc[0], dropLoc[1], (int) touchOffsetX, (int) touchOffsetY, dragData);
						} else {
							dropTarget.onDragEnter(dragSource, dragSourceView, dropLoc[0], dropLoc[1], (int) touchOffsetX, (int) touchOffsetY, dragData);
						}
					}

				} else {
					Logger.logDebug(TAG, " touchevent drop isDropTarget is null");
					if (lastDropTarget != null) {
						lastDropTarget.onDragExit(dragSource, dragSourceView, dropLoc[0], dropLoc[1], (int) touchOffsetX, (int) touchOffsetY, dragData);
					}

					// With no target under the finger while a folder is shown, the folder is
					// closed unless it is dismissable, and data is flagged to be updated after the
					// drop.
					if (folderDragController.getIsFolderLayoutDisplay()) {
						if (!folderDragController.isFolderDismissable()) {
							folderDragController.closeFolder(true);
						}
						folderDragController.setUpdateDataAfterDrop(true);
					}
				}

				invalidate(r);

				// May be null, so the next move treats any target it finds as a new entry.
				lastDropTarget = dropTarget;
			} else
				return false;

			break;
		case MotionEvent.ACTION_UP:
			touchDownX = x;
			touchDownY = y;
			// Drops at the last touch point through endDrop.
			endDrop();

			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}

		return true;
	}

	// 判断是否在滑动的边缘
	private void updateScrollForY(int y) {
		Logger.logInfo(TAG, "scrollActionLayer:y" + y + " bottom:" + scrollBottomZone);
		if (y > scrollBottomZone) {
			setScrollDirection(SCROLL_BOTTOM);
		} else if (cellScrollView.getScrollY() >= scrollViewTopMin && y < scrollTopZone) {
			setScrollDirection(SCROLL_TOP);
		} else {
			setScrollDirection(SCROLL_INVALID);
		}
	}

	/**
	 * For example, with scrollViewTop 300 and a top zone of 100, a touch at y 350 gives 50, which
	 * scrolls up.
	 */
	private void updateScrollForCellY(int y) {

		float verticalY = y - scrollViewTop;
		if (verticalY > scrollBottomZone) {
			setScrollDirection(SCROLL_BOTTOM);
		} else if (verticalY < scrollTopZone) {
			setScrollDirection(SCROLL_TOP);
		} else {
			setScrollDirection(SCROLL_INVALID);
		}
	}

	/**
	 * Any real direction starts the loop only on the change from idle to active; SCROLL_INVALID
	 * marks the loop idle and removes the pending post.
	 */
	private void setScrollDirection(int direction) {
		scrollDirection = direction;
		if (scrollDirection != SCROLL_INVALID) {
			if (scrollRunnableState != stateActive) {
				scrollRunnableState = stateActive;
				postDelayed(scrollRunnable, 20);
			}
		} else {
			scrollRunnableState = stateIdle;
			removeCallbacks(scrollRunnable);
		}
	}

	/**
	 * Removes the scroll loop before the drop, so no scroll tick runs between the drop and
	 * endDrag.
	 */
	protected void endDrop() {
		Logger.logInfo(TAG, "endDrop");
		if (dragging) {
			// 取消滑动判断
			removeCallbacks(scrollRunnable);
			if (dragInProgress) { // here is DROP
				dropAt(touchDownX, touchDownY);
				dragInProgress = false;
			}
			endDrag(); // here is END DRAG
		}
	}

	/**
	 * Shifts the view's hit rect by its parent's hit-rect origin, which gives the point test in
	 * the grandparent's coordinates. For example, a child at 10 inside a parent at 100 is tested
	 * at 110. A null view returns false.
	 */
	public boolean isPointInsideView(View view, int x, int y) {
		boolean result = false;
		if (view == null) {
			return result;
		}
		View parent = (View) view.getParent();
		Rect rect = new Rect();
		parent.getHitRect(rect);

		Rect hit = new Rect();
		view.getHitRect(hit);
		hit.left += rect.left;
		hit.top += rect.top;
		hit.bottom += rect.top;
		hit.right += rect.left;

		if (hit.contains(x, y)) {
			result = true;
		}

		return result;
	}

	/**
	 * Returns true whenever a target was found, accepted or not. With no target, unless a folder
	 * is shown and not dismissable, the source is switched to dragCellLayer with its drag info,
	 * and the source is then told the drop failed.
	 */
	private boolean dropAt(float x, float y) {
		invalidate();
		Logger.logDebug(TAG, "begin: drop");

		final int[] dropLoc = dropLocation;

		final DropTarget dropTarget = findDropTarget((int) x, (int) y, dropLoc);
		if (dropTarget != null) {

			if (dropTarget instanceof DragItemView) {
				Logger.logDebug(TAG, "drop:dragItemView");
			} else {
				Logger.logDebug(TAG, "drop:cellLayout");
			}
			if (dropTarget.acceptDrop(dragSource, dragSourceView, dropLoc[0], dropLoc[1], (int) touchOffsetX, (int) touchOffsetY, dragData)) {
				dropTarget.onDrop(dragSource, dragSourceView, dropLoc[0], dropLoc[1], (int) touchOffsetX, (int) touchOffsetY, dragData);
				notifyDragSource(dropTarget, true);
				return true;
			} else {

				notifyDragSource(dropTarget, false);
				return true;
			}
		} else {

			Logger.logDebug(TAG, " drop the isDropTarget is null:x" + x + " y:" + y);
			if (!this.folderDragController.getIsFolderLayoutDisplay() || this.folderDragController.isFolderDismissable()) {
				Logger.logDebug(TAG, " drop  the folder is closed");
				if (dragSource != dragCellLayer) {
					dragCellLayer.setDragInfo(dragSource.getDragInfo());

					dragSource = dragCellLayer;

				}
			}
			dragSource.onDropCompleted(null, false);

		}
		return false;
	}

	/**
	 * DragItemView targets report their own isDrop result instead of the flag passed in.
	 */
	public void notifyDragSource(DropTarget dropTargets, boolean isDropTarget) {
		Logger.logDebug(TAG, "begin isDropTarget:" + isDropTarget);
		if (dropTargets instanceof DragItemView) {
			dragSource.onDropCompleted((View) dropTargets, ((DragItemView) dropTargets).isDrop());
		} else {
			dragSource.onDropCompleted((View) dropTargets, isDropTarget);
		}
	}

	protected DropTarget findDropTarget(final int x, final int y, final int[] dropCoordinates) {
		return findDropTargetIn(DragLayerLayout.this, x, y, dropCoordinates);
	}

	/**
	 * Walks the children from the top-most, meaning the highest index, and shifts coordinates by
	 * each group's scroll. It recurses before testing a child itself, so the deepest match wins.
	 * For a ViewGroup child, x and y are rewritten to that child's space before acceptDrop and
	 * storage. A DropTarget that refuses the drop ends the search with null instead of trying
	 * siblings beneath it.
	 */
	private DropTarget findDropTargetIn(ViewGroup group, int x, int y, final int[] dropCoordinates) {
		final Rect r = this.hitRect;
		final int childCount = group.getChildCount();
		int _x = x + group.getScrollX();
		int _y = y + group.getScrollY();

		for (int i = childCount - 1; i >= 0; i--) {
			final View child = group.getChildAt(i);
			// 忽视已经处理了的view
			if (child.getVisibility() == View.VISIBLE && !ignoredViews.contains(child)) {
				child.getHitRect(r);
				// points是否在之内
				if (r.contains(_x, _y)) {
					Logger.logDebug(TAG, "IDropTarget:" + child.getClass().getSimpleName());
					DropTarget dropTarget = null;
					// instanceof ViewGroup
					if (child instanceof ViewGroup) {
						// 递归
						x = _x - child.getLeft();
						y = _y - child.getTop();
						dropTarget = findDropTargetIn((ViewGroup) child, x, y, dropCoordinates);
					}

					if (dropTarget != null) {
						return dropTarget;
					}
					// 已经没有子控件
					if (child instanceof DropTarget) {
						if (((DropTarget) child).acceptDrop(dragSource, dragSourceView, x, y, 0, 0, dragData)) {

							if (dropCoordinates != null) {
								dropCoordinates[0] = x;
								dropCoordinates[1] = y;
							}
							return (DropTarget) child;
						} else {
							return null;
						}

					}

				}
			}
		}
		return null;
	}

	/**
	 * Uses the same top-most, deepest-first walk, but skips neither ignored views nor targets that
	 * would refuse the drop.
	 */
	public DropTarget findDropTargetAt(ViewGroup group, final int x, final int y) {
		final Rect r = this.hitRect;
		final int childCount = group.getChildCount();
		int _x = x + group.getScrollX();
		int _y = y + group.getScrollY();
		for (int i = childCount - 1; i >= 0; i--) {
			final View child = group.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(r);

				if (r.contains(_x, _y)) {

					DropTarget dropTarget = null;
					if (child instanceof ViewGroup) {
						dropTarget = findDropTargetAt((ViewGroup) child, _x - child.getLeft(), _y - child.getTop());
					}

					if (dropTarget != null) {
						return dropTarget;
					}

					if (child instanceof DropTarget) {
						return (DropTarget) child;
					}

				}
			}
		}
		return null;
	}

	public void setDragCellLayer(DragCellLayout dragCellLayer) {
		this.dragCellLayer = dragCellLayer;
	}

	public DragCellLayout getDragCellLayer() {
		return dragCellLayer;
	}

	public boolean isCellScrollMode() {
		return cellScrollMode;
	}

	public void setWorkspaceNum(int workspaceNum) {
		this.workspaceNum = workspaceNum;
	}

	/**
	 * Turns drawing caching on for the moment and clears the cache background colour. If a colour
	 * was set, the old cache is destroyed so the rebuilt one omits it. The cache is then copied at
	 * 1.35x with filtering, and the view's original cache settings are restored.
	 */
	private void buildDragBitmap(View v) {// 创建拖动时用于屏幕上呈现的Bitmap
		boolean savedState = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		// Reset the drawing cache background color so that it is not included in the
		// dragbitmap.
		int cacheColor = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		if (cacheColor != 0) {
			v.destroyDrawingCache();
		}

		v.buildDrawingCache();
		Bitmap cacheBmp = v.getDrawingCache();
		int width = cacheBmp.getWidth();
		int height = cacheBmp.getHeight();
		Matrix matrix = new Matrix();
		matrix.setScale(1.35F, 1.35F);

		dragBitmap = Bitmap.createBitmap(cacheBmp, 0, 0, width, height, matrix, true);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(savedState);
		v.setDrawingCacheBackgroundColor(cacheColor);

		// Half the size growth from scaling. For example, a width of 100 grows to 135, so the
		// offset is 17 by integer division.
		bitmapOffsetX = (dragBitmap.getWidth() - width) / 2;
		bitmapOffsetY = (dragBitmap.getHeight() - height) / 2;
	}
}
