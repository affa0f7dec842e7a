package com.mx.garralia.pwdmaster.privateinfo;

import android.view.View;
import android.widget.EditText;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.cardbase.CardInfoStore;
import com.mx.garralia.pwdmaster.cardbase.CardItem;
import com.mx.garralia.pwdmaster.cardbase.PwdCardInfoDetailPage;
import com.mx.garralia.pwdmaster.cardbase.ValueHolder;
import com.squareup.otto.Subscribe;

/**
 * Shows, edits or adds a private-info card: title and content.
 */
public class PwdPrivateInfoDetailPage extends PwdCardInfoDetailPage {

    /**
     * @param item the card to show, or null to add one
     * @param mode PasswordMasterActivity.TYPE_ADD, TYPE_EDIT or TYPE_DETAIL
     */
    public static PwdPrivateInfoDetailPage newInstance(CardItem item, int mode) {
        PwdPrivateInfoDetailPage page = new PwdPrivateInfoDetailPage();
        page.setArguments(buildArguments(item, mode, null));
        return page;
    }

    @Override
    protected CardInfoStore getStore() {
        return PrivateInfoManager.getInstance();
    }

    @Override
    protected int getFieldsLayout() {
        return R.layout.pwd_private_info_fields;
    }

    @Override
    protected int getPageTitle() {
        return R.string.password_private_info;
    }

    @Override
    protected void bindFields(View root, CardItem card) {
        ((EditText) root.findViewById(R.id.pwd_card_content)).setText(card.content);
    }

    @Override
    protected void readFields(View root, CardItem card) {
        card.content = ((EditText) root.findViewById(R.id.pwd_card_content)).getText().toString();
    }

    @Override
    protected EditText[] getFields(View root) {
        return new EditText[]{(EditText) root.findViewById(R.id.pwd_card_content)};
    }

    /** The bus finds handlers on the registered class only; the base class shows the icon. */
    @Subscribe
    @Override
    public void onIconSelected(ValueHolder holder) {
        super.onIconSelected(holder);
    }
}
