/*
 * Wraps the process's Instrumentation and installs itself into ActivityThread, so activity and
 * application lifecycle calls pass through it. On create and resume it looks up which plugin owns
 * the activity. It records that plugin as the current running plugin in PluginManager, or clears
 * it for host activities. For plugin activities it also replaces the context base with a
 * BaseContext bound to the plugin. It tracks currentActivity, which PluginImpl.stop reads through
 * getInstance, and lastActivity. callApplicationOnCreate binds a new Application to whatever
 * plugin PluginManager reports as running.
 */
package com.elrozo.plugin.requisite;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.elrozo.plugin.base.BaseContext;
import com.elrozo.plugin.base.ProxyInstrumentation;
import com.elrozo.plugin.core.ObjectFactory;
import com.elrozo.plugin.delegate.PluginDelegateManager;
import com.elrozo.plugin.engine.Plugin;
import com.elrozo.plugin.loader.PluginClassLoader;
import com.elrozo.plugin.reflect.Reflect;

import java.lang.reflect.Field;

public class PluginInstrumentation extends ProxyInstrumentation {

    /**
     * Single shared instance created by pushToSystem; getInstance returns null until that has run.
     */
    private static PluginInstrumentation DEF_PI;

    private Activity currentActivity;
    private Activity lastActivity;

    public PluginInstrumentation(Instrumentation base) {
        super(base);
    }

    /**
     * The instance wraps ActivityThread's existing Instrumentation and is created once under the
     * class lock. inject runs on every call, so repeated calls reinstall the same instance.
     */
    public static void pushToSystem() {
        synchronized (PluginInstrumentation.class) {
            if (DEF_PI == null) {
                DEF_PI = new PluginInstrumentation(
                        ProxyActivityThread.currentActivityThread()
                                .getInstrumentation());
            }
        }
        DEF_PI.inject();
    }

    public static PluginInstrumentation getInstance() {
        return DEF_PI;
    }

    public void inject() {
        ProxyActivityThread.currentActivityThread().setInstrumentation(this);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // The current plugin and the plugin base context are set before super, so the activity's
        // own onCreate already sees them.
        Plugin appWrapper = ObjectFactory.lookUp(activity);
        if (appWrapper != null) {
            PluginManager.getInstance().setCurrentRunningPlugin(
                    (PluginImpl) appWrapper);
            attachBaseContext(activity, appWrapper);
        } else {
            PluginManager.getInstance().setCurrentRunningPlugin(null);
        }
        this.currentActivity = activity;
        super.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle,
                                     PersistableBundle persistentState) {
        Plugin appWrapper = ObjectFactory.lookUp(activity);
        if (appWrapper != null) {
            attachBaseContext(activity, appWrapper);
            PluginManager.getInstance().setCurrentRunningPlugin(
                    (PluginImpl) appWrapper);
        } else {
            PluginManager.getInstance().setCurrentRunningPlugin(null);
        }
        this.currentActivity = activity;
        super.callActivityOnCreate(activity, icicle, persistentState);
    }

    /**
     * Writes a BaseContext wrapping the original base into ContextWrapper's mBase, then into
     * ContextThemeWrapper's. getDeclaredField throws rather than returning null when a field is
     * absent, so a missing second field ends the method in the catch after the first write has
     * taken effect.
     */
    private void attachBaseContext(ContextWrapper who, Plugin appWrapper) {
        if (who != null) {
            Context base = who.getBaseContext();
            try {
                Field mBase = ContextWrapper.class.getDeclaredField("mBase");
                if (mBase != null) {
                    mBase.setAccessible(true);
                    mBase.set(who, new BaseContext(base, appWrapper));
                }
                mBase = ContextThemeWrapper.class.getDeclaredField("mBase");
                if (mBase != null) {
                    mBase.setAccessible(true);
                    mBase.set(who, new BaseContext(base, appWrapper));
                }
            } catch (Exception e) {
            }

        }
    }

    @Override
    public boolean onException(Object obj, Throwable e) {
        // Returning true tells the framework the exception was handled and lets it carry on.
        e.printStackTrace();
        return true;
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        Plugin appWrapper = ObjectFactory.lookUp(activity);
        if (appWrapper != null) {
            PluginManager.getInstance().setCurrentRunningPlugin(
                    (PluginImpl) appWrapper);
            // Plugin activities are also reported to PluginDelegateManager on resume.
            PluginDelegateManager.getInstance().onActivityResumed(activity);
        } else {
            PluginManager.getInstance().setCurrentRunningPlugin(null);
        }
        this.currentActivity = activity;
        // lastActivity is read by newActivity when a singleTop plugin activity is created.
        this.lastActivity = activity;
        super.callActivityOnResume(activity);
    }


    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException {
        Log.e("TTTTTT", "enter newActivity");
        // The owning plugin is found through the class loader that loads the activity. Creation
        // itself always goes to the wrapped Instrumentation.
        if (cl instanceof PluginClassLoader) {
            Plugin pi = ((PluginClassLoader) cl).getPlugin();
            ActivityInfo info = pi.getActivity(className);
            int launchMode = info.launchMode;
            // For a singleTop plugin activity, the last resumed activity having the same class
            // name is only logged; a new instance is always returned.
            if (ActivityInfo.LAUNCH_SINGLE_TOP == launchMode) {
                Log.e("TTTTTT", "newActivity 1111");
                if (lastActivity != null && lastActivity.getClass().getName().equals(className)) {
                    Log.e("TTTTTT", "newActivity 1112");
                }
            }
        }

        return super.newActivity(cl, className, intent);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        super.callActivityOnPause(activity);
        // A paused activity stays current unless it is finishing, so a background activity can
        // still be finished by PluginImpl.stop.
        if (activity == currentActivity && activity.isFinishing()) {
            currentActivity = null;
        }
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        super.callActivityOnStop(activity);
        // hide custom notifications in onStop
        if (NotificationProxy.tn != null) {
            // On every activity stop, host or plugin, each recorded tn object's hide is called
            // reflectively. The list is cleared while its lock is held.
            synchronized (NotificationProxy.tn) {
                for (Object tn : NotificationProxy.tn) {
                    Reflect.on(tn).call("hide");
                }
                NotificationProxy.tn.clear();
            }
        }

    }

    @Override
    public void callApplicationOnCreate(Application app) {
        PluginImpl currentRunning = PluginManager.getInstance()
                .getCurrentRunningPlugin();
        // The plugin is bound before app.onCreate runs, so providers and receivers are installed
        // before the Application's own code.
        if (currentRunning != null) {
            attachBaseContext(app, currentRunning);
            currentRunning.onApplicationCreate(app);
        }
        try {
            app.onCreate();
        } catch (Throwable e) {
            throw e;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Activity getLastActivity() {
        return lastActivity;
    }

}
