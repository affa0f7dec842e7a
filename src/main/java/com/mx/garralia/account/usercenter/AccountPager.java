/*
 * Shows the current user's avatar, nickname, level and VIP badge above a list of entries that open
 * notes, passwords, mail, history, downloads and settings, or exit the app. It registers on the
 * Otto bus in onCreate and unregisters in onDetach, so account-change and avatar-download events
 * update the header while the fragment is attached. bindViews finds and wires the views once after
 * inflation. refreshUserInfo reloads the header on each onStart, and updateVipIcon runs from both.
 * Header taps go through onClick, while list entries act in onComplete only after their ripple
 * animation ends. Anonymous online users get a limitation message instead of the password and mail
 * features.
 */
package com.mx.garralia.account.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountErrorMessages;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.AccountEvent;
import com.mx.garralia.fakemail.FakeMailActivity;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.main.SearchBarAnimatable;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.pwdmaster.PwdMasterUtils;
import com.mx.garralia.settings.FeatureManager;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.garralia.widget.ListImageItemView;
import com.mx.garralia.widget.RippleView;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

public class AccountPager extends BaseFragment implements View.OnClickListener, SearchBarAnimatable,
        RippleView.RippleCompleteListener {
    private static final String TAG = "AccountPager";
    /**
     * List entries whose ripple completion is routed to onComplete, which tells them apart by view
     * id.
     */
    ListImageItemView noteItem;
    ListImageItemView passwordItem;
    ListImageItemView fakeMailItem;
    ListImageItemView historyItem;
    ListImageItemView downloadItem;
    ListImageItemView menuItem;
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView pointView;
    private ImageView vipView;

    /**
     * Holds the last flag passed to setUserVisible.
     */
    boolean visible = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets the @Subscribe methods below receive events until onDetach
        // unregisters.
        MxBusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        View view = inflater.inflate(R.layout.account_pager, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FeatureManager.getInstance(getContext()).applyConfig(AppConfig.getInstance().getConfig());
        if (FeatureManager.getInstance(getContext()).isApplied()) {
        }
    }

    /**
     * Picks badge and level visibility from the online user: anonymous hides both, vipLevel 0
     * shows only the level text, and levels 1 to 3 choose a matching drawable and show both. For
     * example, vipLevel 2 sets the vip2 image and makes both views visible. Any other nonzero
     * level keeps whatever image the view already had but still shows it.
     */
    private void updateVipIcon(ImageView vip) {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            pointView.setVisibility(View.GONE);
            vip.setVisibility(View.GONE);
        } else {
            if (AccountManager.getInstance().getOnlineUser().vipLevel == 0) {
                pointView.setVisibility(View.VISIBLE);
                vip.setVisibility(View.GONE);
            } else {
                if (AccountManager.getInstance().getOnlineUser().vipLevel == 1) {
                    vip.setImageResource(R.drawable.max_home_account_vip1);
                } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 2) {
                    vip.setImageResource(R.drawable.max_home_account_vip2);
                } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 3) {
                    vip.setImageResource(R.drawable.max_home_account_vip3);
                }
                vip.setVisibility(View.VISIBLE);
                pointView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindViews(View view) {
        avatarView = (ImageView) view.findViewById(R.id.account_userinfo_avatar_iv);
        nicknameView = (TextView) view.findViewById(R.id.account_userinfo_nickname_tv);
        pointView = (TextView) view.findViewById(R.id.account_userinfo_point_tv);
        vipView = (ImageView) view.findViewById(R.id.account_userinfo_vip);
        // The badge is set from the account state at bind time, before onStart's refresh runs.
        updateVipIcon(vipView);
        // The edit button and the whole user-info row share one click handler, so both open the
        // same page.
        view.findViewById(R.id.account_userinfo_edit_btn).setOnClickListener(this);
        view.findViewById(R.id.account_userinfo_layout_id).setOnClickListener(this);
        noteItem = (ListImageItemView) view.findViewById(R.id.account_note_id);
        noteItem.setOnRippleCompleteListener(this);
        passwordItem = (ListImageItemView) view.findViewById(R.id.account_password_id);
        passwordItem.setOnRippleCompleteListener(this);
        fakeMailItem = (ListImageItemView) view.findViewById(R.id.account_fakemail_id);
        fakeMailItem.setOnRippleCompleteListener(this);
        historyItem = (ListImageItemView) view.findViewById(R.id.account_history_id);
        historyItem.setOnRippleCompleteListener(this);
        downloadItem = (ListImageItemView) view.findViewById(R.id.account_downlaod_id);
        downloadItem.setOnRippleCompleteListener(this);
        menuItem = (ListImageItemView) view.findViewById(R.id.account_setting_id);
        menuItem.setOnRippleCompleteListener(this);
        // The close entry is bound to the same field as settings; the settings view keeps its
        // listener after the field is reused.
        menuItem = (ListImageItemView) view.findViewById(R.id.account_close_id);
        menuItem.setOnRippleCompleteListener(this);
    }

    @Subscribe
    public void onUpdateUserInfo(AccountChangeEvent event) {
        // Runs on any account change so the header follows logins, logouts and profile edits while
        // attached.
        refreshUserInfo();
    }

    @Subscribe
    public void onAvatarDownload(AccountEvent.AccountAvatarDownloadEvent event) {
        // Reloads only the avatar once its download finishes; the other header fields stay as they
        // are.
        AccountErrorMessages.loadAvatar(avatarView);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.logInfo(TAG, "setUserVisibleHint");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo(TAG, "onStart");
        // Refreshing on every start keeps the header current after returning from UserInfoActivity
        // or other pages.
        refreshUserInfo();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MxBusProvider.getInstance().unregister(this);
    }

    /**
     * Rebuilds the whole header. Anonymous users get the guest nickname string, others the online
     * user's nickname. The level text is only replaced when the level is non-empty, so an empty
     * level leaves the previous text in place.
     */
    private void refreshUserInfo() {
        AccountErrorMessages.loadAvatar(avatarView);
        String nickname;
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            nickname = getContext().getString(R.string.guest_nickname);
        } else {
            // String concatenation converts the nickname field to a String before it is set on the
            // view.
            nickname = "" + AccountManager.getInstance().getOnlineUser().nickname;
        }
        nicknameView.setText(nickname);
        String point = AccountManager.getInstance().getOnlineUser().level;
        if (!TextUtils.isEmpty(point)) {
            // The level is put in place of the literal "%n" token rather than formatted, so a
            // formatter like "Lv %n" with level "5" gives "Lv 5".
            pointView.setText(getString(R.string.account_level_formatter).replace("%n", point));
        }
        updateVipIcon(vipView);
    }

    @Override
    public void setUserVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean handleKeyEvent(int keycode, KeyEvent event) {
        // Returning false leaves every key event for the host to handle.
        return false;
    }


    private void openUserInfo() {
        Intent intent = new Intent();
        // The application context is used to build the intent's target component; the fragment
        // itself starts the activity.
        intent.setClass(getActivity().getApplicationContext(), UserInfoActivity.class);
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_userinfo_layout_id:
            case R.id.account_userinfo_edit_btn:
                // Opens the profile page and reports the stat only when an online user object
                // exists.
                if (AccountManager.getInstance().getOnlineUser() != null) {
                    openUserInfo();
                    StatsReporter.report("user_center_modify_info");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete(RippleView rippleView) {
        switch (rippleView.getId()) {
            case R.id.account_note_id:
                // Notes open only if showImportAlert returns false; when it returns true, nothing
                // else happens on this tap.
                if (!ImportAlertController.getInstance().showImportAlert(getActivity())) {
                    NoteManager.openNotes(getActivity(), true);
                    StatsReporter.report("user_center_molebox");
                }
                break;
            case R.id.account_password_id:
                // Password and mail entries are limited for anonymous users, who see a message
                // dialog instead.
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    GeoPermissionDialogs.getInstance().showMessage(this.getActivity(), R.string.guest_feature_limited_desc);
                } else {
                    // The host activity is cast to Activity for the password master entry.
                    PwdMasterUtils.openPasswordMaster((Activity) this.getActivity());
                }
                break;
            case R.id.account_fakemail_id:
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    GeoPermissionDialogs.getInstance().showMessage(this.getActivity(), R.string.guest_feature_limited_desc);
                } else {
                    getActivity().startActivity(new Intent(this.getActivity(), FakeMailActivity.class));
                    StatsReporter.report("user_center_mail");
                }
                break;
            case R.id.account_history_id:
                HistoryManager.getInstance().openHistoryPage(this.getActivity());
                StatsReporter.report("user_center_history");
                break;
            case R.id.account_downlaod_id:
                getActivity().startActivity(new Intent(this.getActivity(), DownloadActivity.class));
                StatsReporter.report("user_center_download");
                break;
            case R.id.account_setting_id:
                getActivity().startActivity(new Intent(this.getActivity(), SettingPage.class));
                StatsReporter.report("user_center_settings");
                break;
            case R.id.account_close_id:
                // The close stat is reported before the exit dialog or process kill, so it is sent
                // even when the process ends.
                StatsReporter.report("user_center_close");
                // Kill the process unless the exit was handled by the dialog
                if (!GeoPermissionDialogs.getInstance().confirmExit(this.getActivity())) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            default:
                break;
        }
    }
}
