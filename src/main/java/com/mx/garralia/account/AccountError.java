package com.mx.garralia.account;

/**
 * A failed account request, as posted on {@link AccountErrorBus}.
 */
public class AccountError {

    private final ErrorInfo info;

    public AccountError(ErrorInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return "AccountError{" + info + "}";
    }

    /**
     * What went wrong: the request kind (4 country name, 7 fetch verify code, 9 verify code,
     * 10 register, 11 reset by email, 12 reset by phone, 20 and up for AccountManager requests),
     * its URL and either the exception or the server's error code.
     */
    public static class ErrorInfo {
        private final int action;
        private final String url;
        private final int errorCode;
        private final Exception exception;
        private String account;
        private String country;
        /** 1 mobile, 2 email, 0 not known. */
        private int type;

        public ErrorInfo(Exception exception, int action, String url) {
            this.exception = exception;
            this.action = action;
            this.url = url;
            this.errorCode = -1;
        }

        public ErrorInfo(int action, String url, int errorCode) {
            this.exception = null;
            this.action = action;
            this.url = url;
            this.errorCode = errorCode;
        }

        public int getAction() {
            return action;
        }

        public String getUrl() {
            return url;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "action=" + action + " url=" + url + " code=" + errorCode
                    + (exception != null ? " exception=" + exception : "")
                    + (account != null ? " account=" + account : "")
                    + (country != null ? " country=" + country : "")
                    + " type=" + type;
        }
    }
}
