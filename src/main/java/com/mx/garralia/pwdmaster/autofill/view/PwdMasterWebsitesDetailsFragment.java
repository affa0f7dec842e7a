/*
 * Shows one saved login passed in the fragment arguments and restored in onCreate, with an empty
 * entry when none was given. onCreateView binds the fields and masks the password with an input
 * type that the show button toggles through passwordShown. The copy buttons put the username or
 * the password on the clipboard. Delete runs on BackgroundExecutor: it removes the row by record
 * id, marks AutoFillHelper dirty and enables auto_fill_syncer when that syncer is registered. It
 * then returns to the UI thread to show a toast and go back through callback.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;
import com.mx.garralia.pwdmaster.autofill.AutoFillHelper;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillChecker;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

/**
 * One saved website password: site, address, username and the password (hidden until shown),
 * each copyable; the login can be deleted here.
 */
public class PwdMasterWebsitesDetailsFragment extends PwdFragment {
    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String ARG_ENTRY = "entry";
    private AutoFillEntry entry;
    /**
     * Decides both the password input type and the label of the show button.
     */
    private boolean passwordShown = false;

    public static PwdMasterWebsitesDetailsFragment newInstance(AutoFillEntry entry) {
        PwdMasterWebsitesDetailsFragment fragment = new PwdMasterWebsitesDetailsFragment();
        Bundle bundle = new Bundle();
        // Stored as Serializable, so AutoFillEntry and its fields must stay serializable.
        bundle.putSerializable(ARG_ENTRY, entry);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing entry becomes an empty one, so onCreateView can bind without null checks; its
        // title and fields are then null.
        entry = getArguments() == null ? null : (AutoFillEntry) getArguments().getSerializable(ARG_ENTRY);
        if (entry == null) {
            entry = new AutoFillEntry();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pwd_website_detail_layout, null);
        PwdMxToolBar toolbar = (PwdMxToolBar) root.findViewById(R.id.toolbar);
        // The host stands in when the title is empty, as in the list rows.
        toolbar.setTitle(TextUtils.isEmpty(entry.title) ? entry.host : entry.title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon leaves the page through the callback provided by
                // PwdFragment.
                callback.goBack();
            }
        });
        ((TextView) root.findViewById(R.id.pwd_website_title)).setText(entry.title);
        ((TextView) root.findViewById(R.id.pwd_website_url)).setText(entry.rawUrl);
        ((TextView) root.findViewById(R.id.pwd_website_username)).setText(entry.username);
        final TextView passwordView = (TextView) root.findViewById(R.id.pwd_website_password);
        passwordView.setText(entry.password);
        // The class stays TYPE_CLASS_TEXT; the password variation makes the TextView mask the
        // text.
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final TextView showView = (TextView) root.findViewById(R.id.pwd_website_show_password);
        showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordShown = !passwordShown;
                // Only the variation switches between visible and masked; the text itself never
                // changes.
                passwordView.setInputType(InputType.TYPE_CLASS_TEXT | (passwordShown
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                showView.setText(passwordShown ? R.string.pwd_hide_password : R.string.pwd_show_password);
            }
        });
        // The texts are captured at view creation, so a copy uses the values shown on the page.
        copyOnClick(root.findViewById(R.id.pwd_website_copy_username), entry.username);
        copyOnClick(root.findViewById(R.id.pwd_website_copy_password), entry.password);
        root.findViewById(R.id.pwd_website_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        return root;
    }

    private void copyOnClick(View view, final String text) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapUtils.copyToClipboard(getContext(), text);
                ToastManager.getInstance().show(R.string.common_copy_success);
            }
        });
    }

    private void delete() {
        // The id is read on the UI thread before handing work to the background.
        final String recordId = entry.recordId;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Database work runs off the UI thread.
                final boolean ok = AutoFillChecker.delete(recordId);
                if (ok) {
                    // Done only after a row was actually deleted.
                    AutoFillHelper.getInstance().markDirty();
                    // Sync is enabled only when a syncer with this name is registered.
                    if (SyncManager.getInstance().findSyncer("auto_fill_syncer") != null) {
                        SyncManager.getInstance().setSyncEnabled(true, "auto_fill_syncer");
                    }
                }
                // The fragment may be detached by the time the work finishes; then no toast is
                // shown and no navigation happens.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                ToastManager.getInstance().show(R.string.pwd_delete_success);
                                // The callback is checked here because the page may have been left
                                // while deleting.
                                if (callback != null) {
                                    callback.goBack();
                                }
                            } else {
                                ToastManager.getInstance().show(R.string.password_delete_failed);
                            }
                        }
                    });
                }
            }
        });
    }
}
