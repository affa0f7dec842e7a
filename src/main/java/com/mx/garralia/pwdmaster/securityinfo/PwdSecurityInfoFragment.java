/*
 * Builds the security page's item list, shows the newest stored unlock, and starts a sync each
 * time its view is created. The sync result comes back as a RecordsChangedEvent on the bus and
 * only refreshes the last-unlock text. Each tap is dispatched by the id given to SimpleList: to
 * the listener, to a preference toggle, or to a fragment transaction.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.PwdMasterSmsVerifyFragment;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.widget.SimpleList;
import com.mx.brisarex.bus.MxBusProvider;
import com.squareup.otto.Subscribe;

/**
 * Security page: the last unlock, and the entries to the device records, the safety explanation,
 * SMS verification and the switch that records the device address with each unlock.
 */
public class PwdSecurityInfoFragment extends PwdFragment implements SimpleList.OnItemClickListener {
    /**
     * Item ids handed to SimpleList.addItem and passed back to onItemClick; they only need to be
     * distinct from each other.
     */
    private static final int ID_DEVICE_RECORDS = 20;
    private static final int ID_IS_SAFE = 52;
    private static final int ID_RECORD_EXTRA = 60;
    private static final int ID_SMS_VERIFY = 61;

    private SimpleList list;
    private TextView lastLoginView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pwd_security_info_layout, null);
        PwdMxToolBar toolbar = (PwdMxToolBar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.password_security_info);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.popFragment();
            }
        });
        lastLoginView = (TextView) root.findViewById(R.id.pwd_security_last_login);
        list = (SimpleList) root.findViewById(R.id.pwd_security_list);
        list.addItem(R.string.pwd_security_device_records, "", ID_DEVICE_RECORDS);
        list.addItem(R.string.pwd_security_is_safe, "", ID_IS_SAFE);
        // The SMS verification entry is added only when the online user has a phone number, so
        // otherwise its id never reaches onItemClick.
        if (!TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().phoneNumber)) {
            list.addItem(R.string.pwd_password_sms_verify, "", ID_SMS_VERIFY);
        }
        // The second argument is the item's side text; here it shows the on/off state and is
        // refreshed through updateItem after each toggle.
        list.addItem(R.string.pwd_security_record_extra, switchText(), ID_RECORD_EXTRA);
        list.setOnItemClickListener(this);
        showLastLogin();
        // Runs in the background; its result arrives through onRecordsChanged, which reads the
        // newest record again.
        SecurityInfoManager.sync();
        return root;
    }

    private String switchText() {
        // The preference is read on each call, so the label follows the value setEnabled has just
        // written.
        return getString(SecurityInfoUtils.isEnabled(getContext()) ? R.string.pwd_switch_on : R.string.pwd_switch_off);
    }

    private void showLastLogin() {
        SecurityInfo latest = SecurityInfoStore.getInstance().getLatest();
        // The store gives null when it has no rows or no database.
        if (latest == null) {
            lastLoginView.setText(R.string.pwd_security_no_record);
        } else {
            // A null device name becomes empty so the formatted text does not contain "null".
            lastLoginView.setText(getString(R.string.pwd_security_last_login, latest.timeText,
                    latest.deviceName == null ? "" : latest.deviceName));
        }
    }

    @Subscribe
    public void onRecordsChanged(SecurityInfoManager.RecordsChangedEvent event) {
        // Events delivered before the view exists are skipped. The post moves the update from the
        // bus's background thread to the UI thread, and isAdded skips it when the fragment was
        // detached in the meantime.
        if (lastLoginView != null) {
            lastLoginView.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showLastLogin();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(View v, int id) {
        switch (id) {
            case ID_DEVICE_RECORDS:
            case ID_IS_SAFE:
                // listener comes from PwdFragment; when it is unset, the tap does nothing.
                if (listener != null) {
                    listener.showSecurityPage(id);
                }
                break;
            case ID_RECORD_EXTRA:
                // Flips the stored switch, whose default is on, and then refreshes the item's
                // label to match.
                SecurityInfoUtils.setEnabled(getContext(), !SecurityInfoUtils.isEnabled(getContext()));
                list.updateItem(ID_RECORD_EXTRA, switchText());
                break;
            case ID_SMS_VERIFY:
                // Added to the back stack so that back returns to this page.
                getFragmentManager().beginTransaction()
                        .replace(R.id.pwdmaster_activity_container, new PwdMasterSmsVerifyFragment(), "PwdMasterSmsVerifyFragment")
                        .addToBackStack(null).commit();
                break;
            default:
                break;
        }
    }
}
