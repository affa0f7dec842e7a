/*
 * Drives the app's game launch end to end under Robolectric, using the stub game server, the
 * shadow download manager and the FilePathProvider test provider. The first two tests share
 * downloadAndComplete, which goes through the browser, the link, the launcher and the download
 * completion in turn and then reads back the stored version. The game-centre test builds the
 * launcher straight from an extras Bundle instead. Between steps, state passes through shared
 * singletons and stored values: GameDownloadManager's download ids, MgeProperties keys and
 * FilePathProvider's static path.
 */
package com.calsano.main;

import static com.mx.garralia.Screens.idle;
import static com.mx.garralia.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.calsano.download.FileDownloader;
import com.calsano.download.GameDownloadManager;
import com.calsano.utils.FileUtil;
import com.mx.garralia.FilePathProvider;
import com.mx.garralia.MxBrowserActivity;
import com.mx.stubserver.GameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * An mge:// link on a page opens InitActivity, which fetches the game's details from the game
 * server, downloads its APK, and keeps the game's version only when the file's size and MD5 match,
 * while a link without the game's details closes it; a launch from the game centre downloads the
 * APK that its details name, and does not start again when it comes back from the background.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLinkTest {
    /**
     * Registered with the game server in downloadAndComplete; the version is kept only when the
     * downloaded file matches these bytes.
     */
    private static final byte[] APK = "chess apk".getBytes(StandardCharsets.UTF_8);

    @Test
    public void gameLinkDownloadsTheCheckedApk() throws Exception {
        assertEquals("1.2", downloadAndComplete(APK));
    }

    @Test
    public void apkWithOtherBytesIsNotKept() throws Exception {
        // Same length as APK with one byte changed, so the size agrees and only the MD5 differs;
        // nothing is kept and the lookup's default "" comes back.
        assertEquals("", downloadAndComplete("chess apx".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void linkWithoutGameDetailsClosesTheLauncher() {
        String game = "http://games.example/play";
        // A Base64-encoded game address with no package_id or other query, so the launcher has no
        // game to fetch.
        Uri link = Uri.parse("mge://" + Base64.encodeToString(game.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertTrue(init.isFinishing());
    }

    @Test
    public void gameCentreLaunchDownloadsTheGivenApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = FileDownloader.getInstance(app).getDownloadManager();
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://other.example/file"))); // ids start at 1, as on a device
        Bundle details = new Bundle();
        details.putString("id", "go");
        details.putString("url", "http://games-intl.example/game_list/apk/go2.0.apk");
        details.putString("version", "2.0");
        details.putString("name", "Go");
        ActivityController<InitActivity> launcher = Robolectric.buildActivity(InitActivity.class,
                new Intent(app, InitActivity.class).putExtras(details)).setup();
        // The download is queued asynchronously, so the main looper runs until the game's id
        // appears.
        waitFor(() -> GameDownloadManager.getInstance().getDownloadId("go") > 0);
        DownloadManager.Request request = shadowOf(downloads).getRequest(GameDownloadManager.getInstance().getDownloadId("go"));
        assertTrue(shadowOf(request).getUri().getPath().endsWith("/game_list/apk/go2.0.apk"));
        // The display name is stored under the game id plus "en_name", giving "goen_name" here.
        assertEquals("Go", MgeProperties.getString(app, "goen_name", ""));

        // Back from the background, the start (report, loading screen, download) does not run again.
        View loading = launcher.get().findViewById(com.mx.garralia.R.id.message_tv);
        // A full trip to the background and back. Getting the same TextView instance afterwards
        // shows the layout was not built again.
        launcher.pause().stop().restart().start().resume();
        assertSame(loading, launcher.get().findViewById(com.mx.garralia.R.id.message_tv));
    }

    /** Follows the link, lets the download end with these bytes, returns the version kept. */
    private String downloadAndComplete(byte[] downloaded) throws Exception {
        GameService.instance().addGame("chess", "1.2", Collections.singletonMap("en", "Chess"), APK);
        // package_id names the game on the server; the request checked below ends in the id plus
        // the version, chess1.2.apk.
        String game = "http://games.example/play?package_id=chess&resource_type=8&from=quick_access&gamelist_type=1";
        String link = "mge://" + Base64.encodeToString(game.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        MxBrowserActivity browser = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", "http://games.example/")).setup().get();
        idle();
        WebView page = browser.getWebView();
        // True means the browser's WebViewClient handles the mge link itself; the intent it starts
        // is then checked to resolve to InitActivity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), open.resolveActivity(browser.getPackageManager()).getClassName());

        DownloadManager downloads = FileDownloader.getInstance(browser).getDownloadManager();
        // Takes an id first so the game's request gets one above 0, which is what the wait below
        // looks for.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://other.example/file"))); // ids start at 1, as on a device
        InitActivity init = Robolectric.buildActivity(InitActivity.class, open).setup().get();
        waitFor(() -> GameDownloadManager.getInstance().getDownloadId("chess") > 0);
        assertEquals("Chess", MgeProperties.getString(init, "chessen_name", ""));
        long id = GameDownloadManager.getInstance().getDownloadId("chess");
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertTrue(shadowOf(request).getUri().toString(), shadowOf(request).getUri().getPath().endsWith("/game_list/apk/chess1.2.apk"));

        // Writes the downloaded bytes under the game APK root, and FilePathProvider, registered
        // under the "downloads" authority, answers queries with that path.
        File file = new File(FileUtil.getApkGameRoot(), "chess1.2.apk");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(downloaded);
        }
        FilePathProvider.path = file.getPath();
        Robolectric.setupContentProvider(FilePathProvider.class, "downloads");
        // Marks the request successful and sends the completion broadcast with its id; idle then
        // lets the launcher handle it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        init.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // The version is kept under the game id plus "_version".
        return MgeProperties.getString(init, "chess_version", "");
    }
}
