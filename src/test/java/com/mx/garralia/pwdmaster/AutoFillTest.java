/*
 * Feeds a submitted login form to the login hook's Java bridge as JSON, accepts the save prompt,
 * and checks the mxmagicfill row, whose password column must not hold the plain password. It then
 * opens the saved-passwords fragment from the main page and checks the listed title and user name.
 * Finally, a PageView showing the same URL goes through AutoFillManager.fillForm. The scripts it
 * loads must include the fill call with the escaped credentials and the login hook call.
 */
package com.mx.garralia.pwdmaster;

import static com.mx.garralia.pwdmaster.PasswordMasterActivityTest.idle;
import static com.mx.garralia.pwdmaster.PasswordMasterActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.pwdmaster.autofill.AutoFillManager;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.web.js.impl.JsLoginHook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Saved website passwords: a login form submitted on a page reaches the login hook's bridge, the
 * user agrees to save it and it is kept (password encrypted); the saved-passwords page lists it; on the next visit of the page the
 * form is filled with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoFillTest {
    /**
     * This URL is used as the form's document and base URI and as the URL of the later PageView,
     * which ties the fill to the saved record.
     */
    private static final String PAGE = "https://shop.example.com/login";

    @Test
    public void submittedLoginIsListedAndFilledOnNextVisit() throws Exception {
        PasswordMasterActivityTest.unlockedNow();
        final PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        idle();

        // What mx_login_hook.js hands over when the form is submitted.
        JsLoginHook.Bridge bridge = (JsLoginHook.Bridge) JsFactory.getInstance()
                .getJsObject(JsLoginHook.KEY).getJavaObject();
        // The third input has an empty id and is named title. Its value "Shop" is what the
        // saved-passwords list shows as the title.
        bridge.saveFormRecord("{\"documentURI\":\"" + PAGE + "\",\"baseURI\":\"" + PAGE + "\",\"inputs\":["
                + "{\"id\":\"username\",\"name\":\"username\",\"value\":\"bob\"},"
                + "{\"id\":\"password\",\"name\":\"password\",\"value\":\"pw-9'x\"},"
                + "{\"id\":\"\",\"name\":\"title\",\"value\":\"Shop\"}]}");
        idle();
        // The browser asks whether to keep it; the user saves.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.save_or_update_layout).performClick();
        idle();
        assertFalse(ask.isShowing());
        Cursor row = BrowserDatabase.getInstance().getCurrentDatabase()
                .rawQuery("SELECT username, password FROM mxmagicfill", null);
        // Exactly one row must exist, so the submitted form is saved as a single record.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("bob", row.getString(0));
        // The stored password column must not contain the readable start of the typed password.
        assertFalse(row.getString(1).contains("pw-9"));
        row.close();

        // The main page's view tagged 197168 leads to the fragment tagged AutoFillFragment, which
        // is looked up next.
        activity.getSupportFragmentManager().findFragmentByTag("pwdMainFragment").getView()
                .findViewWithTag(197168).performClick();
        idle();
        Fragment saved = activity.getSupportFragmentManager().findFragmentByTag("AutoFillFragment");
        final RecyclerView list = saved.getView().findViewById(R.id.password_list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
            }
        });
        // Measure and layout create the item views, so the view holder at adapter position 0
        // exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        android.view.View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Shop", ((TextView) first.findViewById(R.id.pwd_autofill_title)).getText().toString());
        assertEquals("bob", ((TextView) first.findViewById(R.id.pwd_autofill_username)).getText().toString());

        // Next visit: the page finishes loading and the form gets filled.
        final PageView page = new PageView(activity, PAGE);
        AutoFillManager.getInstance().fillForm(page);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The apostrophe in the password must arrive backslash-escaped inside the
                // single-quoted argument: pw-9'x becomes pw-9\'x in the script text.
                return page.loaded.contains("javascript:mx_form_fill('bob' , 'pw-9\\'x')");
            }
        });
        assertTrue(page.loaded.contains("javascript:mx_login_hook()"));
    }

    /** A page showing url that records the scripts run in it. */
    private static final class PageView extends WebView {
        final List<String> loaded = new ArrayList<>();
        private final String url;

        PageView(Context context, String url) {
            super(context);
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void loadUrl(String script) {
            loaded.add(script);
        }
    }
}
