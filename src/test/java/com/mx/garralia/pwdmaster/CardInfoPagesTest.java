/*
 * Walks the account-info cards through the password master UI. A tagged view on the main page
 * opens the list, the list's right toolbar button opens an empty detail page, and that page's
 * right button saves. Stored columns are checked against the typed values. Searching, viewing,
 * editing and deleting go through both the views and AccountInfoManager, whose reads return
 * readable values. A second test saves a private-info card directly and checks that its content
 * column differs from the plain text while PrivateInfoManager returns the plain text. Fragments
 * are looked up by tag again after each step because navigation replaces them.
 */
package com.mx.garralia.pwdmaster;

import static com.mx.garralia.pwdmaster.PasswordMasterActivityTest.idle;
import static com.mx.garralia.pwdmaster.PasswordMasterActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoManager;
import com.mx.garralia.pwdmaster.cardbase.CardItem;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.pwdmaster.privateinfo.PrivateInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Account-info cards from the main page: add one through the detail page (secret fields stored
 * encrypted), see it listed, search, view and edit it, delete it with the row's button. A
 * private-info card keeps its content encrypted as well.
 */
@RunWith(RobolectricTestRunner.class)
public class CardInfoPagesTest {

    @Test
    public void accountCardsAddListSearchEditDelete() throws Exception {
        PasswordMasterActivityTest.signIn("cards@example.com", "pw-cards");
        PasswordMasterActivityTest.unlockedNow();
        final PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        idle();
        Fragment main = activity.getSupportFragmentManager().findFragmentByTag("pwdMainFragment");
        // The view tagged 197136 on the main page opens the fragment tagged
        // PwdAccountListInfoPage.
        main.getView().findViewWithTag(197136).performClick();
        idle();
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("PwdAccountListInfoPage");
        assertTrue(list.isVisible());

        // On the list page the right toolbar button opens a new detail page. On a detail page the
        // same helper reaches its edit or save button.
        rightButton(list).performClick();
        idle();
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("PwdAccountInfoDetailPage");
        type(detail, R.id.pwd_card_title, "My Bank");
        type(detail, R.id.pwd_card_account, "alice");
        type(detail, R.id.pwd_card_password, "hunter22");
        rightButton(detail).performClick();
        // Saving closes the detail page, so the disappearance of its tag signals that the save
        // finished.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("PwdAccountInfoDetailPage") == null;
            }
        });
        Cursor row = BrowserDatabase.getInstance().getCurrentDatabase()
                .rawQuery("SELECT account, password FROM account_info WHERE title = 'My Bank'", null);
        assertTrue(row.moveToFirst());
        // Neither column may contain the typed text, so the account and password are stored
        // transformed.
        assertFalse(row.getString(0).contains("alice"));
        assertFalse(row.getString(1).contains("hunter22"));
        row.close();

        // A second card is saved through the manager, outside the UI, so the search below has a
        // card to filter out.
        CardItem other = new CardItem();
        other.title = "Mail";
        AccountInfoManager.getInstance().saveCard(other);
        list = activity.getSupportFragmentManager().findFragmentByTag("PwdAccountListInfoPage");
        RecyclerView rows = list.getView().findViewById(R.id.pwd_account_info_listview);
        ((com.mx.garralia.widget.SearchEditText) list.getView().findViewById(R.id.search_hset))
                .getEditText().setText("bank");
        final RecyclerView shown = rows;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getAdapter().getItemCount() == 1;
            }
        });
        CardItem bank = AccountInfoManager.getInstance().searchCards("bank").get(0);
        // The manager's search returns the password in readable form.
        assertEquals("hunter22", bank.password);

        // A tap on the row opens it read-only; Edit, change, Save.
        activity.showDetailPage(PasswordMasterActivity.TYPE_ACCOUNT, bank, PasswordMasterActivity.TYPE_DETAIL);
        idle();
        detail = activity.getSupportFragmentManager().findFragmentByTag("PwdAccountInfoDetailPage");
        EditText pwd = detail.getView().findViewById(R.id.pwd_card_password);
        assertEquals("hunter22", pwd.getText().toString());
        assertFalse(pwd.isFocusable());
        rightButton(detail).performClick();
        assertTrue(pwd.isFocusable());
        pwd.setText("hunter33");
        rightButton(detail).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second press must both store the new password and close the detail page.
                return "hunter33".equals(AccountInfoManager.getInstance().searchCards("bank").get(0).password)
                        && activity.getSupportFragmentManager().findFragmentByTag("PwdAccountInfoDetailPage") == null;
            }
        });
        // The count is still two, so the edit updated the existing card rather than adding a copy.
        assertEquals(2, AccountInfoManager.getInstance().getCount(null));

        list = activity.getSupportFragmentManager().findFragmentByTag("PwdAccountListInfoPage");
        final RecyclerView listed = list.getView().findViewById(R.id.pwd_account_info_listview);
        // Laying the list out at a fixed size creates the view holder for position 0.
        listed.measure(0, 0);
        listed.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder first = listed.findViewHolderForAdapterPosition(0);
        assertNotNull(first);
        // The row's delete button removes one of the two cards, so the count drops to 1.
        first.itemView.findViewById(R.id.del_history_btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountInfoManager.getInstance().getCount(null) == 1;
            }
        });
    }

    @Test
    public void privateCardContentStoredEncrypted() {
        CardItem card = new CardItem();
        card.title = "Passport";
        card.content = "X1234567";
        assertTrue(PrivateInfoManager.getInstance().saveCard(card));
        Cursor row = BrowserDatabase.getInstance().getCurrentDatabase()
                .rawQuery("SELECT content FROM private_info WHERE record_key = ?", new String[]{card.id});
        assertTrue(row.moveToFirst());
        assertFalse(row.getString(0).contains("X1234567"));
        row.close();
        assertEquals("X1234567", PrivateInfoManager.getInstance().getCard(card.id).content);
        // The lowercase query "passport" finds the card titled Passport.
        assertEquals(1, PrivateInfoManager.getInstance().searchCards("passport").size());
    }

    /**
     * Both list and detail pages carry a PwdMxToolBar with id toolbar; its right text view is the
     * page's action button.
     */
    private static TextView rightButton(Fragment page) {
        return ((PwdMxToolBar) page.getView().findViewById(R.id.toolbar)).getRightTextView();
    }

    private static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }
}
