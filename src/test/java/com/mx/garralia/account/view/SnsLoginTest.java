package com.mx.garralia.account.view;

import static com.mx.garralia.account.view.AccountScreens.idle;
import static com.mx.garralia.account.view.AccountScreens.launch;
import static com.mx.garralia.account.view.AccountScreens.next;
import static com.mx.garralia.account.view.AccountScreens.screen;
import static com.mx.garralia.account.view.AccountScreens.started;
import static com.mx.garralia.account.view.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SNS sign-in in the account web dialog, and the agreement page. Robolectric's WebView
 * loads nothing, so the test reads the page the dialog asked for and follows its callback link
 * the way the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {

    @Test
    public void snsPageCallbackSignsInAndOpensTheBrowser() throws IOException {
        AccountActivity activity = launch();
        screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        // The SNS button opens the web dialog, and the idle lets the dialog show before it is read
        // through ShadowDialog.
        activity.findViewById(R.id.sns_qq_or_twitter).performClick();
        idle();

        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        String page = fetch(shadowOf(web).getLastLoadedUrl());
        Matcher link = Pattern.compile("href=\"(mx://account/[^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        // Handing the link to shouldOverrideUrlLoading does what the WebView would do on a click,
        // and the client completes the sign-in from it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));

        started(activity, MxBrowserActivity.class);
        assertEquals("twitteruser", AccountManager.getInstance().getOnlineUser().nickname);
        assertTrue(AccountManager.getInstance().hasAutoLogin());
    }

    @Test
    public void agreementPageOpensFromTheRegistrationPassword() throws IOException {
        PreferenceUtils.putInt(AppContext.getAppContext(), "register_type", 1);
        AccountActivity activity = launch();
        screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN);
        activity.findViewById(R.id.sign_in_text).performClick();
        Fragment register = screen(activity, AbstractAccountBaseFragment.TAG_ACCOUNT_REGISTER);
        type(register, R.id.account_email, "reader@example.com");
        next(activity);
        Fragment pwd = screen(activity, AbstractAccountBaseFragment.TAG_REG_INPUT_PWD);
        // The agreement hint on the registration password screen opens the web dialog.
        pwd.getView().findViewById(R.id.user_agreement_hint).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String url = shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl();
        // Only the URL's ending is checked, since its start depends on the stub server's base URL.
        assertTrue(url, url.endsWith("/my.browser-intl.example/convention.html"));
        assertTrue(fetch(url).contains("User agreement"));
    }

    /**
     * Reads the whole response in 4096-byte chunks and decodes it as UTF-8; try-with-resources
     * closes the stream even when a read fails.
     */
    private static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
