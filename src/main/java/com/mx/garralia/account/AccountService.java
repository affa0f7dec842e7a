/*
 * Runs account registration, mobile verification-code fetch and check, country-name lookup and
 * password reset against a remote account service, each as a signed form POST. Every public entry
 * point first checks network availability and then starts an AsyncTask: the background step builds
 * the parameter map, signs it, posts it and parses the body into JSON. The main-thread step turns
 * the server's errcode into a result code for one of five weakly held listeners. Transport and
 * server failures are also posted as AccountError events on AccountErrorBus. Endpoint URLs are
 * static fields filled by updateUrls, so setContext or onLanguageChanged must run before any
 * request uses them.
 */
package com.mx.garralia.account;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mx.garralia.account.AccountCallbacks.MessageListener;
import com.mx.garralia.account.AccountCallbacks.ProgressListener;
import com.mx.garralia.account.AccountCallbacks.RegisterListener;
import com.mx.garralia.account.AccountCallbacks.ResetListener;
import com.mx.garralia.account.AccountCallbacks.VerifyListener;
import com.mx.garralia.account.AccountError.ErrorInfo;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.Logger;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers take the shared instance from getInstance, register the listeners they care about and
 * call setContext before starting any request.
 */
public class AccountService {

    private static final String LOGTAG = "RegisterManager";

    /**
     * Values for the action argument of fetchVerifyCode; the value is sent unchanged as the
     * request's action field.
     */
    public static final String FETCH_VCODE_ACTION_REGISTER = "register";
    public static final String FETCH_VCODE_ACTION_RECOVERY = "recovery";

    /**
     * Values for params[0] in registerAccount; they choose which fields postRegisterInfo sends and
     * which error category handleRegisterResponse converts with.
     */
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_MOBILE = "mobile";
    /**
     * Passed as the type to handleVerifyCodeResult and on to ProgressListener.onProgress, so a
     * listener can tell a fetch result from a verify result; -1 is sent instead when the network
     * is down or the errcode can't be read.
     */
    public static final int MOBILE_FETCH_VCODE = 0;
    public static final int MOBILE_VERIFY_CODE = 1;

    /**
     * Listeners are held through WeakReference, so a screen that registered one can still be
     * collected; each notify helper drops the call when the reference or its referent is gone.
     */
    private WeakReference<RegisterListener> registerListener;
    private WeakReference<ProgressListener> progressListener;
    private WeakReference<MessageListener> messageListener;
    private WeakReference<ResetListener> resultListener;
    private WeakReference<VerifyListener> errorListener;

    /**
     * Created by getInstance on its first call and kept for the life of the process.
     */
    private static AccountService instance = null;

    /**
     * Rebuilds all five endpoint URLs before storing the context; this and onLanguageChanged are
     * the only calls that set registerUrl and countryNameUrl.
     */
    public void setContext(Context ctx) {
        updateUrls();
        context = ctx;
    }

    /**
     * Each setter replaces the earlier listener of its kind, so only the most recently set
     * listener of each kind is notified.
     */
    public void setRegisterListener(RegisterListener listener) {

        registerListener = new WeakReference<RegisterListener>(listener);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = new WeakReference<ProgressListener>(listener);
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = new WeakReference<MessageListener>(listener);
    }

    public void setErrorListener(VerifyListener listener) {
        errorListener = new WeakReference<VerifyListener>(listener);
    }

    public void setResultListener(ResetListener listener) {
        resultListener = new WeakReference<ResetListener>(listener);
    }

    /**
     * All five notify helpers share one rule: no call is made when no listener was set or the
     * listener has been collected, and the result is then lost without error.
     */
    private void notifyResultListener(int resultCode) {
        if (resultListener != null && resultListener.get() != null) {
            resultListener.get().onResetResult(resultCode);
        }
    }

    private void notifyErrorListener(int resultCode) {
        if (errorListener != null && errorListener.get() != null) {
            errorListener.get().onVerifyResult(resultCode);
        }
    }

    private void notifyRegisterListener(int resultCode) {
        if (registerListener != null && registerListener.get() != null) {
            registerListener.get().onRegisterResult(resultCode);
        }
    }

    private void notifyProgressListener(int type, int resultCode) {
        if (progressListener != null && progressListener.get() != null) {
            progressListener.get().onProgress(type, resultCode);
        }
    }

    private void notifyMessageListener(String message) {
        if (messageListener != null && messageListener.get() != null) {
            messageListener.get().onMessage(message);
        }
    }

    /**
     * Receives a start code from every onPreExecute and an end code from every onPostExecute,
     * paired per request (43/44 register, 2001/2002 fetch, 2003/2004 verify, 45/46 country,
     * 2011/2012 phone reset, 2013/2014 email reset); the body does nothing with them.
     */
    public void onState(int state) {
    }

    /**
     * Returns the shared instance, so listeners and URLs set by one caller are seen by every later
     * caller.
     */
    public static AccountService getInstance() {
        if (instance == null) {
            instance = new AccountService();
        }
        return instance;
    }

    /**
     * Written by postRegisterInfo on the background thread and read back in handleRegisterResponse
     * for onRegisterSuccess; a second registration started before the first finishes replaces
     * them.
     */
    private String account, password;

    /**
     * Static, so every instance shares them; they stay null until updateUrls runs, and
     * switchDomain later replaces three of them.
     */
    private static String registerUrl;
    private static String countryNameUrl;
    private static String fetchVcodeUrl;
    private static String verifyUrl;
    private static String modifyPwdUrl;
    /**
     * Holds "cn" or "com" after updateUrls has run and null before, which makes switchDomain
     * throw.
     */
    private String domain;

    private Context context;

    /**
     * Package-private hook that re-derives all five URLs from the current AppConfig.country.
     */
    void onLanguageChanged() {
        Logger.logInfo(LOGTAG, "registerManager reset url by language");
        updateUrls();
    }

    /**
     * Chooses "cn" only when AppConfig.country equals "CN" exactly, so "cn", "TW" or null all give
     * "com", and then asks DomainConfig for every endpoint under that domain.
     */
    private void updateUrls() {
        if ("CN".equals(AppConfig.country)) {
            domain = "cn";
        } else {
            domain = "com";
        }
        registerUrl = DomainConfig.getRegisterUrl(domain);
        countryNameUrl = DomainConfig.getCountryNameUrl(domain);
        fetchVcodeUrl = DomainConfig.getFetchVcodeUrl(domain);
        verifyUrl = DomainConfig.getVerifyUrl(domain);
        modifyPwdUrl = DomainConfig.getModifyPwdUrl(domain);
    }

    /**
     * Flips the domain, e.g. "cn" becomes "com", and rebuilds only the fetch, verify and
     * modify-password URLs; registerUrl and countryNameUrl keep the domain from the last
     * updateUrls.
     */
    public void switchDomain() {
        // Any other domain value, including null before updateUrls has run, ends in
        // IllegalStateException before anything changes.
        if ("cn".equalsIgnoreCase(domain) || "com".equalsIgnoreCase(domain)) {
            // pass
        } else
            throw new IllegalStateException("domain must be 'com' or 'cn'");

        if ("cn".equalsIgnoreCase(domain)) {
            domain = "com";
        } else {
            domain = "cn";
        }

        fetchVcodeUrl = DomainConfig.getFetchVcodeUrl(domain);
        verifyUrl = DomainConfig.getVerifyUrl(domain);
        modifyPwdUrl = DomainConfig.getModifyPwdUrl(domain);

    }

    /**
     * Returns true only when AccountErrorMessages.validate reports OK; otherwise the validation
     * code goes straight to the register listener and the caller must not continue.
     */
    private boolean checkAccountFormat(String account, String password) {
        boolean ret = false;
        int result = AccountErrorMessages.validate(account, password);
        if (result == AccountErrorMessages.OK) {
            ret = true;
        } else {
            notifyRegisterListener(result);
        }
        return ret;
    }

    /**
     * params[0] must be TYPE_EMAIL or TYPE_MOBILE; for mobile, params[1] is the country and
     * params[2] the verification code. A format error or a missing network is reported
     * synchronously and no task is started.
     */
    public void registerAccount(final String account, final String password,
            final String... params) {
        if (!checkAccountFormat(account, password)) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            // 1001 is the code every entry point in this class reports when the network is
            // unavailable.
            notifyRegisterListener(1001);
            return;
        }
        // doInBackground runs the blocking POST off the main thread and turns any exception into a
        // null result plus a bus event; onPostExecute then runs on the main thread, so listeners
        // are always called there.
        AsyncTask<Void, Void, JSONObject> request = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject result = null;
                try {
                    result = postRegisterInfo(account, password, params);
                } catch (Exception e) {
                    // The error carries the exception, 10 and the register URL; the type field
                    // becomes 2 for email or 1 for mobile, and only mobile also records the
                    // country from params[1].
                    ErrorInfo errorInfo = new ErrorInfo(e, 10, registerUrl);
                    errorInfo.setAccount(account);
                    if (TYPE_EMAIL.equals(params[0])) {
                        errorInfo.setType(2);
                    } else if (TYPE_MOBILE.equals(params[0])) {
                        errorInfo.setType(1);
                        errorInfo.setCountry(params[1]);
                    }
                    AccountErrorBus.post(new AccountError(errorInfo));
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                onState(43);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // A null jsonObject, from a failed request or an empty body, still reaches
                // handleRegisterResponse and is reported as 1; a body without an int errcode
                // raises JSONException and is reported as 1003.
                onState(44);
                try {
                    handleRegisterResponse(jsonObject, params[0]);
                } catch (JSONException e) {
                    notifyRegisterListener(1003);
                    e.printStackTrace();
                }
            }
        };

        request.execute();

    }

    /**
     * POST method
     * 
     * @param account
     * @param password
     * @param params
     *            TYPE_EMAIL: params[0]=TYPE_EMAIL TYPE_PHONE:
     *            params[0]=TYPE_PHONE params[1]=country params[2]=vcode
     * @return
     * @throws HttpResponseException
     * @throws IOException
     * @throws JSONException
     */
    private JSONObject postRegisterInfo(String account, String password, String... params)
            throws HttpResponseException, IOException, JSONException {
        Response response = null;
        String responseStr = null;
        JSONObject result = null;
        long t;
        String strT;
        // Stores the credentials on the shared instance so the main-thread handler can pass them
        // to onRegisterSuccess after the POST succeeds.
        this.account = account;
        this.password = password;

        String type = params[0]; // type
        // RequestSigner.sign reads the map as it stands when called, so the sign entry must be
        // added after every other field for the signature to cover them all.
        HashMap<String, String> mapParams = new HashMap<String, String>();

        // Every request in this class starts its map with app, t and device; t is the current time
        // from DateUtils written as a decimal string.
        mapParams.put("app", "mxa");
        t = DateUtils.getCurrentTime();
        strT = t + "";
        mapParams.put("t", strT);
        mapParams.put("device", AppConfig.getCloudDeviceId());
        mapParams.put("password", password);
        // For TYPE_MOBILE the account is sent as mobile together with country and vcode from
        // params; for TYPE_EMAIL it is sent as email; any other type adds neither field.
        if (TYPE_MOBILE.equals(type)) {
            if (params.length >= 2) {
                String country = params[1];
                String vcode = params[2];
                mapParams.put("vcode", vcode);
                mapParams.put("mobile", account);
                mapParams.put("country", country);
            }
        } else if (TYPE_EMAIL.equals(type)) {
            mapParams.put("email", account);
        }
        // sign should be the last
        mapParams.put("sign", RequestSigner.sign(mapParams, "SIGN_KEY_PLACEHOLDER"));

        // The parameters are logged through paramsToString so that the password value does not
        // appear in the log text.
        Logger.logDebug(LOGTAG, "postRegisterInfo url=" + registerUrl + " params="
                + paramsToString(mapParams));
        // Only a non-null response with a 2xx status is read; a null or unsuccessful response
        // throws HttpResponseException, which doInBackground catches and turns into a null result.
        response = HttpClient.post(registerUrl, mapParams);
        if (response != null && response.isSuccessful()) {
            // Reads the whole body into memory as a string; a successful response with an empty
            // body gives a null result without any exception.
            responseStr = response.body().string();
            Logger.logDebug(LOGTAG, "postRegisterInfo, post response:" + responseStr);
            if (!TextUtils.isEmpty(responseStr)) {
                // parse json
                result = new JSONObject(responseStr);
            }
        } else {
            if (response != null) {
                Logger.logDebug(LOGTAG, "postRegisterInfo, post response not successful:"
                        + response.code());
            } else {
                Logger.logDebug(LOGTAG, "postRegisterInfo, post response not successful");
            }
            throw new HttpResponseException(response);
        }
        return result;
    }

    /**
     * Writes " key=value" pairs in HashMap iteration order, which need not match insertion order;
     * a null or empty map gives the text "params is null".
     */
    private String paramsToString(HashMap<String, String> mapParams) {

        if (mapParams == null || mapParams.size() <= 0)
            return "params is null";

        String ret = "";
        StringBuffer sb = new StringBuffer(ret);
        for (String key : mapParams.keySet()) {
            // the password is masked so it never reaches the log
            sb.append(" " + key + "=" + ("password".equals(key) ? "***" : mapParams.get(key)));
        }
        return sb.toString();
    }

    /**
     * errcode 0 reports 0 and then calls onRegisterSuccess with the stored credentials; other
     * errcodes are converted under the category for the registration type; a null result reports
     * 1. If the type is neither constant, a nonzero errcode is reported as 1, the initial
     * stateCode.
     */
    private void handleRegisterResponse(JSONObject result, String type) throws JSONException {
        int errcode;
        int stateCode = 1;

        if (result != null) {
            // check error code
            errcode = result.getInt("errcode");
            if (errcode == 0) {
                stateCode = 0;
                notifyRegisterListener(stateCode);
                if (registerListener != null && registerListener.get() != null) {
                    registerListener.get().onRegisterSuccess(account, password);
                }
            } else {
                if (TYPE_EMAIL.equals(type)) {
                    stateCode = AccountErrorMessages.convert(errcode, AccountErrorMessages.CATEGORY_LOGIN);
                } else if (TYPE_MOBILE.equals(type)) {
                    stateCode = AccountErrorMessages.convert(errcode, AccountErrorMessages.CATEGORY_MOBILE);
                }
                notifyRegisterListener(stateCode);
            }
        } else {
            notifyRegisterListener(1);
        }
    }

    /**
     * fetch verify code
     * 
     * @param mobile
     * @param country
     */
    public void fetchVerifyCode(final String mobile, final String country, final String action) {
        // When the network is down, the progress listener receives type -1 instead of
        // MOBILE_FETCH_VCODE.
        if (!NetworkUtils.isNetworkAvailable()) {
            notifyProgressListener(-1, 1001);
            return;
        }
        AsyncTask<Void, Void, JSONObject> request = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject result = null;
                try {
                    result = postFetchVerifyCode(mobile, country, action);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Transport failures are posted with 7 and the fetch URL, the same values
                    // handleVerifyCodeResult uses for server-side fetch errors.
                    ErrorInfo errorInfo = new ErrorInfo(e, 7, fetchVcodeUrl);
                    errorInfo.setAccount(mobile);
                    errorInfo.setCountry(country);
                    AccountErrorBus.post(new AccountError(errorInfo));
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                onState(2001);

            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                onState(2002);
                // Passing MOBILE_FETCH_VCODE makes the shared handler report under that type and
                // attach the fetch URL to any error.
                handleVerifyCodeResult(MOBILE_FETCH_VCODE, mobile, country, jsonObject);
            }
        };
        request.execute();
    }

    private JSONObject postFetchVerifyCode(String mobile, String country, String action)
            throws HttpResponseException, IOException, JSONException {
        Response response = null;
        String responseStr = null;
        JSONObject result = null;
        long t;
        String strT;

        // Joins language and country with a hyphen, e.g. language "zh" and country "CN" give
        // "zh-CN", sent as ln.
        String language = AppConfig.language + "-" + AppConfig.country;

        HashMap<String, String> mapParams = new HashMap<String, String>();

        mapParams.put("app", "mxa");
        t = DateUtils.getCurrentTime();
        strT = t + "";
        mapParams.put("t", strT);
        String deviceId = AppConfig.getCloudDeviceId();
        mapParams.put("device", deviceId);
        mapParams.put("action", action);
        mapParams.put("mobile", mobile);
        mapParams.put("country", country);

        mapParams.put("ln", language);

        // sign should be the last
        mapParams.put("sign", RequestSigner.sign(mapParams, "SIGN_KEY_PLACEHOLDER"));
        Logger.logDebug(LOGTAG, "fetchVerifyCode, url=" + fetchVcodeUrl);
        Logger.logDebug(
                LOGTAG,
                "fetchVerifyCode send request: " + "language=" + language + " app=mxa device="
                        + deviceId + " country=" + country + " mobile=" + mobile + " action="
                        + action);
        response = HttpClient.post(fetchVcodeUrl, mapParams);
        if (response != null && response.isSuccessful()) {
            responseStr = response.body().string();
            Logger.logDebug(LOGTAG, "fetchVerifyCode, post response:" + responseStr);
            if (!TextUtils.isEmpty(responseStr)) {
                result = new JSONObject(responseStr);// parse json
            }
        } else {
            // The code is logged as null when no response came back at all.
            Logger.logDebug(LOGTAG, "postFetchVerifyCode, post response not successful, "
                    + "resultCode: " + (response != null ? response.code() : null));
            throw new HttpResponseException(response);
        }
        return result;
    }

    /**
     * Shared by the fetch and verify flows: errcode 0 reports 0, other codes are converted under
     * the mobile category and posted as an AccountError, and an unreadable errcode reports 1003
     * with type -1. A null result reports 1002 under the given type and posts no AccountError
     * here.
     */
    private void handleVerifyCodeResult(int type, String mobile, String country, JSONObject result) {
        int errcode;
        int stateCode;
        ErrorInfo errorInfo = null;

        if (result != null) {// 对fetch/verify响应做处理
            // A non-null result with a type other than the two constants matches neither branch,
            // so no listener is notified.
            if (type == MOBILE_FETCH_VCODE) {// fetch 验证名
                try {
                    errcode = result.getInt("errcode");// check error code
                    if (errcode == 0) {
                        stateCode = 0;
                        notifyProgressListener(type, stateCode);
                    } else {
                        stateCode = AccountErrorMessages.convert(errcode, AccountErrorMessages.CATEGORY_MOBILE);
                        notifyProgressListener(type, stateCode);
                        // Errors from this branch are posted with 7 and the fetch URL; the verify
                        // branch below uses 9 and the verify URL.
                        errorInfo = new ErrorInfo(7, fetchVcodeUrl, errcode);
                    }
                } catch (JSONException e) {
                    // parse json error
                    e.printStackTrace();
                    stateCode = 1003;
                    notifyProgressListener(-1, stateCode);
                    errorInfo = new ErrorInfo(e, 7, fetchVcodeUrl);
                }
                // Mobile and country are attached after the try block so that server errors and
                // parse errors both carry them.
                if (errorInfo != null) {
                    errorInfo.setAccount(mobile);
                    errorInfo.setCountry(country);
                    AccountErrorBus.post(new AccountError(errorInfo));
                }
            } else if (type == MOBILE_VERIFY_CODE) { // verify 验证码
                try {
                    errcode = result.getInt("errcode");// check error code
                    if (errcode == 0) {
                        stateCode = 0;
                        notifyProgressListener(type, stateCode);
                    } else {

                        stateCode = AccountErrorMessages.convert(errcode, AccountErrorMessages.CATEGORY_MOBILE);
                        notifyProgressListener(type, stateCode);
                        errorInfo = new ErrorInfo(9, verifyUrl, errcode);
                    }
                } catch (JSONException e) {
                    // parse json error
                    e.printStackTrace();
                    stateCode = 1003;
                    notifyProgressListener(-1, stateCode);
                    errorInfo = new ErrorInfo(e, 9, verifyUrl);
                }
                if (errorInfo != null) {
                    errorInfo.setAccount(mobile);
                    errorInfo.setCountry(country);
                    AccountErrorBus.post(new AccountError(errorInfo));
                }
            }
        } else {// 对fetch/verify响应做处理
            // 1002 is reported for a missing result in both flows, whether the request failed, the
            // body was empty or the arguments were rejected before sending.
            stateCode = 1002;

            notifyProgressListener(type, stateCode);
        }

    }

    /**
     * verify verify code
     * 
     * @param mobile
     * @param vcode
     * @param country
     */
    public void verifyMobileVCode(final String mobile, final String vcode, final String country) {
        // As with fetching, a missing network is reported with type -1 rather than
        // MOBILE_VERIFY_CODE.
        if (!NetworkUtils.isNetworkAvailable()) {
            notifyProgressListener(-1, 1001);
            return;
        }

        AsyncTask<Void, Void, JSONObject> request = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject result = null;
                try {
                    result = postVerifyMobileVCode(mobile, vcode, country);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Transport failures are posted with 9 and the verify URL, matching the
                    // server-error branch for verification.
                    ErrorInfo errorInfo = new ErrorInfo(e, 9, verifyUrl);
                    errorInfo.setAccount(mobile);
                    errorInfo.setCountry(country);
                    AccountErrorBus.post(new AccountError(errorInfo));
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                onState(2003);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                onState(2004);
                // Passing MOBILE_VERIFY_CODE routes the result through the verify branch of the
                // shared handler.
                handleVerifyCodeResult(MOBILE_VERIFY_CODE, mobile, country, jsonObject);
            }
        };

        request.execute();

    }

    private JSONObject postVerifyMobileVCode(String mobile, String vcode, String country)
            throws HttpResponseException, IOException, JSONException {
        Response response = null;
        long t;
        String strT;
        String responseStr = null;

        JSONObject result = null;
        // An empty mobile, vcode or country returns null before any request is made, and the
        // handler then reports 1002 without an AccountError.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(vcode) || TextUtils.isEmpty(country)) {
            return null;
        }

        HashMap<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("app", "mxa");
        t = DateUtils.getCurrentTime();
        strT = t + "";
        mapParams.put("t", strT);
        mapParams.put("device", AppConfig.getCloudDeviceId());
        mapParams.put("vcode", vcode);
        mapParams.put("mobile", mobile);
        mapParams.put("country", country);
        // sign should be the last
        mapParams.put("sign", RequestSigner.sign(mapParams, "SIGN_KEY_PLACEHOLDER"));
        response = HttpClient.post(verifyUrl, mapParams);
        // Logs every parameter, vcode and sign included, joined by spaces through
        // RequestSigner.join.
        Logger.logDebug(LOGTAG, "postModifyPwdByPhone, url = " + verifyUrl + " \n params = "
                + RequestSigner.join(mapParams, " "));
        if (response != null && response.isSuccessful()) {
            responseStr = response.body().string();
            Logger.logDebug(LOGTAG, "postVerifyMobileVCode, post response:" + responseStr);
            if (!TextUtils.isEmpty(responseStr)) { // parse json
                result = new JSONObject(responseStr);
            }
        } else {
            Logger.logDebug(LOGTAG, "postModifyPwdByPhone, post response not successful, "
                    + "resultCode: " + (response != null ? response.code() : null));
            throw new HttpResponseException(response);
        }
        return result;
    }

    /**
     * 得到国家的名字
     */
    public void fetchCountryName() {
        // With no network the message listener gets null, the same value it gets when no result
        // comes back.
        if (!NetworkUtils.isNetworkAvailable()) {
            notifyMessageListener(null);
            return;
        }

        AsyncTask<Void, Void, JSONObject> request = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject result = null;
                try {
                    result = postFetchCountryName();
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorInfo errorInfo = new ErrorInfo(e, 4, countryNameUrl);
                    // The account recorded here is whatever the last registration stored, or null
                    // if none has run.
                    errorInfo.setAccount(account);
                    AccountErrorBus.post(new AccountError(errorInfo));
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                onState(45);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                onState(46);
                // code from handleCountryNameResponse is 0 when a name was delivered or no result
                // came back, and the server's errcode otherwise; only a nonzero code becomes an
                // AccountError tagged 4.
                int code = 0;
                ErrorInfo errorInfo = null;
                try {
                    code = handleCountryNameResponse(jsonObject);
                    if (code != 0) {
                        errorInfo = new ErrorInfo(4, countryNameUrl, code);
                    }
                } catch (JSONException e) {
                    errorInfo = new ErrorInfo(e, 4, countryNameUrl);
                    e.printStackTrace();
                }
                if (errorInfo != null) {
                    errorInfo.setAccount(account);
                    AccountErrorBus.post(new AccountError(errorInfo));
                }
            }
        };

        request.execute();

    }

    /**
     * Sends only app, t, device and a signature over those three; no account or country field is
     * part of this request.
     */
    private JSONObject postFetchCountryName() throws HttpResponseException, IOException,
            JSONException {
        Response response = null;
        String responseStr = null;

        JSONObject result = null;
        HashMap<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("app", "mxa");
        long t = DateUtils.getCurrentTime();
        String strT = t + "";
        mapParams.put("t", strT);
        String deviceId = AppConfig.getCloudDeviceId();
        mapParams.put("device", deviceId);
        mapParams.put("sign", RequestSigner.sign(mapParams, "SIGN_KEY_PLACEHOLDER"));
        // Logs the device id, timestamp and computed signature in plain form.
        Logger.logDebug(LOGTAG, "postFetchCountryName, send request: " + "app=mxa" + ", device=" + deviceId + " t=" + mapParams.get("t") + " sign:" + mapParams.get("sign"));
        response = HttpClient.post(countryNameUrl, mapParams);
        if (response != null && response.isSuccessful()) {
            responseStr = response.body().string();
            Logger.logDebug(LOGTAG, "postFetchCountryName, post response:" + responseStr);
            if (!TextUtils.isEmpty(responseStr)) {
                // parse json
                result = new JSONObject(responseStr);
            }
        } else {
            Logger.logDebug(LOGTAG, "postFetchCountryName, post response not successful, "
                    + "resultCode: " + (response != null ? response.code() : null));
            throw new HttpResponseException(response);
        }
        return result;
    }

    private int handleCountryNameResponse(JSONObject result) throws JSONException {
        int errcode;
        String countryName;

        int stateCode = 0;
        if (result != null) {  
            // check error code
            errcode = result.getInt("errcode");

            // Success here is errcode 1, unlike the other endpoints where 0 means success; any
            // other errcode, 0 included, is returned without calling the message listener.
            if (errcode == 1) {
                countryName = result.getString("short_name");// fetch
                                                             // country name

                notifyMessageListener(countryName);
            } else {
                stateCode = errcode;
            }
        } else {
            // A null result, from a failed request or an empty body, sends null to the message
            // listener and returns 0, so no AccountError is posted from onPostExecute.
            notifyMessageListener(null);
        }
        return stateCode;
    }

    /**
     * 通过phone修改密码
     * 
     * @param mobile
     * @param vcode
     * @param newPassword
     * @param country
     */
    public void modifyPasswordByPhone(final String mobile, final String vcode,
            final String newPassword, final String country) {

        // The phone reset flow reports through the listener set by setErrorListener, including
        // 1001 when the network is down.
        if (!NetworkUtils.isNetworkAvailable()) {
            notifyErrorListener(1001);
        } else {
            AsyncTask<Void, Void, JSONObject> request = new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... params) {
                    JSONObject result = null;
                    try {
                        result = postModifyPwdByPhone(mobile, vcode, newPassword, country);
                    } catch (Exception e) {
                        // Phone reset failures are posted with 12 and the modify-password URL,
                        // along with the mobile number and country.
                        ErrorInfo errorInfo = new ErrorInfo(e, 12, modifyPwdUrl);
                        errorInfo.setAccount(mobile);
                        errorInfo.setCountry(country);
                        AccountErrorBus.post(new AccountError(errorInfo));
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPreExecute() {
                    onState(2011);
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    onState(2012);
                    handleModifyPwdByPhoneResult(jsonObject, mobile, country);
                }
            };

            request.execute();
        }

    }

    /**
     * modify password by phone
     * 
     * @param mobile
     * @param vcode
     * @param newPassword
     * @param country
     */
    private JSONObject postModifyPwdByPhone(String mobile, String vcode, String newPassword,
            String country) throws HttpResponseException, IOException, JSONException {
        Response response = null;
        long t;
        String strT;
        String responseStr = null;

        JSONObject result = null;
        HashMap<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("app", "mxa");
        t = DateUtils.getCurrentTime();
        strT = t + "";
        mapParams.put("t", strT);
        mapParams.put("device", AppConfig.getCloudDeviceId());
        // The new password, vcode, mobile and country are all signed together with the common
        // fields.
        mapParams.put("new_pwd", newPassword);
        mapParams.put("vcode", vcode);
        mapParams.put("mobile", mobile);
        mapParams.put("country", country);
        // sign should be the last
        mapParams.put("sign", RequestSigner.sign(mapParams, "SIGN_KEY_PLACEHOLDER"));
        // the new password is masked so it never reaches the log
        HashMap<String, String> logParams = new HashMap<String, String>(mapParams);
        // The copy is made after signing, so masking new_pwd changes only the logged text, not the
        // signed map that is posted.
        logParams.put("new_pwd", "***");
        Logger.logDebug(LOGTAG, "postModifyPwdByPhone, url=" + modifyPwdUrl + "\n"
                + " params = " + RequestSigner.join(logParams, " "));

        response = HttpClient.post(modifyPwdUrl, mapParams);
        if (response != null && response.isSuccessful()) {
            responseStr = response.body().string();
            Logger.logDebug(LOGTAG, "postModifyPwdByPhone, post response:" + responseStr);
            if (!TextUtils.isEmpty(responseStr)) {
                // parse json
                result = new JSONObject(responseStr);
            }
        } else {
            Logger.logDebug(LOGTAG, "postModifyPwdByPhone, post response not successful, "
                    + "resultCode: " + (response != null ? response.code() : null));
            throw new HttpResponseException(response);
        }
        return result;
    }

    /**
     * The raw errcode goes to the listener without conversion, unlike registration and
     * verification, with 0 meaning success. 1003 is sent for an unreadable errcode and 1002 for a
     * null result.
     */
    private void handleModifyPwdByPhoneResult(JSONObject result, String mobile, String country) {
        int errcode;
        ErrorInfo errorInfo = null;

        if (result != null) {// 对fetch/verify响应做处理
            try {
                errcode = result.getInt("errcode");// check error code
                notifyErrorListener(errcode);
                if (errcode != 0) {
                    errorInfo = new ErrorInfo(12, modifyPwdUrl, errcode);
                }
            } catch (JSONException e) {
                // parse json error
                notifyErrorListener(1003);
                errorInfo = new ErrorInfo(e, 12, modifyPwdUrl);

                e.printStackTrace();
            } finally {
                // The finally block posts one AccountError for either a nonzero errcode or a parse
                // failure, and none when errcode is 0.
                if (errorInfo != null) {
                    errorInfo.setAccount(mobile);
                    errorInfo.setCountry(country);
                    AccountErrorBus.post(new AccountError(errorInfo));
                }
            }
        } else {// 无响应
            notifyErrorListener(1002);
        }
    }

    /**
     * 通过email修改密码
     * 
     * @param email
     * @param vcode
     * @param newPassword
     */
    public void modifyPasswordByEmail(final String email, final String vcode,
            final String newPassword) {

        // Calls the reset listener directly instead of going through notifyResultListener, with
        // the same null checks, reporting 1001.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (resultListener != null && resultListener.get() != null) {
                resultListener.get().onResetResult(1001);
            }
        } else {
            AsyncTask<Void, Void, JSONObject> request = new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... params) {
                    JSONObject result = null;
                    try {
                        result = postModifyPwdByEmail(email, vcode, newPassword);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Email reset failures are posted with 11 and the modify-password URL,
                        // with the email but no country.
                        ErrorInfo errorInfo = new ErrorInfo(e, 11, modifyPwdUrl);
                        errorInfo.setAccount(email);
                        AccountErrorBus.post(new AccountError(errorInfo));
                    }
                    return result;
                }

                @Override
                protected void onPreExecute() {
                    onState(2013);
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    onState(2014);
                    handleModifyPwdByEmailResult(jsonObject, email);
                }
            };

            request.execute();
        }

    }

    /**
     * modify password by email
     * 
     * @param email
     * @param vcode
     * @param newPassword
     */
    public JSONObject postModifyPwdByEmail(String email, String vcode, String newPassword)
            throws HttpResponseException, IOException, JSONException {
        // Public, unlike the other post methods, and it blocks on the network, so on Android it
        // must not run on the main thread; modifyPasswordByEmail runs it inside an AsyncTask.
        Response response = null;
        String strT;
        long t;
        String responseStr = null;

        JSONObject result = null;
        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("app", "mxa");
        t = DateUtils.getCurrentTime();
        strT = t + "";
        mapParams.put("t", strT);
        mapParams.put("device", AppConfig.getCloudDeviceId());
        mapParams.put("new_pwd", newPassword);
        mapParams.put("vcode", vcode);
        mapParams.put("email", email);

        // sign should be the last
        mapParams.put("sign", RequestSigner.sign(mapParams, "SIGN_KEY_PLACEHOLDER"));
        Logger.logDebug(LOGTAG, "postModifyPwdByEmail, url=" + modifyPwdUrl);
        // The email and vcode are logged as they are, while the new password is written as
        // asterisks.
        Logger.logDebug(LOGTAG, "postModifyPwdByEmail, send request: " + "email=" + email
                + ", vcode=" + vcode + ", newpassword=***");
        response = HttpClient.post(modifyPwdUrl, mapParams);
        if (response != null && response.isSuccessful()) {
            responseStr = response.body().string();
            Logger.logDebug(LOGTAG, "postModifyPwdByEmail, post response:" + responseStr);
            if (!TextUtils.isEmpty(responseStr)) {
                // parse json
                result = new JSONObject(responseStr);
            }
        } else {
            Logger.logDebug(LOGTAG, "postModifyPwdByEmail, post response not successful, "
                    + "resultCode: " + (response != null ? response.code() : null));
            throw new HttpResponseException(response);
        }
        return result;
    }

    /**
     * Mirrors the phone variant but reports to the reset listener: the raw errcode is passed on
     * with 0 meaning success, 1003 for an unreadable errcode and 1002 for a null result. Errors
     * are posted with 11 and the email.
     */
    private void handleModifyPwdByEmailResult(JSONObject result, String email) {
        if (result != null) {// 对fetch/verify响应做处理
            ErrorInfo errorInfo = null;
            try {
                int errcode = result.getInt("errcode");// check error code
                notifyResultListener(errcode);
                if (errcode != 0) {
                    errorInfo = new ErrorInfo(11, modifyPwdUrl, errcode);
                }
            } catch (JSONException e) {
                // parse json error
                notifyResultListener(1003);
                errorInfo = new ErrorInfo(e, 11, modifyPwdUrl);
                e.printStackTrace();
            } finally {
                // Posting happens in finally so that a server errcode and a parse failure produce
                // the same AccountError shape.
                if (errorInfo != null) {
                    errorInfo.setAccount(email);
                    AccountErrorBus.post(new AccountError(errorInfo));
                }
            }
        } else {// 无响应
            notifyResultListener(1002);
        }
    }
}
