package com.mx.brisarex.worker;

import android.os.Handler;
import android.os.Message;

import com.mx.brisarex.utils.Logger;

/**
 * A background task run by {@link BackgroundExecutor}. Subclasses do their work in
 * {@link #doInBackground()} and may store a result with {@link #setResult(Object)}.
 *
 * <p>When the work is over, {@link #onPostExecute()} sends one message to the handler given at
 * construction (none when it is null): {@code what} = the task id, {@code arg1} = 1 when
 * doInBackground returned normally and 0 when it threw, {@code obj} = the result. A task that was
 * cancelled before or while it ran sends nothing.
 */
public abstract class MxAsyncTaskRequest implements Runnable {

    private static final String LOG_TAG = "MxAsyncTaskRequest";

    private final Handler mHandler;
    private final int mTaskId;
    private volatile Object mResult;
    private volatile boolean mCancelled;
    private volatile boolean mSucceeded;

    public MxAsyncTaskRequest(Handler handler, int taskId) {
        mHandler = handler;
        mTaskId = taskId;
    }

    /** Id (task type) given at construction; {@link BackgroundExecutor#cancel} matches on it. */
    public int getTaskId() {
        return mTaskId;
    }

    /** The work of the task, on an executor thread. */
    protected abstract void doInBackground();

    /** Stores the value delivered to the handler as {@code msg.obj}. */
    protected void setResult(Object result) {
        mResult = result;
    }

    /** Sends the finish message to the handler, if there is one. Runs on the executor thread. */
    protected void onPostExecute() {
        if (mHandler == null) {
            return;
        }
        Message message = mHandler.obtainMessage(mTaskId, mSucceeded ? 1 : 0, 0, mResult);
        mHandler.sendMessage(message);
    }

    /**
     * Asks the task to stop. The base marks it cancelled, so it does not start if still queued and
     * sends no finish message; subclasses that can stop their running work override this. Returns
     * whether the task accepted the request.
     */
    public boolean tryCancel() {
        mCancelled = true;
        return true;
    }

    @Override
    public final void run() {
        if (mCancelled) {
            return;
        }
        try {
            doInBackground();
            mSucceeded = true;
        } catch (RuntimeException e) {
            Logger.logError(LOG_TAG, "task " + mTaskId + " failed: " + e);
        }
        if (!mCancelled) {
            onPostExecute();
        }
    }
}
