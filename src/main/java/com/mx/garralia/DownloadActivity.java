/*
 * Shows the user's downloads in a RecyclerView backed by a Cursor from DownloadManager, and lets
 * the user open, pause, resume, redownload or remove them. onStart loads the cursor on
 * BackgroundExecutor and installs a fresh adapter on the UI thread. Item clicks copy the clicked
 * row's id and path into fields, and the removal confirmation later reads those fields. Each
 * removal deletes records and reloads the cursor in the background, then swaps the cursor into the
 * adapter and updates the empty view on the UI thread through onDataSetSizeChanged.
 */
package com.mx.garralia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.mx.garralia.core.MxActivity;
import com.mx.garralia.downloads.DownloadAdapter;
import com.mx.garralia.downloads.DownloadManager;
import com.mx.garralia.downloads.DownloadNetworkPolicy;
import com.mx.garralia.downloads.DownloadRecordRemover;
import com.mx.garralia.downloads.DownloadStatus;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CursorUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

public class DownloadActivity extends MxActivity implements View.OnClickListener, DownloadAdapter.DataSetSizeListener {
    private static final String LOGTAG = "DownloadActivity";
    /**
     * Sentinel stored in selectedDownloadId by the remove-all button. isRemoveAllSelected compares
     * against it, so a real row whose _id equals this value would be treated as remove-all.
     */
    private static final int DOWNLOAD_ID_SPECIAL_REMOVE_ALL = -8;

    private RecyclerView recyclerView;
    /**
     * Made visible when the list has zero rows. It is hidden again only through
     * onDataSetSizeChanged.
     */
    private View emptyView;
    private Dialog removalDialog;
    /**
     * Null until the first background load finishes, so onDestroy checks it. It is replaced with a
     * new adapter each time onStart reloads the list.
     */
    private DownloadAdapter adapter;

    /**
     * selectedDownloadId and selectedFilePath are set by the most recent item click. The removal
     * dialog reads them later, so it always describes the row clicked last; the background tasks
     * work on copies taken when removal is confirmed.
     */
    private int selectedDownloadId;
    private String selectedFilePath;
    private CheckBox removalCheckBox;

    MxToolBar toolBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_layout);
        emptyView = findViewById(R.id.emptyView);

        recyclerView = (RecyclerView) findViewById(R.id.downloadRecyclerView);
        SimpleItemAnimator defaultItemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Turns off change animations, so rows that are rebound in place redraw directly instead
        // of cross-fading.
        defaultItemAnimator.setSupportsChangeAnimations(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        initToolBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The list reloads every time the activity becomes visible, not only when it is created,
        // so records changed while the screen was hidden show up on return.
        applyWindowSettings();
    }


    @Override
    protected void onDestroy() {
        if (adapter != null) {
            // Hands the adapter a null cursor so it stops holding the list's cursor once the
            // activity is destroyed.
            adapter.swapCursor(null);
        }
        super.onDestroy();
    }

    private void applyWindowSettings() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The query runs off the main thread. All view work is posted back with
                // runOnUiThread.
                final Cursor cursor = DownloadManager.getInstance().loadCursor();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A null cursor leaves the current adapter and views as they are.
                        if (cursor != null) {
                            // An empty result only shows emptyView here and never hides it. Hiding
                            // is left to onDataSetSizeChanged.
                            if (cursor.getCount() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            final DownloadAdapter oldAdapter = adapter;
                            adapter = new DownloadAdapter(cursor);
                            adapter.setDataSetSizeListener(DownloadActivity.this);
                            adapter.setItemClickListener(itemClickListener);
                            recyclerView.setAdapter(adapter);
                            if (oldAdapter != null) {
                                // The old adapter's cursor is closed only after the new adapter is
                                // attached, so the RecyclerView never binds rows from a closed
                                // cursor.
                                CursorUtils.closeCursor(oldAdapter.getCursor());
                            }

                        }
                    }
                };
                runOnUiThread(runnable);
            }
        });
    }


    private void initToolBar() {
        toolBar = (MxToolBar) findViewById(R.id.tool_bar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolBar.setTitle(R.string.download_navigation_title);

    }

    /**
     * 重新下载，当是failed，或paused的时候重新开始下载，已完成时重新下载文件
     *
     * @param status 下载状态
     */
    private void redownload(int status) {
        // Does nothing when the network policy refuses or the status is none of failed, paused or
        // completed. It uses the id and path written by the click handler just before the call.
        if (DownloadNetworkPolicy.isNetworkAllowed(this)) {
            if (DownloadStatus.isFailed(status) || DownloadStatus.isPaused(status)) {
                DownloadManager.getInstance().startDownload(selectedDownloadId, true);
            } else if (DownloadStatus.isCompleted(status)) {
                DownloadManager.getInstance().restartDownload(selectedDownloadId, selectedFilePath);
            }
        }
    }


    /**
     * Dispatches on the id of the clicked view. Every row click moves the adapter's shared cursor
     * and overwrites selectedDownloadId and selectedFilePath, whichever button was pressed.
     */
    private DownloadAdapter.ItemClickListener itemClickListener = new DownloadAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View v, int itemId) {
            // The remove-all control has no cursor row, so it is handled before any cursor read.
            if (itemId == R.id.downloadRemovalAll) {
                selectedDownloadId = DOWNLOAD_ID_SPECIAL_REMOVE_ALL;
                showRemovalDialog();
            } else {
                // Converts the clicked row view to its layout position, then moves the adapter's
                // cursor there to read that record's columns.
                int position = recyclerView.getChildLayoutPosition(v);
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);

                String fileName = cursor.getString(cursor.getColumnIndex("title"));
                selectedDownloadId = cursor.getInt(cursor.getColumnIndex("_id"));
                int control = cursor.getInt(cursor.getColumnIndex("control"));
                selectedFilePath = cursor.getString(cursor.getColumnIndex("_data"));
                final int status = cursor.getInt(cursor.getColumnIndex("status"));

                if (itemId == R.id.removeDownloadView) {
                    Logger.logInfo(LOGTAG, "onRecyclerItemClick remove");
                    showRemovalDialog();
                } else if (itemId == R.id.downloadItem) {
                    // While rows are in selection mode, a tap only clears the selection and starts
                    // nothing.
                    if (adapter.isSelectionMode()) {
                        adapter.clearSelection();
                        return;
                    } else {
                        Logger.logInfo(LOGTAG, "onRecyclerItemClick pause or resume");
                        if (DownloadStatus.isCompleted(status)) {
                            // A status can count as completed and failed at the same time. Such a
                            // row only shows a toast. Otherwise the file must have a non-empty
                            // path and exist on disk before it is opened.
                            if (DownloadStatus.isFailed(status)) {
                                ToastManager.getInstance().makeToast(getString(R.string.download_item_failed), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (TextUtils.isEmpty(selectedFilePath) || !FileUtils.fileExists(selectedFilePath)) {
                                ToastManager.getInstance().makeToast(getString(R.string.download_item_file_not_found), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                boolean ret = BitmapUtils.openFile(DownloadActivity.this, selectedFilePath);
                                if (!ret) {
                                    ToastManager.getInstance().makeToast(getString(R.string.open_file_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (DownloadStatus.isWaiting(status) || DownloadStatus.canResume(status, control)) {
                            DownloadManager.getInstance().stopDownload(selectedDownloadId, true);
                        } else if (DownloadNetworkPolicy.isNetworkAllowed(DownloadActivity.this)) {
                            DownloadManager.getInstance().startDownload(selectedDownloadId, true);
                        }
                    }
                } else if (itemId == R.id.redownloadView) {
                    // The selection is cleared before the redownload, so the row leaves selection
                    // mode whether or not redownload acts.
                    adapter.clearSelection();
                    Logger.logInfo(LOGTAG, "onRecyclerItemClick redownload");
                    redownload(status);
                }
                Logger.logInfo(LOGTAG, "onRecyclerItemClick position=" + position + ";fileName=" + fileName);
            }
        }
    };


    /**
     * Each call loads a new cursor from DownloadManager. The removal tasks call it on background
     * threads, once before and once after deleting records.
     */
    public Cursor getCursor() {
        return DownloadManager.getInstance().loadCursor();
    }

    private void showRemovalDialog() {
        // A new dialog view is built on each call, so removalCheckBox always refers to the
        // checkbox of the most recently shown dialog.
        View view = View.inflate(this, R.layout.download_removal_confirm_dialog, null);
        view.findViewById(R.id.downloadRemovalConfirmCancel).setOnClickListener(this);
        view.findViewById(R.id.downloadRemovalConfirmConfirmed).setOnClickListener(this);
        removalCheckBox = (CheckBox) view.findViewById(R.id.downloadRemovalCheckbox);
        removalDialog = new MxAlertDialog.Builder(this)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, whether cancelled or confirmed, so the
                        // selection is cleared and the window alpha is reset to 1 in both cases.
                        adapter.clearSelection();
                        BitmapUtils.setWindowAlpha(getWindow(), 1f);
                    }
                })
                .setView(view)
                .setFlags(MxAlertDialog.FLAG_NO_PADDING | MxAlertDialog.FLAG_NO_MESSAGE | MxAlertDialog.FLAG_NO_TITLE | MxAlertDialog.FLAG_NO_BUTTONS)
                .setCancelable(true)
                .setButtonClickListener(this)
                .create();

        removalDialog.show();
    }

    private boolean isRemoveAllSelected() {
        return selectedDownloadId == DOWNLOAD_ID_SPECIAL_REMOVE_ALL;
    }

    private void removeAllDownloads() {
        // The checkbox is read on the UI thread before the background task starts.
        final boolean removeFiles = removalCheckBox.isChecked();

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // When files are to be deleted, a cursor over all records is loaded before
                // clearRecords, so the file paths are still readable after the records are gone.
                final Cursor deleteCursor = removeFiles ? getCursor() : null;
                DownloadManager.getInstance().clearRecords();

                final Cursor cursor = getCursor();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Swaps in the post-clear cursor and reports its size, so the empty view
                        // appears once no rows remain.
                        adapter.swapCursor(cursor);
                        onDataSetSizeChanged(adapter.getItemCount());
                        adapter.notifyDataSetChanged();
                    }
                });

                // Files are deleted after the UI update has been posted, so the list empties
                // without waiting for disk work.
                if (removeFiles) {
                    DownloadManager.getInstance().deleteFiles(deleteCursor);
                }

                CursorUtils.closeCursor(deleteCursor);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles the two buttons of the removal dialog. Both dismiss the dialog first, which also
        // runs the dismiss listener.
        int viewId = v.getId();
        if (viewId == R.id.downloadRemovalConfirmCancel) {
            removalDialog.dismiss();
        } else if (viewId == R.id.downloadRemovalConfirmConfirmed) {
            removalDialog.dismiss();
            // Runs before the remove-all branch, so in that case markRemoved receives the sentinel
            // id before markAllRemoved is called.
            DownloadRecordRemover.getInstance().markRemoved(selectedDownloadId);

            if (isRemoveAllSelected()) {
                DownloadRecordRemover.getInstance().markAllRemoved();
                removeAllDownloads();
            } else {
                final int downloadId = selectedDownloadId;
                final String filePath = selectedFilePath;
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The record is deleted and the cursor reloaded on the background thread.
                        // The cursor swap, empty-view update and toast follow on the UI thread.
                        DownloadManager.getInstance().deleteRecord(downloadId);
                        final Cursor cursor = getCursor();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.swapCursor(cursor);
                                onDataSetSizeChanged(adapter.getItemCount());
                                adapter.notifyDataSetChanged();
                                Toast.makeText(DownloadActivity.this, R.string.download_item_deleted, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });

                // The checkbox of the dialog just dismissed is read here. The file is deleted in a
                // separate task, submitted after the record task.
                if (removalCheckBox.isChecked()) {
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteFile(filePath);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called by the adapter as its DataSetSizeListener and directly after each removal. Visibility
     * is checked first so an unchanged state triggers no setVisibility call.
     */
    @Override
    public void onDataSetSizeChanged(int newSize) {
        Logger.logInfo(LOGTAG, "onDataSetSizeChanged size=" + newSize + ";empty visibility=" + emptyView.getVisibility());
        if (newSize == 0) {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
