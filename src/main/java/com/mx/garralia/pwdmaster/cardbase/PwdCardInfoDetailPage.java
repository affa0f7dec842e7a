/*
 * Shows a single card in one of three modes and saves it through the store a subclass supplies.
 * onCreate settles the card and mode from the arguments. onCreateView builds the toolbar and a
 * PwdCardDetailContainer around the subclass's field layout, and applyMode switches every field
 * between read-only and editable. The toolbar's right item either turns detail into edit mode or
 * calls save, which writes the fields back into the same item and stores it on a background
 * thread, then returns to the handler to report and pop the page. The item, the mode and the
 * container are shared by the listeners, the handler and the bus callback.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.PwdMasterUtils;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

/**
 * Shows one card, edits it or adds a new one (mode {@link PasswordMasterActivity#TYPE_ADD},
 * {@link PasswordMasterActivity#TYPE_EDIT} or {@link PasswordMasterActivity#TYPE_DETAIL}). In the
 * detail mode the fields are read-only and a long press offers to copy a field. The icon is picked
 * with the IconSelectorDialog, which answers with a {@link ValueHolder} on the bus.
 */
public abstract class PwdCardInfoDetailPage extends PwdFragment {
    /**
     * Argument keys written by buildArguments and read back in onCreate; ARG_ID is only consulted
     * when no item was passed.
     */
    protected static final String ARG_ITEM = "card_item";
    protected static final String ARG_MODE = "card_mode";
    protected static final String ARG_ID = "card_id";
    /**
     * The only message the handler reacts to; it is sent 100 ms after the copy popup opens.
     */
    private static final int MSG_REPOSITION_POPUP = 1;

    /**
     * The card being shown; save writes the edited fields into this same object before its checks,
     * so a refused save still leaves the edits in it.
     */
    protected CardItem item;
    /**
     * One of the three PasswordMasterActivity modes; the listeners read it each time they fire, so
     * changing it and calling applyMode is enough to change their behaviour.
     */
    protected int mode;
    protected PwdCardDetailContainer container;
    private PwdMxToolBar toolbar;
    private ImageView iconView;
    private EditText titleEdit;

    /**
     * Runs the copy popup's placement again until the popup has been measured.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // container is null until onCreateView has run, so a message arriving before then is
            // dropped.
            if (msg.what == MSG_REPOSITION_POPUP && container != null) {
                container.repositionPopup();
            }
        }
    };

    /** Store of the cards this page shows. */
    protected abstract CardInfoStore getStore();

    /** Layout of the card's own fields below icon and title. */
    protected abstract int getFieldsLayout();

    /** Title of the page. */
    protected abstract int getPageTitle();

    /** Fills the card's own fields. */
    protected abstract void bindFields(View root, CardItem card);

    /** Reads the card's own fields into card. */
    protected abstract void readFields(View root, CardItem card);

    /** The card's own editable fields. */
    protected abstract EditText[] getFields(View root);

    /**
     * id lets a page load the card itself from the store when no item is passed.
     */
    protected static Bundle buildArguments(CardItem item, int mode, String id) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_ITEM, item);
        bundle.putInt(ARG_MODE, mode);
        bundle.putString(ARG_ID, id);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            item = (CardItem) args.getSerializable(ARG_ITEM);
            mode = args.getInt(ARG_MODE, PasswordMasterActivity.TYPE_ADD);
            // With no card passed but an id given, the card is loaded from the store and the page
            // opens read-only, whatever mode was passed.
            if (item == null && !TextUtils.isEmpty(args.getString(ARG_ID))) {
                item = getStore().getCard(args.getString(ARG_ID));
                mode = PasswordMasterActivity.TYPE_DETAIL;
            }
        }
        // Covers no arguments, no id, and an id the store does not know: the page falls back to an
        // empty new card in add mode, so item is never null afterwards.
        if (item == null) {
            item = new CardItem();
            mode = PasswordMasterActivity.TYPE_ADD;
        }
        // Pairs with the unregister in onDestroy; onIconSelected receives the chosen icon through
        // this registration.
        MxBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
        // Drops a pending reposition message so it cannot run after the page is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pwd_card_detail_page, null);
        toolbar = (PwdMxToolBar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(getPageTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                activity.popFragment();
            }
        });
        toolbar.getRightTextView().setVisibility(View.VISIBLE);
        toolbar.getRightTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right item has two roles: from detail mode it only unlocks editing; in add
                // or edit mode it saves.
                if (mode == PasswordMasterActivity.TYPE_DETAIL) {
                    mode = PasswordMasterActivity.TYPE_EDIT;
                    applyMode();
                } else {
                    save();
                }
            }
        });

        // The container gets the activity, the page and the inflated fields before initLayout
        // runs, and it is attached to the frame first.
        container = new PwdCardDetailContainer(getContext());
        container.activity = activity;
        container.detailPage = this;
        container.contentView = inflater.inflate(getFieldsLayout(), container, false);
        container.addView(container.contentView);
        ((FrameLayout) root.findViewById(R.id.pwd_card_detail_frame)).addView(container);
        container.initLayout();

        iconView = (ImageView) container.contentView.findViewById(R.id.pwd_card_icon);
        container.iconView = iconView;
        titleEdit = (EditText) container.contentView.findViewById(R.id.pwd_card_title);
        iconView.setImageDrawable(CardIconProvider.getInstance().getIconDrawable(getContext(), item.iconId));
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Icon taps do nothing in detail mode.
                if (mode != PasswordMasterActivity.TYPE_DETAIL) {
                    activity.applyWindowSettings();
                }
            }
        });
        titleEdit.setText(item.title);
        bindFields(container.contentView, item);

        // Shared by the title and every subclass field; outside detail mode it returns false,
        // which leaves the long press to the EditText's own handling.
        View.OnLongClickListener copyListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mode != PasswordMasterActivity.TYPE_DETAIL) {
                    return false;
                }
                // copySource records which field the popup copies from.
                container.copySource = v;
                container.showCopyPopup(v);
                // The handler places the popup again 100 ms later, once it has a measured size.
                handler.sendEmptyMessageDelayed(MSG_REPOSITION_POPUP, 100);
                return true;
            }
        };
        titleEdit.setOnLongClickListener(copyListener);
        for (EditText field : getFields(container.contentView)) {
            field.setOnLongClickListener(copyListener);
        }
        // Sets field state and the right item's label for the mode settled in onCreate.
        applyMode();
        return root;
    }

    private void applyMode() {
        // Only detail mode is read-only; add and edit both allow typing.
        boolean editable = mode != PasswordMasterActivity.TYPE_DETAIL;
        setEditable(titleEdit, editable);
        for (EditText field : getFields(container.contentView)) {
            setEditable(field, editable);
        }
        TextView right = toolbar.getRightTextView();
        // For example, detail mode shows the edit label; pressing it sets edit mode, and this call
        // then turns the label to save.
        right.setText(editable ? R.string.common_save : R.string.common_edit);
        if (editable) {
            titleEdit.requestFocus();
        }
    }

    private static void setEditable(EditText edit, boolean editable) {
        // With focus off, the text stays visible but no cursor or keyboard appears; clearFocus
        // drops any focus the field already held.
        edit.setFocusable(editable);
        edit.setFocusableInTouchMode(editable);
        edit.setCursorVisible(editable);
        if (!editable) {
            edit.clearFocus();
        }
    }

    private void hideKeyboard() {
        // titleEdit is null before onCreateView, so this does nothing then.
        if (titleEdit != null) {
            InputMethodUtils.hideSoftInput(titleEdit);
        }
    }

    /**
     * Stores the card in the background and goes back to the list. A new card needs a title and
     * is refused once the member's card limit is reached.
     */
    private void save() {
        final CardItem card = item;
        // The title is trimmed before the check, so a title of only spaces counts as empty; the
        // check runs in every mode, not only when adding.
        card.title = titleEdit.getText().toString().trim();
        readFields(container.contentView, card);
        if (TextUtils.isEmpty(card.title)) {
            ToastManager.getInstance().show(R.string.card_title_empty);
            return;
        }
        // Only new cards are counted against the limit: with a limit of 10 and 10 stored cards,
        // adding is refused while editing any of them still saves.
        if (mode == PasswordMasterActivity.TYPE_ADD
                && getStore().getCount(null) >= PwdMasterUtils.getExceedLimit()) {
            PwdMasterUtils.showExceedToast();
            return;
        }
        hideKeyboard();
        // The store works on a background thread; the result is posted to this page's handler for
        // the toast and navigation.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final boolean ok = getStore().saveCard(card);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastManager.getInstance().show(ok ? R.string.card_save_success : R.string.card_save_failed);
                        // activity may be cleared by the time the save ends, so the page is only
                        // popped while it is still set.
                        if (ok && activity != null) {
                            activity.popFragment();
                        }
                    }
                });
            }
        });
    }

    /** The icon picked in the IconSelectorDialog. */
    @Subscribe
    public void onIconSelected(ValueHolder holder) {
        // The new icon is kept only in item and reaches the database with the next save; before
        // the view exists iconView is null, and onCreateView later draws the icon from
        // item.iconId.
        item.iconId = holder.value;
        if (iconView != null) {
            iconView.setImageDrawable(CardIconProvider.getInstance().getIconDrawable(getContext(), item.iconId));
        }
    }
}
