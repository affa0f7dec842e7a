/*
 * Hosts the profile screens. openPage maps a page id either to a fragment pushed on the back stack
 * (profile, birthday) or to an alert dialog (nickname, gender). Each edit ends in update, which
 * calls the account manager on a background executor. It then returns to the main thread to post a
 * RefreshUserInfoEvent with the matching code, or to show a failure toast. The birthday page
 * reports back through UserInfoUpdateListener, and activity results are forwarded to the profile
 * page, which is found by its tag.
 */
package com.mx.garralia.account.usercenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.MultistageFragmentActivity;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.Date;

/**
 * The profile of the signed-in user: {@link UserInfoPage} first, the edit pages on top of it.
 * Page ids: 1 profile, 2 nickname, 3 gender, 4 birthday. Changes are sent to the account service
 * and the profile rows are refreshed when it has taken them.
 */
public class UserInfoActivity extends MultistageFragmentActivity implements UserInfoUpdateListener {

    private static final String LOG_TAG = "UserInfoActivity";

    public static final int PAGE_USER_INFO = 1;
    public static final int PAGE_NICKNAME = 2;
    public static final int PAGE_GENDER = 3;
    public static final int PAGE_BIRTHDATE = 4;

    private static final String TAG_USER_INFO = "user_info_page";
    private static final String TAG_BIRTHDATE = "birthdate_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_userinfo_activity);
        // Runs only on first creation. After a recreate the fragment manager restores the pages
        // itself, and opening the page again would stack a second profile page.
        if (savedInstanceState == null) {
            openPage(PAGE_USER_INFO, null);
        }
    }

    @Override
    public void goBack() {
        // Edit pages leave through the same path as the back key.
        onBackPressed();
    }

    @Override
    public void openPage(int pageId, Bundle args) {
        switch (pageId) {
            case PAGE_USER_INFO:
                showPage(new UserInfoPage(), TAG_USER_INFO, args);
                break;
            case PAGE_BIRTHDATE:
                showPage(new BirthdateEditPage(), TAG_BIRTHDATE, args);
                break;
            case PAGE_NICKNAME:
                showNicknameDialog();
                break;
            case PAGE_GENDER:
                showGenderDialog();
                break;
            // Unknown ids are only logged, and nothing is shown.
            default:
                Logger.logWarn(LOG_TAG, "no page " + pageId);
                break;
        }
    }

    /** Pages are added under their tag, which is also their back-stack name. */
    private void showPage(Fragment page, String tag, Bundle args) {
        // args may be null, as it is on the first open from onCreate.
        page.setArguments(args);
        // replace removes the page shown before, and addToBackStack lets back restore it.
        // commitAllowingStateLoss lets this run after state has been saved, at the cost that the
        // change may be lost if the activity is later restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.account_userinfo_container, page, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    private void showNicknameDialog() {
        final EditText edit = new EditText(this);
        edit.setSingleLine(true);
        // The field is prefilled with the current nickname, and the cursor is placed at its end.
        edit.setText(AccountManager.getInstance().getOnlineUser().nickname);
        edit.setSelection(edit.getText().length());
        new MxAlertDialog.Builder(this)
                .setTitle(R.string.account_userinfo_nickname)
                .setView(edit)
                .setOwnerActivity(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nickname = edit.getText().toString().trim();
                        // Blank or whitespace-only input is dropped without a message, and the
                        // dialog closes anyway.
                        if (!TextUtils.isEmpty(nickname)) {
                            // Code 2 refreshes only the nickname row.
                            update("nickname", nickname, 2);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    private void showGenderDialog() {
        final RadioGroup group = new RadioGroup(this);
        // The gender codes also serve as the radio button ids, so the checked id read back later
        // is the code itself.
        final int[] codes = {1, 2};
        for (int code : codes) {
            RadioButton button = new RadioButton(this);
            button.setId(code);
            button.setText(AccountManager.getInstance().getGenderText(this, code));
            group.addView(button);
        }
        int current = AccountManager.getInstance().getGenderCode();
        // Any other stored code leaves no button checked.
        if (current == 1 || current == 2) {
            group.check(current);
        }
        new MxAlertDialog.Builder(this)
                .setTitle(R.string.account_userinfo_gender)
                .setView(group)
                .setOwnerActivity(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int checked = group.getCheckedRadioButtonId();
                        // getCheckedRadioButtonId returns -1 when nothing is checked, so pressing
                        // OK then changes nothing.
                        if (checked == 1 || checked == 2) {
                            update("gender", String.valueOf(checked), 3);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    @Override
    public void onBirthdateChanged(Date birthdate) {
        // The birthday is sent as epoch milliseconds in text form, and a null birthday is sent as
        // "0".
        update("birthday", String.valueOf(birthdate == null ? 0 : birthdate.getTime()), 4);
    }

    /**
     * Sends one changed field in the background; on success the profile rows of refreshCode are
     * shown again, else a toast tells that the change failed.
     */
    private void update(final String field, final String value, final int refreshCode) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // This blocking call stays off the main thread; a result of 0 means the service
                // took the change.
                final int result = AccountManager.getInstance().updateUserInfo(field, value);
                // The bus post and the toast both happen on the main thread, where subscribers
                // update views.
                AppContext.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            MxBusProvider.getInstance().post(new RefreshUserInfoEvent(refreshCode));
                        } else {
                            ToastManager.getInstance().show(R.string.account_userinfo_update_failed);
                        }
                    }
                });
            }
        });
    }

    /** The avatar picker starts its camera, gallery and crop steps from this activity. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the profile page. If it is not in the fragment manager, the result is
        // dropped after the super call.
        Fragment page = getSupportFragmentManager().findFragmentByTag(TAG_USER_INFO);
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }
}
