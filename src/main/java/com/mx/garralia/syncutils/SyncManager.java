/*
 * Coordinates background sync of the registered data sets. scheduleSync posts a delayed attempt to
 * the BackgroundExecutor. tryStartSync then either starts a SyncTask or, when that syncer is busy,
 * queues its name. A queued name is polled every DELAY_TIME through a Timer and the handler until
 * it can run. SyncTask compares server and local versions, pulls, pushes or resyncs, and ends with
 * onSyncDone or rollback. Bus events resync everything when the network returns and, after an
 * account change, cancel runs that belong to another account. The waiting queue and timer are
 * touched under this object's monitor.
 */
package com.mx.garralia.syncutils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.space.CacheManager;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.homepage.newsinfo.bean.NewsChannelSyncer;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.syncutils.impl.AccountInfoSync;
import com.mx.garralia.syncutils.impl.PrivateInfoSync;
import com.mx.garralia.syncutils.impl.PwdMasterSync;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.brisarex.worker.MxAsyncTaskRequest;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SyncManager {

    public static final String AUTO_FILL_SYNCER = "auto_fill_syncer";
    public static final String PRIVATE_INFO_SYNCER = "private_info_syncer";
    public static final String ACCOUNT_INFO_SYNCER = "account_info_syncer";
    public static final String NOTE_SYNC = "note_sync";
    public static final String QUICK_DIAL_SYNC = "quickdial_sync";
    public static final String NEWS_CHANNEL_SYNC = "news_channel_sync";

    /**
     * Milliseconds before the first sync of each syncer scheduled by start.
     */
    public static final long DEFAULT_DELAY_TIME = 30 * 1000;

    public static final String TAG = "SyncManager";

    private static SyncManager instance;

    /**
     * Syncers whose SyncTask is in progress: each task adds its syncer when it begins and removes
     * it in finally. Iterating this synchronized list requires holding its lock, as
     * onAccountChanggeEvent does.
     */
    public List<AbstractSync> syncers;

    /**
     * Registry from name to syncer; getSyncer and findSyncer return null for names not in it.
     */
    private Map<String, AbstractSync> syncersByName;

    /**
     * Names whose sync was requested while that syncer was running; tryStartSync adds each name at
     * most once.
     */
    private List<String> waitingQueue;

    private Timer timer;

    /**
     * Milliseconds between checks of a queued syncer.
     */
    private static final int DELAY_TIME = 1000;

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    private SyncManager() {
        syncers = Collections.synchronizedList(new ArrayList<AbstractSync>());
        syncersByName = new HashMap<>();
        waitingQueue = new ArrayList<>();
        // Registering in the constructor means the @Subscribe methods receive network and account
        // events as soon as the singleton exists.
        MxBusProvider.getInstance().register(this);
    }

    public void registerDefaultSyncers() {
        registerSyncer(new PwdMasterSync(), AUTO_FILL_SYNCER);
        registerSyncer(new PrivateInfoSync(), PRIVATE_INFO_SYNCER);
        registerSyncer(new AccountInfoSync(), ACCOUNT_INFO_SYNCER);
        registerSyncer(new NoteSync(), NOTE_SYNC);
        registerSyncer(new QuickDialSync(), QUICK_DIAL_SYNC);
        registerSyncer(new NewsChannelSyncer(), NEWS_CHANNEL_SYNC);
    }

    /**
     * Registers the default syncers and schedules a first sync of each (the note syncer follows
     * its own auto-sync settings) after {@link #DEFAULT_DELAY_TIME}.
     */
    public void start() {
        // Calling start again leaves the registry unchanged, because registerSyncer ignores known
        // names, but it still schedules another round of syncs.
        registerDefaultSyncers();
        Logger.logInfo(TAG, "start");
        // Iterates over a copy of the names; NOTE_SYNC is skipped and waits for its own trigger.
        for (String name : new ArrayList<>(syncersByName.keySet())) {
            if (!NOTE_SYNC.equals(name)) {
                scheduleSync(name, DEFAULT_DELAY_TIME);
            }
        }
    }

    /**
     * Cancels the running syncs and drops the waiting ones. The syncers stay registered, so a
     * later scheduleSync/syncNow still works.
     */
    public synchronized void stop() {
        Logger.logInfo(TAG, "stop");
        for (AbstractSync syncer : new ArrayList<>(syncersByName.values())) {
            BackgroundExecutor.getInstance().cancel(syncer.getTaskType(), true);
        }
        waitingQueue.clear();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Processes SyncRetryTask messages. If the named syncer has finished and is still queued, it
     * is started and dequeued. If the syncer is still running, another check is scheduled after
     * DELAY_TIME. Polling for a name stops once it is no longer registered or no longer queued.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            String syncName = (String) msg.obj;
            Logger.logInfo(TAG, syncName + "waiting time is up and try to start the syncer in the waiting queue");
            synchronized (SyncManager.this) {
                AbstractSync syncerInQueue = getSyncer(syncName);
                if (syncerInQueue != null) {
                    if (!syncerInQueue.isRunning()) {
                        syncerInQueue.logMessage(syncName + " has end, start waiting syncer if exist");
                        if (waitingQueue.contains(syncName)) {
                            runSyncTask(syncerInQueue);
                            waitingQueue.remove(syncName);
                        }
                    } else {
                        syncerInQueue.logMessage(syncName + " still running, wait until it end");
                        // Created on demand because stop and unregisterAllSyncers cancel the timer
                        // and set it to null, and a cancelled Timer accepts no new tasks.
                        if (timer == null) {
                            timer = new Timer();
                        }
                        timer.schedule(new SyncRetryTask(syncName), DELAY_TIME);
                    }
                }
            }
        }

    };

    /**
     * Sets the modified flag of the syncer's table to the given value; an unregistered name throws
     * IllegalArgumentException.
     */
    public void setSyncEnabled(boolean enabled, String name) {
        AbstractSync syncer = getSyncer(name);
        if (syncer == null) {
            throw new IllegalArgumentException("sync:" + name + "has not registered yet");
        }
        SyncPrefs.setModified(enabled, syncer.tableName);
    }

    public AbstractSync findSyncer(String name) {
        return (syncersByName != null && syncersByName.containsKey(name)) ? syncersByName.get(name) : null;
    }

    /**
     * The first syncer registered under a name wins; a duplicate returns false and is not put on
     * the bus.
     */
    private boolean registerSyncer(AbstractSync syncer, String syncName) {
        boolean succeed = false;
        if (syncersByName != null && !syncersByName.containsKey(syncName)) {
            syncersByName.put(syncName, syncer);
            MxBusProvider.getInstance().register(syncer);
            succeed = true;
        }
        return succeed;
    }

    /**
     * After this, scheduleSync throws for every name until start or registerDefaultSyncers
     * registers syncers again.
     */
    public synchronized void unregisterAllSyncers() {
        Logger.logInfo(TAG, "unRegisterAllSyncers");
        if (syncersByName != null) {
            for (AbstractSync syncer : syncersByName.values()) {
                MxBusProvider.getInstance().unregister(syncer);
            }
            syncersByName.clear();
        }
        if (waitingQueue != null) {
            waitingQueue.clear();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Does nothing while the online user is anonymous. An unknown name throws immediately. A name
     * unregistered before the delay ends is ignored later by tryStartSync, which finds no syncer.
     */
    public void scheduleSync(final String syncName, long delay) {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            return;
        }
        if (findSyncer(syncName) == null) {
            throw new IllegalArgumentException("illegal argument syncName:" + syncName + " , you should register first");
        }
        BackgroundExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                tryStartSync(syncName);
            }
        }, delay);
    }

    public void syncNow(String syncName) {
        scheduleSync(syncName, 0);
    }

    /**
     * Synchronized so that checking isRunning and then queueing or starting cannot interleave with
     * the handler or with another request. Without a network the request is dropped rather than
     * queued.
     */
    private synchronized void tryStartSync(String syncName) {
        AbstractSync tmpSyncer = getSyncer(syncName);

        //如果网络不可用，直接返回
        if (!NetworkUtils.isNetworkAvailable()) {
            if (tmpSyncer != null) {
                tmpSyncer.logMessage("network is not available");
            }
            return;
        }

        if (tmpSyncer != null) {

            if (tmpSyncer.isRunning()) {
                // A name is queued only once, so repeated requests during a run collapse into one
                // follow-up run.
                if (!waitingQueue.contains(syncName)) {
                    tmpSyncer.logMessage("add " + syncName + " to waiting queue");
                    waitingQueue.add(syncName);
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(new SyncRetryTask(syncName), DELAY_TIME);
                }
            } else {
                runSyncTask(tmpSyncer);
            }
        }
    }

    public AbstractSync getSyncer(String syncName) {
        return (syncersByName != null && syncersByName.containsKey(syncName)) ? syncersByName.get(syncName) : null;
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent ev) {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            return;
        }
        String action = ev.getAction();
        if ("com.mx.action.network.enabled".equals(action)) {
            Logger.logInfo(TAG, "network recover, begin to sync all modules");
            // Loops over the live key set; syncNow only schedules work and does not change the map
            // during the loop. Notes are not synced here, and any queued note request is dropped.
            Set<String> keySet = syncersByName.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals(NOTE_SYNC)) {
                    synchronized (this) {
                        waitingQueue.remove(key);
                    }
                    continue;
                }
                syncNow(key);
            }
        }
    }

    /**
     * Runs on the Timer's thread and only forwards the name to the handler, where the queue is
     * processed under the monitor.
     */
    class SyncRetryTask extends TimerTask {
        private String syncName;

        public SyncRetryTask(String syncName) {
            this.syncName = syncName;
        }

        @Override
        public void run() {
            Message message = handler.obtainMessage();
            message.obj = syncName;
            handler.sendMessage(message);
        }
    }

    /**
     * startSync runs on the caller's thread before the task is submitted, so isRunning is already
     * true when tryStartSync releases the monitor, and a second request gets queued instead of
     * starting a parallel run. If startSync throws IllegalStateException, for example when the
     * database does not match the account, no task is submitted.
     */
    private void runSyncTask(AbstractSync syncInstance) {
        syncInstance.logMessage("innerStartSync");
        if (!syncInstance.isRunning()) {
            try {
                syncInstance.startSync();
                SyncTask syncJob = new SyncTask(null, null, syncInstance.getTaskType(),
                        syncInstance);
                BackgroundExecutor.getInstance().execute(syncJob);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                syncers.remove(syncInstance);
            }
        }
    }

    /**
     * One run of a syncer. pendingUpdate decides whether the version check is repeated;
     * serverAhead tells onSyncDone whether data was pulled.
     */
    class SyncTask extends MxAsyncTaskRequest {
        boolean pendingUpdate = false;
        boolean serverAhead = false;
        AbstractSync syncer;

        public SyncTask(Context context, Handler handler, int id, AbstractSync syncer_i) {
            super(handler, id);
            this.syncer = syncer_i;
        }

        /**
         * When a push fails and the server result is marked cancelled, pendingUpdate is set, so
         * doInBackground starts another round that reads the versions again.
         */
        private boolean pushLocalData() {
            boolean result = false;
            if (syncer.pushToServer()) {
                result = true;
            } else {
                if (syncer.getServerInfo() != null) {
                    pendingUpdate = syncer.getServerInfo().isCancelled();
                }
                result = false;
            }
            return result;
        }

        @DebugLog
        @Override
        protected void doInBackground() {
            boolean result = false;
            syncers.add(syncer);
            try {
                syncer.logMessage("begin doTaskInBackground");

                // Each round reads both versions. For local 5 and server 5, prepareUpload runs and
                // a push happens only if there are local changes. For local 3 and server 5, the
                // syncer pulls, then pushes any local changes. For local 7 and server 5,
                // resyncFromServer runs. The loop repeats only when pushLocalData set
                // pendingUpdate.
                while (true) {
                    if (syncer.isCancelled()) {
                        break;
                    }

                    pendingUpdate = false;
                    serverAhead = false;
                    int serVer = syncer.getServerVersion();
                    int locVer = syncer.getLocalVersion();
                    syncer.logMessage("locVer:" + locVer + " serVer:" + serVer);
                    // getServerVersion is expected to have set serverInfo; a failed version fetch
                    // ends the run as a failure.
                    if (syncer.getServerInfo().isFailure()) {
                        syncer.logMessage("getServerVersion failed: " + syncer.getServerInfo().toString());
                        result = false;
                        break;
                    }

                    syncer.setProgress(serVer);

                    // Cancellation is checked between steps only, so a step already started runs
                    // to its end.
                    if (syncer.isCancelled()) {
                        break;
                    }

                    if (locVer == serVer) {
                        syncer.prepareUpload();
                        if (syncer.isCancelled()) {
                            break;
                        }
                        if (syncer.hasLocalChanges()) {
                            if (syncer.isCancelled()) {
                                break;
                            }
                            result = pushLocalData();
                        } else {
                            syncer.logMessage("no need to sync");
                            result = true;
                        }
                    } else if (locVer < serVer)// server ahead
                    {
                        serverAhead = true;
                        if (syncer.isCancelled()) {
                            break;
                        }

                        if (syncer.pullFromServer()) {
                            if (syncer.isCancelled()) {
                                break;
                            }

                            if (syncer.hasLocalChanges()) {
                                if (syncer.isCancelled()) {
                                    break;
                                }

                                result = pushLocalData();
                            } else {
                                result = true;
                            }
                        } else {
                            result = false;
                        }
                    } else if (locVer > serVer)// local ahead
                    {
                        result = syncer.resyncFromServer();
                    }

                    if (!pendingUpdate) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                serverAhead = false;
                syncer.logMessage("sync exception " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            } finally {
                // stopSync comes first, so isRunning is false before the callbacks and the next
                // poll can start a queued request. On success, onSyncDone runs and the cache may
                // be refreshed. On failure, rollback runs and an ImportEvent is posted 200 ms
                // later on the UI thread.
                syncer.stopSync();
                if (result) {
                    syncer.onSyncDone(serverAhead);
                    if (syncer.shouldRefreshCache()) {
                        CacheManager.getInstance().refresh();
                    }
                    syncer.logMessage("sync success");
                } else {
                    syncer.logMessage("sync failed");
                    syncer.rollback();
                    BrowserNavigator.postDelayedToUiThread(new Runnable() {

                        @Override
                        public void run() {
                            postImportEvent(syncer);
                        }
                    }, 200);
                }
                syncers.remove(syncer);
            }
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
        }

        /**
         * Only sets the syncer's cancelled flag, which the loop in doInBackground checks between
         * steps; it returns true whether or not a run is active.
         */
        @Override
        public boolean tryCancel() {
            syncer.logMessage("tryCancel");
            syncer.setCancelled(true);
            return true;
        }
    }

    /**
     * Cancels and drops every running syncer whose account differs from the new uid, and all of
     * them when the uid is "anonymous". Holding the list's lock keeps the iteration and removal
     * consistent with other list calls. Queued requests are then cleared, so no run for the old
     * account starts later.
     */
    @Subscribe
    public void onAccountChanggeEvent(AccountChangeEvent event) {
        if (event != null) {
            String uid = event.mUid;
            synchronized (syncers) {
                for (ListIterator<AbstractSync> iterator = syncers.listIterator(); iterator.hasNext(); ) {
                    AbstractSync abstractSync = iterator.next();
                    if (abstractSync != null) {
                        if (!uid.equals(abstractSync.getAccountName()) || uid.equals("anonymous")) {
                            BackgroundExecutor.getInstance().cancel(abstractSync.getTaskType(), true);
                            iterator.remove();
                        }
                    }
                }
            }
            synchronized (this) {
                waitingQueue.clear();
            }
            Logger.logInfo(TAG, event.mUid + " dbName:" + event.mDbName);
        }
    }

    /**
     * Maps the password, note and quick-dial syncers to an import flag and posts an ImportEvent
     * for the current user; other syncers post nothing.
     */
    private void postImportEvent(AbstractSync syncer) {
        if (syncer != null) {
            String flag = null;
            if (syncer instanceof PwdMasterSync) {
                flag = "pwd_master";
            } else if (syncer instanceof NoteSync) {
                flag = "infobox";
            } else if (syncer instanceof QuickDialSync) {
                flag = "quickdial";
            }
            if (!TextUtils.isEmpty(flag)) {
                MxBusProvider
                        .getInstance()
                        .post(
                                new ImportEvent(AccountManager.getInstance().getUserId(), flag,
                                        0));
            }
        }
    }
}
