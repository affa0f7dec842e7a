/*
 * Lets each cell of a DragCellLayout act as a drop target that rearranges its siblings while an
 * item is dragged over it. The drag callbacks classify the pointer against this cell. Near the
 * centre the drop may go to a subclass folder. Left or right of the icon, the cells are reordered
 * within the same layout. An item arriving from another layout is pulled in and inserted at this
 * cell's index. Each reorder walks a range of siblings, gives each one the layout params of a
 * neighbouring slot, animates it from where it was, and reports the new indexes to the
 * DragEventListener so stored positions follow.
 */
package com.mx.garralia.quickdial.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.quickdial.MxQuickDialDragLayer;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialItem;
import com.mx.brisarex.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class DragItemView extends RelativeLayout implements
    View.OnClickListener, DragCallbacks.DropTarget {

  /**
   * Subclass builds the per-cell move animation; moveForAddIcon calls it with the x offset between
   * new and old slot, 0, the y offset, 0 and a duration of 100.
   */
  protected abstract Animation createMoveAnimation(int targetToX,
      int targetToY, int moveLen, int delay, long duration);

  public abstract void setUpdateState(int state);

  protected abstract void setCellPosition(View view,
      int cellX, int cellY);

  protected abstract void resetDragHover(boolean reset);

  protected abstract void dropIntoFolder();

  public abstract TextView getTitleView();

  protected abstract View getIconView();

  protected abstract boolean canDropIntoFolder(Object dragInfo);

  private final String tag = "DragItemView";
  /**
   * Set on each drag enter; onDragOver ignores events arriving less than 100 ms after it, so a
   * cell just entered does not reorder at once.
   */
  private long dragEnterTime = 0L;
  private long dragOverTime = 0L;

  /**
   * Action codes for dispatchDragAction: left and right reorder within one layout, folder takes
   * the dragged view out of the grid, and add-icon inserts a view from another layout at this
   * cell.
   */
  public static final int DRAG_ON_LEFT = 10003;
  public static final int DRAG_ON_RIGHT = 10004;
  public static final int DRAG_ON_FOLDER = 10005;
  public static final int DRAG_ON_ADDICON = 10006;

  /**
   * Receives the position updates and layout refreshes made by the reorders; it must be set
   * through setIDragLayer before drags arrive, since the callbacks call it without a null check.
   */
  protected DragEventListener dragLayer = null;
  protected boolean isDrop = false;
  protected boolean isFolder = false;
  protected boolean dragExited = false;

  public DragItemView(Context context) {
    super(context);
  }

  public DragItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DragItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public boolean isDrop() {
    return isDrop;
  }

  public void setIsDrop(boolean isDrop) {
    this.isDrop = isDrop;
  }

  public boolean isFolder() {
    return isFolder;
  }

  public void setFolder(boolean isFolder) {
    this.isFolder = isFolder;
  }

  public void setIDragLayer(DragEventListener dragLayer) {
    this.dragLayer = dragLayer;
  }

  /**
   * The index of this cell is looked up first so the add-icon case can insert there; when this
   * view is not in a layout the index is -1 and the listener gets onItemHover with false instead.
   */
  protected void dispatchDragAction(View dragView, int drag_action) {

    int dropIndex = indexInCurrentLayout(this);
    switch (drag_action) {
    case DRAG_ON_LEFT:
    case DRAG_ON_RIGHT:
    case DRAG_ON_FOLDER:
      Logger.logInfo(tag, "dragOn:");
      dragOn(dragView, drag_action);
      break;
    case DRAG_ON_ADDICON:
      Logger.logInfo(tag, "dragAddIcon: dropIndex = " + dropIndex);
      if (dropIndex != -1) {
        moveAddIconToScreen(dragView, dropIndex);
      } else {
        dragLayer.onItemHover(dragView, false);
      }
      break;
    default:
      break;
    }
    Logger.logInfo(tag, "dragView:" + dragView.getClass().getName());
    Logger.logInfo(tag, "drag_action:" + drag_action);
    Logger.logInfo(tag, "dropIndex:" + drag_action);
  }

  protected void dragOn(View dragView, int drag_action) {
    switch (drag_action) {
    case DRAG_ON_LEFT:
      moveOverToLeftSide(dragView, drag_action);
      break;
    case DRAG_ON_RIGHT:
      moveOverToRightSide(dragView, drag_action);
      break;
    case DRAG_ON_FOLDER:
      moveOverToCenter(dragView);
      break;
    }

  }

  /**
   * Inserts a view dragged from another layout at index dropView. It is detached from its old
   * DragCellLayout, which is refreshed, and given the params of the cell it lands on. Every child
   * from dropView onward is then pushed one slot forward, starting from the next free slot, before
   * the view is added. The target's params object is captured before moveForAddIcon replaces it on
   * the target child.
   */
  protected void moveAddIconToScreen(View dragView, int dropView) {
    Logger.logDebug(tag, "drop moveAddIconViewToScreen： dropView:" + dropView);
    DragCellLayout parent = getCurrentCellLayout();
    View targetView = parent.getChildAt(dropView);

    if (dragView.getParent() != null) {
      ViewParent vp = dragView.getParent();
      if (vp instanceof DragCellLayout) {
        DragCellLayout dragParent = (DragCellLayout) vp;
        dragParent.removeView(dragView);
        dragLayer.refreshLayout(dragParent);
      }
    }

    DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) targetView
        .getLayoutParams();

    Logger.logDebug(tag,
        "drop getCellParamsFromIndex:" + parent.getNextAddIndex());
    Logger.logDebug(tag,
        "drop getCellParamsFromIndex:" + parent.getCellManagerCount());
    // On workspace 0, when the next free index is not below the cell count and rows are under the
    // configured maximum, one row is added so the shifted last item has a slot; e.g. next index 12
    // with 12 cells grows the row count by one.
    if (parent.getNextAddIndex() >= parent.getCellManagerCount()
        && getCurrentWorkspaceNum() == 0
        && parent.getRows() < QuickDialConfig.getInstance()
            .getMaxRows()) {
      // if this next position is not exist in the parent,we need to increase
      // the row onetime
      parent.setGridSize(parent.getRows() + 1,
          parent.getColumns());
    }

    DragCellLayout.LayoutParams addIconParams = parent.getCellParams(parent
        .getCellPosition(parent.getNextAddIndex()));
    dragView.setLayoutParams(params);

    moveForAddIcon(parent, dropView, addIconParams);// 移动addicon 到屏幕
    // On workspace 0 a full layout drops its last child after the shift; moveForAddIcon has
    // already stored that child's position directly instead of reporting it to the listener.
    if (getCurrentWorkspaceNum() == 0 && parent.isFull()) {
      parent.removeViewAt(parent.getChildCount() - 1);
    }
    parent.addCellView(dragView, dropView);
    setCellPosition(dragView, params.cellX,
        params.cellY);
  }

  /**
   * Walks children from the last one down to thisViewIndex, giving each the params it is handed
   * and passing its own old params down, so each child moves one slot on and the slot at
   * thisViewIndex is freed. Example: dropping at 2 with children 2 to 4 and lastParams for slot 5:
   * child 4 takes slot 5, child 3 takes 4's old slot, child 2 takes 3's, and slot 2 is left for
   * the incoming view.
   */
  public void moveForAddIcon(DragCellLayout parent, int thisViewIndex,
      DragCellLayout.LayoutParams lastParams) {
    Logger.logDebug(tag, "drop moveForAddIcon:" + "thisViewIndex:"
        + thisViewIndex + " params:x:" + lastParams.x + " params:y:"
        + lastParams.y);

    Map<Object, Integer> tagIndexs = new HashMap<Object, Integer>();

    for (int i = parent.getChildCount() - 1; i >= thisViewIndex; i--) {

      Logger.logDebug(tag, "drop moveForAddIcon i= " + i);
      View child = parent.getChildAt(i);
      DragCellLayout.LayoutParams currentParams = (DragCellLayout.LayoutParams) child
          .getLayoutParams();

      child.setLayoutParams(lastParams);
      Logger.logDebug(tag, "drop moveForAddIcon: cellX = " + lastParams.cellX
          + " \\ cellY = " + lastParams.cellY);
      // The recorded index comes from the cell coordinates of the slot just assigned, not from the
      // loop index.
      int cellIndex = parent.getIndexFromCell(lastParams.cellX, lastParams.cellY);

      // On workspace 0 with a full layout, the last child has no slot after the shift; its
      // position is written straight to the database with the fixed value 3 and it is kept out of
      // the listener map.
      if ((i == parent.getChildCount() - 1)
          && getCurrentWorkspaceNum() == 0
          && parent.isFull()) {
        // the last child is pushed out of this layout, its position is
        // stored directly
        QuickDialDbUtils.updatePosition(((QuickDialItem) child.getTag()).id, 3);

      } else {
        tagIndexs.put(child.getTag(), cellIndex);
      }
      Logger.logDebug(tag, "drop moveForAddIcon:" + cellIndex);

      Logger.logDebug(tag, "drop moveForAddIcon:" + "fromX = "
          + (lastParams.x - currentParams.x));
      Logger.logDebug(tag, "drop moveForAddIcon:" + "fromY = "
          + (lastParams.y - currentParams.y));
      child.startAnimation(createMoveAnimation(lastParams.x
          - currentParams.x, 0, lastParams.y
          - currentParams.y, 0, 100));// 闪动
      // Passing on this child's previous params is what lets the next lower child land in the slot
      // just vacated.
      lastParams = currentParams;
    }
    dragLayer.updatePositions(tagIndexs);
  }

  /**
   * Takes the dragged view out of the grid and closes the gap, with every child after its index
   * moving back one slot through shiftLeftItems; nothing happens when the dragged view is not in
   * this cell's layout.
   */
  public void moveOverToCenter(View dragView) {
    Logger.logDebug(tag, "DragItemView drop moveOverToCenter " + "");
    int dropIndex = indexInCurrentLayout(dragView);
    if (dropIndex != -1) {
      DragCellLayout parent = getCurrentCellLayout();
      moveViewToIndex(parent, dragView, parent.getChildCount() - 1, dropIndex);
    }
  }

  /**
   * Within one layout this reorders only when the dragged view comes after this cell in child
   * order. A drag from another layout goes through the add-icon insert instead, and the old layout
   * is then refreshed. A dragged view without a parent is ignored.
   */
  public void moveOverToLeftSide(View dragView, int drag_action) {
    Logger.logDebug(tag, "onDrag Over moveOverToLeftSide");
    DragCellLayout thisParent = (DragCellLayout) getParent();
    DragCellLayout dragParent = (DragCellLayout) dragView.getParent();
    if (dragParent != null) {
      int thatIndex = dragParent.indexOfChild(dragView);
      int thisViewIndex = thisParent.indexOfChild(this);
      // 同一父布局中的移动
      if (thisParent == dragParent) {
        if (isOnDragSide(dragView, drag_action))// 判断当前的左还是右
        {
          moveInCurrentToLeftSide(thisParent, thatIndex, thisViewIndex,
              dragView);
        }

        return;
      } else {
        Logger.logDebug(tag, "onDrag moveOverToLeftSidethis is not parent");
        dispatchDragAction(dragView, DRAG_ON_ADDICON);
        dragLayer.refreshLayout(dragParent);
        dragParent.invalidate();
      }
    }

  }

  /**
   * Reorders only when the dragged view is a child of this cell's layout and comes before this
   * cell; unlike the left side, a view from another layout is not handled here.
   */
  public void moveOverToRightSide(View dragView, int drag_action) {
    Logger.logDebug(tag, "onDragOver moveOverToRightSide");
    DragCellLayout thisParent = getCurrentCellLayout();
    int thatIndex = thisParent.indexOfChild(dragView);
    int thisViewIndex = thisParent.indexOfChild(this);
    // 只对同一父布局的View互相Drop有效
    if (isInCurrentLayout(dragView)) {
      if (isOnDragSide(dragView, drag_action))// 判断当前的左还是右
      {
        moveInCurrentToRightSide(thisParent, thatIndex, thisViewIndex, dragView);
      }
    }
  }

  /**
   * thisIndex is the last index to shift and thatIndex the dragged view's index. Children after
   * thatIndex through thisIndex move back one slot, the first taking the dragged view's slot, and
   * then the dragged view is detached from its parent.
   */
  public void moveViewToIndex(DragCellLayout parent, View dragView,
      int thisIndex, int thatIndex) {
    DragCellLayout.LayoutParams lastParams = (DragCellLayout.LayoutParams) dragView
        .getLayoutParams();
    shiftLeftItems(parent, thatIndex, thisIndex, lastParams);
    DragCellLayout dragParent = (DragCellLayout) dragView.getParent();
    dragParent.removeView(dragView);
  }

  /**
   * Each child from thatViewIndex+1 to thisViewIndex takes the params passed in, hands its own old
   * params to the next child, and is reported at its loop index minus one. The translation starts
   * at the old-minus-new offset and ends at zero, so the child slides from its old place into the
   * new slot over 100 ms.
   */
  public void shiftLeftItems(DragCellLayout parent, int thatViewIndex,
      int thisViewIndex, DragCellLayout.LayoutParams lastParams) {

    Map<Object, Integer> tagToIndex = new HashMap<Object, Integer>();
    for (int i = thatViewIndex + 1; i <= thisViewIndex; i++) {
      View child = parent.getChildAt(i);
      DragCellLayout.LayoutParams currentParams = (DragCellLayout.LayoutParams) child
          .getLayoutParams();
      child.setLayoutParams(lastParams);
      Animation animation = new TranslateAnimation(
          currentParams.x - lastParams.x, 0, currentParams.y
              - lastParams.y, 0);
      animation.setDuration(100);
      child.startAnimation(animation);// 闪动
      tagToIndex.put(child.getTag(), i - 1);
      lastParams = currentParams;
    }
    dragLayer.updatePositions(tagToIndex);
  }

  /**
   * Moves a dragged view that sits after this cell into this cell's place. Children from
   * thatViewIndex-1 down to thisViewIndex each shift one slot on, starting with the dragged view's
   * slot; after the loop lastParams holds this cell's old slot, which the dragged view takes when
   * reinserted. Example: dragged at 5, this at 2: children 4, 3, 2 move to slots 5, 4, 3 and the
   * dragged view lands in slot 2.
   */
  public void moveInCurrentToLeftSide(DragCellLayout parent,
      int thatViewIndex, int thisViewIndex, View dragView) {
    Logger.logDebug(tag, "onDrag moveInCurrentToLeftSide:dragIndex:"
        + thatViewIndex + " dropIndex:" + thisViewIndex);
    DragCellLayout.LayoutParams lastParams = parent
        .getViewParams(dragView);
    // Read before the loop replaces this cell's params, so the dragged view's reported index is
    // computed from the slot it ends up in.
    DragCellLayout.LayoutParams currentParams = (DragCellLayout.LayoutParams) parent.getChildAt(
        thisViewIndex).getLayoutParams();
    Map<Object, Integer> tagToIndex = new HashMap<Object, Integer>();
    for (int i = thatViewIndex - 1; i >= thisViewIndex; i--) {
      View child = parent.getChildAt(i);
      DragCellLayout.LayoutParams viewParam = parent.getViewParams(child);
      child.setLayoutParams(lastParams);

      int cellIndex = parent.getIndexFromCell(lastParams.cellX, lastParams.cellY);
      tagToIndex.put(child.getTag(), cellIndex);
      Animation animation = new TranslateAnimation(viewParam.x
          - lastParams.x, 0, viewParam.y - lastParams.y, 0);
      animation.setDuration(100);
      child.startAnimation(animation);// 闪动
      lastParams = viewParam;
    }
    parent.removeView(dragView);
    dragView.setLayoutParams(lastParams);

    parent.addView(dragView, thisViewIndex);
    parent.invalidate();

    int cellIndex = parent.getIndexFromCell(currentParams.cellX,
        currentParams.cellY);
    tagToIndex.put(dragView.getTag(), cellIndex);
    dragLayer.updatePositions(tagToIndex);
  }

  /**
   * Moves a dragged view that sits before this cell into this cell's place. This cell's params are
   * read first; moveViewToIndex then shifts the children between the two back one slot and removes
   * the dragged view, which lowers each later index by one, so inserting at thisViewIndex puts it
   * just after this cell. Example: dragged at 1, this at 4: children 2, 3, 4 take slots 1, 2, 3
   * and the dragged view takes slot 4.
   */
  public void moveInCurrentToRightSide(DragCellLayout parent,
      int thatViewIndex, int thisViewIndex, View dragView) {
    DragCellLayout.LayoutParams currentParams = (DragCellLayout.LayoutParams) parent.getChildAt(
        thisViewIndex).getLayoutParams();
    moveViewToIndex(parent, dragView, thisViewIndex, thatViewIndex);
    dragView.setLayoutParams(currentParams);
    parent.addView(dragView, thisViewIndex);

    int cellIndex = parent.getIndexFromCell(currentParams.cellX,
        currentParams.cellY);
    dragLayer.updatePosition(dragView.getTag(), cellIndex);
  }

  /**
   * A drag from another layout is pulled in on entry. The listener refreshes its folder state and
   * the view leaves its old layout, which is refreshed. It is then inserted at this cell through
   * the add-icon path, and the listener is told to update data after the drop and given the new
   * source. A view without a parent is left alone.
   */
  @Override
  public void onDragEnter(DragCallbacks.DragSource source, View v, int left, int top, int right,
      int bottom, Object dragInfo) {

    dragExited = false;
    dragEnterTime = System.currentTimeMillis();
    Logger.logDebug(tag, "onDrag Enter side icon time is " + dragEnterTime);

    if (source != getDragSource()) {
      DragCellLayout parent = (DragCellLayout) v.getParent();
      if (parent != null) {
        dragLayer.onDragOutRefreshFolder(v);
        Logger.logDebug(tag,
            "drop onDragEnter move to the different workspace");
        parent.removeView(v);
        dragLayer.refreshLayout(parent);
        dispatchDragAction(v, DRAG_ON_ADDICON);

        dragLayer.setUpdateDataAfterDrop(true);
        dragLayer.setDragSource(source);
      } else {
        return;
      }

    }

  }

  @Override
  public void onDragExit(DragCallbacks.DragSource source, View v, int left, int top, int right,
      int bottom, Object dragInfo) {
    Logger.logDebug(tag, "onDragExit");
    dragExited = true;
    resetDragHover(true);
  }

  @Override
  public void onDragOver(DragCallbacks.DragSource source, View v, int left, int top, int right,
      int bottom, Object dragInfo) {

    // Events within 100 ms of the last enter are ignored; entering at 1000 and moving at 1060 does
    // nothing, while a move at 1100 goes on.
    dragOverTime = System.currentTimeMillis();
    if (dragOverTime - dragEnterTime < 100) {
      return;
    }

    // Only drags whose source is this cell's own layout are handled here. w is two sevenths of the
    // icon width with integer division, e.g. width 50 gives 50/7 = 7, then 14.
    if (source == getDragSource()) {

      int w = getIconView().getMeasuredWidth() / 7
          * 2;

      Logger.logDebug(tag, "onDragOver move to the same workspace:" + w);
      // The point (left, top) is tested against a square of half-size w centred on (right,
      // bottom). Inside it the drag counts as over the centre: it may drop into a folder unless
      // the source is itself a folder, and no reorder follows.
      boolean gestruePut = containsCenterCoordinate(left, top, right, bottom,
          w);

      if (gestruePut) {
        Logger.logInfo(tag, "isContainCenterCoordinate");
        if (canDropIntoFolder(dragInfo) && !getDragSource().isFolderSource()) {
          dropIntoFolder();
        }

        return;
      }

      Logger.logInfo(tag, "！isContainCenterCoordinate");
      setIsDrop(false);
      // Outside the centre, the left area runs from 0 to right - w and the right area from right +
      // w to the view width, so a band of 2w around that x triggers neither side.
      if (isInLeftArea(left, top, right, bottom, w)) {
        performDragAction(v, DRAG_ON_LEFT);
      } else if (isInRightArea(left, top, right, right, w)) {
        performDragAction(v, DRAG_ON_RIGHT);
      }
      resetDragHover(true);

    }
  }

  /**
   * A drop from another source first closes an open folder layout when the listener reports it as
   * not dismissable; the result comes from this cell's layout's canAcceptDrop in every case.
   */
  @Override
  public boolean acceptDrop(DragCallbacks.DragSource source, View v, int left, int top, int right,
      int bottom, Object dragInfo) {

    if (source != getDragSource()) {
      Logger.logDebug(tag, "drop acceptDrop move to the different workspace");
      if (dragLayer.getIsFolderLayoutDisplay()) {
        Logger.logDebug(tag, "drop acceptDrop closeTopContent folder");
        if (!dragLayer.isFolderDismissable()) {
          dragLayer.closeFolder(true);
        }
      }
    }
    return getDragSource().canAcceptDrop();
  }

  /**
   * Scans children in order. For left it returns true only when this cell is met before the
   * dragged view. For right it returns true when the dragged view is met first and false as soon
   * as this cell is met first. Any other action, or neither view found, gives false.
   */
  public boolean isOnDragSide(View dragView, int drag_action) {

    boolean isRightSide = false;
    boolean isLefSide = false;
    DragCellLayout parent = getCurrentCellLayout();
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      switch (drag_action) {
      case DRAG_ON_LEFT: // 向左移动
        if (this == child) {
          isLefSide = true;
        }
        if (isLefSide && dragView == child) {
          return true;
        }
        break;
      case DRAG_ON_RIGHT: // 向右移动
        // 只要遍历到dragView就可以返回true了，说明eventView是在dragView左侧的
        if (child == dragView) {
          return true;
        }
        // 如果遍历到了thisView，说明dragView在thisView右侧，就不再继续遍历了
        if (child == this) {
          return false;
        }

        break;
      default:
        break;
      }
    }
    return isRightSide;
  }

  public void performDragAction(View v, int drag_action) {
    dispatchDragAction(v, drag_action);
  }

  public boolean isInCurrentLayout(View v) {
    DragCellLayout parent = getCurrentCellLayout();
    return (parent.indexOfChild(v) != -1);
  }

  private int indexInCurrentLayout(View v) {
    DragCellLayout currentLayout = getCurrentCellLayout();
    return currentLayout == null ? -1 : currentLayout.indexOfChild(v);
  }

  /**
   * Builds a square from x - offset to x + offset and from y - offset to y + offset around the
   * third and fourth arguments, then tests whether (left, top) lies in it; Rect.contains excludes
   * the right and bottom edges.
   */
  public boolean containsCenterCoordinate(int left, int top,
      int x, int y, int offset) {
    Rect r = new Rect();
    r.left = x - offset;
    r.top = y - offset;
    r.right = x + offset;
    r.bottom = y + offset;
    return r.contains(left, top);
  }

  public boolean isInRightArea(int left, int top, int right,
      int bottom, int offset) {
    Rect r = new Rect();
    r.left = right + offset;
    r.top = 0;
    r.right = this.getWidth();
    r.bottom = this.getHeight();
    return r.contains(left, top);
  }

  public boolean isInLeftArea(int left, int top, int right,
      int bottom, int offset) {
    Rect r = new Rect();
    r.left = 0;
    r.top = 0;
    r.right = right - offset;
    r.bottom = this.getHeight();
    return r.contains(left, top);
  }

  public DragCellLayout getCurrentCellLayout() {
    return (DragCellLayout) getParent();
  }

  /**
   * Walks up the parent chain to the first MxQuickDialDragLayer and returns its workspace number,
   * or -1 when there is no such ancestor.
   */
  private int getCurrentWorkspaceNum() {
    int num = -1;
    ViewParent cur_parent = this.getParent();
    while ((cur_parent != null)
        && (!(cur_parent instanceof MxQuickDialDragLayer))) {
      Logger.logInfo(tag, "cur parent:" + cur_parent.getClass().getName());
      cur_parent = cur_parent.getParent();
    }
    if ((cur_parent != null)
        && ((cur_parent instanceof MxQuickDialDragLayer))) {
      num = MxQuickDialDragLayer.class
          .cast(cur_parent).getWorkspaceNum();
    }

    return num;

  }

  /**
   * Each child from thatViewIndex to the last takes the params handed down and passes its own on.
   * Each child is animated from its old place with a 480 ms translation that starts 40 ms later
   * per step, so the third child moved starts at 80 ms. Children are reported at their loop index.
   * The listener is updated right after the set starts, not when it ends, and the callback runs
   * when the whole set ends.
   */
  public void moveCellsWithAnimation(
      DragCellLayout.LayoutParams lastParams, int thatViewIndex,
      final DragCellLayout.CellAnimatorCallback callback) {
    DragCellLayout parent = getCurrentCellLayout();
    Map<Object, Integer> tagToIndex = new HashMap<Object, Integer>();
    AnimatorSet set = new AnimatorSet();
    for (int i = thatViewIndex; i <= parent.getChildCount() - 1; i++) {
      View child = parent.getChildAt(i);
      tagToIndex.put(child.getTag(), i);
      DragCellLayout.LayoutParams viewParam = (DragCellLayout.LayoutParams) child
          .getLayoutParams();
      child.setLayoutParams(lastParams);

      long playTime = (i - thatViewIndex) * 40;

      ObjectAnimator returnTranslateX = ObjectAnimator.ofFloat(
          child, "translationX", viewParam.x
              - lastParams.x, 0);
      returnTranslateX.setDuration(480);
      ObjectAnimator returnTranslateY = ObjectAnimator.ofFloat(
          child, "translationY", viewParam.y
              - lastParams.y, 0);
      returnTranslateY.setDuration(480);
      set.setInterpolator(new FastOutSlowInInterpolator());
      if (playTime > 0) {
        set.play(returnTranslateX).with(returnTranslateY).after(playTime);
      } else {
        set.play(returnTranslateX).with(returnTranslateY);
      }

      lastParams = viewParam;
    }
    set.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        callback.onCellAnimatorEnd();
      }
    });
    set.start();
    dragLayer.updatePositions(tagToIndex);
  }

  /**
   * The parent layout serves as the drag source, so comparing a callback's source with it tells
   * whether the drag started in this cell's layout.
   */
  public DragCallbacks.DragSource getDragSource() {
    return (DragCallbacks.DragSource) getParent();
  }
}
