/*
 * Reads the declared activities, services and receivers from the package manager and drives each
 * through its lifecycle under Robolectric. Every failure is collected instead of stopping at the
 * first, so one run lists all components that throw.
 */
package com.mx.garralia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.mx.garralia.homepage.newsinfo.bean.DetailNewsItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every activity, service and receiver that the manifest declares starts without an exception; the share
 * targets get the shared text that their intent filter asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestComponentsTest {

    @Test
    public void everyDeclaredComponentStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://www.example.com/");
        List<String> shareTargets = new ArrayList<>();
        // Activities that answer a plain-text share; they get the share intent instead of the
        // article extra.
        for (ResolveInfo target : context.getPackageManager().queryIntentActivities(share, 0)) {
            shareTargets.add(target.activityInfo.name);
        }
        // the news list hands its detail screen the article, with its time in epoch milliseconds
        DetailNewsItem article = new DetailNewsItem("1");
        // A numeric string, so a screen that reads it as epoch milliseconds gets 0.
        article.time = "0";
        List<String> failed = new ArrayList<>();
        for (ActivityInfo activity : info.activities) {
            try {
                // every screen is started with extras, as the game screen's only caller gives them
                Intent intent = shareTargets.contains(activity.name) ? new Intent(share)
                        : new Intent().putExtra("news_detail_data", article);
                intent.setClassName(context, activity.name);
                // setup runs create, start and resume; pause, stop and destroy then run the
                // teardown too, so exceptions there are caught as well.
                Robolectric.buildActivity(Class.forName(activity.name).asSubclass(Activity.class), intent)
                        .setup().pause().stop().destroy();
                // Runs work the screen posted to the main looper while still inside the try, so
                // its exceptions are charged to this activity.
                Screens.idle();
            } catch (Throwable e) {
                failed.add(activity.name + ": " + e);
            }
        }
        for (ServiceInfo service : info.services) {
            try {
                // startCommand with flags 0 and start id 1, as for a first start.
                Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class))
                        .create().startCommand(0, 1).destroy();
            } catch (Throwable e) {
                failed.add(service.name + ": " + e);
            }
        }
        for (ActivityInfo receiver : info.receivers) {
            try {
                // Receivers are built directly and given an empty intent, so each one runs with no
                // action and no extras.
                Class.forName(receiver.name).asSubclass(BroadcastReceiver.class).newInstance()
                        .onReceive(context, new Intent());
                Screens.idle();
            } catch (Throwable e) {
                failed.add(receiver.name + ": " + e);
            }
        }
        // The message lists each failed name with its exception.
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
