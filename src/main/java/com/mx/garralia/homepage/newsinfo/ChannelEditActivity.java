/*
 * Keeps two DragAdapter grids and moves channels between them on taps. Channels are also reordered
 * by a hand-made drag: a long press lifts an image of the cell into the root frame. While
 * mDragPosition is set, the user grid's touch listener takes every touch, and lifting the finger
 * drops the cell. Flags record what changed. saveIfChanged is reached from back or from a
 * finishing onDestroy and runs at most once because of mSaved. It normalises orders and selection,
 * stores the lists on a background thread and posts copies of them.
 */
package com.mx.garralia.homepage.newsinfo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.event.NewsChannelChangedEvent;
import com.mx.garralia.homepage.newsinfo.bean.ChannelItem;
import com.mx.garralia.homepage.newsinfo.bean.ChannelManager;
import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.syncutils.SyncPrefs;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the news channels: the user's channels on top (DragAdapter grid; long press starts
 * editing and dragging, a tap in edit mode moves a channel down, a tap otherwise opens it) and the
 * other channels below (a tap adds one). On leaving, a changed list is stored through
 * NewsDataHelper, marked for the channel sync and posted as a NewsChannelChangedEvent.
 *
 * <p>Started by MxInfoFlowLayout with the ArrayList extras "news_channel_user" and
 * "news_channel_sys".
 */
public class ChannelEditActivity extends MxActivity {

    private static final String LOG_TAG = "ChannelEditActivity";

    /**
     * Keys of the two channel lists that the caller puts in the intent as parcelable ArrayLists of
     * ChannelItem.
     */
    public static final String EXTRA_USER_CHANNELS = "news_channel_user";
    public static final String EXTRA_SYS_CHANNELS = "news_channel_sys";

    /**
     * Key given to SyncPrefs.setModified once a change is stored for an account that is not online
     * anonymous.
     */
    private static final String PREF_CHANNEL_MODIFIED = "pref_news_channel_data_modified";

    private GridView mUserGrid;
    private GridView mOtherGrid;
    private DragAdapter mUserAdapter;
    private DragAdapter mOtherAdapter;
    private MxToolBar mToolBar;
    private FrameLayout mRootView;

    private boolean mEditMode = false;
    /** The channels were added, removed or moved. */
    private boolean mChanged = false;
    /** Another channel was chosen to be shown. */
    private boolean mSelectionChanged = false;
    /**
     * Set by the first saveIfChanged that passes its checks, so a back press followed by onDestroy
     * does not store twice.
     */
    private boolean mSaved = false;

    /** Position of the channel being dragged in the user grid, or -1. */
    private int mDragPosition = -1;
    private ImageView mDragView;
    /**
     * Where the lifted image started, relative to the root frame; finger moves are added to these.
     */
    private float mDragOffsetX;
    private float mDragOffsetY;
    /**
     * Finger position at the first move after a lift. It stays -1 until then, so the first move
     * records it and the image does not jump.
     */
    private float mDragStartX = -1;
    private float mDragStartY = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_edit_layout);

        List<ChannelItem> userChannels = null;
        List<ChannelItem> sysChannels = null;
        Intent intent = getIntent();
        if (intent != null) {
            userChannels = intent.getParcelableArrayListExtra(EXTRA_USER_CHANNELS);
            sysChannels = intent.getParcelableArrayListExtra(EXTRA_SYS_CHANNELS);
        }
        // Started without the lists, the editor reads the stored ones.
        if (userChannels == null) {
            // copyOf gives a new list (empty for null), so adding and removing here does not
            // reorder the helper's list; the ChannelItem objects themselves are shared.
            userChannels = copyOf(NewsDataHelper.getInstance().getUserChannelList());
        }
        if (sysChannels == null) {
            sysChannels = copyOf(NewsDataHelper.getInstance().getSysRecChannelList());
        }

        mRootView = (FrameLayout) findViewById(R.id.root_id);
        mToolBar = (MxToolBar) findViewById(R.id.toolbar);
        mToolBar.init();
        mToolBar.setTitle(R.string.news_channel_edit_title);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The right menu toggles edit mode; setEditMode switches its label between edit and
        // finish.
        mToolBar.getRightMenu().setVisibility(View.VISIBLE);
        mToolBar.getRightMenu().setText(R.string.news_channel_edit);
        mToolBar.getRightMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(!mEditMode);
            }
        });

        mUserGrid = (GridView) findViewById(R.id.user_channel_grid);
        mOtherGrid = (GridView) findViewById(R.id.other_channel_grid);
        mUserAdapter = new DragAdapter(this, userChannels);
        mOtherAdapter = new DragAdapter(this, sysChannels);
        mUserGrid.setAdapter(mUserAdapter);
        mOtherGrid.setAdapter(mOtherAdapter);

        mUserGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onUserChannelClick(position);
            }
        });
        mUserGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // For a fixed channel or an empty position this returns false, so the long press
                // is not consumed and nothing is lifted.
                ChannelItem item = mUserAdapter.getItem(position);
                if (item == null || item.isFixed) {
                    return false;
                }
                setEditMode(true);
                startDrag(view, position);
                return true;
            }
        });
        mUserGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches reach onDragTouch only while a cell is lifted; otherwise the grid
                // handles them as usual.
                return mDragPosition >= 0 && onDragTouch(event);
            }
        });
        mOtherGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on any other channel adds it, in edit mode or not.
                addChannel(position);
            }
        });
    }

    private static List<ChannelItem> copyOf(List<ChannelItem> list) {
        return list == null ? new ArrayList<ChannelItem>() : new ArrayList<ChannelItem>(list);
    }

    /**
     * Edit mode shows the remove icons on the user cells and renames the menu. It stays on after a
     * lift until the menu is tapped.
     */
    private void setEditMode(boolean editMode) {
        mEditMode = editMode;
        mUserAdapter.setNeedShowXIcon(editMode);
        mToolBar.getRightMenu().setText(editMode ? R.string.common_finish : R.string.news_channel_edit);
    }

    /**
     * In edit mode a tap moves a channel that is not fixed to the other channels; otherwise it
     * selects the channel and goes back to the news strip.
     */
    private void onUserChannelClick(int position) {
        ChannelItem item = mUserAdapter.getItem(position);
        if (item == null) {
            return;
        }
        if (mEditMode) {
            if (item.isFixed) {
                return;
            }
            // The item was read before removal so it can be handed to the other grid afterwards.
            mUserAdapter.setRemove(position);
            mUserAdapter.remove();
            // A removed channel is neither the user's nor the shown one.
            item.isUserSelected = false;
            item.isSelected = false;
            mOtherAdapter.addItem(item);
            mChanged = true;
            StatsReporter.report("news_remove_channel");
        } else {
            // Marks the tapped channel as shown, by name, in the current user list. It then leaves
            // through onBackPressed, which saves because mSelectionChanged is now set.
            ChannelManager.getInstance().setSelectedItem(mUserAdapter.getChannnelLst(), item.name);
            mSelectionChanged = true;
            onBackPressed();
        }
    }

    private void addChannel(int position) {
        ChannelItem item = mOtherAdapter.getItem(position);
        if (item == null) {
            return;
        }
        mOtherAdapter.setRemove(position);
        mOtherAdapter.remove();
        // An added channel joins the user grid unselected; saveIfChanged later keeps the selection
        // on a single user channel.
        item.isUserSelected = true;
        item.isSelected = false;
        mUserAdapter.addItem(item);
        mChanged = true;
        StatsReporter.report("news_add_channel_item");
    }

    /**
     * Lifts the cell: an image of it follows the finger over the grid while the cell itself is
     * left empty.
     */
    private void startDrag(View cell, int position) {
        mDragPosition = position;
        // Math.max(1, ...) keeps createBitmap from throwing on a cell that has not been measured,
        // since it rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, cell.getWidth()), Math.max(1, cell.getHeight()),
                Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        mDragView = new ImageView(this);
        mDragView.setImageBitmap(bitmap);
        mDragView.setAlpha(0.8f);
        int[] rootLocation = new int[2];
        int[] cellLocation = new int[2];
        mRootView.getLocationInWindow(rootLocation);
        cell.getLocationInWindow(cellLocation);
        // Both locations are in window coordinates, so their difference puts the image exactly
        // over the cell inside the root frame. For example, a cell at window x 240 in a root at x
        // 0 gives an offset of 240.
        mDragOffsetX = cellLocation[0] - rootLocation[0];
        mDragOffsetY = cellLocation[1] - rootLocation[1];
        mDragView.setTranslationX(mDragOffsetX);
        mDragView.setTranslationY(mDragOffsetY);
        mRootView.addView(mDragView, new FrameLayout.LayoutParams(cell.getWidth(), cell.getHeight()));
        // The real cell hides so that only the image shows where it was; stopDrag brings it back.
        cell.setVisibility(View.INVISIBLE);
        // Clears the start point so the next move records a fresh one.
        mDragStartX = -1;
    }

    /**
     * Moves the lifted image with the finger and swaps the channel with the one under the finger
     * (fixed channels keep their places); the finger going up puts the channel down.
     */
    private boolean onDragTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // The first move after a lift sets the start, and later moves shift the image by
                // the finger's distance from it. For example, offset 240, start x 100 and finger
                // at x 160 place the image at 300.
                if (mDragStartX < 0) {
                    mDragStartX = event.getX();
                    mDragStartY = event.getY();
                }
                if (mDragView != null) {
                    mDragView.setTranslationX(mDragOffsetX + event.getX() - mDragStartX);
                    mDragView.setTranslationY(mDragOffsetY + event.getY() - mDragStartY);
                }
                // The event comes from the grid's own touch listener, so getX and getY are already
                // grid coordinates, as pointToPosition needs.
                int target = mUserGrid.pointToPosition((int) event.getX(), (int) event.getY());
                if (target != AdapterView.INVALID_POSITION && target != mDragPosition) {
                    ChannelItem targetItem = mUserAdapter.getItem(target);
                    if (targetItem != null && !targetItem.isFixed) {
                        mUserAdapter.setShowDropItem(false);
                        // After the swap the lifted channel sits at the target, so mDragPosition
                        // follows it and the next swap starts from there.
                        mUserAdapter.exchange(mDragPosition, target);
                        mDragPosition = target;
                        mChanged = true;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return true;
            default:
                // Other actions are consumed too, so the grid starts no click or scroll of its own
                // while a cell is lifted.
                return true;
        }
    }

    private void stopDrag() {
        if (mDragView != null) {
            mRootView.removeView(mDragView);
            mDragView = null;
        }
        mDragPosition = -1;
        mUserAdapter.setShowDropItem(true);
        // The adapter inflates every cell anew, so the cell hidden while lifting comes back too.
        mUserAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Saving comes before finishing so that the setResult(RESULT_OK) inside saveIfChanged is
        // set in time to reach the caller.
        saveIfChanged();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closed some other way than back (not recreated for a configuration change).
        if (isFinishing()) {
            saveIfChanged();
        }
        super.onDestroy();
    }

    /**
     * Orders both lists as shown, keeps exactly one user channel selected and tells the news
     * strip. Changed lists are stored, and a logged-in user's change is marked for the channel
     * sync.
     */
    private void saveIfChanged() {
        // A list change counts if this screen moved channels or if either adapter reports through
        // isListChanged that its list changed.
        final boolean listChanged = mChanged || mUserAdapter.isListChanged() || mOtherAdapter.isListChanged();
        // Returns when the lists were already saved, or when neither the lists nor the selection
        // changed. A change of selection alone still fixes orders and posts the event, but stores
        // nothing.
        if (mSaved || !(listChanged || mSelectionChanged)) {
            return;
        }
        mSaved = true;
        final List<ChannelItem> userList = mUserAdapter.getChannnelLst();
        final List<ChannelItem> sysList = mOtherAdapter.getChannnelLst();
        ChannelItem selected = null;
        for (int i = 0; i < userList.size(); i++) {
            ChannelItem item = userList.get(i);
            // Order is the place in the grid: the first user channel gets 0, the second 1, and so
            // on; the other list starts again at 0.
            item.order = i;
            item.isUserSelected = true;
            // Only the first selected channel stays selected. If items 0 and 2 are both selected,
            // item 2 is cleared.
            if (item.isSelected) {
                if (selected == null) {
                    selected = item;
                } else {
                    item.isSelected = false;
                }
            }
        }
        // With none selected, the first channel becomes the shown one; an empty user list is left
        // without a selection.
        if (selected == null && userList.size() > 0) {
            userList.get(0).isSelected = true;
        }
        for (int i = 0; i < sysList.size(); i++) {
            ChannelItem item = sysList.get(i);
            item.order = i;
            item.isUserSelected = false;
            item.isSelected = false;
        }
        Logger.logDebug(LOG_TAG, "save channels, user=" + userList.size() + " other=" + sysList.size());

        if (listChanged) {
            // The lists are stored as one, user channels first. The list is copied before the task
            // runs, so the task works on its own list object.
            final List<ChannelItem> all = new ArrayList<ChannelItem>(userList);
            all.addAll(sysList);
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    boolean saved = NewsDataHelper.getInstance().saveChannelList(all);
                    Logger.logDebug(LOG_TAG, "channels saved: " + saved);
                    // Only a stored change for an account that is not online anonymous is marked,
                    // timestamped and synced at once.
                    if (saved && !AccountManager.getInstance().isOnlineAnonymous()) {
                        SyncPrefs.setModified(true, PREF_CHANNEL_MODIFIED);
                        NewsDataHelper.getInstance().setChannelModifiedTime(System.currentTimeMillis());
                        SyncManager.getInstance().syncNow(SyncManager.NEWS_CHANNEL_SYNC);
                    }
                }
            });
        }
        // Posted on every save, whether lists or only the selection changed, with copies of both
        // lists so receivers get their own list objects.
        MxBusProvider.getInstance().post(new NewsChannelChangedEvent(new ArrayList<ChannelItem>(userList),
                new ArrayList<ChannelItem>(sysList)));
        setResult(RESULT_OK);
    }
}
