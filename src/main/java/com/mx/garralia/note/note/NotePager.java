/*
 * Home page of the notes feature: a toolbar fragment whose body is a NoteHomeView, with taps
 * routed by the clicked view's tag. It registers on the bus in onCreate and unregisters in
 * onDestroy. In between, sync, favicon and skin events refresh the home view and the sync icon.
 * Integer tags open fixed pages, and Note tags open a folder page, the browser or the note. The
 * syncSucceeded flag, set from sync events, and the storage-limit check together decide which sync
 * image the right toolbar menu shows.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.event.FaviconEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.main.SearchBarAnimatable;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.db.NoteTrashDao;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteSyncIconHelper;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

/**
 * 收藏首页
 */

public class NotePager extends ToolbarBaseFragment implements SearchBarAnimatable {
    private static final String TAG = "NotePager";
    /**
     * Created in createBodyView; onResume, onHiddenChanged and the event handlers all call refresh
     * on it, so they rely on the body view having been built.
     */
    private NoteHomeView homeView = null;
    private View contentView = null;
    /**
     * Visible with the overflow text only while total space is over the limit; updateSyncIcon
     * hides it in every other case.
     */
    private TextView conflictLabel = null;
    /**
     * 因为Fragment 可见状态分两种，用户可见（调用setUserVisible(boolean
     * isVisibleToUser)方法）和不可见（调用add show hide等方法）,可见性由hidden标记
     */
    private boolean hidden = false;
    /**
     * Set only through setUserVisible; outside NoteActivity, onSyncEvent refreshes only when this
     * and isVisible are both true.
     */
    private boolean userVisible = false;
    /**
     * Starts true, so the success image shows before any sync result arrives; written by
     * onSyncEvent and read by updateSyncIcon and initToolbar.
     */
    private boolean syncSucceeded = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the subscriptions active for the
        // fragment's whole lifetime.
        MxBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MxBusProvider.getInstance().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createBodyView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.logInfo(TAG, "onCreateContendView");
        // Inflated with a null parent, so the root layout params of note_pager are not resolved
        // against container.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.note_pager, null);
        conflictLabel = (TextView) contentView.findViewById(R.id.note_conflict_label_tv);
        homeView = (NoteHomeView) contentView.findViewById(R.id.note_homeview_id);
        homeView.init();
        homeView.setItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag on the clicked view drives dispatch: an Integer picks a fixed page and a
                // Note opens that note. Views with no tag, or a tag of any other type, do nothing.
                Object tag = v.getTag();
                if (tag != null) {
                    if (tag instanceof Integer) {
                        int id = (Integer) tag;
                        // Integer 1 opens the all-notes page with an empty bundle, 2 favourites
                        // and 4 trash each with their parent_id, and 3 the recent page. For 3 the
                        // bundle is null on phones and carries open_fragment_type 128 on tablets.
                        if (id == 2) {
                            Bundle favoritesArgs = new Bundle();
                            favoritesArgs.putString("parent_id", NoteFolderHelper.FAVORITE_ID);
                            NoteManager.openPage(getActivity(), NoteActivity.PAGE_FAVORITES, favoritesArgs);
                        } else if (id == 3) {
                            Bundle bundle = null;
                            if (AppConfig.getInstance().isTablet()) {
                                bundle = new Bundle();
                                bundle.putInt("open_fragment_type", 128);
                            }
                            NoteManager.openPage(getActivity(), NoteActivity.PAGE_RECENT, bundle);
                        } else if (id == 4) {
                            Bundle trashArgs = new Bundle();
                            trashArgs.putString("parent_id", NoteFolderHelper.TRASH_ID);
                            NoteManager.openPage(getActivity(), NoteActivity.PAGE_TRASH, trashArgs);
                        } else if (id == 1) {
                            Bundle bundle = new Bundle();
                            NoteManager.openPage(getActivity(), NoteActivity.PAGE_ALL, bundle);
                        }

                    } else if (tag instanceof Note) {
                        Note n = Note.class.cast(tag);
                        // fileType 0 opens a folder page keyed by parent_id. fileType 1 goes to
                        // the browser for entryType 1 and to openNote otherwise. Other fileType
                        // values are ignored.
                        if (n.fileType == 0) {
                            Bundle bundleNote = new Bundle();
                            bundleNote.putString("parent_id", n.id);
                            NoteManager.openPage(getActivity(), NoteActivity.PAGE_FOLDER, bundleNote);
                        } else if (n.fileType == 1) {
                            if (n.entryType == 1) {
                                BrowserNavigator.startBrowser(n.url, getActivity());
                            } else {
                                NoteManager.openNote(getActivity(), n);
                            }
                        }
                    }
                }
            }

        });
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the first sync image, from syncSucceeded and the storage check.
        updateSyncIcon();
    }

    /**
     * Being over the storage limit takes priority: the label shows the overflow text and the
     * failed image is used whatever syncSucceeded says. Otherwise the label is hidden, and the
     * image shows success when the last sync succeeded or the account is anonymous online, and
     * failed in all other cases.
     */
    private void updateSyncIcon() {
        if (NoteUtils.isTotalSpaceOverLimit(getContext())) {
            conflictLabel.setVisibility(View.VISIBLE);
            String overflow = AppContext.getString(R.string.space_over_flow);

            conflictLabel.setText(overflow);
            getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
        } else {
            conflictLabel.setVisibility(View.GONE);
            if (syncSucceeded || AccountManager.getInstance().isOnlineAnonymous()) {
                getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
            } else {
                getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
            }
        }
    }

    @Override
    public void onToolbarReady(MxToolBar toolBar) {
        Logger.logDebug(TAG, "onMenuItemCreate");
        setTitle(getString(R.string.note_pager_title));
        // On tablets the navigation button finishes the activity; on phones it is hidden.
        if (AppConfig.getInstance().isTablet()) {
            getMxToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            setNavigationState(navInvisible);
        }
        //默认显示同步
        toolBar.addMenuItem(1, R.drawable.note_sync_success_img, 0);
        toolBar.addMenuItem(2, R.drawable.note_search_img_selector, 0);
        toolBar.addMenuItem(3, R.drawable.note_create_img_selector, 0);
    }

    @Override
    public void onToolbarItemClick(int id, View v) {
        switch (id) {
            case 1:
                if (!AccountManager.getInstance().isOnlineAnonymous()) {
                    // Return code 0 shows the success image and starts the spinning animation,
                    // which onSyncEvent stops later. Code -100 shows the no-network toast and the
                    // failed image. A null result or any other code changes nothing here.
                    SyncResult result = NoteSync.startSync(0L, true);
                    if (result != null && result.getRetCode() == 0) {
                        getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
                        NoteSyncIconHelper.getInstance().startAnimation(getMxToolbar().getRightMenu());

                    } else if (result != null && result.getRetCode() == -100) {
                        ToastManager.getInstance().show(R.string.note_sync_no_net);
                        getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
                    }
                } else {
                    //游客登录下点击同步
                    GeoPermissionDialogs.getInstance().showMessage(getActivity(), R.string.note_guest_sync_tip);
                }
                break;
            case 2:
                if (!AccountManager.getInstance().isOnlineAnonymous()) {
                    NoteManager.openSearch(getActivity());
                } else {
                    //游客登录下搜索
                    GeoPermissionDialogs.getInstance().showMessage(getActivity(), R.string.note_search_guest_tip);
                }
                break;
            case 3:
                // Unlike sync and search, creating a note is not blocked for anonymous online
                // accounts.
                NoteManager.createNote(getActivity());
                StatsReporter.report("note_new_create_in_home");
                break;
            default:
                break;
        }

    }

    @Override
    public void setUserVisible(boolean t) {
        // Only records the flag; nothing is refreshed here.
        userVisible = t;
    }

    @Override
    public void onResume() {
        Logger.logInfo(TAG, "NotePager : onResume");
        super.onResume();
        // Each resume refreshes the home view and runs cleanTrash on the current database.
        homeView.refresh();
        NoteTrashDao.cleanTrash(BrowserDatabase.getInstance().getCurrentDatabase());
    }

    @Override
    public void onHiddenChanged(boolean t) {
        super.onHiddenChanged(t);
        // The stored flag is read only by logging in onSyncEvent. Becoming shown repeats the
        // refresh and trash cleanup of onResume and also shows the import alert.
        hidden = t;
        if (!hidden) {
            homeView.refresh();
            NoteTrashDao.cleanTrash(BrowserDatabase.getInstance().getCurrentDatabase());
            ImportAlertController.getInstance().showImportAlert(getActivity());
        }
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    @Subscribe
    public void onSyncEvent(SyncEvent e) {
        Logger.logInfo(TAG, "onSyncEvent");
        if (e == null) {
            Logger.logInfo(TAG, "event == null");
            return;
        }
        Logger.logDebug(TAG, "SyncEvent:" + e.toString());
        // Only this sync id is handled. The toast and refresh happen when the foreground activity
        // is a NoteActivity, or else when this fragment is visible and userVisible. With no
        // foreground activity both are skipped, but the icon state below is still updated.
        if (e.getSyncId() == 8388632) {
            Activity curActivity = ForegroundActivityTracker.getInstance().getActivity();
            if (curActivity != null) {
                boolean shouldDoSync = false;
                if (curActivity instanceof NoteActivity) {
                    shouldDoSync = true;
                } else {
                    // Outside NoteActivity, a refresh happens only when this fragment is visible
                    // and flagged user-visible.
                    if (this.isVisible() && userVisible) {
                        shouldDoSync = true;
                    }
                    Logger.logInfo(TAG, "isVisible()" + isVisible() + " hidden:" + hidden);
                }

                Logger.logInfo(TAG, "SyncEvent:" + e.toString() + ",flag=" + shouldDoSync);
                if (shouldDoSync) {
                    ToastManager.getInstance().show(R.string.note_sync_finish);
                    homeView.refresh();
                }
            }
            //游客登录,同步成功
            if (e.getStatus() == SyncEvent.SYNC_SUCCESS || AccountManager.getInstance().isOnlineAnonymous()) {
                // Anonymous online accounts always count as success. updateSyncIcon then reads the
                // flag and can still replace the image with the failed one when storage is over
                // the limit.
                getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
                syncSucceeded = true;
            } else {
                getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
                syncSucceeded = false;
            }
            // Stops the animation started from toolbar item 1 before the final icon is applied.
            NoteSyncIconHelper.getInstance().stopAnimation();
            updateSyncIcon();
        }
    }

    @Subscribe
    public void FaviconEvent(FaviconEvent e) {
        // The refresh is wrapped in runOnUiThreadIfAdded rather than called directly on homeView.
        runOnUiThreadIfAdded(new Runnable() {
            @Override
            public void run() {
                homeView.refresh();
            }
        });
    }

    /**
     * Reapplies drawables after a skin change. It refreshes the home view and sets the right menu
     * from syncSucceeded alone, without the storage check that updateSyncIcon makes. The middle
     * and left menus get the search and create images, matching toolbar items 2 and 3.
     */
    private void initToolbar() {
        Logger.logInfo(TAG, "onSkinEvent");
        homeView.refresh();

        if (syncSucceeded) {
            getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
        } else {
            getMxToolbar().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
        }
        getMxToolbar().getMiddleMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_search_img_selector));
        getMxToolbar().getLeftMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_create_img_selector));
    }

    @Subscribe
    public void onSkinEvent(SkinEvent e) {
        // Null events are ignored.
        if (e != null) {
            initToolbar();
        }
    }

}
