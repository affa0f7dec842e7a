package com.mx.garralia.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StorageUtils;

import java.io.File;

/**
 * Result codes of the account requests and the text shown for them, plus the avatar helpers of
 * the account pages.
 *
 * <p>Local codes: 47 input accepted, 40 empty account, 41 malformed account, 42 empty password,
 * 43 password too short or too long, 1001 offline, 1002 no answer, 1003 unreadable answer.
 * Server codes kept as they are: 11 account does not exist, 14 password expired, 51 too many
 * codes today, 60 code expired, 61 wrong code, 74 account of the other server family,
 * 101 account already registered, 102 wrong password, 110 too many failed logins. Any other
 * server code becomes 1 (request failed).
 */
public final class AccountErrorMessages {

    private static final String LOG_TAG = "AccountErrorMessages";

    public static final int OK = 47;
    public static final int EMPTY_ACCOUNT = 40;
    public static final int INVALID_ACCOUNT = 41;
    public static final int EMPTY_PASSWORD = 42;
    public static final int INVALID_PASSWORD = 43;

    /** Categories: 1 login and email requests, 2 mobile requests, 6 registration. */
    public static final int CATEGORY_LOGIN = 1;
    public static final int CATEGORY_MOBILE = 2;
    public static final int CATEGORY_REGISTER = 6;

    private static final int MIN_PASSWORD = 8;
    private static final int MAX_PASSWORD = 20;
    private static final int AVATAR_UPLOAD_SIZE = 256;

    private static final SparseIntArray MESSAGES = new SparseIntArray();

    static {
        MESSAGES.put(1, R.string.account_error_request_failed);
        MESSAGES.put(EMPTY_ACCOUNT, R.string.account_error_empty_account);
        MESSAGES.put(INVALID_ACCOUNT, R.string.account_error_invalid_account);
        MESSAGES.put(EMPTY_PASSWORD, R.string.account_common_empty_password_hint);
        MESSAGES.put(INVALID_PASSWORD, R.string.account_common_password_error_hint);
        MESSAGES.put(11, R.string.account_error_not_exist);
        MESSAGES.put(14, R.string.account_error_password_expired);
        MESSAGES.put(51, R.string.account_error_too_many_codes);
        MESSAGES.put(60, R.string.account_common_verify_code_expired);
        MESSAGES.put(61, R.string.account_common_wrong_verify_code);
        MESSAGES.put(74, R.string.account_error_other_region);
        MESSAGES.put(101, R.string.account_has_existed_hint);
        MESSAGES.put(102, R.string.account_error_wrong_password);
        MESSAGES.put(110, R.string.account_login_failed_code_110);
        MESSAGES.put(1001, R.string.account_common_network_error);
        MESSAGES.put(1002, R.string.account_error_no_response);
        MESSAGES.put(1003, R.string.account_error_bad_response);
    }

    private AccountErrorMessages() {
    }

    /**
     * Checks an account (email, or digits for a mobile number) and a password before they are
     * sent. Returns {@link #OK} (47) or the code of the first problem.
     */
    public static int validate(String account, String password) {
        if (TextUtils.isEmpty(account)) {
            return EMPTY_ACCOUNT;
        }
        String trimmed = account.trim();
        boolean isEmail = trimmed.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        boolean isNumber = trimmed.matches("\\d{4,20}");
        if (!isEmail && !isNumber) {
            return INVALID_ACCOUNT;
        }
        if (TextUtils.isEmpty(password)) {
            return EMPTY_PASSWORD;
        }
        if (password.length() < MIN_PASSWORD || password.length() > MAX_PASSWORD) {
            return INVALID_PASSWORD;
        }
        return OK;
    }

    /**
     * The code to report for a server errcode of a request of the category: 0 and the codes this
     * class has a message for stay as they are; any other code becomes 1.
     */
    public static int convert(int errcode, int category) {
        if (errcode == 0 || MESSAGES.indexOfKey(errcode) >= 0) {
            return errcode;
        }
        Logger.logDebug(LOG_TAG, "unknown errcode " + errcode + " in category " + category);
        return 1;
    }

    /** The text for a code of the category; codes without their own text give the generic one. */
    public static String getErrorMessage(int category, int code) {
        int resId = MESSAGES.get(code, 0);
        if (resId == 0) {
            resId = category == CATEGORY_REGISTER ? R.string.account_error_register_failed
                    : R.string.account_login_failed;
        }
        return AppContext.getString(resId);
    }

    /**
     * Shows the avatar of the signed-in user, cut to a circle, in the view; the default picture
     * for the guest and for users whose picture is not on the device.
     */
    public static void loadAvatar(ImageView view) {
        if (view == null) {
            return;
        }
        Bitmap bitmap = null;
        AccountInfo user = AccountManager.getInstance().getOnlineUser();
        if (user != null && !user.isAnonymous()) {
            File file = new File(user.getAvatarFilePath());
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(ImageUtils.cropCircle(bitmap));
        } else {
            view.setImageResource(R.drawable.account_default_avatar);
        }
    }

    /**
     * Makes the upload copy of a picked avatar: scaled down to at most 256x256 and written as PNG
     * beside the app's data. Returns its path, or the original path when it cannot be decoded.
     */
    public static String getLocalImagePath(String path) {
        Bitmap bitmap = ImageUtils.decodeSampledFile(path, AVATAR_UPLOAD_SIZE, AVATAR_UPLOAD_SIZE);
        if (bitmap == null) {
            return path;
        }
        Bitmap scaled = ImageUtils.scaleToFit(bitmap, AVATAR_UPLOAD_SIZE, AVATAR_UPLOAD_SIZE);
        String out = StorageUtils.getDataDir() + "avatar_upload.png";
        if (ImageUtils.saveAsPng(new File(out), scaled)) {
            return out;
        }
        return path;
    }
}
