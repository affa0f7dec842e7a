package com.elrozo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.elrozo.plugin.engine.Plugin;
import com.elrozo.plugin.engine.PluginFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Properties;

/**
 * The plug-in loader reads an APK (here the app's own resource APK, which has a binary manifest
 * and resources): its launcher activity comes from the manifest's intent filters, its resources
 * are read from the APK, and starting it starts that activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest {
    @Test
    public void loadsAnApkAndStartsItsMainActivity() throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        String apk = config.getProperty("android_resource_apk");
        Application app = RuntimeEnvironment.getApplication();
        Plugin plugin = PluginFactory.getInstance().loadPluginFromPath(app, apk);
        assertEquals("com.mx.garralia.account.view.AccountActivity", plugin.getMainActivity());
        Resources resources = plugin.getPluginResources();
        assertNotEquals(0, resources.getIdentifier("app_name", "string", plugin.getPackageName()));

        plugin.start();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(plugin.getMainActivity(), started.getComponent().getClassName());
        assertEquals(plugin.getPackageName(), started.getComponent().getPackageName());
    }
}
