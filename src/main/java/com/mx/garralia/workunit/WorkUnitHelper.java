/*
 * Runs work-unit tasks on the shared BackgroundExecutor2 and posts their outcome back through one
 * Handler bound to the main Looper. Because of this, each callback's onSuccess and onFail run on
 * the UI thread.
 */
package com.mx.garralia.workunit;

import android.os.Handler;
import android.os.Looper;

import com.mx.brisarex.worker.BackgroundExecutor2;

/**
 * 异步任务处理帮助类，任务的后台处理统一由{@link BackgroundExecutor2}管理
 */
public class WorkUnitHelper implements WorkUnitExecutor {

    /**
     * Built with the main Looper, so this helper can be created on any thread and still delivers
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 可能一些任务需要在子线程中进行
     *
     * @param runnable 工作任务
     */
    @Override
    public void runInBackground(Runnable runnable) {
        BackgroundExecutor2.getInstance().execute(runnable);
    }

    /**
     * 任务处理成功，需要数据传递给调用者
     *
     * @param result 计算结果
     * @param callback 回调接口
     * */
    @Override
    public <R extends MxWorkUnit.ResponseValue> void deliverResult(final R result,
            final MxWorkUnit.AppWorkUnitCallback<R> callback) {

        // Posting queues the callback even when already on the main thread, so it runs after the
        // current message finishes rather than inside this call.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * 任务处理失败
     *
     * @param callback 回调接口
     * */
    @Override
    public <R extends MxWorkUnit.ResponseValue> void deliverFailure(
            final MxWorkUnit.AppWorkUnitCallback<R> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail();
            }
        });
    }
}
