package com.mx.garralia.quickdial.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.mx.garralia.R;
import com.mx.brisarex.utils.Logger;

/**
 * Hosts one child whose height can be pinned with setChildHeight, and records the latest vertical
 * scroll offset in a FolderScrollInfo.
 */
public class DragCellScrollView extends ScrollView {
  private final String logTag = "CellScrollView";

  /**
   * GridView childHeight. If equal 0 then it not set . it's means childheight
   * the same as this scrollview height
   */
  private int fixedChildHeight;
  /**
   * when true the scrollview takes the fixed child height as its own height
   */
  private boolean expand;

  private FolderScrollInfo folderScrollInfo;

  public DragCellScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initFolderScrollInfo();
  }

  public DragCellScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DragCellScrollView(Context context) {
    this(context, null);
  }

  private void initFolderScrollInfo() {
    folderScrollInfo = new FolderScrollInfo();
  }

  /**
   * A fixed height of 0 means "not set", so the child is as tall as this view.
   */
  public int getChildHeight() {
    return fixedChildHeight == 0 ? this.getHeight() : fixedChildHeight;
  }

  /**
   * This only redraws and does not remeasure. Use setScrollViewChildHeight when the layout must
   * pick up the new height.
   */
  public void setChildHeight(int childHeight) {
    this.fixedChildHeight = childHeight;
    this.invalidate();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    return super.onInterceptTouchEvent(ev);

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    if (fixedChildHeight != 0) { // 当fixedChildHeight不为零才是变高，其它时候使用的高度为scrollview的高度
      /**
       * if we have set the childheight, it's means we need this scrollview
       * display the size of childheight is enough
       */

      if ((getChildAt(0)) != null) {
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(fixedChildHeight, MeasureSpec.EXACTLY));
      }

      // With expand the view takes the fixed child height as its own. Otherwise it keeps the
      // height the parent offered, and the child may be taller or shorter.
      if (expand) {
        setMeasuredDimension(width, fixedChildHeight);
      } else {
        setMeasuredDimension(width, height);
      }

    } else {
      /**
       * if we haven't set the childheight, it's means we have set the scroview
       * height by xml
       */
      if ((getChildAt(0)) != null) {
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      }
      setMeasuredDimension(width, height);
    }

  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int padding = (int) getResources().getDimension(R.dimen.qd_folder_bg_padding);
    Logger.logInfo(logTag, "onLayout: l" + l);
    Logger.logInfo(logTag, "onLayout: padding" + padding);
    // The child's left edge is moved left by the background padding and clamped at 0. For example,
    // l=30 with padding=12 gives 18, and l=8 gives 0.
    if (l >= padding) {
      l = l - padding;
    } else {
      l = 0;
    }
    if (fixedChildHeight != 0) { // 当fixedChildHeight不为零才是变高，其它时候使用的高度为scrollview的高度

      /**
       * if we have set the childheight, it's means we need this scrollview
       * display the size of childheight is enough
       */

      if ((getChildAt(0)) != null) {
        // The child always starts at the top (0) and ends at the fixed height, whatever t is.
        getChildAt(0).layout(l, 0, getWidth(), fixedChildHeight);
      }
    } else {
      /**
       * if we haven't set the childheight, it's means we have set the scroview
       * height by xml
       */
      if ((getChildAt(0)) != null) {
        getChildAt(0).layout(l, 0, getWidth(), getHeight());
      }
    }

    Logger.logInfo(logTag, "onLayout: l" + l);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {

    super.onScrollChanged(l, t, oldl, oldt);

    // Child 0 must be a ViewGroup and must exist. Otherwise this cast or the next line throws on
    // every scroll.
    ViewGroup v = (ViewGroup) getChildAt(0);

    folderScrollInfo.childCount = v.getChildCount();

    folderScrollInfo.scrollTop = t;
    Logger.logInfo(logTag, "l = " + l);
    Logger.logInfo(logTag, "t = " + t);
    Logger.logInfo(logTag, "oldl = " + oldl);
    Logger.logInfo(logTag, "oldt = " + oldt);

    Logger.logInfo(logTag, "childCount = " + this.getChildCount());
  }

  public void setScrollViewChildHeight(int qdFolderHeight) {
    this.setChildHeight(qdFolderHeight);

    // The scroll goes back to the top before relayout, because the old offset may lie beyond the
    // new content height.
    this.scrollTo(0, 0);

    this.requestLayout();

  }

  public void setExpand(boolean expand) {
    this.expand = expand;
  }

  /**
   * @return : 返回整个scrollview的快照
   */
  public Bitmap getScrollShot() {
    // The sum of the child heights is used rather than getHeight(), so the bitmap is sized to the
    // whole content and not just the visible window.
    int h = this.getScrollViewActualHeight();
    Logger.logDebug(logTag, "实际高度:" + h);
    Logger.logDebug(logTag, " 高度:" + this.getHeight());
    // Bitmap.createBitmap throws IllegalArgumentException when the width or the summed height is
    // 0, so an empty or unlaid-out view cannot be captured.
    Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), h, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    this.draw(canvas);
    return bitmap;

  }

  /**
   * A ScrollView holds at most one child, so this is the content height. It is 0 when there is no
   * child or before layout.
   */
  public int getScrollViewActualHeight() {
    int h = 0;
    for (int i = 0; i < this.getChildCount(); i++) {
      h += this.getChildAt(i).getHeight();
    }
    return h;
  }

  public FolderScrollInfo getFolderScrollInfo() {
    return folderScrollInfo;
  }

  public static class FolderScrollInfo {
    public int scrollTop;
    public int childCount;
  }
}
