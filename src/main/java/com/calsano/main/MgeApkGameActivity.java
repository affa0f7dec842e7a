/*
 * Runs a game APK as a plugin inside its own activity. startApkGame packs the path, package name
 * and the caller's extras into the intent. The first onResume optimizes the dex, loads and starts
 * the plugin, and posts a play event built from those extras. mLaunched, saved across recreation,
 * keeps the load from running twice. PluginDelegateCallbackApk, which InitActivity also uses,
 * removes the delegate observer and finishes its activity once the plugin reports load completion.
 */
package com.calsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrozo.plugin.delegate.ActivityManagerDelegate;
import com.elrozo.plugin.delegate.PluginDelegateCallback;
import com.elrozo.plugin.delegate.PluginDelegateManager;
import com.elrozo.plugin.engine.Plugin;
import com.elrozo.plugin.engine.PluginFactory;
import com.elrozo.plugin.engine.config.PluginPathConfigure;
import com.elrozo.plugin.framework.DexOptAsync;
import com.calsano.utils.Log;
import com.calsano.utils.UEIP;
import com.calsano.utils.UEIPInfo;

import java.util.Observer;

import org.json.JSONException;

/**
 * 游戏中心
 * 启动游戏
 */
public class MgeApkGameActivity extends Activity {

    public static final String APK_PATH_EXTRA = "apk_path";
    public static final String PACKAGE_NAME_EXTRA = "package_name";

    private static final String TAG = "-----MgeApkGameActivity";

    private static final String LAUNCHED_STATE = "launched";

    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a recreated activity does not load
     * the plugin again.
     */
    private boolean mLaunched = false;

    /**
     * 启动Apk类型游戏
     */
    public static void startApkGame(Context context, String path, String packageName, Bundle bundle) {
        Intent intent = new Intent(context, MgeApkGameActivity.class);
        intent.putExtra(APK_PATH_EXTRA, path);
        intent.putExtra(PACKAGE_NAME_EXTRA, packageName);
        // Added after the two path extras, so a bundle with the same keys replaces them.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mLaunched = savedInstanceState.getBoolean(LAUNCHED_STATE, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LAUNCHED_STATE, mLaunched);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLaunched) {
            return;
        }
        mLaunched = true;
        Intent intent = getIntent();
        final String apkPath = intent.getStringExtra(APK_PATH_EXTRA);
        final String packageName = intent.getStringExtra(PACKAGE_NAME_EXTRA);
        final Bundle bundle = intent.getExtras();

        // The package name picks the dex output directory. A failed load is only logged, and the
        // activity stays open.
        DexOptAsync.OptDex(apkPath, PluginPathConfigure.DEFAULT.getDexOptDir(packageName),
                new DexOptAsync.DexOptCallback() {
            @Override
            public void onStart(String apkPath) {
                Log.d(TAG, "OptDex start: " + packageName + " " + apkPath);
            }

            @Override
            public void onLoadSuccess(String apkPath) {
                Plugin plugin = PluginFactory.getInstance().loadPluginFromPath(MgeApkGameActivity.this, apkPath);
                plugin.start();

                PluginDelegateCallbackApk callback = new PluginDelegateCallbackApk(MgeApkGameActivity.this);
                ActivityManagerDelegate pluginActivityManager = new ActivityManagerDelegate(plugin, callback);
                PluginDelegateManager.getInstance().addObserver(pluginActivityManager);
                callback.recordObserver(pluginActivityManager);

                Log.d(TAG, "OptDex success: " + packageName);
            }

            @Override
            public void onLoadFailed(String apkPath) {
                Log.d(TAG,"OptDex failed: " + packageName);
            }
        });

        // Built from the same extra keys that InitActivity reads for game center launches.
        final UEIPInfo uei = new UEIPInfo(bundle.getString("uid"), bundle.getString("l"), bundle.getString("sv"), bundle.getString("pn"),
                bundle.getString("d"), bundle.getString("appversion"), bundle.getString("pt"), bundle.getString("dr"),
                bundle.getString("m"), bundle.getString("n"), bundle.getString("o"), bundle.getString("p"), bundle.getString("dt"));

        try {
            UEIP.postUEIP(uei.toJson());
        } catch (JSONException e) {
            //ignore
        }
    }

    /**
     * recordObserver stores the registered delegate, so onPluginLoadCompleted can remove that same
     * observer from PluginDelegateManager before finishing the activity. Both callers record it
     * right after addObserver.
     */
    static final class PluginDelegateCallbackApk implements PluginDelegateCallback {

        private Activity mActivity;
        private Observer observer = null;

        public PluginDelegateCallbackApk(Activity activity) {
            mActivity = activity;
        }

        public void recordObserver(Observer o) {
            observer = o;
        }

        @Override
        public void onPluginLoadCompleted() {
            PluginDelegateManager.getInstance().deleteObserver(observer);
            mActivity.finish();
        }
    }
}
