package com.mx.garralia.quickdial.core;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The grid of quick-dial cells of one workspace or of an open folder. Each child sits in the cell
 * named by its LayoutParams (cellX, cellY); the cells are laid out in rows of getColumns() cells
 * of equal width. As the DragSource of the drags that start in it, it keeps the drag info and is
 * told how the drop ended. The update state (100000 normal, 100001 editing) is passed to every
 * cell.
 */
public class DragCellLayout extends ViewGroup implements DragCallbacks.DragSource {

    public static final int STATE_NORMAL = 100000;
    public static final int STATE_EDIT = 100001;

    /** Told when a cell animation has finished. */
    public interface CellAnimatorCallback {
        void onCellAnimatorEnd();
    }

    /** The cell under the last touch down: its view (null on an empty spot). */
    public static class DragTag {
        public final View view;

        public DragTag(View view) {
            this.view = view;
        }

        /** The item bound to the view, null when there is none. */
        public Object getItem() {
            return view == null ? null : view.getTag();
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        /** Left and top of the cell in the layout, set when the cell is laid out. */
        public int x;
        public int y;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) source;
                cellX = lp.cellX;
                cellY = lp.cellY;
                cellHSpan = lp.cellHSpan;
                cellVSpan = lp.cellVSpan;
                x = lp.x;
                y = lp.y;
            }
        }

        public void setCellPosition(int[] cell) {
            cellX = cell[0];
            cellY = cell[1];
        }
    }

    private int rows = 1;
    /** 0 means the column count of QuickDialConfig. */
    private int columns = 0;
    private int horizontalPadding = -1;
    private int updateState = STATE_NORMAL;
    private boolean acceptDrop = true;
    private boolean folderSource = false;
    private Object dragInfo;
    private View dragView;
    private DragEventListener dragLayer;
    private final Rect hitRect = new Rect();

    public DragCellLayout(Context context) {
        super(context);
    }

    public DragCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragCellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragLayer(DragEventListener dragLayer) {
        this.dragLayer = dragLayer;
    }

    /** Marks this grid as the grid of an open folder. */
    public void setFolderSource(boolean folderSource) {
        this.folderSource = folderSource;
    }

    @Override
    public boolean isFolderSource() {
        return folderSource;
    }

    public void setAcceptDrop(boolean acceptDrop) {
        this.acceptDrop = acceptDrop;
    }

    @Override
    public boolean canAcceptDrop() {
        return acceptDrop;
    }

    @Override
    public void setDragInfo(Object dragInfo) {
        this.dragInfo = dragInfo;
    }

    @Override
    public Object getDragInfo() {
        return dragInfo;
    }

    /** Remembers the view about to be dragged and stops what it is animating. */
    public void prepareDragView(View view) {
        dragView = view;
        if (view != null) {
            view.clearAnimation();
            view.setTranslationX(0);
            view.setTranslationY(0);
        }
    }

    /**
     * A dragged view that was taken out of every grid and dropped on nothing is put back at the end
     * of the workspace; then the cells are laid out again.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
        acceptDrop = true;
        View view = dragView;
        dragView = null;
        if ((target == null || !success) && view != null && view.getParent() == null && dragLayer != null) {
            dragLayer.onItemHover(view, folderSource);
        }
        requestLayout();
        invalidate();
    }

    public int getUpdateState() {
        return updateState;
    }

    /** Stores the state and passes it to every cell (delete buttons shown while editing). */
    public void setUpdateState(int state) {
        updateState = state;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DragItemView) {
                ((DragItemView) child).setUpdateState(state);
            }
        }
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns > 0 ? columns : QuickDialConfig.getInstance().getColumnCount();
    }

    public void setGridSize(int rows, int columns) {
        this.rows = Math.max(1, rows);
        this.columns = columns;
        requestLayout();
    }

    /** Sets the row count and the side padding of the grid. */
    public void updateRows(int rows, int horizontalPadding) {
        this.rows = Math.max(1, rows);
        this.horizontalPadding = horizontalPadding;
        requestLayout();
    }

    /** Cells the grid has room for. */
    public int getCellManagerCount() {
        return rows * getColumns();
    }

    public boolean isFull() {
        return getChildCount() >= getCellManagerCount();
    }

    /** The cell a new view is added to: the one after the last child. */
    public int getNextAddIndex() {
        return getChildCount();
    }

    /** {cellX, cellY} of the cell at this index. */
    public int[] getCellPosition(int index) {
        int cols = getColumns();
        return new int[]{index % cols, index / cols};
    }

    public int getIndexFromCell(int cellX, int cellY) {
        return cellY * getColumns() + cellX;
    }

    /** Index of the cell under the point, or -1 outside the cells. */
    public int getScreenAt(int x, int y) {
        int cellWidth = getCellWidthPx();
        int rowHeight = getCellHeight() + QuickDialConfig.getInstance().getGapY();
        int left = x - getSidePadding();
        int top = y - getPaddingTop();
        if (left < 0 || top < 0 || cellWidth <= 0 || rowHeight <= 0) {
            return -1;
        }
        int cellX = Math.min(left / cellWidth, getColumns() - 1);
        return getIndexFromCell(cellX, top / rowHeight);
    }

    /** New params for a cell, with its place in the layout filled in. */
    public LayoutParams getCellParams(int[] cell) {
        LayoutParams lp = new LayoutParams(cell[0], cell[1], 1, 1);
        lp.x = cellLeft(cell[0]);
        lp.y = cellTop(cell[1]);
        return lp;
    }

    public LayoutParams getViewParams(View view) {
        return (LayoutParams) view.getLayoutParams();
    }

    /** Adds a view in the given cell; insertAtFirst puts it before the other children. */
    public void addItemView(View view, int cellX, int cellY, int spanX, int spanY, boolean insertAtFirst) {
        LayoutParams lp = getCellParams(new int[]{cellX, cellY});
        lp.cellHSpan = spanX;
        lp.cellVSpan = spanY;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, insertAtFirst ? 0 : -1, lp);
        if (view instanceof DragItemView) {
            ((DragItemView) view).setUpdateState(updateState);
        }
    }

    /** Adds a view at a child index, keeping the params it carries. */
    public void addCellView(View view, int index) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof LayoutParams)) {
            lp = getCellParams(getCellPosition(index));
        }
        addView(view, Math.min(index, getChildCount()), lp);
        if (view instanceof DragItemView) {
            ((DragItemView) view).setUpdateState(updateState);
        }
    }

    /** Height of one row of cells. */
    public int getCellHeight() {
        int h = QuickDialConfig.getInstance().getCellHeight();
        return h > 0 ? h : getCellWidthPx();
    }

    private int getSidePadding() {
        return horizontalPadding >= 0 ? horizontalPadding : getPaddingLeft();
    }

    private int getCellWidthPx() {
        int width = getMeasuredWidth() > 0 ? getMeasuredWidth() : getWidth();
        int cols = getColumns();
        if (width <= 0) {
            int w = QuickDialConfig.getInstance().getCellWidth();
            return w > 0 ? w : 0;
        }
        return Math.max(0, (width - getSidePadding() * 2) / cols);
    }

    private int cellLeft(int cellX) {
        return getSidePadding() + cellX * getCellWidthPx();
    }

    private int cellTop(int cellY) {
        return getPaddingTop() + cellY * (getCellHeight() + QuickDialConfig.getInstance().getGapY());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, 0);
        int cellWidth = getCellWidthPx();
        int cellHeight = getCellHeight();
        int usedRows = rows;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            usedRows = Math.max(usedRows, lp.cellY + lp.cellVSpan);
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth * lp.cellHSpan, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight * lp.cellVSpan, MeasureSpec.EXACTLY));
        }
        int height = getPaddingTop() + getPaddingBottom() + usedRows * cellHeight
                + Math.max(0, usedRows - 1) * QuickDialConfig.getInstance().getGapY();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = Math.max(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.x = cellLeft(lp.cellX);
            lp.y = cellTop(lp.cellY);
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    /** Notes the cell under each touch down as this layout's DragTag, for a long press to drag. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View hit = null;
            int x = (int) ev.getX() + getScrollX();
            int y = (int) ev.getY() + getScrollY();
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                child.getHitRect(hitRect);
                if (child.getVisibility() == VISIBLE && hitRect.contains(x, y)) {
                    hit = child;
                    break;
                }
            }
            setTag(new DragTag(hit));
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0, 1, 1);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
    }
}
