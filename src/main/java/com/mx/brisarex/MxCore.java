/*
 * Sets up the library at startup. init starts the shared BackgroundExecutor and then sets isDebug
 * from the app's debuggable flag, which the debug helpers read. release stops the executor.
 */
package com.mx.brisarex;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

/**
 * 初始化类，这里初始化一些基础的操作，例如：
 * 
 * <p> 1. {@link MxCore#isDebug}可以用来标识DEBUG状态
 * */
public class MxCore {

    /**
     * Stays false until init runs, so debug-only code is off before then.
     */
    public static boolean isDebug = false;

    public static void init(Context context) {
        //初始化异步任务执行框架
        BackgroundExecutor.getInstance().start();
        
        isDebug = checkDebuggable(context);
        Logger.logVerbose("Core", "isDebug=" + isDebug);
    }

    private static boolean checkDebuggable(Context context) {
        boolean debuggable = false;

        // Any exception while reading the application info leaves debuggable false.
        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            debuggable = (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        catch (Exception e) {

        }
        return debuggable;
    }

    public static void release() {
        BackgroundExecutor.getInstance().stop();
    }

}
