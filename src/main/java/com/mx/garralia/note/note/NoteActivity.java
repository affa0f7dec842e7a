package com.mx.garralia.note.note;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mx.garralia.R;
import com.mx.garralia.core.MultistageFragmentActivity;
import com.mx.garralia.note.search.NoteSearchFragment;
import com.mx.garralia.note.search.NoteSearchResultFragment;
import com.mx.brisarex.utils.Logger;

/**
 * Host of the note pages. The page to open first comes in the extra "open_fragment_type" (with
 * its arguments in "args"); later pages are pushed on the back stack by openPage.
 */
public class NoteActivity extends MultistageFragmentActivity {
    private static final String LOG_TAG = "NoteActivity";

    public static final String EXTRA_PAGE = "open_fragment_type";
    public static final String EXTRA_ARGS = "args";

    /** A folder listing (args: parent_id): the trash. */
    public static final int PAGE_TRASH = 32;
    /** A folder listing (args: parent_id): the favorites. */
    public static final int PAGE_FAVORITES = 48;
    /** All notes. */
    public static final int PAGE_RECENT = 64;
    /** A folder listing (args: parent_id). */
    public static final int PAGE_FOLDER = 80;
    /** The notes home. */
    public static final int PAGE_HOME = 128;
    /** The editor (args: note, or parent_id for a new note). */
    public static final int PAGE_EDIT = 144;
    /** Search results (args: keyword). */
    public static final int PAGE_SEARCH_RESULT = 160;
    /** The search page. */
    public static final int PAGE_SEARCH = 176;
    /** The folder tree from the top (all notes). */
    public static final int PAGE_ALL = 192;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            openPage(intent.getIntExtra(EXTRA_PAGE, PAGE_HOME), intent.getBundleExtra(EXTRA_ARGS));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(EXTRA_PAGE)) {
            openPage(intent.getIntExtra(EXTRA_PAGE, PAGE_HOME), intent.getBundleExtra(EXTRA_ARGS));
        }
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void openPage(int pageId, Bundle args) {
        Fragment page;
        Bundle pageArgs = args != null ? new Bundle(args) : new Bundle();
        switch (pageId) {
            case PAGE_TRASH:
            case PAGE_FAVORITES:
            case PAGE_FOLDER:
                page = new NoteListFragment();
                break;
            case PAGE_RECENT:
            case PAGE_ALL:
                if (!pageArgs.containsKey("parent_id")) {
                    pageArgs.putString("parent_id", "00000001-0000-0000-0000-000000000000");
                }
                page = new NoteListFragment();
                break;
            case PAGE_HOME:
                page = new NotePager();
                break;
            case PAGE_EDIT:
                page = new NoteEditFragment();
                break;
            case PAGE_SEARCH_RESULT:
                page = new NoteSearchResultFragment();
                break;
            case PAGE_SEARCH:
                page = new NoteSearchFragment();
                break;
            default:
                Logger.logWarn(LOG_TAG, "no page " + pageId);
                return;
        }
        page.setArguments(pageArgs);
        // Pages are added under their tag, which is also their back-stack name (see
        // getStackTopFragment).
        String tag = "note_page_" + pageId + "_" + getSupportFragmentManager().getBackStackEntryCount();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.note_activity_container, page, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }
}
