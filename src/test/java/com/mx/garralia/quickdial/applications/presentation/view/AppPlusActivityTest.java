/*
 * Starts the browser home page, taps the applications quick-dial tile and checks that it asks to
 * start AppPlusActivity. The test then builds that activity itself from the captured intent. It
 * waits for the catalogue list to fill and taps the add action on the Maps row. It checks the
 * button's new label, one subscription report at the stub service and a new live quick-dial row.
 * apps finds the applications tile and count counts rows matching a where clause.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import static com.mx.garralia.main.HomeScreen.find;
import static com.mx.garralia.main.HomeScreen.findText;
import static com.mx.garralia.main.HomeScreen.idle;
import static com.mx.garralia.main.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.main.HomeScreen;
import com.mx.garralia.main.QuickDialFirstLayout;
import com.mx.garralia.quickdial.MxQuickItemView;
import com.mx.stubserver.AppPlusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * App Plus: the apps entry of quick dial opens the catalogue, which lists the cloud apps; adding
 * one puts it in quick dial and reports the subscription to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPlusActivityTest {

    @Test
    public void catalogueListsAppsAndAddsOneToQuickDial() {
        MxBrowserActivity browser = HomeScreen.start();
        View first = find(browser.getWindow().getDecorView(), QuickDialFirstLayout.class).get(0);
        waitFor("the apps entry", () -> apps(first) != null);
        apps(first).performClick();
        idle();
        // Under Robolectric the start is only recorded, which is why the activity is built from
        // this intent next.
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(AppPlusActivity.class.getName(), next.getComponent().getClassName());

        AppPlusActivity activity = Robolectric.buildActivity(AppPlusActivity.class, next).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_plus_list);
        // The catalogue arrives later than setup, so the test waits for a non-empty adapter.
        waitFor("the catalogue", () -> list.getAdapter().getCount() > 0);
        // Three categories and seven apps; the first rows on screen.
        assertEquals(10, list.getAdapter().getCount());
        for (String name : new String[] {"Recommended", "Weather", "Maps"}) {
            assertNotNull(name, findText(list, name));
        }

        View maps = findText(list, "Maps");
        // Walks up from the Maps text to the first ancestor holding an action button, so the click
        // hits the Maps row's button and not another app's.
        while (maps.findViewById(R.id.app_plus_app_action) == null) {
            maps = (View) maps.getParent();
        }
        maps.findViewById(R.id.app_plus_app_action).performClick();
        idle();
        assertEquals(activity.getString(R.string.app_plus_added),
                ((android.widget.TextView) maps.findViewById(R.id.app_plus_app_action)).getText().toString());
        // Waits for exactly one report with these two arguments at the stub.
        waitFor("the subscription report", () -> AppPlusService.get().reports(102, 1) == 1);
        waitFor("the quick-dial row", () -> count("url = 'http://maps.example/' and deleted = 0") == 1);
    }

    /**
     * Returns the first tile that reports isApplications, or null while none is shown yet.
     */
    private static MxQuickItemView apps(View root) {
        for (MxQuickItemView view : find(root, MxQuickItemView.class)) {
            if (view.isApplications()) {
                return view;
            }
        }
        return null;
    }

    /**
     * The where text is pasted into the SQL as given; count(*) always yields one row, so
     * moveToFirst is not checked.
     */
    private static int count(String where) {
        try (Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase()
                .rawQuery("select count(*) from mxquickdial where " + where, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
