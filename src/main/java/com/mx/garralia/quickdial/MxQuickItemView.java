/*
 * Shows one quick-dial cell (an icon, a title, a hover background used while another item is
 * dragged over it, and a delete button) and turns drops onto it into folder changes. A drop on a
 * plain item creates a folder in the database from both items, and a drop on a folder moves the
 * dragged item into it and redraws the folder's icon. The folder icon is built on a worker thread
 * from the children's icons laid over a folder background, saved to the item's tag and the
 * database, then set on the UI thread. It needs the icon's measured size, so requestFolderUiUpdate
 * polls through the handler until the icon has been laid out and only then loads the children. The
 * grid's normal and edit states switch the delete button and the applications item's opacity.
 */
package com.mx.garralia.quickdial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.ImageLoader;
import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.garralia.quickdial.applications.data.store.AppRepoUtils;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.quickdial.core.DragCallbacks.DragSource;
import com.mx.garralia.quickdial.core.DragCallbacks.OnDeleteRefreshListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.anim.animator.AnimatorFactory;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import hugo.weaving.DebugLog;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Grid cell view whose tag is always treated as a QuickDialItem; most methods cast getTag()
 * without checking, so the tag must be set before dragging, deleting or folder updates.
 */
public class MxQuickItemView extends DragItemView
{

    private static final String TAG = "MxQuickItemView";

    private boolean deleted = false;

    private boolean isAdd = false;

    private boolean isApplications = false;

    private int iconWidth = 0;

    private int iconHeight = 0;

    private ImageView iconView, folderBg, deleteButton;

    private TextView titleView;

    private Context context;
    /**
     * Filled on a worker thread by updateFolderIcon from the current icon size and read only
     * there.
     */
    private Rect[][] gridRects;

    /**
     * Built when the view is constructed, so it posts to the looper of the thread that creates the
     * view.
     */
    private final UpdateHandler handler = new UpdateHandler(this);

    private static final int MSG_UPDATE_FOLDER_UI = 0;

    private OnDeleteRefreshListener deleteRefreshListener;

    /**
     * Keeps the view only through a weak reference, so a queued or delayed refresh message does
     * not keep a removed view reachable; once the view is collected the message does nothing.
     */
    static class UpdateHandler extends Handler
    {
        public WeakReference<MxQuickItemView> viewRef = null;

        public UpdateHandler(MxQuickItemView view)
        {
            viewRef = new WeakReference<MxQuickItemView>(view);
        }

        @Override
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_UPDATE_FOLDER_UI:
                    if (viewRef.get() != null)
                    {
                        // Runs the measure check, which may queue this same message again.
                        viewRef.get().refreshAfterMeasure();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public MxQuickItemView(Context context)
    {
        super(context);
        initContext(context);
    }

    public MxQuickItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initContext(context);
    }

    private void initContext(Context context)
    {
        this.context = context;
    }

    public Resources getResource()
    {
        return context.getResources();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        findViews();
    }

    /**
     * The delete button starts hidden at scale zero so the first animated show grows it from
     * nothing; this view is its click listener, which routes taps to onClick.
     */
    public void findViews()
    {
        iconView = (ImageView) findViewById(R.id.qd_item_icon);
        deleteButton = (ImageView) findViewById(R.id.qd_item_delete);
        deleteButton.setScaleX(0);
        deleteButton.setScaleY(0);
        deleteButton.setVisibility(View.GONE);
        folderBg = (ImageView) findViewById(R.id.qd_item_folder_bg);
        titleView = (TextView) findViewById(R.id.qd_item_title);

        deleteButton.setOnClickListener(this);
    }

    /**
     * A null title leaves the current text unchanged.
     */
    public void setText(CharSequence t)
    {
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.qd_item_title);
        }
        if (t != null)
        {
            titleView.setText(t.toString());
        }
    }

    /**
     * Returns an empty string while the title view has not been looked up yet.
     */
    public String getText()
    {
        return titleView == null ? "" : titleView.getText().toString();
    }

    public Drawable getDrawable()
    {
        return iconView == null ? null : iconView.getDrawable();
    }

    public void setIcon(Drawable d)
    {
        if (iconView == null)
        {
            iconView = (ImageView) findViewById(R.id.qd_item_icon);
        }
        iconView.setImageDrawable(d);
    }

    public void setIcon(int resid)
    {
        if (iconView == null)
        {
            iconView = (ImageView) findViewById(R.id.qd_item_icon);
        }
        iconView.setImageResource(resid);
    }

    public void setIconColor(int color)
    {
        if (iconView == null)
        {
            iconView = (ImageView) findViewById(R.id.qd_item_icon);
        }
        iconView.setBackgroundColor(color);
    }

    public void setIcon(Bitmap iconBitmap)
    {
        if (iconView == null)
        {
            iconView = (ImageView) findViewById(R.id.qd_item_icon);
        }
        if (iconBitmap != null)
        {
            iconView.setImageBitmap(iconBitmap);
        }
    }

    /**
     * Null or empty bytes set a null bitmap and so clear the icon, unlike setIcon(Bitmap), which
     * keeps the old icon on null.
     */
    public void setIcon(byte[] icon)
    {
        if (iconView == null)
        {
            iconView = (ImageView) findViewById(R.id.qd_item_icon);
        }
        Bitmap b = null;
        if (icon != null && icon.length != 0)
        {
            b = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        }
        iconView.setImageBitmap(b);
    }

    @Override
    public View getIconView()
    {
        if (iconView == null)
        {
            iconView = (ImageView) findViewById(R.id.qd_item_icon);
        }
        return iconView;
    }

    public boolean isDeletable()
    {
        // Deletable only when the item's deletable flag is set and the item is not a folder.
        return ((QuickDialItem) getTag()).deletable && !isFolder();
    }

    public void setDeleted(boolean b)
    {
        deleted = b;
    }

    public boolean isAdd()
    {
        return isAdd;
    }

    /**
     * Switching on always applies the folder background; switching off restores the item
     * background only when the view was an add item, so calling with false on a plain item changes
     * nothing.
     */
    public void setIsAdd(boolean b)
    {
        if (b)
        {
            iconView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.quickdial_folder_bg));
        }
        else if (isAdd && !b)
        {
            iconView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.quickdial_item_bg));
        }
        isAdd = b;
    }

    public boolean isApplications()
    {
        return isApplications;
    }

    public void setIsApplications(boolean b)
    {
        isApplications = b;
    }

    public void setAnimIcon(byte[] animIcon)
    {

    }

    /**
     * The hover background's visibility doubles as the drag-hover flag: visible means a dragged
     * item is currently held over this cell.
     */
    public boolean isFolderHidden()
    {
        return folderBg.getVisibility() != View.VISIBLE;
    }

    public void setDeleteRefreshBackgroundListener(OnDeleteRefreshListener oscl)
    {
        deleteRefreshListener = oscl;
    }

    @Override
    protected boolean canDropIntoFolder(Object dragInfo)
    {
        // Refuses the drop when both URLs are set and equal, when the dragged item is itself a
        // folder, or when it is this same item; for example two shortcuts to the same URL never
        // merge into a folder.
        final QuickDialItem di = (QuickDialItem) dragInfo;
        final QuickDialItem thisView = (QuickDialItem) this.getTag();

        // not droppable onto an item with the same url
        boolean sameUrl = false;
        if (di.url != null && thisView.url != null)
        {
            sameUrl = di.url.equals(thisView.url);
        }

        return !sameUrl && !(di.isFolder || dragInfo.equals(getTag()));
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void setCellPosition(View view, int cellX, int cellY)
    {
        // Moves the view to another cell of its grid; the grid lays it out there.
        DragCellLayout.LayoutParams lp = (DragCellLayout.LayoutParams) view.getLayoutParams();
        lp.cellX = cellX;
        lp.cellY = cellY;
        view.setLayoutParams(lp);
    }

    public void changeViewScreen(View view, int x, int y)
    {
        // Asks the parent grid which screen holds the point and stores that screen on the item
        // through the drag layer.
        int screen = ((DragCellLayout) view.getParent()).getScreenAt(x, y);
        Logger.logDebug(TAG, "changeViewScreen:" + screen);
        QuickDialItem item = (QuickDialItem) view.getTag();
        dragLayer.updatePosition(item, screen);
    }

    @Override
    public void onDrop(DragSource source, View dragView, int x, int y, int xOffset, int yOffset, Object dragInfo)
    {
        Logger.logDebug(TAG, "drop onDrop");
        // Only a drop made while the hover background is showing merges items; errors from the
        // database work are caught and printed so the hover still gets reset below.
        if (!isFolderHidden())
        {
            try
            {
                dropOnFolder(source, dragView, x, y, xOffset, yOffset, dragInfo);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // A plain drop makes this cell's grid the drag source when it differs from the one
            // reported.
            if (source != (DragSource) getParent())
            {
                dragLayer.setDragSource((DragSource) getParent());
            }
            Logger.logDebug(TAG, "onDrop: is not folder");
        }
        // Always hides the hover background, animated, whatever branch ran.
        resetDragHover(true);
    }

    public void dropOnFolder(DragSource source, View dragView, int x, int y, int xOffset, int yOffset, Object dragInfo)
    {
        Logger.logDebug(TAG, "drop dropOnFolder");
        final QuickDialItem dragInfoTag = (QuickDialItem) dragInfo;
        final QuickDialItem target = (QuickDialItem) getTag();
        // A non-folder target becomes a new folder: a folder row is added with the default folder
        // name, the target's position and both item ids, then reloaded so the drag layer can build
        // the folder view from the dragged view and this one.
        if (!target.isFolder)
        {
            String rename = this.getResource().getString(R.string.qd_folder_name);
            long id = QuickDialDbUtils.addFolder(rename, null, target.position, target.id, dragInfoTag.id);
            QuickDialDbUtils.updateTitle(id, rename);

            QuickDialItem item = QuickDialDbUtils.getById(id);
            dragLayer.createNewFolder((DragItemView) dragView, this, item);
            StatsReporter.report("qd_create_folder");
        }
        else if (target.isFolder)
        {
            // Dropping into an existing folder takes the dragged view out of the grid, re-lays the
            // grid and moves the item under the folder in the database, where the parent id is
            // stored as a string.
            dispatchDragAction(dragView, DRAG_ON_FOLDER);
            dragLayer.refreshLayout((DragCellLayout) getParent());
            QuickDialDbUtils.updateParent(dragInfoTag.id, String.valueOf(target.id));

            int itemsPerFolder = QuickDialConfig.getInstance().getMaxFolderItems();

            List<QuickDialItem> list = QuickDialManager.getInstance().loadChildren(target.id, itemsPerFolder);
            // Redraws the icon only for more than two and at most the cap of children; for example
            // with a cap of four, three or four children redraw, two do not.
            if (list.size() <= QuickDialConfig.getInstance().getMaxFolderItems() && list.size() > 2)
            {
                updateFolderIcon(list);
            }

        }
    }

    @Override
    public void resetDragHover(boolean withAmination)
    {
        // Does nothing when the background is already hidden; the visibility is set to gone right
        // after the exit animation is started.
        if (folderBg != null && !isFolderHidden())
        {
            if (withAmination)
            {
                getDragExitAnimation().start();
            }
            folderBg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void dropIntoFolder()
    {
        Logger.logInfo(TAG, "dragOnView");
        // Runs only on the first hover, so repeated drag-over events do not restart the enter
        // animation.
        if (isFolderHidden())
        {

            int viewWidth = iconView.getWidth();
            int viewHeight = iconView.getHeight();

            // Sizes the hover background a tenth larger than the icon; for a 100 by 100 icon it
            // becomes 110 by 110, centred on the icon.
            int layoutWidth = viewWidth + (int) (viewWidth * 0.1);
            int layoutHeight = viewHeight + (int) (viewWidth * 0.1);
            RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
            iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            folderBg.setLayoutParams(iconLayoutParams);
            folderBg.setVisibility(View.VISIBLE);

            Drawable bg = SkinLoader.getInstance().getDrawable(R.drawable.qd_item_folder_corners_bg);
            folderBg.setBackgroundDrawable(bg);

            final AnimatorSet as = getDragEnterAnimation();
            as.start();
            // Marks the cell as a pending drop target for the drag logic in the parent class.
            this.setIsDrop(true);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.qd_item_delete)
        {
            playDeleteAnimation();
        }
    }

    public void exitFolderDrag()
    {
        final AnimatorSet as = getDragExitAnimation();
        as.start();
        // Reports the folder drag action for this cell itself, after starting the fade-out of the
        // hover background.
        dispatchDragAction(this, DRAG_ON_FOLDER);
    }

    public void requestFolderUiUpdate()
    {
        // Goes through the handler, so the refresh runs later from the message queue instead of
        // inside the caller.
        handler.sendEmptyMessage(MSG_UPDATE_FOLDER_UI);
    }

    /**
     * 加载文件夹里的项，查询数据库在工作线程进行
     */
    public void loadFolderItems()
    {
        final QuickDialItem item = (QuickDialItem) this.getTag();
        // Non-folder items are ignored; for a folder the database read runs on the background
        // executor and the result is passed back to the UI thread with post.
        if (item.isFolder)
        {
            BackgroundExecutor.getInstance().execute(new Runnable()
            {
                public void run()
                {
                    int itemsPerFolder = QuickDialConfig.getInstance().getMaxFolderItems();
                    final List<QuickDialItem> list = QuickDialManager.getInstance().loadChildren(item.id, itemsPerFolder);
                    post(new Runnable() {
                        public void run()
                        {
                            updateFolderIcon(list);
                        }
                    });
                }
            });
        }
    }

    /**
     * 重新计算文件夹图标
     */
    public void updateFolderIcon(final List<QuickDialItem> list)
    {
        Logger.logDebug(TAG, " drop updateFolderIcon");
        final QuickDialItem tag = (QuickDialItem) this.getTag();
        // A null list or a tag that is no longer a folder leaves the icon untouched.
        if (list != null)
        {
            if (tag.isFolder)
            {
                iconView.setBackgroundColor(Color.TRANSPARENT);
                // The applications folder is recognised only by this exact URL, compared
                // case-insensitively, and is kept even when empty or down to one child.
                final boolean appsFolder =
                        tag.url != null && tag.url.equalsIgnoreCase("http://www.quick_dial_apps.com");
                // update folder icon
                if (list.size() == 0 && tag.isFolder && !appsFolder)
                {
                    // if folder is empty, delete
                    if (deleteRefreshListener != null)
                    {
                        // An empty folder asks the listener to remove this cell; without a
                        // listener nothing happens.
                        deleteRefreshListener.deleteDragItem(this);
                    }
                }
                else if (list.size() == 1 && tag.isFolder && !appsFolder) // delete
                                                                                  // the
                                                                                  // folder
                {
                    // A folder left with one child is dissolved through the drag layer, which gets
                    // that remaining child.
                    dragLayer.deleteFolder(list.get(0));
                }
                else
                {
                    BackgroundExecutor.getInstance().execute(new Runnable()
                    {
                    	@DebugLog
                        public void run()
                        {
                    		// Skips all icon work once the manager reports its cache as released.
                    		if (!QuickDialManager.isCacheReleased()) {
    	                        // Uses iconWidth and iconHeight recorded by refreshAfterMeasure;
    	                        // both stay zero until the icon has been measured.
    	                        gridRects = QuickDialConfig.getInstance().computeGridRects(iconWidth, iconHeight);
    	                        int itemsPerFolder = QuickDialConfig.getInstance().getMaxFolderItems();
    	                        Rect[] rects = QuickDialConfig.getInstance().getFolderIconRects(gridRects, itemsPerFolder);
    	                        Bitmap[] bitmaps = new Bitmap[itemsPerFolder];
    	
    	                        boolean appsReady = false;
    	
    	                        if (!appsFolder)
    	                        {
    	                            // Only the first itemsPerFolder children get a slot; with a
    	                            // cap of four and six children, slots zero to three hold the
    	                            // first four icons.
    	                            for (int i = 0; i < list.size(); i++)
    	                            {
    	                                if (i < itemsPerFolder)
    	                                {
    	                                    bitmaps[i] =
    	                                            QuickDialManager.getInstance().getIconById(String.valueOf(list.get(i).id));
    	                                }
    	                            }
    	                        }
    	                        else
    	                        {
    	                            appsReady = loadAppBitmaps(bitmaps, itemsPerFolder);
    	                        }
    	
    	                        // The folder background is drawn to a bitmap at the icon size and
    	                        // the child bitmaps are placed into the rectangles computed above.
    	                        Bitmap mergeBitmap = QuickDialConfig.mergeFolderIcon(bitmaps,
    	                                BitmapUtils.drawableToBitmap(
    	                                        SkinLoader.getInstance().getDrawable(
    	                                                R.drawable.quickdial_folder_bg),
    	                                        iconWidth,
    	                                        iconHeight),
    	                                iconWidth,
    	                                iconHeight,
    	                                rects);
    	
    	                        byte[] folderIcon = BitmapUtils.bitmapToBytes(mergeBitmap);
    	                        // The bytes are kept on the tag as well as in the database, so the
    	                        // UI-thread task below reads the finished icon from the tag.
    	                        tag.iconData = folderIcon;
    	                        QuickDialDbUtils.updateIcon(tag.id, folderIcon);
    	
    	                        // The icon is set through the foreground activity's UI thread
    	                        // because this code runs on a worker.
    	                        BackgroundExecutor.getInstance().runOnUiThread(ForegroundActivityTracker.getInstance().getActivity(),new Runnable()
    	                        {
    	                            public void run()
    	                            {
    	                                setIcon(tag.iconData);
    	                            }
    	                        });
    	
    	                        // The applications folder's merged icon is cached by id every
    	                        // time, but also saved to the favicon store under its URL only
    	                        // when every app icon loaded.
    	                        if (appsFolder)
    	                        {
    	                            if (appsReady)
    	                            {
    	                                QuickDialManager.getInstance().cacheIcon(String.valueOf(tag.id), mergeBitmap);
    	                                Favicons.Store.forceSave(tag.url, mergeBitmap);
    	                            }
    	                            else
    	                            {
    	                                QuickDialManager.getInstance().cacheIcon(String.valueOf(tag.id), mergeBitmap);
    	                            }
    	                        }
                    		}
                        }
                    });
                    // Logged as soon as the task is queued, before the icon is actually built.
                    Logger.logDebug(TAG, "drop end updateFolderIcon");
                }
            }
        }
    }

    /**
     * 加载应用图标
     *
     * @param qdArray
     * @return 是否全部加载成功
     */
    private boolean loadAppBitmaps(Bitmap[] qdArray, int itemsPerFolder)
    {
        // True only when the icon size is known, the locale's app list is non-empty, and every
        // icon for the first min(apps, cap) entries loads.
        boolean loadAllSuccessful = true;
        List<AppInfo> appInfos = AppRepoUtils.loadAppsForCurrentLocale();
        if (iconWidth == 0 || iconHeight == 0)
        {
            // With no measured size nothing is loaded and the array stays empty.
            loadAllSuccessful = false;
        }
        else if (appInfos == null || appInfos.size() <= 0)
        {
            loadAllSuccessful = false;
            loadDefaultBitmaps(qdArray, itemsPerFolder);
        }
        else
        {
            // For example with three apps and a cap of four, slots zero to two are filled and slot
            // three stays null while the result stays true.
            int count = Math.min(appInfos.size(), itemsPerFolder);
            for (int i = 0; i < count; i++)
            {
                AppInfo aInfo = appInfos.get(i);
                Bitmap bm = ImageLoader.getInstance().loadQuickDialIcon(aInfo, iconWidth, iconHeight,
                        true);
                if (bm != null)
                {
                    qdArray[i] = bm;
                }
                else
                {
                    // The first icon that fails to load stops the loop, and every slot is then
                    // overwritten with defaults, including ones already loaded.
                    loadAllSuccessful = false;
                    break;
                }
            }

            if (!loadAllSuccessful)
            {
                loadDefaultBitmaps(qdArray, itemsPerFolder);
            }
        }

        return loadAllSuccessful;
    }

    private void loadDefaultBitmaps(Bitmap[] qdArray, int itemsPerFolder)
    {
        // Fills every slot up to the cap, so defaultIconResIds must hold at least itemsPerFolder
        // entries.
        for (int i = 0; i < itemsPerFolder; i++)
        {
            int resId = QuickDialConfig.defaultIconResIds[i];
            Bitmap bm = QuickDialManager.getInstance().getResourceBitmap(resId);
            qdArray[i] = bm;
        }
    }

    @Override
    public void setUpdateState(int state)
    {

        // Only these two exact values have an effect; any other state is ignored. The first hides
        // the delete button and the hover background and restores full opacity for the
        // applications item. The second shows the button only for a deletable item that is not the
        // add item, and dims the applications item to half opacity.
        if (DragCellLayout.STATE_NORMAL == state)
        {
            hideDeleteButton(true);
            resetDragHover(false);
            if (isApplications)
            {
                this.setAlpha(1.0f);
            }
        }
        else if (DragCellLayout.STATE_EDIT == state)
        {
            if (this.isDeletable() && !isAdd)
            {
                showDeleteButton(true);
            }
            else
            {
                hideDeleteButton(true);
            }
            // the applications icon is disabled
            if (isApplications)
            {
                this.setAlpha(0.5f);
            }
        }
    }

    @Override
    public TextView getTitleView()
    {
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.qd_item_title);
        }
        return titleView;
    }

    @Override
    public Animation createMoveAnimation(int fromXDelta, int toXDelta, int fromYDelta, int toYDelta,
            long duration)
    {
        TranslateAnimation animation =
                new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animation.setDuration(duration);
        return animation;
    }

    public void refreshAfterMeasure()
    {
        // Checks the laid-out size but stores the measured size; with zero width or height it
        // retries every 100 ms until layout has happened.
        if (iconView.getWidth() > 0 && iconView.getHeight() > 0)
        {
            iconHeight = iconView.getMeasuredHeight();
            iconWidth = iconView.getMeasuredWidth();
            // Loading the children triggers the folder icon rebuild with the size just stored.
            loadFolderItems();
        }
        else
        {
            handler.sendEmptyMessageDelayed(MSG_UPDATE_FOLDER_UI, 100);
        }
    }

    public AnimatorSet getDragEnterAnimation()
    {
        AnimatorSet as = new AnimatorSet();

        // Fades the hover background in over 240 ms while growing it from 85 to 100 percent; only
        // the alpha animator gets an explicit duration and interpolator.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(folderBg, "alpha", 0.0f, 1.0f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(folderBg, "scaleX", 0.85f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(folderBg, "scaleY", 0.85f, 1.0f);
        alpha.setDuration(240L);
        alpha.setInterpolator(new FastOutSlowInInterpolator());
        as.play(alpha).with(scaleX).with(scaleY);
        return as;
    }

    private AnimatorSet getDragExitAnimation()
    {
        AnimatorSet as = new AnimatorSet();

        // Mirrors the enter animation, fading out while shrinking to 70 percent.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(folderBg, "alpha", 1.0f, 0.0f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(folderBg, "scaleX", 1.0f, 0.7f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(folderBg, "scaleY", 1.0f, 0.7f);
        alpha.setDuration(240L);
        alpha.setInterpolator(new FastOutSlowInInterpolator());
        as.play(alpha).with(scaleX).with(scaleY);
        return as;
    }

    public void showDeleteButton(final boolean animation)
    {
        // Does nothing when the button is already visible.
        if (deleteButton.getVisibility() != View.VISIBLE)
        {
            if (animation)
            {
                // 开始动画
                Animator a = createDeleteScaleAnimator(0, 1);

                a.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        super.onAnimationStart(animation);
                        // Made visible when the grow starts, since it is gone while at scale zero.
                        deleteButton.setVisibility(VISIBLE);
                    }
                });

                a.start();
            }
            else
            {
                if (!isDeleteButtonVisible())
                {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                deleteButton.setScaleX(1);
                deleteButton.setScaleY(1);
            }
        }

    }

    public boolean isDeleteButtonVisible()
    {
        return deleteButton.getVisibility() == View.VISIBLE ? true : false;
    }

    public void hideDeleteButton(boolean animation)
    {
        if (animation)
        {
            // 验证删除按钮的状态是大小为1
            if (isDeleteButtonVisible() && deleteButton.getScaleX() == 1.0)
            {
                // 开始动画
                Animator a = createDeleteScaleAnimator(1, 0);
                a.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {

                        Logger.logInfo(TAG, "onAnimationEnd");
                        super.onAnimationEnd(animation);
                        // Hidden only after the shrink ends, so the button stays visible while it
                        // shrinks.
                        deleteButton.setVisibility(View.GONE);
                    }
                });
                a.start();
            }

        }
        else
        {
            if (isDeleteButtonVisible())
            {
                // The non-animated path also resets the scale to zero so a later animated show
                // grows from nothing.
                deleteButton.setVisibility(View.GONE);
                deleteButton.setScaleX(0);
                deleteButton.setScaleY(0);
            }
        }
    }

    private void playDeleteAnimation()
    {
        // Fades and shrinks the whole cell together over 240 ms.
        AnimatorSet as = new AnimatorSet();
        Animator alphaAnim =
                AnimatorFactory.getInstance().createAlphaAnimator(this, 1f, 0f, 240,
                        new AccelerateDecelerateInterpolator());
        Animator scaleAnim =
                AnimatorFactory.getInstance().createScaleAnimator(this, 1f, 0f, 240,
                        new AccelerateDecelerateInterpolator());
        as.play(alphaAnim).with(scaleAnim);

        as.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // Once hidden the cell's scale is restored to full, so the view is not left shrunk
                // if it is shown again.
                setVisibility(View.GONE);
                MxQuickItemView.this.setScaleX(1f);
                MxQuickItemView.this.setScaleY(1f);
                // The listener is used without a null check, so it must be set before the delete
                // button can be tapped.
                deleteRefreshListener.deleteDragItem(MxQuickItemView.this);
            }
        });
        as.start();
    }

    private Animator createDeleteScaleAnimator(float start, float end)
    {
        // Scales both axes together over 320 ms; used for both showing and hiding the delete
        // button.
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animX = ObjectAnimator.ofFloat(deleteButton, "scaleX", start, end);
        ObjectAnimator animY = ObjectAnimator.ofFloat(deleteButton, "scaleY", start, end);
        set.play(animX).with(animY);
        set.setDuration(320);
        set.setInterpolator(new FastOutSlowInInterpolator());
        return set;
    }

    @Override
    public void setFolder(boolean value)
    {
        super.setFolder(value);
        // Folders get the folder background and other items the corner background; iconView must
        // already be found.
        if (value)
        {
            iconView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.quickdial_folder_bg));
        }
        else
        {
            iconView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.qd_folder_corners_bg));
        }
    }
}
