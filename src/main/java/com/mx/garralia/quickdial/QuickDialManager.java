/*
 * Keeps quick-dial tiles and their icons in memory, reads them from the database, and sizes the
 * grid for tablets and phones. A lazily created singleton owns an LRU cache of icon bitmaps keyed
 * by item id. Grid type 0 holds the first getMaxCount(0) visible rows and grid type 1 holds the
 * rest, with positions offset by that count. Load and reorder methods write positions back through
 * QuickDialDbUtils, the latter on BackgroundExecutor. initMemCache must run before the icon
 * lookups return anything, and releaseMemCache drops both the cache and the singleton.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.tablet.TabletWindowHelper;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuickDialManager {
    private static final String LOG_TAG = "QuickDialLayerHelper";
    /**
     * Created on the first getInstance call and cleared by releaseMemCache, so the next
     * getInstance after a release returns a fresh manager with no cache.
     */
    private static QuickDialManager instance = null;
    
    /**
     * Static, so it is shared across instances; reportGridCount clears it after one report and
     * setCountStatEnabled sets it again.
     */
    private static boolean countStatEnabled = true; // 是否上报格子数量打点
    
    public static QuickDialManager getInstance() {
        if (instance == null) {
            instance = new QuickDialManager();
        }
        return instance;
    }

    /**
     * Stays null until initMemCache; while null, getIconById, getIconBitmap and getResourceBitmap
     * return null and cacheIcon does nothing.
     */
    private LruCache<String, Bitmap> memCache = null;
    /**
     * Indexed by item id modulo the eight entries; for example, id 10 gives 10 % 8 = 2, which is
     * #343434.
     */
    private int[] iconColors = {
        Color.parseColor("#7dd379"),
        Color.parseColor("#45b0e3"), 
        Color.parseColor("#343434"),
        Color.parseColor("#ff4500"), 
        Color.parseColor("#e51e1e"),
        Color.parseColor("#00a78d"), 
        Color.parseColor("#0062dc"), 
        Color.parseColor("#ff9000")};
    
    /**
     * Static and true until initMemCache; releaseMemCache sets it back only when a cache existed.
     */
    private static boolean cacheReleased = true;
    
    public void initMemCache() {
        // The budget is counted in bytes because sizeOf below reports each bitmap's byte size; a
        // 256 MB heap gives a 32 MB cache.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;// 设置最大缓存为最大内存的八分之一
        
        // Later calls keep the existing cache and its original size, but still mark the cache as
        // not released.
        if (memCache == null) {
            memCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfBitmap(key, value);
                }
                
                protected int sizeOfBitmap(String key, Bitmap value) {
                    // Rows times height gives the bitmap's byte size.
                    int bytesPerRow = value.getRowBytes();
                    // For a 96×96 ARGB_8888 bitmap this is 384 row bytes × 96 = 36864 bytes.
                    int byteCount = bytesPerRow * value.getHeight();
                    return byteCount;
                }
            };
        }
        cacheReleased = false;
    }
    
    /**
     * Does nothing if the cache is already null. Code still holding the old instance keeps a
     * manager whose cache is null.
     */
    public void releaseMemCache(){
        if (memCache != null) {
            memCache.evictAll();
            memCache = null;
            instance = null;
            cacheReleased = true;
        }
    }
    
    /**
     * Reads every row for the system language and skips hidden URLs, then splits the visible rows
     * by count between the two grids. With a maximum of 12, grid 0 keeps visible rows 1–12 at
     * positions 0–11. Grid 1 skips those twelve and keeps the rest at positions 12, 13 and onward.
     * Synchronized so that concurrent loads do not interleave their cursor reads and position
     * writes.
     */
    public synchronized List<QuickDialItem> loadItems(int gridType) {
        Logger.logDebug(LOG_TAG, "getquickData");
        List<QuickDialItem> items = new ArrayList<QuickDialItem>();
        int all_item_count = QuickDialConfig.getInstance().getMaxCount(0);
        int itemIndex = 0;
        // Starting at 1 makes totalCount > all_item_count true exactly once all_item_count visible
        // rows have been passed.
        int totalCount = 1; // start with 1
        Cursor cur = null;
        try {
            String lang = AppConfig.getSystemLanguage();
            cur = QuickDialDbUtils.queryByLanguage(lang);
            while(cur.moveToNext()) {
                QuickDialItem item = QuickDialDbUtils.readItem(cur);
                if (!isVisibleUrl(item.url)) {
                    continue;
                }

                // totalCount stops growing here, so grid 0 reads the rest of the cursor and skips
                // every remaining row.
                if (gridType == 0 && totalCount > all_item_count) {
                    continue;
                }
                if (gridType == 1 && totalCount <= all_item_count) {
                    totalCount++;
                    continue;
                }

                int id_index = (int) item.id % iconColors.length;
                item.color = iconColors[id_index];
                if (gridType == 0) {
                    item.position = itemIndex++;
                } else if(gridType == 1) {
                    item.position = itemIndex++ + all_item_count;
                }
                items.add(item);
                // update cache
                if (!item.isFolder) {
                    // Fills the icon cache ahead of use; folders are skipped because loadIcon
                    // builds nothing for a folder without icon data.
                    getIconBitmap(item);
                }
                totalCount++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        // For grid 1, totalCount has grown by one for each visible row, so it ends at the visible
        // count plus one.
        reportGridCount(gridType, totalCount);
        // Persists the positions assigned above; the cast holds because items is built as an
        // ArrayList.
        QuickDialDbUtils.updatePositions((ArrayList<QuickDialItem>) items, false);
        return items;
    }
    
    /**
     * 上报格子数量打点
     */
    private void reportGridCount(int gridType, int totalCount) {
        // Sends the report only for grid 1, and only once until setCountStatEnabled turns it back
        // on.
        if (countStatEnabled && gridType == 1) {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("quick_dial_count_of_grid", "" + totalCount);
            StatsReporter.report("quick_dial_count_of_grid", attributes);
            countStatEnabled = false;
        }
    }
    
    public void setCountStatEnabled(boolean countStat) {
        QuickDialManager.countStatEnabled = countStat;
    }

    /**
     * Gives the visible children of a folder consecutive positions from 0 and writes them back.
     * Every kept child has its icon cached, with no folder check here.
     */
    public List<QuickDialItem> loadChildren(long parentId, int gridType) {
        List<QuickDialItem> results = new ArrayList<QuickDialItem>();
        Cursor cur = null;
        try {
            cur = QuickDialDbUtils.queryChildrenLimited(parentId, gridType);
            int index = 0;
            while(cur.moveToNext()) {
                QuickDialItem item = QuickDialDbUtils.readItem(cur);
                if (!isVisibleUrl(item.url)) {
                    continue;
                }
                
                int id_index = (int) item.id % iconColors.length;
                item.color = iconColors[id_index];
                item.position = index++;
                results.add(item);
                getIconBitmap(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        QuickDialDbUtils.updatePositions((ArrayList<QuickDialItem>) results, false);
        return results;
    }
    
    /**
     * Empties the cache but keeps it, so lookups rebuild icons on demand; cacheReleased is left
     * unchanged.
     */
    public void trimMemCache() {
        if(memCache != null)
            memCache.evictAll();
    }
    
    /**
     * getIconById falls back to building an icon from the database row, so the given icon is
     * stored only when that fallback also yields null, such as for an unknown id or a folder
     * without icon data.
     */
    public void cacheIconIfAbsent(String id, Bitmap icon) {
        Bitmap cachedIcon = getIconById(id);
        if (cachedIcon == null && icon != null) {
            memCache.put(id, icon);
        }
    }
    
    public void cacheIcon(String id, Bitmap icon) {
        if (memCache != null && icon != null) {
            memCache.put(id, icon);
        }
    }
    
    /**
     * A missing or recycled cached bitmap is rebuilt from the row with this id, colored and cached
     * by loadIcon. The id must parse as a long, or Long.valueOf throws NumberFormatException.
     */
    public Bitmap getIconById(String id) {
        if (memCache == null) {
            return null;
        }

        Bitmap icon = memCache.get(id);
        if (icon == null || icon.isRecycled()) {
            QuickDialItem item = QuickDialDbUtils.getById(Long.valueOf(id));
            if (item != null) {
                int id_index = (int) item.id % iconColors.length;
                item.color = iconColors[id_index];
            }
            icon = loadIcon(item);
        }
        return icon;
    }
    
    /**
     * Items with a null URL get null without a cache lookup. Unlike getIconById, a recycled cached
     * bitmap is returned as is.
     */
    public Bitmap getIconBitmap(QuickDialItem item) {        
        if (memCache == null || item == null) {
            return null;
        }

        Logger.logDebug(LOG_TAG, "getBitmapFromMemCache ---> " + item.title);
        
        Bitmap icon = null;
        
        if (item.url != null) {
            icon = memCache.get(String.valueOf(item.id)); 
            if (icon == null) {
                icon = loadIcon(item);
            }
        }
        return icon;
    }
    
    /**
     * 重新加载Icon，并放入缓存
     */
    private Bitmap loadIcon(QuickDialItem item) {
        // With icon data, the bytes are decoded at icon size and rounded. Without data, a
        // non-folder gets a rounded default drawable and a folder gets null. In that branch
        // iconBitmap is still null, so the condition reduces to !item.isFolder.
        if (item == null) {
            return null;
        }

        Bitmap iconBitmap = null;
        if(item.iconData != null) {
            int iconSize = QuickDialConfig.getInstance().getIconPixelSize();
            // The bytes are dropped after decoding; a later loadIcon on the same object takes the
            // default-drawable path.
            Bitmap icon = BitmapUtils.decodeBytes(item.iconData, iconSize, iconSize);
            iconBitmap = createRoundedIcon(icon, null);

            // 渲染完成，就不需要再保留byte数据了
            item.iconData = null;
        } else if (!(item.isFolder && iconBitmap==null)) {
            Drawable drawable = null;
            if (TextUtils.isEmpty(item.url) || item.url.indexOf("mx://search?word=") != 0) {
                if (item.type == 2) {
                    drawable = AppContext.getAppContext().getResources().getDrawable(R.drawable.qd_custom_default_icon);
                } else {
                    drawable = AppContext.getAppContext().getResources().getDrawable(R.drawable.qd_default_icon);
                }
            } else {
                drawable = AppContext.getAppContext().getResources().getDrawable(R.drawable.qd_search_icon);
            }
            

            iconBitmap = createRoundedIcon(null, drawable);
        }

        if (iconBitmap != null) {
            // A null result is not cached, so a folder without data is rebuilt on every lookup.
            memCache.put(String.valueOf(item.id), iconBitmap);
        }
        return iconBitmap;
    }
    
    /**
     * Resource bitmaps live in the same cache as item icons, keyed by the decimal resource id.
     */
    public Bitmap getResourceBitmap(int resId) {
        if (memCache == null) {
            return null;
        }

        Bitmap icon = memCache.get(String.valueOf(resId));
        if (icon == null) {
            icon = BitmapFactory.decodeResource(AppContext.getAppContext().getResources(), resId);
            memCache.put(String.valueOf(resId), icon);
        }
        return icon;
    }
    
    /**
     * Callers pass either a bitmap or a drawable; the result is a square of the configured icon
     * size with the configured corner radius.
     */
    public Bitmap createRoundedIcon(Bitmap bitmap, Drawable d) {
        int iconSize = QuickDialConfig.getInstance().getIconPixelSize();
        return ImageUtils.createRoundedThumbnail(bitmap, d
                , QuickDialConfig.getInstance().getCornerRadius()
                , iconSize, iconSize);
    }
    
    /**
     * The layer receives drag, delete-refresh and click callbacks, and the item is kept as the
     * view's tag. Folders never show the delete mark, and the apps folder is marked by its fixed
     * URL.
     */
    public View createItemView(QuickDialDragLayer layer, int resId, ViewGroup parent, QuickDialItem item) {
        MxQuickItemView itemView = (MxQuickItemView) LayoutInflater.from(layer.getContext()).inflate(resId, parent, false);
        itemView.setIDragLayer(layer);
        itemView.setDeleteRefreshBackgroundListener(layer);
        itemView.setOnClickListener(layer);
        itemView.setText(item.title);
        itemView.setTag(item);
        itemView.setDeleted(item.deleted);
        if (item.isFolder) {
            // hide delete icon
            itemView.setFolder(true);
            itemView.setDeleted(false);
            
            itemView.requestFolderUiUpdate();
            if (item.iconData != null) {
                itemView.setIcon(item.iconData);
            }
            
            // set is application
            boolean isApp = false;
            if (item.url != null && item.url.equalsIgnoreCase("http://www.quick_dial_apps.com")) {
                isApp = true;
            }

            if (isApp) {
                itemView.setIsApplications(true);
            }
        }
        
        // show add button
        if (item.title != null && item.title.equals(layer.getResources().getString(R.string.common_add))) {
            itemView.setDeleted(false);
            itemView.setIsAdd(true);
            itemView.setIcon(SkinLoader.getInstance().getDrawable(R.drawable.quickdial_add_icon));
        
        // none folder
        } else if (!item.isFolder) {
            // Goes through the singleton's cache, so the icon is null if initMemCache has not run.
            itemView.setIcon(getInstance().getIconById(String.valueOf(item.id)));
        }
        return itemView;
    }
    
    /**
     * 获得拖动, 返回drag update key
     * @param dragItemView
     * @return
     */
    public int getDragUpdateState(DragItemView dragItemView) {
        // Returns 0 when the view is not placed directly in a DragCellLayout.
        ViewParent parent = dragItemView.getParent();
        if (parent instanceof DragCellLayout) {
            return ((DragCellLayout)parent).getUpdateState();
        }
        return 0;
    }

    /**
     * Each map value is the new index of its item key, turned into a stored position by
     * computePosition. The add tile gets its in-memory position but is not written. One
     * folder-update event is posted after the write if any written item has a parent. The map and
     * items are read on the worker thread after this method returns.
     */
    public void updatePositionsAsync(final Context ctx, final Map<Object, Integer> items, final int gridType, final boolean localeUpdate) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                Set<Object> itemSet = items.keySet();
                ArrayList<QuickDialItem> itemPosList = new ArrayList<QuickDialItem>();
                int position = -1;
                boolean folderUpdated = false;
                for (Object key : itemSet) {
                    position = items.get(key);
                    QuickDialItem quickItem = (QuickDialItem) key;
                    quickItem.position = computePosition(position, gridType, localeUpdate);

                    if (!ctx.getResources().getString(R.string.common_add).equals(quickItem.title)) {
                        if (quickItem.parentId != -1L) {
                            folderUpdated = true;
                        }
                        itemPosList.add(quickItem);
                    }
                }
                QuickDialDbUtils.updatePositions(itemPosList, true);
                if (folderUpdated) {
                    MxBusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_FOLDER_UPDATE_UI));
                }
            }
        });
    }

    /**
     * Only grid 1 outside a locale update is offset by grid 0's capacity; with a capacity of 12,
     * index 3 becomes 15.
     */
    public int computePosition(int position, int gridType, boolean localeUpdate) {
        if (gridType == 1 && !localeUpdate) {
            int count = QuickDialConfig.getInstance().getMaxCount(0);
            position = position + count;
        }
        return position;
    }
    
    /**
     * The new position is set on the caller's thread, while the database write and any folder
     * event happen in the background.
     */
    public void updatePosition(Object object, int curPosition, int gridType, boolean localeUpdate) {
        QuickDialItem quickItem = (QuickDialItem) object;
        int newPosition = computePosition(curPosition, gridType, localeUpdate);
        quickItem.position = newPosition;
        
        final QuickDialItem item = quickItem;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            public void run() {
                QuickDialDbUtils.updatePosition(item.id, item.position);
                if (item.parentId != -1L) {
                    MxBusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_FOLDER_UPDATE_UI));
                }
            }
        });
    }
    
    /**
     * Climbs parents until it finds a DragCellLayout, so the view must sit inside one. A cell tag
     * without an item returns true without starting a drag, and an ignored view returns false. The
     * layer's own cell layout scrolls with the fixed grid page; any other layout uses its parent
     * ScrollView.
     */
    public boolean beginDragOnView(View view, DragLayerLayout layer, ScrollView fixedGridPageView) {
        View parentV = view;
        while(!(parentV instanceof DragCellLayout)) {
            parentV = (View) parentV.getParent();
        }
        DragCellLayout.DragTag tag = (DragCellLayout.DragTag) parentV.getTag();
        if(tag.getItem() == null) return true;

        boolean isHidden = layer.isIgnoredView(tag.view);
        if (isHidden) return false;
        
        DragCellLayout dragLayer = (DragCellLayout) parentV;
        if (dragLayer == layer.getDragCellLayer()) {
            int[] offset = new int[2];
            dragLayer.getLocationInWindow(offset);
            
            layer.setCurrentCellScrollView(fixedGridPageView, false);
        } else {
            layer.setCurrentCellScrollView((ScrollView) dragLayer.getParent(), true);
        }
        // The layout is put into edit mode and made to accept drops before the drag view is
        // prepared and the drag is started.
        dragLayer.setUpdateState(DragCellLayout.STATE_EDIT);
        dragLayer.setAcceptDrop(true);

        View dragView = tag.view;
        dragLayer.setDragInfo(tag);
        dragLayer.prepareDragView(dragView);
        
        QuickDialItem item = (QuickDialItem) dragView.getTag();
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("url", item.url);
        attributes.put("title", item.title);
        StatsReporter.report("qd_long_click", attributes);
        
        return layer.startDrag(dragView, dragLayer, dragView.getTag(), 0);
    }
    
    /**
     * True when no child is deletable, including a layout with no children; every child must be an
     * MxQuickItemView.
     */
    public boolean isLayoutFull(DragCellLayout dragCellLayer) {
        int lastIndex = dragCellLayer.getChildCount() - 1;
        for(int i=0; i<=lastIndex; i++) {
            MxQuickItemView itemView = (MxQuickItemView) dragCellLayer.getChildAt(i);
            if (itemView.isDeletable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 平板格子参数计算
     * @param ctx
     */
    public void layoutForTablet(Context ctx) {
        
        final QuickDialConfig config = QuickDialConfig.getInstance();
        
        // Overwrites the shared config, so a second call starts from the cell width and total
        // width left by the first.
        int contentWidth = TabletWindowHelper.getTabletContentWidth(ctx);
        
        int paddingX = config.getHorizontalPadding();

        
        int cellWidth = config.getCellWidth();
        
        // For example, a content width of 1000 with padding 20 and cell width 120 gives 960 / 120
        // = 8 columns.
        int cellCount = (contentWidth - paddingX * 2) / cellWidth;
        
        //最小需要几列？ 默认参数的列数
        int minCellCount = config.getColumnCount();
      //最大可以有几列？
        int maxCellCount = config.getMaxColumns(false);

        if (cellCount < minCellCount) {
            
            //如果现在的格子数量小于最小列数，那么就要适配！
          
          int defaultTotalWidth = config.getTotalWidth(); 

          // For content 700, padding 20 and a minimum of 6 columns, this is 700 − 20 × 7 = 560,
          // giving cells of 560 / 6 = 93.
          int newTotalWidth = contentWidth - paddingX * (minCellCount + 1);
          
          int newCellWidth = newTotalWidth / minCellCount;

          // Swaps the old cell width inside the total width for the new one: with an old total of
          // 150 and an old cell of 120, the result is 150 − 120 + 93 = 123.
          int newOffset = defaultTotalWidth - cellWidth + newCellWidth;

            config.setTotalWidth(newOffset);
            
            config.setCellWidth(newCellWidth);
            cellCount = minCellCount;
        } else if (cellCount > maxCellCount) {
          //如果现在的格子数量大于最大列数，那么就要适配！
            cellCount = maxCellCount;
        }

        //设置格子的图片大小
        config.setIconWidth(config.getCellWidth() - AppContext.getDimensionPixelSize(R.dimen.qd_item_margin) - 1);
          // The icon is the cell width minus the item margin and one more pixel, and it is
          // computed after any cell width change above.
          config.setIconHeight(config.getCellWidth() - AppContext.getDimensionPixelSize(R.dimen.qd_item_margin)  - 1);
        
        
        //设置格子的数量
        config.setColumnCount(cellCount);
    }
    
    
    

    /**
     * 手机格子参数计算
     * @param ctx
     */
    public void layoutForPhone(Context ctx) {
        // The column count is left unchanged, and only the cell, icon and total widths are
        // rescaled.
        final QuickDialConfig config = QuickDialConfig.getInstance();
        
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        //获得屏幕宽度
        int screenWidth = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
        
        
        final int totalWidth = config.getTotalWidth();
        final int cellWidth = config.getCellWidth();
        final int paddingX = config.getHorizontalPadding();
        final int offset = totalWidth - cellWidth;
        
        // Cells are 18% of the shorter screen side; a 1080-pixel side gives (int) 194.4 = 194.
        final int newCellWidth = (int)((double)screenWidth * 0.18);

        config.setCellWidth(newCellWidth);
        
        config.setIconWidth(newCellWidth - AppContext.getDimensionPixelSize(R.dimen.qd_item_margin) - 1);
        config.setIconHeight(newCellWidth - AppContext.getDimensionPixelSize(R.dimen.qd_item_margin)  - 1);
        
        // The part of the total width beyond the cell is kept, so repeated calls give the same
        // result.
        config.setTotalWidth(offset  + newCellWidth);
    }
    
    /**
     * Counts visible rows for the system language. Grid 0 is capped at grid 0's capacity, and grid
     * 1 counts the visible rows beyond it, never below zero. With a capacity of 12 and 15 visible
     * rows, grid 0 gets 12 and grid 1 gets 16 − 1 − 12 = 3; with 10 rows, grid 1 gets 0.
     */
    public int countVisibleItems(int gridType) {
        int contBounded = 0;
        int totalCount = 1;
        int all_item_count = QuickDialConfig.getInstance().getMaxCount(0);
        Cursor cur = null;
        try {
            String lang = AppConfig.getSystemLanguage();
            cur = QuickDialDbUtils.queryByLanguage(lang);
            while(cur.moveToNext()) {
                QuickDialItem item = QuickDialDbUtils.readItem(cur);
                if (!isVisibleUrl(item.url)) {
                    continue;
                }
                if (gridType == 0 && totalCount > all_item_count) {
                    // Unlike loadItems, this stops reading at the cap.
                    break;
                }
                totalCount++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        if (gridType == 0) {
            contBounded = totalCount - 1;
        } else {
            int tmpCount = totalCount - 1 - all_item_count;
            if (tmpCount >= 0) {
                contBounded = tmpCount;
            }
        }
        
        return contBounded;
    }

    /**
     * For grid 0 the count is raised by one, then by one more if canAddItem allows the raised
     * size; with 5 visible rows on a phone, the result is 7. Grid 1 adds one only if canAddItem
     * allows it, and other grid types return the plain count.
     */
    public int getNextPosition(int gridType) {
        int itemCount = countVisibleItems(gridType);
        if (gridType == 0) {
            itemCount++;
            
            if (canAddItem(0, itemCount)) {
                itemCount++;
            }
            
        } else if (gridType == 1){
            if (canAddItem(1, itemCount)) {
                itemCount++;
            }
        }
        return itemCount;
    }
    
    /**
     * Only the two exact URLs shown are hidden, and null, empty and every other URL count as
     * visible.
     */
    public boolean isVisibleUrl(String url) {
        boolean visible = true;
        if (!TextUtils.isEmpty(url)) {
            if ("mx://game_center".equals(url)) {
                // 游戏中心保持可见
            } else if (url.equals("mx://didi_taxi")) {
                visible = false;
            } else if (url.equals("mx://gift_box")) {
                visible = false;
            } else if (url.indexOf("mge://") == 0) {
                // 保持可见
            } else if (url.indexOf("mgeapk://") == 0) {
                // 保持可见
            }
        }
        return visible;
    }

    public static boolean isCacheReleased() {
        return cacheReleased;
    }

    /**
     * Tablets always return true. On a phone, an empty grid 1 cannot take items while grid 0 has
     * room, and grid 0 refuses once curSize reaches its capacity. With a capacity of 12 and 11
     * visible grid 0 rows, 11 + 1 ≤ 12 holds, so grid 1 refuses.
     */
    public boolean canAddItem(int gridType, int curSize) {
        boolean canAdd = true;
        if (!AppConfig.getInstance().isTablet()) {
            if (gridType == 1) {
                if (curSize <= 0 && (countVisibleItems(0) + 1) <= QuickDialConfig.getInstance().getMaxCount(0)) {
                    canAdd = false;
                }
            } else if (gridType == 0 && curSize >= QuickDialConfig.getInstance().getMaxCount(gridType)) {
                canAdd = false;
            }

        }
        return canAdd;
    }
    
}
