/*
 * Forwards each overridden Instrumentation call to a wrapped instance, so a subclass can step into
 * the calls it overrides while the wrapped instance does the real work. Any Instrumentation method
 * not overridden here runs on the proxy's own fields, which were never set up by the system. So
 * the proxy acts like the replaced instance only in the calls it forwards.
 */
package com.elrozo.plugin.base;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * An Instrumentation that hands every call to the one it replaces in the ActivityThread. The
 * replaced instance keeps the thread, monitors and contexts that the system gave it, so subclasses
 * change only what they override and call super for the rest. Activity starts run through
 * Instrumentation's own code, which takes the caller's thread and token from its arguments.
 */
public class ProxyInstrumentation extends Instrumentation {

    /**
     * Protected so that subclasses can reach the wrapped instance directly, without their own
     * overrides. Every forwarding method dereferences it, so it must not be null.
     */
    protected final Instrumentation mBase;

    /**
     * The instance passed in should be the one the proxy replaces, since its thread, monitors and
     * contexts are the ones the forwarded calls rely on.
     */
    public ProxyInstrumentation(Instrumentation base) {
        this.mBase = base;
    }

    @Override
    public void onCreate(Bundle arguments) {
        mBase.onCreate(arguments);
    }

    @Override
    public Context getContext() {
        return mBase.getContext();
    }

    @Override
    public Context getTargetContext() {
        return mBase.getTargetContext();
    }

    /**
     * Both onCreate overloads are forwarded. Without the second, the persistable overload would
     * run Instrumentation's base code on this proxy, whose monitors are empty, instead of on
     * mBase.
     */
    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        mBase.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        mBase.callActivityOnCreate(activity, icicle, persistentState);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        mBase.callActivityOnStart(activity);
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        mBase.callActivityOnRestart(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        mBase.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        mBase.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        mBase.callActivityOnStop(activity);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        mBase.callActivityOnDestroy(activity);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        mBase.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        mBase.callActivityOnSaveInstanceState(activity, outState);
    }

    @Override
    public void callActivityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        mBase.callActivityOnRestoreInstanceState(activity, savedInstanceState);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        mBase.callApplicationOnCreate(app);
    }

    /**
     * The class is created by the wrapped instance with the caller's class loader unchanged. A
     * class that cl cannot find surfaces to the caller as ClassNotFoundException.
     */
    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return mBase.newActivity(cl, className, intent);
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return mBase.newApplication(cl, className, context);
    }

    /**
     * Passes back the wrapped instance's answer, so it decides whether the exception is swallowed
     * (true) or rethrown (false).
     */
    @Override
    public boolean onException(Object obj, Throwable e) {
        return mBase.onException(obj, e);
    }

    @Override
    public Activity startActivitySync(Intent intent) {
        return mBase.startActivitySync(intent);
    }

    @Override
    public void runOnMainSync(Runnable runner) {
        mBase.runOnMainSync(runner);
    }

    @Override
    public void waitForIdleSync() {
        mBase.waitForIdleSync();
    }

    /**
     * Results are reported through the wrapped instance, whose thread and watcher were set by the
     * system; the proxy's own were not.
     */
    @Override
    public void finish(int resultCode, Bundle results) {
        mBase.finish(resultCode, results);
    }
}
