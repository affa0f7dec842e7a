package com.mx.garralia.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountCallbacks.AccountCallback;
import com.mx.garralia.account.AccountCallbacks.AccountCheckCallback;
import com.mx.garralia.account.AccountCallbacks.QrLoginListener;
import com.mx.garralia.account.AccountError.ErrorInfo;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.AccountEvent;
import com.mx.garralia.account.usercenter.RefreshUserInfoEvent;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The users of the browser and the current login. Users (the guest and every account that signed
 * in on the device) are kept in the account preferences as JSON, with the uid of the signed-in
 * one; each signed-in user has its own database (prefix + "USER" + uid + ".db"), the guest the
 * default one. Requests go to the account service as signed form POSTs (see {@link DomainConfig})
 * on a background thread; listeners are called on the main thread.
 */
public class AccountManager {

    private static final String LOG_TAG = "AccountManager";

    private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
    private static final String QR_DECRYPT_KEY = "QR_LOGIN_KEY_PLACEHOLDER";

    private static final String KEY_USERS = "users";
    private static final String KEY_ONLINE_UID = "online_uid";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_GUEST_USED = "guest_used";
    private static final String KEY_DOMAIN = "domain";

    /** Error kinds of the requests made here, for {@link ErrorInfo}. */
    private static final int ACTION_CHECK = 20;
    private static final int ACTION_LOGIN = 21;
    private static final int ACTION_USER_INFO = 22;
    private static final int ACTION_AVATAR = 23;
    private static final int ACTION_QR = 24;

    private static AccountManager instance;

    private Context context;
    private SharedPreferences prefs;
    private String defaultDbName = "mxbrowser_default.db";
    private String userDbPrefix = "mxbrowser_";
    private String app = "mxa";
    private String domain = DomainConfig.DOMAIN_COM;

    private final List<AccountInfo> users = new ArrayList<AccountInfo>();
    private final AccountInfo guestUser = createGuest();
    private AccountInfo onlineUser;

    /** Held weakly like the listeners of AccountService: the screens keep their own reference. */
    private WeakReference<AccountCallback> accountCallback;
    private WeakReference<AccountCheckCallback> checkCallback;
    private WeakReference<QrLoginListener> qrLoginListener;

    private AccountManager() {
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private static AccountInfo createGuest() {
        AccountInfo guest = new AccountInfo();
        guest.uid = AccountInfo.ANONYMOUS_UID;
        guest.userName = AccountInfo.ANONYMOUS_UID;
        return guest;
    }

    /**
     * Starts the account module: loads the users kept on the device and the current login, and
     * points the account service at the current server family.
     *
     * @param defaultDb    database of the guest
     * @param userDbPrefix prefix of the per-user database names
     * @param appName      app name sent with every request
     */
    public synchronized void init(Context ctx, String defaultDb, String userDbPrefix, String appName) {
        this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.defaultDbName = defaultDb;
        this.userDbPrefix = userDbPrefix;
        this.app = appName;
        this.prefs = context.getSharedPreferences(appName + "_accounts", Context.MODE_PRIVATE);
        this.domain = DomainConfig.normalize(prefs.getString(KEY_DOMAIN,
                "CN".equals(AppConfig.country) ? DomainConfig.DOMAIN_CN : DomainConfig.DOMAIN_COM));
        loadUsers();
        AccountService.getInstance().setContext(context);
    }

    private void loadUsers() {
        users.clear();
        onlineUser = null;
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_USERS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                users.add(AccountInfo.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.logError(LOG_TAG, "stored users unreadable: " + e);
        }
        String uid = prefs.getString(KEY_ONLINE_UID, null);
        if (uid != null) {
            onlineUser = AccountInfo.ANONYMOUS_UID.equals(uid) ? guestUser : findUserById(uid);
        }
    }

    private synchronized void saveUsers() {
        if (prefs == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (AccountInfo user : users) {
                array.put(user.toJson());
            }
        } catch (JSONException e) {
            Logger.logError(LOG_TAG, "cannot store users: " + e);
            return;
        }
        prefs.edit().putString(KEY_USERS, array.toString())
                .putString(KEY_ONLINE_UID, onlineUser == null ? null : onlineUser.uid)
                .apply();
    }

    // ---------------------------------------------------------------- current user

    /** The signed-in user, or the guest when nobody is signed in. */
    public synchronized AccountInfo getOnlineUser() {
        return onlineUser != null ? onlineUser : guestUser;
    }

    public AccountInfo getGuestUser() {
        return guestUser;
    }

    public synchronized boolean isOnlineAnonymous() {
        return onlineUser == null || onlineUser.isAnonymous();
    }

    public String getUserId() {
        return getOnlineUser().uid;
    }

    /** Whether the guest has been used on this device, so that there can be guest data. */
    public boolean hasAnonymousUser() {
        return prefs != null && prefs.getBoolean(KEY_GUEST_USED, false);
    }

    /** Whether the last session is to be resumed at start without the account screens. */
    public synchronized boolean hasAutoLogin() {
        return prefs != null && prefs.getBoolean(KEY_AUTO_LOGIN, false) && onlineUser != null;
    }

    /** Remembers that the next start goes straight to the browser. */
    public void saveAutoLogin() {
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_AUTO_LOGIN, true).apply();
        }
    }

    /** Database of the current user (the default one for the guest). */
    public String getLastUserDbName() {
        return getUserDbName(getOnlineUser());
    }

    private String getUserDbName(AccountInfo user) {
        if (user == null || user.isAnonymous()) {
            return defaultDbName;
        }
        return userDbPrefix + "USER" + user.uid + ".db";
    }

    /** The accounts that signed in on this device, the latest first. */
    public synchronized List<AccountInfo> getVisibleUsers() {
        List<AccountInfo> list = new ArrayList<AccountInfo>(users);
        Collections.sort(list, new Comparator<AccountInfo>() {
            @Override
            public int compare(AccountInfo a, AccountInfo b) {
                return Long.compare(b.lastLoginTime, a.lastLoginTime);
            }
        });
        return list;
    }

    public synchronized AccountInfo findUserByAccount(String account) {
        if (account == null) {
            return null;
        }
        for (AccountInfo user : users) {
            if (account.equalsIgnoreCase(user.account)) {
                return user;
            }
        }
        return null;
    }

    public synchronized AccountInfo findUserById(String uid) {
        if (uid == null) {
            return null;
        }
        if (AccountInfo.ANONYMOUS_UID.equals(uid)) {
            return guestUser;
        }
        for (AccountInfo user : users) {
            if (uid.equals(user.uid)) {
                return user;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- profile values

    /** 0 not set, 1 male, 2 female. */
    public int getGenderCode() {
        return getOnlineUser().gender;
    }

    public String getGenderText(Context ctx, int gender) {
        switch (gender) {
            case 1:
                return ctx.getString(R.string.account_gender_male);
            case 2:
                return ctx.getString(R.string.account_gender_female);
            default:
                return ctx.getString(R.string.account_gender_unknown);
        }
    }

    /** Birthday of the current user, null when not set. */
    public Date getBirthdate() {
        long birthday = getOnlineUser().birthday;
        return birthday > 0 ? new Date(birthday) : null;
    }

    public String getBirthdayText() {
        Date date = getBirthdate();
        return date == null ? "" : new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(date);
    }

    /** 0 email, 1 mobile, -1 otherwise. */
    public int getRegistType() {
        return getOnlineUser().registType;
    }

    /** "3" verified, "2" not verified. */
    public String getStatus() {
        return getOnlineUser().status;
    }

    // ---------------------------------------------------------------- listeners

    public void setAccountCallback(AccountCallback callback) {
        accountCallback = new WeakReference<AccountCallback>(callback);
    }

    public void setCheckAccountListener(AccountCheckCallback callback) {
        checkCallback = new WeakReference<AccountCheckCallback>(callback);
    }

    public void setQrLoginListener(QrLoginListener listener) {
        qrLoginListener = new WeakReference<QrLoginListener>(listener);
    }

    private static <T> T get(WeakReference<T> ref) {
        return ref == null ? null : ref.get();
    }

    // ---------------------------------------------------------------- server family

    /** Base URL of the bookmark sync service of the current user's server family. */
    public String getVerifyUrl() {
        String userDomain = getOnlineUser().domainSuffix;
        return DomainConfig.getBookmarkSyncUrl(TextUtils.isEmpty(userDomain) ? domain : userDomain);
    }

    /** Moves the requests made here to the other server family ("cn" and "com"). */
    public void switchDomain() {
        domain = DomainConfig.DOMAIN_CN.equals(domain) ? DomainConfig.DOMAIN_COM : DomainConfig.DOMAIN_CN;
        if (prefs != null) {
            prefs.edit().putString(KEY_DOMAIN, domain).apply();
        }
    }

    /** Server family for requests about the user: its own one, else the current one. */
    private String domainOf(AccountInfo user) {
        return user != null && !TextUtils.isEmpty(user.domainSuffix) ? user.domainSuffix : domain;
    }

    // ---------------------------------------------------------------- requests

    /**
     * Signed form POST to the account service; the answer's JSON, or an exception when there is
     * no answer, an HTTP error or a body that is not JSON.
     */
    private JSONObject post(String url, Map<String, String> params)
            throws HttpResponseException, java.io.IOException, JSONException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("app", app);
        form.put("t", String.valueOf(System.currentTimeMillis()));
        form.put("device", AppConfig.getCloudDeviceId());
        form.putAll(params);
        form.put("sign", RequestSigner.sign(form, SIGN_KEY));
        Logger.logDebug(LOG_TAG, "post " + url);
        Response response = HttpClient.post(url, form);
        if (response == null || !response.isSuccessful()) {
            if (response != null) {
                response.body().close();
            }
            throw new HttpResponseException(response);
        }
        String body = response.body().string();
        Logger.logDebug(LOG_TAG, "answer " + body);
        return new JSONObject(body);
    }

    private void reportError(Exception e, int action, String url, String account) {
        ErrorInfo info = new ErrorInfo(e, action, url);
        info.setAccount(account);
        AccountErrorBus.post(new AccountError(info));
    }

    private void reportError(int action, String url, int code, String account) {
        ErrorInfo info = new ErrorInfo(action, url, code);
        info.setAccount(account);
        AccountErrorBus.post(new AccountError(info));
    }

    private static void runOnMain(Runnable r) {
        AppContext.postToMainThread(r);
    }

    /**
     * Asks the service whether the account (email or mobile number with its country code) is
     * registered. The answer goes to the check listener: (1, exists, null) when the service
     * answered, else (code, false, message).
     */
    public void checkAccountExists(final String account, final String countryCode, final int type) {
        if (!NetworkUtils.isNetworkAvailable()) {
            notifyCheck(1001, false, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_LOGIN, 1001));
            return;
        }
        final String url = DomainConfig.getCheckAccountUrl(domain);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("account", account);
                params.put("country", countryCode == null ? "" : countryCode);
                params.put("type", type == AccountInfo.TYPE_MOBILE ? AccountService.TYPE_MOBILE : AccountService.TYPE_EMAIL);
                try {
                    JSONObject result = post(url, params);
                    int errcode = result.getInt("errcode");
                    if (errcode == 0) {
                        notifyCheck(1, result.optBoolean("exist", false), null);
                    } else {
                        reportError(ACTION_CHECK, url, errcode, account);
                        int code = AccountErrorMessages.convert(errcode, AccountErrorMessages.CATEGORY_LOGIN);
                        notifyCheck(code, false, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_LOGIN, code));
                    }
                } catch (Exception e) {
                    reportError(e, ACTION_CHECK, url, account);
                    int code = e instanceof JSONException ? 1003 : 1002;
                    notifyCheck(code, false, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_LOGIN, code));
                }
            }
        });
    }

    private void notifyCheck(final int code, final boolean exists, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AccountCheckCallback callback = get(checkCallback);
                if (callback != null) {
                    callback.onCheckAccountResult(code, exists, message);
                }
            }
        });
    }

    /** Signs in with account (email or mobile number) and password. */
    public void login(final String account, final String password) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("account", account);
        params.put("password", password);
        AccountInfo known = findUserByAccount(account);
        startLogin(DomainConfig.getLoginUrl(domainOf(known)), params, account, password);
    }

    /** Signs in with the answer of an SNS sign-in page. */
    public void loginWithSns(String snsId, String snsType, String snsKey, String account, String nickname) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("sns_id", snsId);
        params.put("sns_type", snsType == null ? "" : snsType);
        params.put("sns_key", snsKey == null ? "" : snsKey);
        params.put("account", account == null ? "" : account);
        params.put("nickname", nickname == null ? "" : nickname);
        startLogin(DomainConfig.getSnsLoginUrl(domain), params, account, "");
    }

    /**
     * Signs in with account info handed over by another signed-in client (QR login, web login):
     * a JSON object with at least uid and token, checked with the service.
     */
    public void loginWithQrInfo(String json) {
        JSONObject info;
        try {
            info = new JSONObject(json);
        } catch (JSONException e) {
            Logger.logError(LOG_TAG, "login info unreadable: " + e);
            notifyLoginResult(-1);
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("uid", info.optString("uid"));
        params.put("token", info.optString("token"));
        String infoDomain = info.optString("domain", domain);
        startLogin(DomainConfig.getTokenLoginUrl(infoDomain), params, info.optString("account"), "");
    }

    private void startLogin(final String url, final Map<String, String> params, final String account,
                            final String password) {
        notifyLoginProgress(0);
        if (!NetworkUtils.isNetworkAvailable()) {
            notifyLoginResult(-1);
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = post(url, params);
                    int errcode = result.getInt("errcode");
                    if (errcode != 0) {
                        reportError(ACTION_LOGIN, url, errcode, account);
                        notifyLoginError(errcode);
                        return;
                    }
                    AccountInfo user = storeLogin(result.getJSONObject("user"), password);
                    downloadAvatar(user);
                    notifyLoginProgress(100);
                    notifyLoginError(0);
                    notifyLoginResult(0);
                } catch (Exception e) {
                    reportError(e, ACTION_LOGIN, url, account);
                    notifyLoginResult(-1);
                }
            }
        });
    }

    /**
     * Keeps the signed-in user (merged into the stored one of the same uid), makes it the
     * current user and tells the app that the account changed.
     */
    private AccountInfo storeLogin(JSONObject json, String password) {
        AccountInfo user;
        synchronized (this) {
            user = findUserById(json.optString("uid"));
            if (user == null || user.isAnonymous()) {
                user = new AccountInfo();
                users.add(user);
            }
            user.update(json);
            if (!TextUtils.isEmpty(password)) {
                user.password = password;
            }
            if (TextUtils.isEmpty(user.domainSuffix)) {
                user.domainSuffix = domain;
            }
            user.lastLoginTime = System.currentTimeMillis();
            onlineUser = user;
            if (prefs != null) {
                prefs.edit().putBoolean(KEY_AUTO_LOGIN, true).apply();
            }
        }
        saveUsers();
        postAccountChange(user);
        return user;
    }

    private void postAccountChange(final AccountInfo user) {
        final String uid = user.uid;
        final String dbName = getUserDbName(user);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                MxBusProvider.getInstance().post(new AccountChangeEvent(uid, dbName));
            }
        });
    }

    private void notifyLoginResult(final int code) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AccountCallback callback = get(accountCallback);
                if (callback != null) {
                    callback.onLoginResult(code);
                }
            }
        });
    }

    private void notifyLoginProgress(final int percent) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AccountCallback callback = get(accountCallback);
                if (callback != null) {
                    callback.onLoginProgress(percent);
                }
            }
        });
    }

    private void notifyLoginError(final int code) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AccountCallback callback = get(accountCallback);
                if (callback != null) {
                    callback.onLoginError(code);
                }
            }
        });
    }

    /** Continues as the guest: the guest becomes the current user and the next start resumes it. */
    public void loginAnonymously() {
        synchronized (this) {
            onlineUser = guestUser;
            if (prefs != null) {
                prefs.edit().putBoolean(KEY_GUEST_USED, true).putBoolean(KEY_AUTO_LOGIN, true).apply();
            }
        }
        saveUsers();
        postAccountChange(guestUser);
    }

    /**
     * Signs the current user out. The account stays in the list of this device's accounts; the
     * guest becomes the current user and the next start shows the account screens.
     */
    public void logout() {
        synchronized (this) {
            if (onlineUser != null && !onlineUser.isAnonymous()) {
                onlineUser.token = "";
            }
            onlineUser = null;
            if (prefs != null) {
                prefs.edit().putBoolean(KEY_AUTO_LOGIN, false).apply();
            }
        }
        saveUsers();
        postAccountChange(guestUser);
    }

    // ---------------------------------------------------------------- user info

    /**
     * Reads the current user's profile from the service and keeps it; blocks, so it runs off the
     * main thread. With newToken (the user has no token) or retry (an earlier query failed) the
     * user signs in again with the stored password first. Returns 0, a server code, or 1001 /
     * 1002 / 1003 for offline, no answer and an unreadable answer.
     */
    public int queryUserInfo(boolean newToken, boolean retry) {
        AccountInfo user = getOnlineUser();
        if (user.isAnonymous()) {
            return 1;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return 1001;
        }
        if (newToken || retry) {
            int code = renewToken(user);
            if (code != 0) {
                return code;
            }
        }
        String url = DomainConfig.getUserInfoUrl(domainOf(user));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("uid", user.uid);
        params.put("token", user.token);
        try {
            JSONObject result = post(url, params);
            int errcode = result.getInt("errcode");
            if (errcode != 0) {
                reportError(ACTION_USER_INFO, url, errcode, user.account);
                return errcode;
            }
            synchronized (this) {
                user.update(result.getJSONObject("user"));
            }
            saveUsers();
            downloadAvatar(user);
            postRefresh(0);
            return 0;
        } catch (JSONException e) {
            reportError(e, ACTION_USER_INFO, url, user.account);
            return 1003;
        } catch (Exception e) {
            reportError(e, ACTION_USER_INFO, url, user.account);
            return 1002;
        }
    }

    /** Signs the user in again with the stored password to get a new token; blocks. */
    private int renewToken(AccountInfo user) {
        if (TextUtils.isEmpty(user.password)) {
            return 102;
        }
        String url = DomainConfig.getLoginUrl(domainOf(user));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("account", user.account);
        params.put("password", user.password);
        try {
            JSONObject result = post(url, params);
            int errcode = result.getInt("errcode");
            if (errcode != 0) {
                reportError(ACTION_LOGIN, url, errcode, user.account);
                return errcode;
            }
            synchronized (this) {
                user.update(result.getJSONObject("user"));
            }
            saveUsers();
            return 0;
        } catch (JSONException e) {
            reportError(e, ACTION_LOGIN, url, user.account);
            return 1003;
        } catch (Exception e) {
            reportError(e, ACTION_LOGIN, url, user.account);
            return 1002;
        }
    }

    /**
     * Changes one profile field of the current user ("nickname", "gender" or "birthday") on the
     * service and keeps the new value; blocks. Returns 0 or an error code as queryUserInfo.
     */
    public int updateUserInfo(String field, String value) {
        AccountInfo user = getOnlineUser();
        if (user.isAnonymous()) {
            return 1;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return 1001;
        }
        String url = DomainConfig.getUpdateUserInfoUrl(domainOf(user));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("uid", user.uid);
        params.put("token", user.token);
        params.put(field, value);
        try {
            JSONObject result = post(url, params);
            int errcode = result.getInt("errcode");
            if (errcode != 0) {
                reportError(ACTION_USER_INFO, url, errcode, user.account);
                return errcode;
            }
            synchronized (this) {
                user.update(result.getJSONObject("user"));
            }
            saveUsers();
            return 0;
        } catch (JSONException e) {
            reportError(e, ACTION_USER_INFO, url, user.account);
            return 1003;
        } catch (Exception e) {
            reportError(e, ACTION_USER_INFO, url, user.account);
            return 1002;
        }
    }

    /**
     * Sends the picture file as the current user's avatar; blocks. Returns 0 when the service
     * took it (the new avatar URL is kept), else an error code as queryUserInfo.
     */
    public int uploadAvatar(String path) {
        AccountInfo user = getOnlineUser();
        byte[] data = path == null ? null : FileUtils.readBytes(path);
        if (user.isAnonymous() || data == null) {
            return 1;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return 1001;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app", app);
        params.put("t", String.valueOf(System.currentTimeMillis()));
        params.put("uid", user.uid);
        params.put("token", user.token);
        params.put("md5", com.mx.brisarex.utils.CryptoUtils.md5(data));
        params.put("sign", RequestSigner.sign(params, SIGN_KEY));
        String url = DomainConfig.getAvatarUploadUrl(domainOf(user)) + "?" + encodeQuery(params);
        Response response = HttpClient.post(url, "image/png", data);
        try {
            if (response == null || !response.isSuccessful()) {
                if (response != null) {
                    response.body().close();
                }
                throw new HttpResponseException(response);
            }
            JSONObject result = new JSONObject(response.body().string());
            int errcode = result.getInt("errcode");
            if (errcode != 0) {
                reportError(ACTION_AVATAR, url, errcode, user.account);
                return errcode;
            }
            synchronized (this) {
                user.avatarUrl = result.optString("avatar", user.avatarUrl);
            }
            saveUsers();
            return 0;
        } catch (JSONException e) {
            reportError(e, ACTION_AVATAR, url, user.account);
            return 1003;
        } catch (Exception e) {
            reportError(e, ACTION_AVATAR, url, user.account);
            return 1002;
        }
    }

    private static String encodeQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(java.net.URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(java.net.URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    /** Saves the user's avatar picture to its file when the user has one; then tells the pages. */
    private void downloadAvatar(AccountInfo user) {
        if (TextUtils.isEmpty(user.avatarUrl) || !user.avatarUrl.startsWith("http")) {
            return;
        }
        if (HttpClient.downloadFile(user.avatarUrl, user.getAvatarFilePath())) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    MxBusProvider.getInstance().post(new AccountEvent.AccountAvatarDownloadEvent());
                }
            });
        }
    }

    private void postRefresh(final int code) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                MxBusProvider.getInstance().post(new RefreshUserInfoEvent(code));
            }
        });
    }

    // ---------------------------------------------------------------- QR login

    /** Key of the encrypted part of the login QR codes. */
    public String getDecryptKey() {
        return QR_DECRYPT_KEY;
    }

    private String qrBaseUrl(boolean beta) {
        // Codes of the ".com" service are not beta; the others belong to the "cn" family.
        return DomainConfig.getQrBaseUrl(beta ? DomainConfig.DOMAIN_CN : DomainConfig.DOMAIN_COM);
    }

    private boolean qrBeta;

    /**
     * Checks a scanned QR session with the service; the QR listener gets (0, ssid) when it is
     * valid, else the service's code (69 expired, 70 taken by another device) or 1001 offline.
     */
    public void verifyQrCode(final String ssid, boolean beta) {
        qrBeta = beta;
        if (!NetworkUtils.isNetworkAvailable()) {
            notifyQr(1001, ssid);
            return;
        }
        final String url = qrBaseUrl(beta) + "/verify";
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("qrc_ssid", ssid);
                try {
                    JSONObject result = post(url, params);
                    int errcode = result.getInt("errcode");
                    if (errcode != 0) {
                        reportError(ACTION_QR, url, errcode, null);
                    }
                    notifyQr(errcode, ssid);
                } catch (Exception e) {
                    reportError(e, ACTION_QR, url, null);
                    notifyQr(1002, ssid);
                }
            }
        });
    }

    private void notifyQr(final int code, final String ssid) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                QrLoginListener listener = get(qrLoginListener);
                if (listener != null) {
                    listener.onLoginResult(code, ssid);
                }
            }
        });
    }

    /**
     * The PC side's answer for the QR session: {"result":1, "qrc_status":0 none yet, 1 rejected,
     * 2 agreed}; null when the service cannot be reached. Blocks.
     */
    public JSONObject fetchPcStatus(String ssid) {
        return qrRequest("/status", ssid);
    }

    /** The account the PC side hands over for the agreed QR session ({"result":1, "is_valid":1, ...}). Blocks. */
    public JSONObject fetchQrAccountInfo(String ssid) {
        return qrRequest("/account", ssid);
    }

    private JSONObject qrRequest(String path, String ssid) {
        String url = qrBaseUrl(qrBeta) + path;
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("qrc_ssid", ssid);
        try {
            return post(url, params);
        } catch (Exception e) {
            reportError(e, ACTION_QR, url, null);
            return null;
        }
    }
}
