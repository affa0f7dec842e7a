/*
 * Decides what to autofill for a page URL and what to do with credentials the user submits there.
 * Each call looks up stored entries for the URL's matching domains, classifies the site by how
 * many entries there are and whether their usernames and passwords agree, and wraps the entries in
 * one of four Website strategies. A strategy either returns values to fill or handles a submitted
 * form by touching the last-used time, prompting to update a password, or inserting a new
 * encrypted entry, directly or after a dialog. Writes set a dirty flag, and inserts and password
 * updates schedule a sync. The singleton keeps the last built website and a mode read from
 * preferences, and once registered on the event bus it drops the cached website when the account
 * changes.
 */
package com.mx.garralia.pwdmaster.autofill;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillChecker;
import com.mx.garralia.pwdmaster.autofill.data.AutofillCleaner;
import com.mx.garralia.syncutils.SyncCrypto;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.StringUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance, created on first getInstance call, carries state from a fill on a page to a
 * later save on it.
 */
public class AutoFillHelper {
    private static final String TAG = "AutoFillHelper";
    private static AutoFillHelper instance;
    /**
     * These four codes are used in two ways: buildMatchResult gives one to each URL to choose a
     * Website class, and the key_autofill_type_id preference value read into siteType is compared
     * against the same codes in every saveForm.
     */
    public static final int SITE_TYPE_OF_NO_ACCOUNT = 0;//网站属于没有账户的，比如google
    public static final int SITE_TYPE_OF_SINGLE_ACCOUNT = 1;//整个网站属于一个账户，（可以存在N个url，N个用户名、密码都一样）
    public static final int SITE_TYPE_OF_CONFLICT = 2;//冲突站点
    public static final int SITE_TYPE_OF_NO_CONFLICT = 3;//非冲突站点

    /**
     * Replaced on every loadWebsite call and set to null by onAccountChangeEvent.
     */
    private Website currentWebsite;
    /**
     * Mode from preferences, defaulting to SITE_TYPE_OF_NO_ACCOUNT; it is not the per-URL
     * classification held in MatchResult.
     */
    private int siteType;
    /**
     * Set by loadSiteType after its first read; register refreshes siteType without setting it.
     */
    private boolean typeLoaded;
    /**
     * Set after each successful insert, used-time update or password update, and by markDirty;
     * buildWebsite clears it each time a site is rebuilt.
     */
    private boolean dirty;
    /**
     * Together with dialogIsSave, this stops a second dialog of the same kind (save or update)
     * from opening while one is showing.
     */
    private MxAlertDialog alertDialog;
    private boolean dialogIsSave = false;
    /**
     * Keeps register and unregister from subscribing or unsubscribing on the bus twice.
     */
    private boolean registered = false;

    /**
     * Classification of one URL plus the entries found for it; records is null when the query
     * returns null and then siteType is SITE_TYPE_OF_NO_ACCOUNT.
     */
    class MatchResult {
        int siteType;
        List<AutoFillEntry> records;//url对应的匹配到的所有记录
    }

    private AutoFillHelper() {

    }

    public static AutoFillHelper getInstance() {
        if (instance == null) {
            instance = new AutoFillHelper();
        }
        return instance;
    }

    /**
     * Rereads the mode on every call, but subscribes to the bus only on the first call after
     * construction or unregister.
     */
    public void register() {
        siteType = PreferenceUtils.getPreferences(AppContext.getAppContext()).getInt(
                "key_autofill_type_id", SITE_TYPE_OF_NO_ACCOUNT);
        if (!registered) {
            MxBusProvider.getInstance().register(this);
        }
        registered = true;
    }

    public void unregister() {
        if (registered) {
            MxBusProvider.getInstance().unregister(this);
            registered = false;
        }
    }
    /**
     * Lets outside code force the dirty flag; it stays set until the next buildWebsite call.
     */
    public void markDirty() {
        dirty = true;
    }

    /**
     * Builds a fresh Website for the URL and asks it for fill values; null comes back for an empty
     * URL, for a site with no entries, and whenever the chosen strategy finds nothing to fill.
     */
    public AutoFillManager.FormInfo getFormInfoFromLocal(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Logger.logInfo(TAG, "getFormInfoFromLocal, rawUrl=" + url);
        Website website = loadWebsite(url);
        AutoFillManager.FormInfo ret = null;
        if (website != null) {
            ret = website.getFormInfo();
        }
        return ret;
    }

    /**
     * A null password is rejected, but an empty one passes through. The result is the strategy's
     * return value, so true can mean a dialog was only shown, not that anything was stored.
     */
    public boolean saveFormInfoToLocal(String rawUrl, String title, String username,String password) {
        if (TextUtils.isEmpty(rawUrl) || password == null) {
            return false;
        }
        Logger.logInfo(TAG, "saveFormInfoToLocal, rawUrl=" + rawUrl + " title=" + title
                + " username=" + username);
        Website website = loadWebsite(rawUrl);
        boolean ret = false;
        if (website != null) {
            ret = website.saveForm(title, username, password);
        }
        return ret;
    }

    /**
     * Returns the preference mode, reading it from storage only on the first call.
     */
    public int getSiteType() {
        loadSiteType();
        return this.siteType;
    }

    /**
     * No reuse of currentWebsite: each fill or save queries the store again, so entries written
     * since the last call are seen.
     */
    private Website loadWebsite(String rawUrl) {
        MatchResult result = buildMatchResult(rawUrl);
        currentWebsite = buildWebsite(result, rawUrl);
        return currentWebsite;
    }

    /**
     * Synchronized so that two threads calling at once read the preference once and see typeLoaded
     * set.
     */
    private synchronized void loadSiteType() {
        if (!typeLoaded) {
            siteType = PreferenceUtils.getPreferences(AppContext.getAppContext()).getInt(
                    "key_autofill_type_id", SITE_TYPE_OF_NO_ACCOUNT);
            typeLoaded = true;
        }
    }

    /**
     * Classifies by the entries found for the URL's match domains. Two entries both bob/x give
     * SINGLE_ACCOUNT; bob/x and bob/y give CONFLICT; bob/x and amy/y give NO_CONFLICT; exactly one
     * entry gives SINGLE_ACCOUNT; none or null gives NO_ACCOUNT.
     */
    private MatchResult buildMatchResult(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        MatchResult result = new MatchResult();
        List<AutoFillEntry> candidates = AutoFillChecker
                .queryEntries(AutofillCleaner.getInstance().getMatchDomains(url));

        // allSameCredentials must be tested first: identical pairs never count as a conflict, so
        // without it a list of duplicates would fall through to NO_CONFLICT.
        if (candidates != null && candidates.size() > 1) {
            if (allSameCredentials(candidates)) {
                result.siteType = SITE_TYPE_OF_SINGLE_ACCOUNT;
            } else {
                if (hasConflict(candidates)) {
                    result.siteType = SITE_TYPE_OF_CONFLICT;
                } else {
                    result.siteType = SITE_TYPE_OF_NO_CONFLICT;
                }
            }
        } else if (candidates != null && candidates.size() == 1) {
            result.siteType = SITE_TYPE_OF_SINGLE_ACCOUNT;
        } else {
            result.siteType = SITE_TYPE_OF_NO_ACCOUNT;
        }

        result.records = candidates;
        return result;
    }

    /**
     * Otto delivers this only while the helper is registered; dropping the cached website keeps
     * entries of the old account from being held.
     */
    @Subscribe
    public void onAccountChangeEvent(AccountChangeEvent event){
        Logger.logDebug("onAccountChangeEvent", "autofillhelper");
        if (currentWebsite!= null)
            currentWebsite = null;
    }

    /**
     * Clears dirty before choosing the strategy; an unknown code yields null, which callers treat
     * as nothing to fill and nothing saved.
     */
    private Website buildWebsite(MatchResult result, String url) {
        Logger.logInfo(TAG, "buildWebsite, rawUrl=" + url);
        Website site = null;
        dirty = false;
        switch (result.siteType) {
            case SITE_TYPE_OF_NO_ACCOUNT:
                site = new NoAccountSite(url, result.records);
                break;
            case SITE_TYPE_OF_SINGLE_ACCOUNT:
                site = new SingleAccountSite(url, result.records);
                break;
            case SITE_TYPE_OF_CONFLICT:
                site = new ConflictSite(url, result.records);
                break;
            case SITE_TYPE_OF_NO_CONFLICT:
                site = new NoConflictSite(url, result.records);
                break;
            default:
                site = null;
                break;
        }
        return site;
    }

    /**
     * Builds a complete entry from the form, with host taken from the form URL and a random record
     * id, and writes it to the current database. Any exception, or an empty result from
     * encryption, returns false with nothing written.
     */
    private boolean insertRecord(AutoFillManager.FormInfo formInfo) {
        if (formInfo == null)
            return false;
        try {
            Logger.logInfo(TAG, "insertRecord, username=" + formInfo.username);
            AutoFillEntry entry = new AutoFillEntry();
            entry.rawUrl = formInfo.url;
            entry.host = StringUtils.getHost(formInfo.url);
            entry.username = formInfo.username;
            // The stored password is the encrypted form, and the comparisons in isSameCredential
            // use these stored strings as they are.
            String cryptedPassword = SyncCrypto.encryptWithPasswordKey(formInfo.password);
            if (TextUtils.isEmpty(cryptedPassword))
                return false;
            entry.password = cryptedPassword;
            // Seconds since the epoch, cast down to int.
            entry.lastUpdatedTime = (int) (System.currentTimeMillis() / 1000);
            entry.title = formInfo.title;
            entry.extraData = "extra_data_for_add_flag";
            entry.recordId = BitmapUtils.randomUuid();
            // The signature is computed here, before createFrom and modifyFrom are assigned on the
            // next lines.
            entry.totalData = AutoFillChecker.computeSignature(entry);
            entry.createFrom = "android";
            entry.modifyFrom = "android";
            // Only after a successful insert is the dirty flag set, auto_fill_syncer enabled and a
            // sync scheduled with a delay of 30 * 1000.
            if (AutoFillChecker.insertEntry(BrowserDatabase.getInstance().getCurrentDatabase(), entry)) {
                dirty = true;
                SyncManager.getInstance().setSyncEnabled(true, "auto_fill_syncer");
                SyncManager.getInstance().scheduleSync("auto_fill_syncer", 30 * 1000);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Marks dirty only when the store reports success; unlike insertRecord it schedules no sync.
     */
    private boolean updateUsedTime(AutoFillEntry entry) {
        Logger.logInfo(TAG, "updatePasswordAndTime");
        boolean ret = AutoFillChecker.updateUsedTime(entry);
        if (ret) {
            dirty = true;
        } else {
            return false;
        }

        return true;
    }

    /**
     * No sync is scheduled here; the update branch of the dialog schedules it after a true result.
     */
    private boolean updatePassword(AutoFillEntry entry, String new_password) {
        Logger.logInfo(TAG, "updatePasswordAndTime");

        entry.modifyFrom = "android";
        // The signature is taken from the entry as it stands, before new_password is handed to
        // AutoFillChecker.updatePassword.
        entry.totalData = AutoFillChecker.computeSignature(entry);

        boolean ret = AutoFillChecker.updatePassword(entry, new_password);
        if (ret) {
            dirty = true;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Keeps the candidates whose path domain equals the given one after the scheme is stripped.
     * Returns null, never an empty list, when the input is null or empty or nothing matches, which
     * is why callers check for null.
     */
    private List<AutoFillEntry> findByDomain(String domain,
                                             List<AutoFillEntry> candidates) {
        if (domain == null || candidates == null || candidates.size() <= 0)
            return null;

        int size = candidates.size();
        List<AutoFillEntry> results = new ArrayList<AutoFillEntry>();

        for (int i = 0; i < size; i++) {
            AutoFillEntry entry = candidates.get(i);
            String entry_domain = AutofillCleaner.getInstance().getPathDomain(
                    entry.rawUrl);
            if (!TextUtils.isEmpty(entry_domain)) {
                boolean ret = isSameDomain(entry_domain, domain);
                if (ret)
                    results.add(entry);
            }
        }

        return results.size() > 0 ? results : null;
    }

    // Compares both values with the scheme stripped; values not starting with "http" never match.
    private boolean isSameDomain(String d1, String d2) {
        if (TextUtils.isEmpty(d1) || TextUtils.isEmpty(d2)) {
            return false;
        } else {
            d1 = stripScheme(d1);
            d2 = stripScheme(d2);
            if (!TextUtils.isEmpty(d1) && d1.equals(d2)) {
                return true;
            }
        }
        return false;
    }

    private String stripScheme(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            return url.substring(url.indexOf("//") + 2);
        } else {
            return null;
        }
    }

    /**
     * Exact, case-sensitive match of both fields against the entry; any null argument gives false.
     */
    private boolean isSameCredential(String username, String password,
                                     AutoFillEntry entry) {
        if (username == null || null == password || null == entry) {
            return false;
        }
        if (username.equals(entry.username) && password.equals(entry.password)) {
            return true;
        }
        return false;
    }

    /**
     * Compares each entry with the first; a list of size 0 or 1 returns false, so buildMatchResult
     * handles a single entry in its own branch.
     */
    private boolean allSameCredentials(List<AutoFillEntry> list) {
        if (list == null || list.size() <= 1)
            return false;

        int size = list.size();
        AutoFillEntry entry_first = list.get(0);
        String first_username = entry_first.username;
        String first_password = entry_first.password;
        for (int i = 1; i < size; i++) {
            if (!this.isSameCredential(first_username, first_password,
                    list.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Checks every pair once. A conflict is one username with two different passwords: bob/x and
     * bob/y is a conflict, while bob/x and amy/x is not.
     */
    private boolean hasConflict(List<AutoFillEntry> list) {
        if (list == null || list.size() <= 1)
            return false;

        int size = list.size();
        for (int i = 0; i < size; i++) {
            String username = list.get(i).username;
            String password = list.get(i).password;

            for (int j = i + 1; j < size; j++) {
                String next_username = list.get(j).username;
                String next_password = list.get(j).password;
                if (username.equals(next_username) && !password.equals(next_password))
                    return true;
            }
        }

        return false;
    }

    /**
     * Picks the entry with the largest lastUpdatedTime. The comparison is strict, so on a tie the
     * earlier entry in list order wins; starting at -1 lets an entry with time 0 be chosen.
     */
    private AutoFillEntry latestRecord(List<AutoFillEntry> candidates) {
        if (candidates == null || candidates.size() <= 0) {
            return null;
        }

        long time_max = -1;
        AutoFillEntry latest = null;
        int size = candidates.size();
        for (int i = 0; i < size; i++) {
            AutoFillEntry entry = candidates.get(i);
            if (entry.lastUpdatedTime > time_max) {
                time_max = entry.lastUpdatedTime;
                latest = entry;
            }
        }

        return latest;
    }

    /**
     * A dialog of the same kind that is already showing makes this a no-op. A dialog of the other
     * kind is built anyway, and alertDialog then refers to the new one.
     */
    private void showSaveDialog(final boolean isSave, final AutoFillManager.FormInfo formInfo, final AutoFillEntry entry) {
        if (alertDialog != null && alertDialog.isShowing() && isSave == dialogIsSave) {
            return;
        }
        // Forms arrive on the JavaScript bridge thread; the dialog is built on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposting the same call means the duplicate check at the top runs again on the main
            // thread.
            AppContext.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showSaveDialog(isSave, formInfo, entry);
                }
            });
            return;
        }

        // With no foreground activity the form is dropped without a prompt.
        final Activity activity = ForegroundActivityTracker.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        MxAlertDialog.Builder builder = new MxAlertDialog.Builder(activity);
        View contentView = View.inflate(activity, R.layout.autofill_dialog_layout, null);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.auto_fill_title);
        TextView tvUpdate = (TextView) contentView.findViewById(R.id.tv_save_or_update);
        TextView tvGiveUp = (TextView) contentView.findViewById(R.id.give_up_view);
        String title = AppContext.getAppContext().getString(
                isSave? R.string.dialog_autofill_title_save : R.string.dialog_autofill_title_update);
        String save_or_update = AppContext.getAppContext().getString(
                isSave? R.string.dialog_autofill_save : R.string.dialog_autofill_update);
        String give_up = AppContext.getAppContext().getString(
                isSave? R.string.dialog_autofill_not_save : R.string.dialog_autofill_not_update);
        tvTitle.setText(title);
        tvUpdate.setText(save_or_update);
        tvGiveUp.setText(give_up);
        // The click listeners are built before the dialog exists, so they reach it through this
        // one-slot array, filled once create() returns.
        final MxAlertDialog[] ownDialog = new MxAlertDialog[1];
        LinearLayout updateLayout = (LinearLayout) contentView.findViewById(R.id.save_or_update_layout);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            // Holds the outcome of one click and is set back to false after each one.
            boolean ret = false;
            @Override
            public void onClick(View v) {
                if (isSave) {
                    ret = insertRecord(formInfo);
                } else {
                    // The update path schedules the sync itself, since updatePassword does not;
                    // insertRecord schedules its own.
                    ret = updatePassword(entry, formInfo.password);
                    if (ret) {
                        SyncManager.getInstance().setSyncEnabled(true, "auto_fill_syncer");
                        SyncManager.getInstance().scheduleSync("auto_fill_syncer", 30 * 1000);
                    }
                }
                if (ret) {
                    // Click handlers already run on the main thread, so this toast is shown at
                    // once; it appears only after a successful write.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int resId = isSave? R.string.toast_autofill_has_saved : R.string.toast_autofill_has_updated;
                            ToastManager.getInstance().show(resId);
                        }
                    });
                }
                // The dialog closes whether or not the write succeeded; a failure shows no toast.
                ownDialog[0].dismiss();
                ret = false;
            }
        });
        LinearLayout giveUpLayout = (LinearLayout) contentView.findViewById(R.id.give_up_layout);
        giveUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int resId = isSave? R.string.toast_autofill_not_save : R.string.toast_autofill_not_update;
                        ToastManager.getInstance().show(resId);
                    }
                });
                ownDialog[0].dismiss();
            }
        });
        builder.setView(contentView);
        builder.setFlags(MxAlertDialog.FLAG_NO_TITLE  | MxAlertDialog.FLAG_NO_BUTTONS).setOwnerActivity(activity);
        alertDialog = builder.create();
        ownDialog[0] = alertDialog;
        alertDialog.show();
        // Recorded after show so the next call can tell which kind of dialog is on screen.
        dialogIsSave = isSave;

    }


    /**
     * getFormInfo returns the values to fill, or null for none; saveForm handles credentials the
     * user submitted and returns a status whose meaning differs per strategy.
     */
    public interface Website {
        AutoFillManager.FormInfo getFormInfo();

        boolean saveForm(String title, String username, String password);
    }

    /**
     * Used when no stored entry matches the URL; the records passed in are not kept, and it never
     * offers fill values.
     */
    private class NoAccountSite implements Website {
        private String siteUrl;

        NoAccountSite(String url, List<AutoFillEntry> records) {
            Logger.logInfo(TAG, "无账户站点");
            this.siteUrl = url;
        }

        @Override
        public AutoFillManager.FormInfo getFormInfo() {
            return null;
        }

        /**
         * Behaviour depends on the preference mode: CONFLICT stores nothing and returns false;
         * NO_ACCOUNT shows the save dialog; SINGLE_ACCOUNT inserts at once without asking,
         * ignoring the result; NO_CONFLICT does nothing. The last three return true.
         */
        @Override
        public boolean saveForm(String title, String username, String password) {
            //有弹窗需要提示
            AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(siteUrl, title, username, password);
            boolean ret = true;
            if (siteType == SITE_TYPE_OF_CONFLICT) {
                ret = false;
            } else if (siteType == SITE_TYPE_OF_NO_ACCOUNT) {
                ret = true;
                showSaveDialog(true, formInfo, null);
            } else if (siteType == SITE_TYPE_OF_SINGLE_ACCOUNT) {
                insertRecord(formInfo);
            }

            return ret;
        }
    }

    /**
     * Used when one entry matches, or several that all share one username and password, so the
     * first record speaks for all.
     */
    private class SingleAccountSite implements Website {
        private String siteUrl;
        private List<AutoFillEntry> records;
        private String username;
        private String password;

        SingleAccountSite(String url, List<AutoFillEntry> records) {
            Logger.logInfo(TAG, "单账户站点");
            this.siteUrl = url;
            this.records = records;
        }

        /**
         * Copies the first record's credentials; with no records it throws, and both callers catch
         * the exception.
         */
        private void loadSingleAccount() throws Exception {
            if (this.records == null || records.size() < 1) {
                throw new Exception("not a single account website");
            }
            AutoFillEntry entry = records.get(0);
            this.username = entry.username;
            this.password = entry.password;
        }

        /**
         * Returns the stored username and password of the first record; any failure logs and
         * returns null.
         */
        @Override
        public AutoFillManager.FormInfo getFormInfo() {
            try {
                loadSingleAccount();
                Logger.logInfo(TAG, "单账户站点, 直接填写. username="
                        + username);
                return new AutoFillManager.FormInfo(username, password);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * An exact path-domain match is tried first: the first matched entry with the same
         * credentials only gets its used time touched, and the first with the same username but
         * another password opens the update dialog. If neither is found, the save dialog opens.
         * Without an exact match, every record is searched for the same credentials, and a new
         * pair is handled by mode.
         */
        @Override
        public boolean saveForm(String title, String formUsername, String formPassword) {
            boolean ret = true;
            if (siteType == SITE_TYPE_OF_CONFLICT) {
                ret = false;
            } else {
                try {
                    loadSingleAccount();
                    String url = AutofillCleaner.getInstance().getPathDomain(siteUrl);
                    Logger.logInfo(TAG, "保存路径域名=" + url);
                    // The path domain can be null, and findByDomain then returns null, which sends
                    // control to the search over every record.
                    List<AutoFillEntry> matched = findByDomain(url,records);
                    if (matched != null && matched.size() > 0) {
                        boolean found = false;
                        int size = matched.size();
                        for (int i = 0; i < size; i++) {
                            AutoFillEntry entry = matched.get(i);
                            Logger.logInfo(TAG, "保存精确匹配到url=" + entry.rawUrl);
                            // Both branches stop at the first matched entry that hits, so with two
                            // entries for the same username only the first one in list order is
                            // considered.
                            if (isSameCredential(formUsername, formPassword, entry)) { //精确匹配上了
                                Logger.logInfo(TAG, "保存精确匹配到,并且用户名密码都相同,只更新使用时间");
                                found = true;
                                updateUsedTime(entry);
                                break;
                            } else if (formUsername.equals(entry.username)) {
                                //有弹窗需要提示，不存在冲突
                                found = true;
                                AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(formUsername, formPassword);
                                showSaveDialog(false, formInfo, entry);
                                Logger.logInfo(TAG, "保存精确匹配到,用户名相同, 密码不相同, 提示更新密码");
                                break;
                            }
                        }

                        // A matched path but an unknown username is always prompted, whatever the
                        // mode.
                        if (!found) {
                            //有弹窗需要提示
                            AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(siteUrl, title, formUsername, formPassword);
                            showSaveDialog(true, formInfo, null);
                        }
                    } else { //无法精确匹配，则进行模糊匹配
                        Logger.logInfo(TAG, "未能精确匹配到, 进行模糊匹配");
                        boolean found = false;
                        // This search ignores the path and scans every record returned for the
                        // URL's domains.
                        int size = records.size();
                        for (int j = 0; j < size; j++) {
                            AutoFillEntry entry = records.get(j);
                            if (isSameCredential(formUsername, formPassword, entry)) {
                                found = true;
                                updateUsedTime(entry);
                                break;
                            }
                        }
                        if (!found) { //用户名密码组合不存在于数据库中，提示插入
                            Logger.logInfo(TAG, "用户名密码组合不存在数据库中, 提示插入到数据库");
                            AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(siteUrl, title, formUsername, formPassword);
                            // Only NO_ACCOUNT prompts and only SINGLE_ACCOUNT inserts directly; in
                            // NO_CONFLICT mode the new pair is neither stored nor prompted, and
                            // true is still returned.
                            if (siteType == SITE_TYPE_OF_NO_ACCOUNT) {
                                ret = true;
                                showSaveDialog(true, formInfo, null);
                            } else if (siteType == SITE_TYPE_OF_SINGLE_ACCOUNT) {
                                insertRecord(formInfo);
                            }
                        } else {
                            Logger.logInfo(TAG, "用户名密码组合存在于数据库中, 无操作");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }
    }

    /**
     * Used when several entries exist with different usernames and no username has two passwords,
     * so picking any one of them is unambiguous.
     */
    private class NoConflictSite implements Website {
        private String siteUrl;
        private List<AutoFillEntry> records;

        NoConflictSite(String url, List<AutoFillEntry> records) {
            Logger.logInfo(TAG, "非冲突站点");
            this.siteUrl = url;
            this.records = records;
        }

        /**
         * Prefers the newest entry whose path domain matches this page and falls back to the
         * newest entry among all records. For example, entries for a.com/login at time 100 and
         * a.com/shop at time 200 fill the first on a.com/login and the second on a page that
         * matches neither.
         */
        @Override
        public AutoFillManager.FormInfo getFormInfo() {
            AutoFillEntry lastRecord = null;
            AutoFillManager.FormInfo result = null;
            String url = AutofillCleaner.getInstance().getPathDomain(siteUrl);
            List<AutoFillEntry> matched = findByDomain(url, records);
            lastRecord = latestRecord(matched);
            if (lastRecord != null) {
                Logger.logInfo(TAG, "填充精确匹配到, 路径域名=" + url);
                result = new AutoFillManager.FormInfo(lastRecord.username, lastRecord.password);
            } else {
                lastRecord = latestRecord(records);
                if (lastRecord != null) {
                    Logger.logInfo(TAG, "填充模糊匹配到, username="
                            + lastRecord.username);
                    result = new AutoFillManager.FormInfo(lastRecord.username, lastRecord.password);
                }
            }
            return result;
        }

        /**
         * Same flow as the single-account save, except that a pair found in no record is inserted
         * directly in every mode other than NO_ACCOUNT; CONFLICT mode does nothing and returns
         * false, and every other path returns true.
         */
        @Override
        public boolean saveForm(String title, String formUsername, String formPassword) {
            boolean ret = true;
            if (siteType == SITE_TYPE_OF_CONFLICT) {
                ret = false;
            } else {
                String url = AutofillCleaner.getInstance().getPathDomain(siteUrl);
                Logger.logInfo(TAG, "保存, 当前的路径域名=" + url);
                List<AutoFillEntry> matched = findByDomain(url,records);
                // An exact path match decides between touching the used time, the update dialog
                // and the save dialog, as in the single-account case.
                if (matched != null && matched.size() > 0) { //精确匹配到路径域名相同记录
                    boolean found = false;
                    int size = matched.size();
                    //如果相同用户名密码已经存在于数据库中则只更新使用时间，否则弹框
                    for (int i = 0; i < size; i++) {
                        AutoFillEntry entry = matched.get(i);
                        Logger.logInfo(TAG, "精确匹配到url=" + entry.rawUrl);
                        if (isSameCredential(formUsername, formPassword, entry)) {
                            Logger.logInfo(TAG, "保存精确匹配到,并且用户名密码都相同,只更新使用时间");
                            found = true;
                            updateUsedTime(entry);
                            break;
                        } else if (formUsername.equals(entry.username)) {
                            found = true;
                            AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(formUsername, formPassword);
                            showSaveDialog(false, formInfo, entry);
                            Logger.logInfo(TAG, "保存精确匹配到,用户名相同, 密码不相同, 提示更新密码");
                            break;
                        }
                    }

                    if (!found) {
                        //有弹窗需要提示
                        AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(siteUrl, title, formUsername, formPassword);
                        showSaveDialog(true, formInfo, null);
                    }
                } else { //保存未能精确匹配到
                    Logger.logInfo(TAG, "未能精确匹配到, 进行模糊匹配");
                    boolean found = false;
                    // When no entry shares the page's path domain, the same credentials stored
                    // under any other path still count as known and only get their used time
                    // touched.
                    int size = records.size();
                    for (int i = 0; i < size; i++) {
                        AutoFillEntry entry = records.get(i);
                        if (isSameCredential(formUsername, formPassword, entry)) {
                            found = true;
                            updateUsedTime(entry);
                            break;
                        }
                    }
                    if (!found) { //用户名密码组合不存在于数据库中，提示插入
                        Logger.logInfo(TAG, "用户名密码组合不存在数据库中, 提示插入到数据库");
                        AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(siteUrl, title, formUsername, formPassword);
                        if (siteType == SITE_TYPE_OF_NO_ACCOUNT) {
                            showSaveDialog(true, formInfo, null);
                        } else {
                            insertRecord(formInfo);
                        }
                    } else {
                        Logger.logInfo(TAG, "用户名密码组合存在于数据库中, 无操作");
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Used when one username has different stored passwords, so filling from an entry at another
     * path could supply the wrong one.
     */
    private class ConflictSite implements Website {
        private String siteUrl;
        private List<AutoFillEntry> records;

        ConflictSite(String url, List<AutoFillEntry> records) {
            Logger.logInfo(TAG, "冲突站点");
            this.siteUrl = url;
            this.records = records;
        }

        /**
         * Fills only from an exact path-domain match, newest first, and returns null otherwise,
         * with no fallback to other records.
         */
        @Override
        public AutoFillManager.FormInfo getFormInfo() {
            AutoFillEntry lastRecord = null;
            AutoFillManager.FormInfo result = null;
            String url = AutofillCleaner.getInstance().getPathDomain(siteUrl);
            List<AutoFillEntry> matched = findByDomain(url, records);
            lastRecord = latestRecord(matched);
            if (lastRecord != null) {
                Logger.logInfo(TAG, "填充精确匹配到, 路径域名=" + url);
                result = new AutoFillManager.FormInfo(lastRecord.username, lastRecord.password);
            } else {
                Logger.logInfo(TAG, "填充未能精确匹配到, 不填写");
            }
            return result;
        }

        /**
         * In CONFLICT mode nothing happens. Otherwise nothing is inserted without asking: a known
         * pair on this path is touched, a known username with a new password opens the update
         * dialog, and anything else opens the save dialog.
         */
        @Override
        public boolean saveForm(String title, String formUsername, String formPassword) {
            if (siteType != SITE_TYPE_OF_CONFLICT) {
                String url = AutofillCleaner.getInstance().getPathDomain(siteUrl);
                Logger.logInfo(TAG, "保存,路径域名=" + url);
                List<AutoFillEntry> matched = findByDomain(url,records);
                if (matched != null && matched.size() > 0) { //精确匹配到路径域名相同记录
                    boolean found = false;
                    int size = matched.size();
                    //如果相同用户名密码已经存在于数据库中则只更新使用时间，否则弹框
                    for (int i = 0; i < size; i++) {
                        AutoFillEntry entry = matched.get(i);
                        if (isSameCredential(formUsername, formPassword, entry)) {
                            found = true;
                            updateUsedTime(entry);
                            Logger.logInfo(TAG, "保存精确匹配到,并且用户名密码都相同,只更新使用时间");
                            break;
                        } else if (formUsername.equals(entry.username)) {
                            found = true;
                            AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(formUsername, formPassword);
                            Logger.logInfo(TAG, "保存精确匹配到,用户名相同, 密码不相同, 提示更新密码");
                            showSaveDialog(false, formInfo, entry);
                            break;
                        }
                    }

                    if (!found) {
                        Logger.logInfo(TAG, "保存精确匹配到并且用户名不同,直接提示插入");
                        AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(siteUrl, title, formUsername, formPassword);
                        showSaveDialog(true, formInfo, null);
                    }
                } else { //保存未能精确匹配到
                    // Records at other paths are not consulted here, so even a pair stored
                    // elsewhere leads to the save dialog.
                    Logger.logInfo(TAG, "保存未能精确匹配到,直接提示插入");
                    AutoFillManager.FormInfo formInfo = new AutoFillManager.FormInfo(siteUrl, title, formUsername, formPassword);
                    showSaveDialog(true, formInfo, null);
                }
            }

            // The return is false on every path, including after a used-time update or a dialog.
            return false;
        }
    }
}
