package com.mx.garralia.quickdial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragCellScrollView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.quickdial.core.QuickDialLockEvent;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.List;

/**
 * The overlay of an open quick-dial folder: its name (editable) and the grid of its items. The
 * items can be opened, reordered, deleted and dragged out like those of the workspace. While it is
 * open the pager does not page.
 */
public class MxQuickDialDragFolder extends FrameLayout implements View.OnClickListener {

    private static final String LOG_TAG = "MxQuickDialDragFolder";
    private static final long ANIM_DURATION = 200;

    private View contentPanel;
    private EditText nameEdit;
    private DragCellScrollView folderScroll;
    private DragCellLayout folderCellLayout;
    private DragLayerLayout dragLayerLayout;
    private MxQuickDialDragLayer quickDialLayer;
    /** The folder tile of the workspace this overlay shows. */
    private View folderView;
    private boolean showing = false;
    private boolean closing = false;
    private final Rect hitRect = new Rect();

    public MxQuickDialDragFolder(Context context) {
        super(context);
    }

    public MxQuickDialDragFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentPanel = findViewById(R.id.qd_folder_content);
        nameEdit = (EditText) findViewById(R.id.qd_folder_name);
        folderScroll = (DragCellScrollView) findViewById(R.id.qd_folder_scrollview);
        folderCellLayout = (DragCellLayout) findViewById(R.id.qd_folder_cell);
        folderCellLayout.setFolderSource(true);
        folderScroll.setExpand(false);
        // A tap outside the panel closes the folder.
        setOnClickListener(this);
        contentPanel.setOnClickListener(this);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveFolderName(folderView);
                    return true;
                }
                return false;
            }
        });
    }

    /** The drag layout of the page; long presses on the folder's items start drags there. */
    public void setDragLayer(DragLayerLayout layer) {
        dragLayerLayout = layer;
    }

    public void setQuickDialLayer(MxQuickDialDragLayer layer) {
        quickDialLayer = layer;
        folderCellLayout.setDragLayer(layer);
    }

    public void setFolderView(View view) {
        folderView = view;
    }

    public DragCellLayout getFolderCellLayout() {
        return folderCellLayout;
    }

    public EditText getFolderNameEdit() {
        return nameEdit;
    }

    public boolean getIsFolderLayoutDisplay() {
        return showing;
    }

    /** True when no folder is up or the open one is already closing. */
    public boolean isClosable() {
        return !showing || closing;
    }

    /** Neither open nor closing. */
    public boolean isIdle() {
        return !showing && !closing && getVisibility() != View.VISIBLE;
    }

    public boolean isEditingName() {
        return nameEdit.hasFocus();
    }

    public boolean isAtTop() {
        return folderScroll.getScrollY() <= 0;
    }

    /** Whether the point (in this overlay's coordinates) lies on the folder panel. */
    public boolean containsPoint(int x, int y) {
        contentPanel.getHitRect(hitRect);
        return hitRect.contains(x - getLeft(), y - getTop());
    }

    /**
     * Shows the folder of the tile: its name and its items, read off the UI thread.
     */
    public void openFolder(View view, boolean animate) {
        if (!(view.getTag() instanceof QuickDialItem)) {
            return;
        }
        final QuickDialItem folder = (QuickDialItem) view.getTag();
        folderView = view;
        showing = true;
        closing = false;
        nameEdit.setText(folder.title);
        nameEdit.clearFocus();
        folderCellLayout.removeAllViews();
        folderCellLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
        setVisibility(View.VISIBLE);
        animate().cancel();
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(ANIM_DURATION).setListener(null).start();
        } else {
            setAlpha(1f);
        }
        MxBusProvider.getInstance().post(new QuickDialLockEvent(true));
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<QuickDialItem> items = QuickDialManager.getInstance().loadChildren(folder.id, 0);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (showing && folderView != null && folderView.getTag() == folder) {
                            bindItems(items);
                        }
                    }
                });
            }
        });
        Logger.logDebug(LOG_TAG, "open folder " + folder.title);
    }

    private void bindItems(List<QuickDialItem> items) {
        int columns = Math.min(QuickDialConfig.getInstance().getColumnCount(),
                QuickDialConfig.getInstance().getMaxColumns(true));
        folderCellLayout.setGridSize(QuickDialConfig.getInstance().computeRows(items.size(), true), columns);
        for (int i = 0; i < items.size(); i++) {
            View itemView = QuickDialManager.getInstance().createItemView(quickDialLayer,
                    R.layout.qd_dial_item, folderCellLayout, items.get(i));
            if (dragLayerLayout != null) {
                itemView.setOnLongClickListener(dragLayerLayout);
            }
            int[] cell = folderCellLayout.getCellPosition(i);
            folderCellLayout.addItemView(itemView, cell[0], cell[1], 1, 1, false);
        }
    }

    /**
     * Closes the folder, saving a changed name first; the workspace redraws the folder tile.
     */
    public void closeFolder(boolean animate) {
        if (!showing || closing) {
            return;
        }
        if (isEditingName()) {
            saveFolderName(folderView);
        }
        final View closedFolder = folderView;
        closing = true;
        animate().cancel();
        if (animate) {
            animate().alpha(0f).setDuration(ANIM_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animate().setListener(null);
                    finishClose(closedFolder);
                }
            }).start();
        } else {
            finishClose(closedFolder);
        }
    }

    private void finishClose(View closedFolder) {
        setAlpha(0f);
        setVisibility(View.GONE);
        showing = false;
        closing = false;
        // The cells stay until the next open: one of them may be on its way out of the folder.
        MxBusProvider.getInstance().post(new QuickDialLockEvent(false));
        if (closedFolder instanceof MxQuickItemView && closedFolder.getParent() != null) {
            ((MxQuickItemView) closedFolder).requestFolderUiUpdate();
        }
    }

    /** Closes at once. */
    public void dismiss() {
        closeFolder(false);
    }

    /** Locking (the home key) closes an open folder. */
    public void setLocked(boolean locked) {
        if (locked) {
            closeFolder(true);
        }
    }

    /** Back closes an open folder. */
    public boolean handleBackPress() {
        if (showing) {
            closeFolder(true);
            return true;
        }
        return false;
    }

    public void onPause() {
        if (showing) {
            dismiss();
        }
    }

    /**
     * Stores the edited name of the folder and shows it on the tile; an empty name is not taken.
     */
    public void saveFolderName(View folder) {
        String name = nameEdit.getText().toString().trim();
        nameEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
        if (folder == null || !(folder.getTag() instanceof QuickDialItem) || TextUtils.isEmpty(name)) {
            return;
        }
        final QuickDialItem item = (QuickDialItem) folder.getTag();
        if (name.equals(item.title)) {
            return;
        }
        item.title = name;
        if (folder instanceof MxQuickItemView) {
            ((MxQuickItemView) folder).setText(name);
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                QuickDialDbUtils.updateTitle(item.id, item.title);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == this) {
            closeFolder(true);
        } else if (v == contentPanel && isEditingName()) {
            saveFolderName(folderView);
        }
    }
}
