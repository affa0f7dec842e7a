package com.mx.garralia.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mx.brisarex.utils.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One user of the browser: the guest ("anonymous") or a signed-in account, as kept on the device
 * by {@link AccountManager}. The account screens also use an instance as the form they fill in
 * (account, password, accountType, countryCode, verifyCode) while the user signs in or registers.
 */
public class AccountInfo implements Parcelable, Cloneable {

    public static final String ANONYMOUS_UID = "anonymous";

    /** accountType values: 1 email, 2 mobile, 0 not known (SNS, QR, guest). */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_MOBILE = 2;

    public String uid = "";
    public String userName = "";
    public String nickname = "";
    /** Level as the server writes it, shown as is. */
    public String level = "0";
    public int vipLevel = 0;
    public String account = "";
    public String password = "";
    public String token = "";
    /** "cn" or "com": the server family the account belongs to. */
    public String domainSuffix = "";
    public String device = "";
    public String hashKey = "";
    public String country = "";
    public String phoneNumber = "";
    public String countryCode = "";
    public int accountType = TYPE_UNKNOWN;
    public String verifyCode = "";
    /** 0 not set, 1 male, 2 female. */
    public int gender = 0;
    /** Birthday in ms since the epoch, 0 when not set. */
    public long birthday = 0;
    /** Verification state of the account ("2" not verified, "3" verified). */
    public String status = "";
    /** 0 registered by email, 1 by mobile, -1 otherwise (SNS, QR, guest). */
    public int registType = -1;
    public String avatarUrl = "";
    public long lastLoginTime = 0;

    public AccountInfo() {
    }

    public AccountInfo(int accountType) {
        this.accountType = accountType;
    }

    public boolean isAnonymous() {
        return ANONYMOUS_UID.equals(uid);
    }

    /** Local file of the avatar picture: DATA_DIR/avatar/UID.png. */
    public String getAvatarFilePath() {
        return StorageUtils.getDataDir() + "avatar" + File.separator + uid + ".png";
    }

    /**
     * The avatar to show: the local file once it has been downloaded, else the server URL (empty
     * when the user has none).
     */
    public String getAvatarUrl() {
        File file = new File(getAvatarFilePath());
        if (file.exists() && file.length() > 0) {
            return "file://" + file.getAbsolutePath();
        }
        return avatarUrl == null ? "" : avatarUrl;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the fields the server sends for a user (login and user-info answers). Missing keys
     * leave the field as it is.
     */
    public void update(JSONObject json) {
        uid = json.optString("uid", uid);
        userName = json.optString("user_name", userName);
        nickname = json.optString("nickname", nickname);
        level = json.optString("level", level);
        vipLevel = json.optInt("vip_level", vipLevel);
        account = json.optString("account", account);
        token = json.optString("token", token);
        domainSuffix = json.optString("domain", domainSuffix);
        device = json.optString("device", device);
        hashKey = json.optString("hash_key", hashKey);
        country = json.optString("country", country);
        phoneNumber = json.optString("mobile", phoneNumber);
        countryCode = json.optString("country_code", countryCode);
        accountType = json.optInt("account_type", accountType);
        gender = json.optInt("gender", gender);
        birthday = json.optLong("birthday", birthday);
        status = json.optString("status", status);
        registType = json.optInt("regist_type", registType);
        avatarUrl = json.optString("avatar", avatarUrl);
    }

    /** Everything kept on the device, in the keys of {@link #update(JSONObject)}. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uid", uid);
        json.put("user_name", userName);
        json.put("nickname", nickname);
        json.put("level", level);
        json.put("vip_level", vipLevel);
        json.put("account", account);
        json.put("password", password);
        json.put("token", token);
        json.put("domain", domainSuffix);
        json.put("device", device);
        json.put("hash_key", hashKey);
        json.put("country", country);
        json.put("mobile", phoneNumber);
        json.put("country_code", countryCode);
        json.put("account_type", accountType);
        json.put("gender", gender);
        json.put("birthday", birthday);
        json.put("status", status);
        json.put("regist_type", registType);
        json.put("avatar", avatarUrl);
        json.put("last_login", lastLoginTime);
        return json;
    }

    public static AccountInfo fromJson(JSONObject json) {
        AccountInfo info = new AccountInfo();
        info.update(json);
        info.password = json.optString("password", "");
        info.lastLoginTime = json.optLong("last_login", 0);
        return info;
    }

    /** The account as shown to the user: "+CODE NUMBER" for mobile accounts. */
    public String getDisplayAccount() {
        if (accountType == TYPE_MOBILE && !TextUtils.isEmpty(countryCode)) {
            return "+" + countryCode + " " + account;
        }
        return account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            dest.writeString("{}");
        }
        dest.writeString(verifyCode);
    }

    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel source) {
            AccountInfo info;
            try {
                info = fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                info = new AccountInfo();
            }
            info.verifyCode = source.readString();
            return info;
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
