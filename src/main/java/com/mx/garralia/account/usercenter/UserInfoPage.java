/*
 * Shows the signed-in user's profile in a SimpleList and lets the user edit it or log out.
 * onCreate registers on the event bus, starts a background profile query for non-anonymous users,
 * and builds the AvatarPicker. onCreateView then inflates the layout and fills the list, and later
 * bus events refresh single rows by their numeric item ids. Tapping an editable row opens a
 * sub-page through the hosting activity. Changing the avatar runs through showAvatarDialog,
 * AvatarPicker, onPathReceived, saveAvatar and uploadAvatar, and the server's answer arrives in
 * AvatarUploadHandler.
 */
package com.mx.garralia.account.usercenter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountErrorMessages;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.core.Interface.BackStackListener;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.AccountEvent;
import com.mx.garralia.pwdmaster.PwdMasterUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SimpleList;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.StorageUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.brisarex.worker.MxAsyncTaskRequest;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;

public class UserInfoPage extends BaseFragment implements AvatarPicker.PickResultListener, SimpleList.OnItemClickListener {
    private static final String TAG = "UserInfoPage";

    //request code
    private final static  int REQUEST_CODE = 100;

    //callback result
    private final static int RESULT_OK = 0;

    //简单列表,用于展示用户资料
    private SimpleList list;

    private MxToolBar toolBar;

    private Button logoutButton;

    //个人头像ImageView
    private ImageView avatarView;
    private SpaceStatisticsLayout spaceLayout;
    private AvatarPicker avatarPicker;
    private Handler avatarHandler;

    private TextView descriptionView;
    private TextView accountView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxBusProvider.getInstance().register(this);

        // Anonymous users get no query. newCode is true when the stored token is empty. A non-zero
        // result from the first query triggers one retry with the second flag set to true.
        if(!AccountManager.getInstance().isOnlineAnonymous()) {
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    boolean newCode = TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().token);

                    int result = AccountManager.getInstance().queryUserInfo(newCode, false);
                    if(result != 0)
                        AccountManager.getInstance().queryUserInfo(newCode, true);
                }
            });
        }
        initAvatarPicker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_userinfo_page_layout, null);

        //初始化当前用户的信息列表
        list = (SimpleList) rootView.findViewById(R.id.account_userinfo_list);

        //初始化toolbar
        toolBar = (MxToolBar)rootView.findViewById(R.id.toolbar);
        logoutButton = (Button) rootView.findViewById(R.id.log_out_btn);
        // initToolbar also builds the list and wires the logout button, so list and logoutButton
        // must be looked up before this call.
        initToolbar();

        return rootView;
    }

    @Subscribe
    public void onUpdateUserInfo(AccountChangeEvent event) {
        // Code 0 refreshes every row, as handled in refreshUserInfo.
        refreshUserInfo(0);
    }

    @Subscribe
    public void onAvatarDownload(AccountEvent.AccountAvatarDownloadEvent event) {
        AccountErrorMessages.loadAvatar(avatarView);
    }

    @Subscribe
    public void onRefreshUserInfo(RefreshUserInfoEvent event) {
        refreshUserInfo(event.getCode());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the bus registration made in onCreate.
        MxBusProvider.getInstance().unregister(this);
    }

    private void initAvatarPicker() {
        avatarPicker = new AvatarPicker(getActivity());
        avatarPicker.setCallback(this);

        // The local named aspectX holds the avatar height dimension and is passed as the output
        // height; the crop aspect ratio itself is fixed at 1:1. Temporary crop files go to
        // AppConfig.tempDir.
        int aspectX = getResources().getDimensionPixelSize(R.dimen.account_avatar_height);
        int outputX = getResources().getDimensionPixelSize(R.dimen.account_avatar_width);
        avatarPicker.configure(AppConfig.tempDir, 1, 1, outputX, aspectX);

        avatarHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.obj != null && msg.obj instanceof Integer) {
                    int error = (int)msg.obj;
                    if(error == 0) {
                        ToastManager.getInstance().show(getString(R.string.account_update_avatar_failed));
                    }
                }
            }
        };

    }

    private void initToolbar() {
        toolBar.setTitle(R.string.account_userinfo_message);
        toolBar.setNavigationOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            }
        );

        //初始化用户资料List
        initUserInfoList();
    }

    private void initUserInfoList() {
        //当前用户不是匿名用户 有其他信息条目
        if(!AccountManager.getInstance().isOnlineAnonymous()) {
            RippleView avatarContainer = (RippleView)View.inflate(getActivity(), R.layout.account_userinfo_avatar_layout, null);
            avatarView = (ImageView) avatarContainer.findViewById(R.id.account_avatar_iv);
            AccountErrorMessages.loadAvatar(avatarView);
            // The change dialog opens when the ripple animation completes, not on the first touch.
            avatarContainer.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    showAvatarDialog();
                }
            });
            list.addItem(avatarContainer, 198663, 2);

            spaceLayout = new SpaceStatisticsLayout(getContext());
            list.addItem(spaceLayout, 198664, 2);

            //昵称
            list.addItem(R.string.account_userinfo_nickname, "" + AccountManager.getInstance().getOnlineUser().nickname, 198657);
            // The formatter text has its %n placeholder replaced by the user's level string.
            list.addItem(R.string.account_userinfo_level, getString(R.string.account_level_formatter).replace("%n", AccountManager.getInstance().getOnlineUser().level), 198658);
            Logger.logInfo(TAG, "Gender:"+AccountManager.getInstance().getGenderCode());
            Logger.logInfo(TAG, "Birthday:"+AccountManager.getInstance().getBirthdate());
            //性别
            list.addItem(R.string.account_userinfo_gender, AccountManager.getInstance().getGenderText(getActivity(), AccountManager.getInstance().getGenderCode()), 198659);

            //生日
            list.addItem(R.string.account_userinfo_birthdate, AccountManager.getInstance().getBirthdayText(), 198660, 2);

            //账号验证状态
            View emailVertifyContainer = View.inflate(getActivity(), R.layout.account_userinfo_account_vertify_state_layout, null);
            TextView tvVertifyTitle= (TextView)( emailVertifyContainer.findViewById(R.id.key_tv) );
            tvVertifyTitle.setText(R.string.account_userinfo_account);

            accountView = (TextView) emailVertifyContainer.findViewById(R.id.value_tv);
            accountView.setText("" + AccountManager.getInstance().getOnlineUser().account);

            descriptionView = (TextView)(emailVertifyContainer.findViewById(R.id.description_tv));

            // Writes to descriptionView, so it must run after that view is looked up.
            updateVerifyStatus();
            emailVertifyContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            list.addItem(emailVertifyContainer, 198661);

            list.addItem(R.string.account_userinfo_password, getString(R.string.account_userinfo_change_password_message), 198662, 2);

            list.setOnItemClickListener(this);
        }
        else {
            //匿名用户 只有名字
            list.addItem(R.string.account_userinfo_nickname, getContext().getResources().getString(R.string.guest_nickname), 198657);
        }

        //注销按钮，点击则退出当前账号
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int mRegistType = AccountManager.getInstance().getRegistType();
                Logger.logDebug(TAG,"accountType:"+mRegistType);
                // A regist type other than -1 is stored in preferences shifted up by one, so type
                // 0 is saved as 1.
                if(mRegistType != -1){
                    PreferenceUtils.putInt(getContext(), "register_type", mRegistType + 1);
                }
                PwdMasterUtils.resetActiveTime();
                // Logout happens before the account screen is opened and this activity is
                // finished; the logout event and the statistics report are sent after finish has
                // been requested.
                AccountManager.getInstance().logout();
                Intent intent = new Intent();
                intent.setClass(getActivity(), AccountActivity.class);
                startActivity(intent);
                getActivity().finish();
                MxBusProvider.getInstance().post(new AccountEvent.AccountLogoutEvent());
                StatsReporter.report("user_center_logout");
            }
        });
    }

    private void refreshUserInfo(int code) {
        // Codes choose which rows to refresh. 0 refreshes all fields plus the avatar and verify
        // status, 1 only the avatar, 2 the nickname, 3 the gender and 4 the birthday. Any other
        // code, or any code for an anonymous user, changes nothing.
        if(!AccountManager.getInstance().isOnlineAnonymous()) {
            //如果code 为0,则取全部需要更新的值
            if(code == 0) {
                //设置nickname
                list.updateItem(198657, "" + AccountManager.getInstance().getOnlineUser().nickname);
                list.updateItem(198658, getString(R.string.account_level_formatter).replace("%n", AccountManager.getInstance().getOnlineUser().level));
                list.updateItem(198659, AccountManager.getInstance().getGenderText(getActivity(), AccountManager.getInstance().getGenderCode()));
                list.updateItem(198660, AccountManager.getInstance().getBirthdayText());

                AccountErrorMessages.loadAvatar(avatarView);

                updateVerifyStatus();
            } else if(code == 1) {//更新Avatar
                AccountErrorMessages.loadAvatar(avatarView);
            } else if(code == 2) {
                list.updateItem(198657, "" + AccountManager.getInstance().getOnlineUser().nickname);
            } else if(code == 3) {                                          //修改性别
                list.updateItem(198659, AccountManager.getInstance().getGenderText(getActivity(), AccountManager.getInstance().getGenderCode()));
            } else if(code == 4) {                                          //修改生日
                list.updateItem(198660, AccountManager.getInstance().getBirthdayText());
            }
        }
    }

    @Override
    public void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        Logger.logInfo(TAG, "onActivityResult —— userInfo");
        // Forwards to the picker in that class's own argument order: data, resultCode,
        // requestCode.
        avatarPicker.onActivityResult(data, resultCode, request);
    }

    private void updateVerifyStatus() {

        Logger.logInfo(TAG, "1");

        // Regist type 0 shows verified for status "3" and not verified for status "2", and leaves
        // the text unchanged for any other status. Type 1 always shows verified, and any other
        // type leaves the description as it is.
        if(AccountManager.getInstance().getRegistType() == 0) {
            Logger.logInfo(TAG, "2");
            if("3".equals(AccountManager.getInstance().getStatus())) {
                Logger.logInfo(TAG, "3");
                descriptionView.setText( getString(R.string.account_userinfo_vertify_success_message) );
            }
            else if("2".equals(AccountManager.getInstance().getStatus())) {
                Logger.logInfo(TAG, "4");
                descriptionView.setText(getString(R.string.account_userinfo_not_vertify_message));
            }
        }
        else if(AccountManager.getInstance().getRegistType() == 1) {
            Logger.logInfo(TAG, "5");
            descriptionView.setText(getString(R.string.account_userinfo_vertify_success_message));
        }
    }

    @Override
    public void onItemClick(View view, int i) {
        // Rows open sub-pages only when the hosting activity implements BackStackListener. Other
        // ids, such as level or avatar, do nothing here; the avatar row uses its own ripple
        // listener.
        BackStackListener backStackListener = null;
        if(getActivity() instanceof BackStackListener) {
            backStackListener = (BackStackListener)getActivity();
        }
        switch (i) {
            case 198657:         //修改名字
                if(backStackListener != null) {
                    backStackListener.openPage(UserInfoActivity.PAGE_NICKNAME, null);
                }
                break;
            case 198659:       //修改性别
                if(backStackListener != null) {
                    backStackListener.openPage(UserInfoActivity.PAGE_GENDER, null);
                }
                break;
            case 198660:     //修改生日
                if(backStackListener != null) {
                    backStackListener.openPage(UserInfoActivity.PAGE_BIRTHDATE, null);
                }
                break;
            case 198662:     //修改密码
                if(backStackListener != null) {
                    backStackListener.openPage(5, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void showAvatarDialog() {
        final View view = View.inflate(getActivity(), R.layout.account_userinfo_change_avatar_dialog_layout, null);
        final Dialog dialog = new MxAlertDialog.Builder(getActivity())
                .setView(view)
                .setFlags(MxAlertDialog.FLAG_NO_TITLE | MxAlertDialog.FLAG_NO_BUTTONS | MxAlertDialog.FLAG_FULL_WIDTH | MxAlertDialog.FLAG_GRAVITY_BOTTOM)
                .setOwnerActivity(getActivity()).create();
        dialog.show();
        // Every button dismisses the dialog after acting; cancel matches no case and only
        // dismisses.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.camera_btn:
                        avatarPicker.openCamera();
                        break;

                    case R.id.photo_album_btn:
                        avatarPicker.openGallery();
                        break;
                }
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.camera_btn).setOnClickListener(clickListener);
        view.findViewById(R.id.photo_album_btn).setOnClickListener(clickListener);
        view.findViewById(R.id.cancel_btn).setOnClickListener(clickListener);
    }

    @Override
    public void onPathReceived(String imagePiickPath) {
        // The path is the cropped PNG from AvatarPicker; a file that cannot be decoded is ignored.
        if (imagePiickPath != null) {
            Bitmap profileImage = BitmapFactory.decodeFile(imagePiickPath);
            if(profileImage != null) {
                saveAvatar(profileImage);
            }
        }
    }


    /**
     * 1.把获取到的图片写入头像文件
     * 2.上传该文件
     * @param - bitmap : 获取到的图片
     */
    private void saveAvatar(Bitmap bitmap) {
        // The previous avatar path is only inspected for logging. The new image goes to a separate
        // per-user file under the data directory.
        String oldImage = AccountManager.getInstance().getOnlineUser().getAvatarFilePath();
        if(!TextUtils.isEmpty(oldImage)){
            File file = new File(oldImage);
            boolean is = file.isDirectory();
            Logger.logInfo(TAG, oldImage + "; " + is);
        }

        // The bitmap must be on disk before uploadAvatar runs, because that method skips the
        // upload when the file does not exist.
        ImageUtils.saveBitmap(bitmap, getAvatarPath());

        uploadAvatar(getAvatarPath());
    }

    /**
     * 1.获取已文件形式存在的头像
     * 2.把头像转为bitmap,显示
     * 3.向服务器请求
     */
    private void uploadAvatar(final String path) {
        Logger.logInfo("filename", "updateHeadIcon  filename: "+path);
        if(!TextUtils.isEmpty(path) && new File(path).exists()){
            // Shows the new image at once, before the server confirms; AvatarUploadHandler
            // restores the stored avatar if the upload fails.
            showAvatar(BitmapFactory.decodeFile(path));
            // The value passed to setResult is what AvatarUploadHandler reads from msg.obj, where
            // 0 counts as success.
            BackgroundExecutor.getInstance().execute(new MxAsyncTaskRequest(createAvatarHandler(), 8388620) {
                @Override
                protected void doInBackground() {
                    String localImagePath = AccountErrorMessages.getLocalImagePath(path);

                    setResult(AccountManager.getInstance().uploadAvatar(localImagePath));
                }
            });
        }
    }

    private void showAvatar(final Bitmap bm) {
        // A null bitmap, sent after a failed upload or decode, reloads the stored avatar instead.
        // Nothing happens when the avatar view was never created.
        if (avatarView != null && bm != null) {
            avatarView.setImageBitmap(ImageUtils.cropCircle(bm));
        } else {
            if (getActivity() != null && avatarView != null) {
                AccountErrorMessages.loadAvatar(avatarView);
            }
        }
    }

    /**
     * 头像文件的路径
     */
    private String getAvatarPath(){
        // Per-user file path: the data directory string followed directly by the user id, with no
        // separator added here.
        return StorageUtils.getDataDir() + AccountManager.getInstance().getUserId();
    }

    public Handler createAvatarHandler() {
        return new AvatarUploadHandler(this);
    }

    //本类持有一个WeakReference<UserInfoPage>
    static class AvatarUploadHandler extends Handler {
        private WeakReference<UserInfoPage> pageRef;

        public AvatarUploadHandler(UserInfoPage page) {
            pageRef = new WeakReference<UserInfoPage>(page);
        }

        /**
         * The weak reference lets the page be collected while an upload is pending; if it has been
         * cleared, only the avatar reset is skipped.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object retVal = msg.obj;
            if (retVal == null) return;
            try {
                // On 0 the uploaded file is copied over the user's avatar file, so the stored copy
                // matches the new avatar. Any other value, or an obj that fails the int cast,
                // shows the failure toast and restores the old avatar. A null obj is ignored.
                if((int) retVal == 0) {
                    ToastManager.getInstance().show(R.string.account_userinfo_change_avatar_success_message);
                    FileUtils.copyFile(new File(StorageUtils.getDataDir() + AccountManager.getInstance().getUserId()), new File(AccountManager.getInstance().getOnlineUser().getAvatarFilePath()));
                }
                else{
                    ToastManager.getInstance().show(R.string.account_userinfo_change_avatar_failure_message);
                    if(pageRef != null && pageRef.get() != null)
                        pageRef.get().showAvatar((Bitmap)null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastManager.getInstance().show(R.string.account_userinfo_change_avatar_failure_message);
                if(pageRef != null && pageRef.get() != null)
                    pageRef.get().showAvatar((Bitmap)null);
            }
        }
    }

}
