package com.mx.brisarex.worker;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one background executor of the app: a pool of worker threads for plain Runnables and for
 * {@link MxAsyncTaskRequest} tasks, a timer thread for delayed work, and posting to the UI thread.
 *
 * <p>{@link #start()} (called by MxCore.init) creates the threads and {@link #stop()} (MxCore.release)
 * ends them; work handed in before start, or after stop, starts the executor again.
 */
public final class BackgroundExecutor {

    private static final String LOG_TAG = "BackgroundExecutor";

    private static final int POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
    private static final long KEEP_ALIVE_SECONDS = 30L;

    private static BackgroundExecutor sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** MxAsyncTaskRequest tasks handed in and not finished, with their futures. */
    private final List<TaskEntry> mTasks = new ArrayList<TaskEntry>();

    private ThreadPoolExecutor mWorkers;
    private ScheduledExecutorService mTimer;

    public static synchronized BackgroundExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundExecutor();
        }
        return sInstance;
    }

    private BackgroundExecutor() {
    }

    /** Creates the worker pool and the timer thread, unless they are running. */
    public synchronized void start() {
        if (mWorkers == null || mWorkers.isShutdown()) {
            mWorkers = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("mx-worker"));
            mWorkers.allowCoreThreadTimeOut(true);
        }
        if (mTimer == null || mTimer.isShutdown()) {
            ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("mx-timer"));
            timer.setRemoveOnCancelPolicy(true);
            mTimer = timer;
        }
    }

    /**
     * Ends the threads: queued and delayed work is dropped, pending MxAsyncTaskRequest tasks are
     * asked to cancel, running work is interrupted.
     */
    public synchronized void stop() {
        synchronized (mTasks) {
            for (TaskEntry entry : mTasks) {
                entry.task.tryCancel();
            }
            mTasks.clear();
        }
        if (mTimer != null) {
            mTimer.shutdownNow();
            mTimer = null;
        }
        if (mWorkers != null) {
            mWorkers.shutdownNow();
            mWorkers = null;
        }
    }

    /**
     * Runs the task on a worker thread. An {@link MxAsyncTaskRequest} is kept until it ends, so
     * that {@link #cancel(int, boolean)} can reach it.
     */
    public void execute(Runnable task) {
        if (task == null) {
            return;
        }
        if (task instanceof MxAsyncTaskRequest) {
            executeRequest((MxAsyncTaskRequest) task);
            return;
        }
        try {
            workers().execute(task);
        } catch (RejectedExecutionException e) {
            Logger.logError(LOG_TAG, "task rejected: " + e);
        }
    }

    /** Runs the task on a worker thread after the delay (milliseconds). */
    public void executeDelayed(final Runnable task, long delayMillis) {
        if (task == null) {
            return;
        }
        try {
            timer().schedule(new Runnable() {
                @Override
                public void run() {
                    execute(task);
                }
            }, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Logger.logError(LOG_TAG, "delayed task rejected: " + e);
        }
    }

    /**
     * Runs background on a worker thread, then ui on the UI thread of the activity (see
     * {@link #runOnUiThread(Activity, Runnable)}). ui does not run when background throws.
     */
    public void execute(final Runnable background, final Activity activity, final Runnable ui) {
        execute(new Runnable() {
            @Override
            public void run() {
                background.run();
                if (ui != null) {
                    runOnUiThread(activity, ui);
                }
            }
        });
    }

    /**
     * Runs the runnable on the UI thread: through the activity when there is one (at once when
     * already on the UI thread), otherwise posted to the main looper.
     */
    public void runOnUiThread(Activity activity, Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * Cancels the MxAsyncTaskRequest tasks with the given id: each is asked through tryCancel,
     * and when it accepts, its queued run is dropped and, with mayInterruptIfRunning, a running
     * one is interrupted.
     */
    public void cancel(int taskId, boolean mayInterruptIfRunning) {
        List<TaskEntry> matches = new ArrayList<TaskEntry>();
        synchronized (mTasks) {
            for (TaskEntry entry : mTasks) {
                if (entry.task.getTaskId() == taskId) {
                    matches.add(entry);
                }
            }
        }
        for (TaskEntry entry : matches) {
            if (entry.task.tryCancel()) {
                Future<?> future = entry.future;
                if (future != null) {
                    future.cancel(mayInterruptIfRunning);
                }
                synchronized (mTasks) {
                    mTasks.remove(entry);
                }
            }
        }
    }

    private void executeRequest(final MxAsyncTaskRequest request) {
        final TaskEntry entry = new TaskEntry(request);
        synchronized (mTasks) {
            mTasks.add(entry);
        }
        try {
            entry.future = workers().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        request.run();
                    } finally {
                        synchronized (mTasks) {
                            mTasks.remove(entry);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Logger.logError(LOG_TAG, "task " + request.getTaskId() + " rejected: " + e);
            synchronized (mTasks) {
                mTasks.remove(entry);
            }
        }
    }

    private synchronized ThreadPoolExecutor workers() {
        if (mWorkers == null || mWorkers.isShutdown()) {
            start();
        }
        return mWorkers;
    }

    private synchronized ScheduledExecutorService timer() {
        if (mTimer == null || mTimer.isShutdown()) {
            start();
        }
        return mTimer;
    }

    private static final class TaskEntry {
        final MxAsyncTaskRequest task;
        volatile Future<?> future;

        TaskEntry(MxAsyncTaskRequest task) {
            this.task = task;
        }
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String mPrefix;
        private final AtomicInteger mCount = new AtomicInteger(1);

        NamedThreadFactory(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, mPrefix + "-" + mCount.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
