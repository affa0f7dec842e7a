package org.galvovo.android;

import static com.mx.garralia.account.view.AccountScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ad blocker: with the switch on, on an ARM device, the engine starts, loads the filter lists
 * (the listed ones and the browser's own) from the list servers, and the blocked requests are
 * counted per site as pages finish and kept as the month's count.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserAdBlockerTest {

    private final String arch = System.getProperty("os.arch");

    @After
    public void restoreArch() {
        System.setProperty("os.arch", arch);
    }

    @Test
    public void engineLoadsListsAndCountsBlockedRequestsPerSite() {
        System.setProperty("os.arch", "armv7l");
        Application context = RuntimeEnvironment.getApplication();
        // The system hands a bound client the running proxy service.
        ProxyService service = Robolectric.setupService(ProxyService.class);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ProxyService.class), service.onBind(null));
        PreferenceUtils.putBoolean(context, context.getString(R.string.pref_key_ad_block_switch), true);
        final BrowserAdBlocker blocker = BrowserAdBlocker.getInstance();
        blocker.startEngine(context);
        assertTrue(blocker.isEngineStarted());

        // A request the proxy sees, from the listed EasyList, then one from the browser's own list.
        waitUntil("EasyList loaded", new Callable<Boolean>() {
            public Boolean call() {
                return GalvoVo.getInstance().matches("http://ads.example/banner.js");
            }
        });
        blocker.countSessionBlockedData("http://www.news.example/today");
        waitUntil("browser list loaded", new Callable<Boolean>() {
            public Boolean call() {
                return GalvoVo.getInstance().matches("http://mobile-ads.example/slot.js");
            }
        });
        assertFalse(GalvoVo.getInstance().matches("http://www.news.example/story.css"));
        blocker.countSessionBlockedData("http://blog.example/post");

        assertEquals(Integer.valueOf(1), blocker.getDomainBlockedCount("www.news.example"));
        assertEquals(Integer.valueOf(1), blocker.getDomainBlockedCount("blog.example"));
        assertEquals(2, blocker.getTotalBlockedCount());

        blocker.syncBlockedRequestCount();
        assertEquals(2L, PreferenceUtils.getLong(context, BrowserAdBlocker.PREF_KEY_BLOCKED_REQUEST_COUNT));
        assertEquals(2, blocker.getTotalBlockedCount());

        blocker.setFilteringEnabled(false);
        assertFalse(GalvoVo.getInstance().matches("http://ads.example/other.js"));
    }
}
