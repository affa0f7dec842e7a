package com.mx.garralia.account;

/**
 * Listener types of the account module. Every callback arrives on the main thread.
 */
public final class AccountCallbacks {

    private AccountCallbacks() {
    }

    /**
     * Login of a user (password, SNS, QR info, guest) through {@link AccountManager}.
     */
    public interface AccountCallback {
        /** 0 when the user is signed in, -1 when the request could not be made or answered. */
        void onLoginResult(int errCode);

        /** Progress of the running login, 0 when it starts and 100 once the user is stored. */
        void onLoginProgress(int percent);

        /**
         * Code of the service's answer: 0 when it signed the user in (before onLoginResult(0)),
         * else the reason it refused the login. Not called when there was no answer.
         */
        void onLoginError(int code);
    }

    /**
     * Result of {@link AccountManager#checkAccountExists(String, String, int)}.
     */
    public interface AccountCheckCallback {
        /**
         * errCode 1 means the server answered, then isExist tells whether the account is
         * registered; any other code comes with a message to show in errStr.
         */
        void onCheckAccountResult(int errCode, boolean isExist, String errStr);
    }

    /**
     * Steps of the QR login: the scanned ssid is verified first.
     */
    public interface QrLoginListener {
        /** result 0 with the verified ssid in data; otherwise an error code (69, 70, 1001 ...). */
        void onLoginResult(int result, String data);
    }

    /** Country short name found by {@link AccountService#fetchCountryName()}, or null. */
    public interface MessageListener {
        void onMessage(String message);
    }

    /**
     * Results of fetching (type {@link AccountService#MOBILE_FETCH_VCODE}) and checking (type
     * {@link AccountService#MOBILE_VERIFY_CODE}) a verify code; type -1 when offline.
     */
    public interface ProgressListener {
        void onProgress(int type, int resultCode);
    }

    /** Registration through {@link AccountService#registerAccount(String, String, String...)}. */
    public interface RegisterListener {
        /** 0 on success, a validation or converted server code otherwise. */
        void onRegisterResult(int resultCode);

        /** Called after a successful registration with the credentials just registered. */
        void onRegisterSuccess(String account, String password);
    }

    /** Password reset by email. */
    public interface ResetListener {
        void onResetResult(int resultCode);
    }

    /** Password reset by phone. */
    public interface VerifyListener {
        void onVerifyResult(int resultCode);
    }
}
