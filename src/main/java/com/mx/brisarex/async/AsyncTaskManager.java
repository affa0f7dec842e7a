package com.mx.brisarex.async;

import android.os.Handler;
import android.os.Looper;

import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.concurrent.Executor;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Runs RxJava work: the OnSubscribe on a BackgroundExecutor worker thread, the Observer's
 * callbacks on the UI thread. An exception thrown by the OnSubscribe reaches onError.
 */
public final class AsyncTaskManager {

    private static AsyncTaskManager sInstance;

    private final Scheduler mBackground;
    private final Scheduler mMainThread;

    public static synchronized AsyncTaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncTaskManager();
        }
        return sInstance;
    }

    private AsyncTaskManager() {
        mBackground = Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                BackgroundExecutor.getInstance().execute(command);
            }
        });
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mMainThread = Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        });
    }

    /** Subscribes the observer to the work; the returned subscription stops the delivery. */
    public <T> Subscription execute(Observable.OnSubscribe<T> work, Observer<? super T> observer) {
        return Observable.create(work)
                .subscribeOn(mBackground)
                .observeOn(mMainThread)
                .subscribe(observer);
    }
}
