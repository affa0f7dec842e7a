/*
 * Routes each request by host prefix (agreement page, SNS page, account API), checks the signature
 * of every API POST and dispatches on the path to handlers that share the account, code and
 * QR-session maps under the instance lock. fetchCode stores one code per mobile number or email;
 * register and password reset use it up, /v1/vcode/verify does not. Password and SNS sign-in set a
 * fresh token, which info, update and avatar calls need with the uid; a password reset clears it.
 * A QR session goes through create, verify (marks it scanned) and confirm to qrAccount, which
 * gives out the token only at status 2.
 */
package com.mx.stubserver;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain stand-in for the sign-in service of the app (account.DomainConfig: user-api.browser-cn
 * and user-api.browser-intl), its SNS sign-in pages (sns.user.browser-*) and its agreement pages
 * (my.browser-*). Accounts live in memory: registered accounts can sign in, a wrong password is
 * refused (102, and 110 after five failures in a row), verify codes are issued per account and
 * checked, user info can be read and changed with the token of the last sign-in, avatars can be
 * uploaded and fetched, and QR sessions made by the "PC side" (/v1/qrc/create and /v1/qrc/confirm,
 * or {@link #startQrSession} and {@link #confirmQr}) can be scanned and confirmed.
 *
 * <p>Requests are form POSTs signed as account.RequestSigner does (MD5 of the sorted parameters
 * without "sign", joined "k=v" with "&", plus the key); a bad signature gets errcode 1. Answers
 * are JSON with "errcode" (0 success) and, for sign-in and user info, a "user" object.
 */
public final class AccountStub implements StubServer.Handler {

    private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
    private static final String QR_KEY = "QR_LOGIN_KEY_PLACEHOLDER";
    private static final int MAX_CODES_PER_DAY = 6;
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final long QR_LIFETIME_MS = 5 * 60 * 1000L;
    private static final int MAX_FAILED_LOGINS = 5;

    private static AccountStub instance;

    /** A registered account. */
    public static final class Account {
        public final String uid;
        public String account;
        public String password;
        public String domain;
        public String token = "";
        public String nickname;
        public String mobile = "";
        public String countryCode = "";
        public int accountType;
        public int registType;
        public int gender;
        public long birthday;
        public String status;
        public byte[] avatar;
        public int failedLogins;

        Account(String uid) {
            this.uid = uid;
        }
    }

    private static final class Code {
        final String value;
        final long issued;

        Code(String value, long issued) {
            this.value = value;
            this.issued = issued;
        }
    }

    private static final class QrSession {
        final String uid;
        final long created;
        /** 0 waiting, 1 rejected, 2 agreed. */
        int status;
        boolean scanned;

        QrSession(String uid, long created) {
            this.uid = uid;
            this.created = created;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, List<Long>> codeRequests = new HashMap<>();
    private final Map<String, QrSession> qrSessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 10001;

    public static void register() {
        AccountStub stub = new AccountStub();
        instance = stub;
        for (String family : new String[]{"cn", "intl"}) {
            StubServer.register("user-api.browser-" + family + ".example", stub);
            StubServer.register("sns.user.browser-" + family + ".example", stub);
            StubServer.register("my.browser-" + family + ".example", stub);
        }
    }

    /** The registered instance (for tests). */
    public static AccountStub get() {
        return instance;
    }

    // ------------------------------------------------------------------ test helpers

    /** Registers an account directly ("com" family); returns it. */
    public synchronized Account addAccount(String account, String password) {
        return createAccount(account, password, account.contains("@") ? 1 : 2, "com");
    }

    public synchronized Account findAccount(String account) {
        for (Account a : accounts.values()) {
            if (a.account.equalsIgnoreCase(account)) {
                return a;
            }
        }
        return null;
    }

    /** The last verify code issued for the account (mobile number or email), or null. */
    public synchronized String lastCode(String account) {
        Code code = codes.get(account);
        return code == null ? null : code.value;
    }

    /** Starts a QR session for the account with that uid, as the PC side does; returns its ssid. */
    public synchronized String startQrSession(String uid) {
        String ssid = "qrc" + Long.toHexString(random.nextLong());
        qrSessions.put(ssid, new QrSession(uid, System.currentTimeMillis()));
        return ssid;
    }

    /**
     * The text of the QR code of a session: "...?data=" and the encrypted session. Codes of the
     * "com" family contain ".com" (the app treats the others as the beta, "cn", service).
     */
    public synchronized String qrText(String ssid) {
        QrSession session = qrSessions.get(ssid);
        Account account = session == null ? null : accounts.get(session.uid);
        boolean cn = account != null && "cn".equals(account.domain);
        JsonObject payload = new JsonObject();
        payload.addProperty("qrc_ssid", ssid);
        payload.addProperty("result", 1);
        payload.addProperty("msg_type", "qrc");
        payload.addProperty("message", "ok");
        return "https://user-api.browser-" + (cn ? "cn.example/qrc" : "intl.example/qrc.com") + "?data="
                + encrypt(payload.toString(), QR_KEY);
    }

    /** The PC side agrees (true) or rejects (false) the scanned QR session. */
    public synchronized boolean confirmQr(String ssid, boolean agree) {
        QrSession session = qrSessions.get(ssid);
        if (session == null) {
            return false;
        }
        session.status = agree ? 2 : 1;
        return true;
    }

    // ------------------------------------------------------------------ requests

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        if (request.host.startsWith("my.")) {
            return page("User agreement", "<h1>User agreement</h1><p>Terms of use of the browser account.</p>");
        }
        if (request.host.startsWith("sns.")) {
            return snsPage(request);
        }
        String domain = request.host.contains("-cn.") ? "cn" : "com";
        String path = request.path;
        if ("GET".equals(request.method) && path.startsWith("/v1/user/avatar/")) {
            Account account = accounts.get(path.substring("/v1/user/avatar/".length()).replace(".png", ""));
            if (account == null || account.avatar == null) {
                return StubServer.Response.notFound();
            }
            return StubServer.Response.bytes("image/png", account.avatar);
        }
        if (!"POST".equals(request.method)) {
            return StubServer.Response.notFound();
        }
        Map<String, String> p = request.params();
        if (!validSign(p)) {
            return error(1);
        }
        switch (path) {
            case "/v1/register":
                return register(p, domain);
            case "/v1/country":
                return country(domain);
            case "/v1/vcode/fetch":
                return fetchCode(p);
            case "/v1/vcode/verify":
                return error(checkCode(str(p, "mobile"), str(p, "vcode"), false));
            case "/v1/password/reset":
                return resetPassword(p);
            case "/v1/login":
                return login(p);
            case "/v1/login/sns":
                return snsLogin(p, domain);
            case "/v1/login/token":
                return tokenLogin(p);
            case "/v1/account/check":
                return checkAccount(p);
            case "/v1/user/info":
                return userInfo(p);
            case "/v1/user/update":
                return updateUser(p);
            case "/v1/user/avatar":
                return uploadAvatar(p, request.body, domain);
            case "/v1/qrc/create":
                return qrCreate(p);
            case "/v1/qrc/confirm":
                return qrConfirm(p);
            case "/v1/qrc/verify":
                return qrVerify(p);
            case "/v1/qrc/status":
                return qrStatus(p);
            case "/v1/qrc/account":
                return qrAccount(p, domain);
            default:
                return StubServer.Response.notFound();
        }
    }

    private StubServer.Response register(Map<String, String> p, String domain) {
        String password = str(p, "password");
        if (password.isEmpty()) {
            return error(1);
        }
        if (p.containsKey("email")) {
            String email = str(p, "email");
            if (findAccount(email) != null) {
                return error(101);
            }
            Account account = createAccount(email, password, 1, domain);
            account.status = "2";
            return error(0);
        }
        String mobile = str(p, "mobile");
        if (mobile.isEmpty()) {
            return error(1);
        }
        if (findAccount(mobile) != null) {
            return error(101);
        }
        int check = checkCode(mobile, str(p, "vcode"), true);
        if (check != 0) {
            return error(check);
        }
        Account account = createAccount(mobile, password, 2, domain);
        account.mobile = mobile;
        account.countryCode = str(p, "country");
        return error(0);
    }

    private StubServer.Response country(String domain) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", 1);
        json.addProperty("short_name", "cn".equals(domain) ? "CN" : "US");
        return StubServer.Response.json(json.toString());
    }

    /** Issues a six-digit code for the account; "register" needs a free account, others a known one. */
    private StubServer.Response fetchCode(Map<String, String> p) {
        String target = str(p, "mobile");
        if (target.isEmpty()) {
            return error(1);
        }
        boolean exists = findAccount(target) != null;
        if ("register".equals(str(p, "action")) ? exists : !exists) {
            return error(exists ? 101 : 11);
        }
        long now = System.currentTimeMillis();
        List<Long> requests = codeRequests.computeIfAbsent(target, k -> new ArrayList<>());
        requests.removeIf(t -> now - t > 24 * 3600 * 1000L);
        if (requests.size() >= MAX_CODES_PER_DAY) {
            return error(51);
        }
        requests.add(now);
        codes.put(target, new Code(String.format("%06d", random.nextInt(1000000)), now));
        return error(0);
    }

    /** 0 when the code is the one issued for the account (used up when consume), 60 expired, 61 wrong. */
    private int checkCode(String target, String value, boolean consume) {
        Code code = codes.get(target);
        if (code == null || !code.value.equals(value)) {
            return 61;
        }
        if (System.currentTimeMillis() - code.issued > CODE_LIFETIME_MS) {
            return 60;
        }
        if (consume) {
            codes.remove(target);
        }
        return 0;
    }

    private StubServer.Response resetPassword(Map<String, String> p) {
        String target = p.containsKey("email") ? str(p, "email") : str(p, "mobile");
        Account account = findAccount(target);
        if (account == null) {
            return error(11);
        }
        int check = checkCode(target, str(p, "vcode"), true);
        if (check != 0) {
            return error(check);
        }
        String password = str(p, "new_pwd");
        if (password.isEmpty()) {
            return error(1);
        }
        account.password = password;
        account.failedLogins = 0;
        account.token = "";
        return error(0);
    }

    private StubServer.Response login(Map<String, String> p) {
        Account account = findAccount(str(p, "account"));
        if (account == null) {
            return error(11);
        }
        if (account.failedLogins >= MAX_FAILED_LOGINS) {
            return error(110);
        }
        if (!account.password.equals(str(p, "password"))) {
            account.failedLogins++;
            return error(102);
        }
        account.failedLogins = 0;
        account.token = newToken();
        return userAnswer(account);
    }

    private StubServer.Response snsLogin(Map<String, String> p, String domain) {
        String snsId = str(p, "sns_id");
        if (snsId.isEmpty() || str(p, "sns_key").isEmpty()) {
            return error(1);
        }
        String key = "sns:" + str(p, "sns_type") + ":" + snsId;
        Account account = findAccount(key);
        if (account == null) {
            account = createAccount(key, "", 0, domain);
            account.registType = -1;
            String nickname = str(p, "nickname");
            account.nickname = nickname.isEmpty() ? str(p, "account") : nickname;
        }
        account.token = newToken();
        return userAnswer(account);
    }

    private StubServer.Response tokenLogin(Map<String, String> p) {
        Account account = accounts.get(str(p, "uid"));
        if (account == null || account.token.isEmpty() || !account.token.equals(str(p, "token"))) {
            return error(14);
        }
        return userAnswer(account);
    }

    private StubServer.Response checkAccount(Map<String, String> p) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", 0);
        json.addProperty("exist", findAccount(str(p, "account")) != null);
        return StubServer.Response.json(json.toString());
    }

    private Account byToken(Map<String, String> p) {
        Account account = accounts.get(str(p, "uid"));
        if (account == null || account.token.isEmpty() || !account.token.equals(str(p, "token"))) {
            return null;
        }
        return account;
    }

    private StubServer.Response userInfo(Map<String, String> p) {
        Account account = byToken(p);
        return account == null ? error(14) : userAnswer(account);
    }

    private StubServer.Response updateUser(Map<String, String> p) {
        Account account = byToken(p);
        if (account == null) {
            return error(14);
        }
        try {
            if (p.containsKey("nickname")) {
                account.nickname = str(p, "nickname");
            }
            if (p.containsKey("gender")) {
                account.gender = Integer.parseInt(str(p, "gender"));
            }
            if (p.containsKey("birthday")) {
                account.birthday = Long.parseLong(str(p, "birthday"));
            }
        } catch (NumberFormatException e) {
            return error(1);
        }
        return userAnswer(account);
    }

    private StubServer.Response uploadAvatar(Map<String, String> p, byte[] body, String domain) {
        Account account = byToken(p);
        if (account == null) {
            return error(14);
        }
        if (body.length == 0 || !md5(body).equals(str(p, "md5"))) {
            return error(1);
        }
        account.avatar = body;
        JsonObject json = new JsonObject();
        json.addProperty("errcode", 0);
        json.addProperty("avatar", avatarUrl(account, domain));
        return StubServer.Response.json(json.toString());
    }

    private StubServer.Response qrCreate(Map<String, String> p) {
        Account account = findAccount(str(p, "account"));
        if (account == null || !account.password.equals(str(p, "password"))) {
            return error(102);
        }
        if (account.token.isEmpty()) {
            account.token = newToken();
        }
        String ssid = startQrSession(account.uid);
        JsonObject json = new JsonObject();
        json.addProperty("errcode", 0);
        json.addProperty("qrc_ssid", ssid);
        json.addProperty("qr_text", qrText(ssid));
        return StubServer.Response.json(json.toString());
    }

    private StubServer.Response qrConfirm(Map<String, String> p) {
        return error(confirmQr(str(p, "qrc_ssid"), "1".equals(str(p, "agree"))) ? 0 : 69);
    }

    private StubServer.Response qrVerify(Map<String, String> p) {
        QrSession session = qrSessions.get(str(p, "qrc_ssid"));
        if (session == null || System.currentTimeMillis() - session.created > QR_LIFETIME_MS) {
            return error(69);
        }
        if (session.scanned) {
            return error(70);
        }
        session.scanned = true;
        return error(0);
    }

    private StubServer.Response qrStatus(Map<String, String> p) {
        QrSession session = qrSessions.get(str(p, "qrc_ssid"));
        JsonObject json = new JsonObject();
        json.addProperty("errcode", 0);
        if (session == null) {
            json.addProperty("result", 0);
            json.addProperty("qrc_status", 3);
        } else {
            json.addProperty("result", 1);
            json.addProperty("qrc_status", session.status);
        }
        return StubServer.Response.json(json.toString());
    }

    private StubServer.Response qrAccount(Map<String, String> p, String domain) {
        QrSession session = qrSessions.get(str(p, "qrc_ssid"));
        JsonObject json = new JsonObject();
        json.addProperty("errcode", 0);
        Account account = session == null ? null : accounts.get(session.uid);
        if (account == null || session.status != 2) {
            json.addProperty("result", 0);
            json.addProperty("is_valid", 0);
            return StubServer.Response.json(json.toString());
        }
        if (account.token.isEmpty()) {
            account.token = newToken();
        }
        json.addProperty("result", 1);
        json.addProperty("is_valid", 1);
        json.addProperty("uid", account.uid);
        json.addProperty("token", account.token);
        json.addProperty("account", account.account);
        json.addProperty("domain", account.domain);
        return StubServer.Response.json(json.toString());
    }

    /** A page that hands a made-up SNS identity back to the app through the callback URL. */
    private StubServer.Response snsPage(StubServer.Request request) {
        String command = str(request.params(), "command");
        if (command.isEmpty()) {
            return StubServer.Response.notFound();
        }
        String type = command.replace("RequestTokenV2", "").replace("RequestToken", "").toLowerCase();
        String snsId = type + "-user-1";
        String callback = "mx://account/oauth.php?sns_id=" + snsId + "&sns_type=" + type
                + "&sns_key=" + md5((snsId + SIGN_KEY).getBytes(StandardCharsets.UTF_8))
                + "&account=" + snsId + "&nickname=" + type + "user";
        return page("Sign in", "<p><a id=\"go\" href=\"" + callback + "\">Continue</a></p>"
                + "<script>location.href=document.getElementById('go').href;</script>");
    }

    // ------------------------------------------------------------------ helpers

    private Account createAccount(String name, String password, int accountType, String domain) {
        Account account = new Account(String.valueOf(nextUid++));
        account.account = name;
        account.password = password;
        account.domain = domain;
        account.accountType = accountType;
        account.registType = accountType == 1 ? 0 : accountType == 2 ? 1 : -1;
        account.status = "3";
        account.nickname = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        accounts.put(account.uid, account);
        return account;
    }

    private StubServer.Response userAnswer(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("user_name", account.account);
        user.addProperty("nickname", account.nickname);
        user.addProperty("level", "1");
        user.addProperty("vip_level", 0);
        user.addProperty("account", account.account);
        user.addProperty("token", account.token);
        user.addProperty("domain", account.domain);
        user.addProperty("device", "dev" + account.uid);
        user.addProperty("hash_key", md5((account.uid + account.account).getBytes(StandardCharsets.UTF_8)));
        user.addProperty("country", account.countryCode.isEmpty() ? "" : account.countryCode);
        user.addProperty("mobile", account.mobile);
        user.addProperty("country_code", account.countryCode);
        user.addProperty("account_type", account.accountType);
        user.addProperty("gender", account.gender);
        user.addProperty("birthday", account.birthday);
        user.addProperty("status", account.status);
        user.addProperty("regist_type", account.registType);
        user.addProperty("avatar", account.avatar == null ? "" : avatarUrl(account, account.domain));
        JsonObject json = new JsonObject();
        json.addProperty("errcode", 0);
        json.add("user", user);
        return StubServer.Response.json(json.toString());
    }

    private static String avatarUrl(Account account, String domain) {
        return "https://user-api.browser-" + ("cn".equals(domain) ? "cn" : "intl") + ".example/v1/user/avatar/"
                + account.uid + ".png";
    }

    private static StubServer.Response error(int code) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", code);
        return StubServer.Response.json(json.toString());
    }

    private static StubServer.Response page(String title, String body) {
        return StubServer.Response.text(200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                        + body + "</body></html>");
    }

    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static boolean validSign(Map<String, String> p) {
        String sign = p.get("sign");
        if (sign == null) {
            return false;
        }
        TreeMap<String, String> sorted = new TreeMap<>(p);
        sorted.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        sb.append(SIGN_KEY);
        return sign.equals(md5(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As brisarex CryptoUtils.encrypt: AES/CBC, key MD5(key), IV in front, Base64, URL-encoded. */
    private String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return URLEncoder.encode(Base64.getEncoder().encodeToString(out), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
