package com.mx.garralia.pwdmaster.accountinfo;

import android.view.View;
import android.widget.EditText;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.cardbase.CardInfoStore;
import com.mx.garralia.pwdmaster.cardbase.CardItem;
import com.mx.garralia.pwdmaster.cardbase.PwdCardInfoDetailPage;
import com.mx.garralia.pwdmaster.cardbase.ValueHolder;
import com.squareup.otto.Subscribe;

/**
 * Shows, edits or adds an account card: title, account, password and note.
 */
public class PwdAccountInfoDetailPage extends PwdCardInfoDetailPage {

    /**
     * @param item the card to show, or null to add one
     * @param mode PasswordMasterActivity.TYPE_ADD, TYPE_EDIT or TYPE_DETAIL
     */
    public static PwdAccountInfoDetailPage newInstance(CardItem item, int mode) {
        PwdAccountInfoDetailPage page = new PwdAccountInfoDetailPage();
        page.setArguments(buildArguments(item, mode, null));
        return page;
    }

    /**
     * The card is looked up by id when item is null.
     */
    public static PwdAccountInfoDetailPage newInstanceWithId(CardItem item, int mode, String id) {
        PwdAccountInfoDetailPage page = new PwdAccountInfoDetailPage();
        page.setArguments(buildArguments(item, mode, id));
        return page;
    }

    @Override
    protected CardInfoStore getStore() {
        return AccountInfoManager.getInstance();
    }

    @Override
    protected int getFieldsLayout() {
        return R.layout.pwd_account_info_fields;
    }

    @Override
    protected int getPageTitle() {
        return R.string.password_acount_info;
    }

    @Override
    protected void bindFields(View root, CardItem card) {
        ((EditText) root.findViewById(R.id.pwd_card_account)).setText(card.account);
        ((EditText) root.findViewById(R.id.pwd_card_password)).setText(card.password);
        ((EditText) root.findViewById(R.id.pwd_card_note)).setText(card.note);
    }

    @Override
    protected void readFields(View root, CardItem card) {
        card.account = ((EditText) root.findViewById(R.id.pwd_card_account)).getText().toString().trim();
        card.password = ((EditText) root.findViewById(R.id.pwd_card_password)).getText().toString();
        card.note = ((EditText) root.findViewById(R.id.pwd_card_note)).getText().toString();
    }

    @Override
    protected EditText[] getFields(View root) {
        return new EditText[]{(EditText) root.findViewById(R.id.pwd_card_account),
                (EditText) root.findViewById(R.id.pwd_card_password),
                (EditText) root.findViewById(R.id.pwd_card_note)};
    }

    /** The bus finds handlers on the registered class only; the base class shows the icon. */
    @Subscribe
    @Override
    public void onIconSelected(ValueHolder holder) {
        super.onIconSelected(holder);
    }
}
