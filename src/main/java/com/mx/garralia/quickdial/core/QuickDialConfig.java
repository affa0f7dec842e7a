package com.mx.garralia.quickdial.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.utils.AppContext;

/**
 * Geometry of the quick-dial grid, shared by both workspaces and the folder: cell and icon sizes,
 * gaps, paddings, columns and rows, and the layout of the small icons on a folder tile.
 */
public class QuickDialConfig {

    /** Icons drawn on the apps folder while the app icons are not loaded. */
    public static final int[] defaultIconResIds = {
            R.drawable.qd_default_icon,
            R.drawable.qd_custom_default_icon,
            R.drawable.qd_search_icon,
            R.drawable.qd_default_icon
    };

    /** Items drawn on a folder tile (a 2 x 2 grid). */
    private static final int FOLDER_GRID = 2;
    /** Apps of the App Plus catalogue that start in the quick-dial apps folder. */
    private static final int MAX_QUICK_DIAL_COUNT = 8;
    /** Most columns on a tablet, for the grid and for a folder. */
    private static final int MAX_TABLET_COLUMNS = 8;
    private static final int MAX_FOLDER_COLUMNS = 4;

    private static QuickDialConfig instance;

    private int cellWidth;
    private int cellHeight;
    /** Cell width plus the gap to the next cell. */
    private int totalWidth;
    private int iconWidth;
    private int iconHeight;
    private int gapX;
    private int gapY;
    private int verticalPadding;
    private int horizontalPadding;
    private int columnCount = 4;
    /** Rows of the first workspace as configured. */
    private int rows = 3;
    private int folderIconRadius;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public static synchronized QuickDialConfig getInstance() {
        if (instance == null) {
            instance = new QuickDialConfig();
        }
        return instance;
    }

    private QuickDialConfig() {
    }

    /**
     * Fills what was not set from the cell size: the icon fits the cell minus the item margin, and
     * the cell pitch is the cell width plus the horizontal gap.
     */
    public void applyConfig(Context context) {
        int margin = context.getResources().getDimensionPixelSize(R.dimen.qd_item_margin);
        if (iconWidth <= 0 || iconWidth >= cellWidth) {
            iconWidth = Math.max(1, cellWidth - margin - 1);
        }
        if (iconHeight <= 0 || iconHeight >= cellWidth) {
            iconHeight = Math.max(1, cellWidth - margin - 1);
        }
        if (totalWidth <= cellWidth) {
            totalWidth = cellWidth + gapX;
        }
        if (cellHeight < iconHeight) {
            cellHeight = iconHeight + margin * 2;
        }
    }

    /** Rows needed for itemSize cells; at least one. */
    public int computeRows(int itemSize, boolean folder) {
        int columns = folder ? Math.min(columnCount, MAX_FOLDER_COLUMNS) : columnCount;
        int rows = (itemSize + columns - 1) / columns;
        return rows < 1 ? 1 : rows;
    }

    /**
     * The cells of the folder icon grid inside an icon of the given size: a FOLDER_GRID square
     * with a gap of a tenth of the icon between the cells and around them.
     */
    public Rect[][] computeGridRects(int width, int height) {
        Rect[][] rects = new Rect[FOLDER_GRID][FOLDER_GRID];
        int gapW = width / 10;
        int gapH = height / 10;
        int w = (width - gapW * (FOLDER_GRID + 1)) / FOLDER_GRID;
        int h = (height - gapH * (FOLDER_GRID + 1)) / FOLDER_GRID;
        for (int row = 0; row < FOLDER_GRID; row++) {
            for (int col = 0; col < FOLDER_GRID; col++) {
                int left = gapW + col * (w + gapW);
                int top = gapH + row * (h + gapH);
                rects[row][col] = new Rect(left, top, left + w, top + h);
            }
        }
        return rects;
    }

    /** The first count grid cells in reading order. */
    public Rect[] getFolderIconRects(Rect[][] gridRects, int count) {
        Rect[] result = new Rect[count];
        int i = 0;
        for (Rect[] row : gridRects) {
            for (Rect rect : row) {
                if (i < count) {
                    result[i++] = rect;
                }
            }
        }
        return result;
    }

    /**
     * Draws the background scaled to width x height and each bitmap into its rect; null bitmaps
     * leave their cell empty.
     */
    public static Bitmap mergeFolderIcon(Bitmap[] bitmaps, Bitmap background, int width, int height, Rect[] rects) {
        Bitmap result = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (background != null) {
            canvas.drawBitmap(background, null, new Rect(0, 0, width, height), paint);
        }
        for (int i = 0; i < bitmaps.length && i < rects.length; i++) {
            if (bitmaps[i] != null && !bitmaps[i].isRecycled() && rects[i] != null) {
                canvas.drawBitmap(bitmaps[i], null, rects[i], paint);
            }
        }
        return result;
    }

    /**
     * Items that fit on the first workspace besides the apps entry and the add tile; the second
     * workspace takes the rest.
     */
    public int getMaxCount(int gridType) {
        if (gridType == 0 && !AppConfig.getInstance().isTablet()) {
            return Math.max(1, columnCount * getMaxRows() - 2);
        }
        return Integer.MAX_VALUE;
    }

    public int getMaxQuickDialCount() {
        return MAX_QUICK_DIAL_COUNT;
    }

    public int getMaxFolderItems() {
        return FOLDER_GRID * FOLDER_GRID;
    }

    /** Rows of the first workspace: one fewer in landscape, where the screen is low. */
    public int getMaxRows() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !AppConfig.getInstance().isTablet()) {
            return Math.max(1, rows - 1);
        }
        return rows;
    }

    public int getMaxColumns(boolean folder) {
        return folder ? MAX_FOLDER_COLUMNS : MAX_TABLET_COLUMNS;
    }

    public int getIconPixelSize() {
        int size = Math.min(iconWidth, iconHeight);
        if (size <= 0) {
            size = AppContext.getAppContext().getResources().getDimensionPixelSize(R.dimen.qd_item_margin) * 3;
        }
        return size;
    }

    public float getCornerRadius() {
        return folderIconRadius;
    }

    public void setFolderIconRadius(int radius) {
        folderIconRadius = radius;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public void setTotalWidth(int totalWidth) {
        this.totalWidth = totalWidth;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    public void setGapX(int gapX) {
        this.gapX = gapX;
    }

    public int getGapY() {
        return gapY;
    }

    public void setGapY(int gapY) {
        this.gapY = gapY;
    }

    public int getVerticalPadding() {
        return verticalPadding;
    }

    public void setVerticalPadding(int verticalPadding) {
        this.verticalPadding = verticalPadding;
    }

    public int getHorizontalPadding() {
        return horizontalPadding;
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = Math.max(1, columnCount);
    }

    public void setRows(int rows) {
        this.rows = Math.max(1, rows);
    }
}
