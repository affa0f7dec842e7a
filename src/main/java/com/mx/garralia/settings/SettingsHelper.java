/*
 * Groups the actions behind the settings screens: labels for list preferences, clearing WebView
 * data, resetting preferences and reading a few stored values. The label methods pass a choices
 * array and its values array to GhostModeState.getChoiceLabel. The clear methods call WebView's
 * storage singletons and log SQLite disk or corruption errors instead of throwing them.
 * clearSelectedData dispatches those clears by preference key on BackgroundExecutor, and
 * resetPreferences deletes user settings and then resyncs BrowserSettings and WebViewSettings from
 * what remains.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.note.importer.NoteFileImporter;
import com.mx.garralia.web.config.WebViewSettings;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.List;
import java.util.Set;

public class SettingsHelper {
    private final String logTag = "MxSettingsHelper";
    private static SettingsHelper instance = null;

    /**
     * Created lazily on the first call, without locking; the public constructor also lets callers
     * make separate instances.
     */
    public static SettingsHelper getInstance() {
        if (instance == null) {
            instance = new SettingsHelper();
        }
        return instance;
    }

    public SettingsHelper() {
    }

    protected CharSequence getTextSizeLabel(String value) {
        return GhostModeState.getInstance().getChoiceLabel(R.array.pref_text_size_choices, R.array.pref_text_size_values, value);
    }

    protected CharSequence getScreenRotationLabel(String value) {
        return GhostModeState.getInstance().getChoiceLabel(R.array.pref_screen_rotation_choices, R.array.pref_screen_rotation_values, value);
    }

    protected CharSequence getUserAgentSelectionLabel(String value) {
        return GhostModeState.getInstance().getChoiceLabel(R.array.ua_selection_choices, R.array.pref_ua_values, value);
    }

    protected CharSequence getUserAgentLabel(String value) {
        return GhostModeState.getInstance().getChoiceLabel(R.array.pref_ua_choices, R.array.pref_ua_values, value);
    }

    protected CharSequence getTemperatureUnitLabel(String value) {
        return GhostModeState.getInstance().getChoiceLabel(R.array.pref_temperature_unit_choices, R.array.pref_temperature_unit_values, value);
    }

    /**
     * Removes favicons, then clears the WebView cache including disk files through a temporary
     * WebView that is destroyed at once, and finally deletes web storage. clearSelectedData posts
     * this to the UI thread.
     */
    void clearWebCache(Context context) {
        WebIconDatabase.getInstance().removeAllIcons();
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.destroy();

        clearWebStorage();
    }

    public void clearWebStorage() {
        WebStorage webStorage = WebStorage.getInstance();
        webStorage.deleteAllData();
    }

    /**
     * Cookie-store errors from SQLite are only logged, so a selection that includes other items
     * still continues.
     */
    void clearCookies(Context context) {
        try {
            CookieManager mgr = CookieManager.getInstance();
            mgr.removeAllCookie();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
        }
    }

    void clearFormData(Context context) {
        try {
            WebViewDatabase.getInstance(context).clearFormData();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both saved site passwords and HTTP authentication credentials.
     */
    void clearSavedPasswords(Context context) {
        try {
            WebViewDatabase instance = WebViewDatabase.getInstance(context);
            instance.clearUsernamePassword();
            instance.clearHttpAuthUsernamePassword();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes each key that contains "pref_key" unless it starts with "feature_", so red-dot read
     * flags survive: "pref_key_text_size" goes, "feature_pref_key_x" stays.
     */
    void resetPreferences(Context context) {
        SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
        Set<String> keys = prefsPrivate.getAll().keySet();
        for (String key : keys) {
            if (key.indexOf("pref_key") >= 0 && key.indexOf(FeatureManager.PREF_KEY_FEATURE_PREFIX) != 0) {
                prefsPrivateEditor.remove(key);
                Logger.logDebug("SettingHelper", key);
            }
        }
        // These two keys are removed by name as well.
        prefsPrivateEditor.remove(AppContext.getString(R.string.pref_key_auto_fullscreen));
        prefsPrivateEditor.remove(GhostModeState.PREF_UA_TYPE);
        // apply() updates the in-memory preferences at once, so the syncs below already read the
        // reset values.
        prefsPrivateEditor.apply();
        AppConfig.getInstance().loadDownloadPath(context);
        BrowserSettings.getInstance().syncPreferences(PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext()));
        WebViewSettings.getInstance().syncPreferences(prefsPrivate);
    }


    /**
     * Maps the system brightness (0–255) to a percentage and scales it by 0.68. Example: 128 gives
     * 128*100/255 = 50 in integer math, then 50*0.68 = 34.
     */
    protected int getScreenBrightnessPercent(Context context) {
        final double SCALE = 0.68;
        int currentBrightness = 0;
        try {
            currentBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            // When the setting cannot be read, returns the scaled full value, 68.
            return (int) (100 * SCALE);
        } finally {
            // The finally block runs on both paths, but on the exception path the return value is
            // already fixed, so the conversion does not change it.
            currentBrightness = currentBrightness * 100 / 255;
        }
        return (int) (currentBrightness * SCALE);
    }

    public int getMoleboxSyncMode() {
        String key = AppContext.getAppContext().getString(R.string.pref_key_header_molebox);
        // The mode is stored as a string; a missing key reads as "1", and an empty value also
        // yields 1.
        String value = PreferenceUtils.getPreferences(AppContext.getAppContext()).getString(key, "1");
        return TextUtils.isEmpty(value) ? 1 : Integer.valueOf(value);
    }

    public boolean isMoleboxAutoSyncEnabled() {
        String key = AppContext.getAppContext().getString(R.string.pref_key_molebox_auto_sync);
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(key,true);
    }

    /**
     * Runs every clear on BackgroundExecutor. Cookie and cache clears are posted separately
     * through BackgroundExecutor with the foreground activity. Keys not listed here are ignored.
     */
    public void clearSelectedData(final List<String> keys) {
        // The whole loop and the final toast run off the calling thread; the caller is not told
        // when clearing finishes.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (String key : keys) {
                    // Each key is compared with the resource strings one after another; a key that
                    // matches none does nothing.
                    if (key.equals(AppContext.getAppContext().getString(R.string.pref_key_clear_molebox))) {
                        final NoteFileImporter noteImporter = new NoteFileImporter();
                        // Anonymous online accounts clear the anonymous notes; other accounts
                        // clear the notes of the current user id.
                        if (AccountManager.getInstance().isOnlineAnonymous()) {
                            noteImporter.clearAnonymousNotes();
                        } else {
                            noteImporter.clearUserNotes(AccountManager.getInstance().getUserId());
                        }
                    } else if (key.equals(AppContext.getAppContext().getString(R.string.pref_key_clear_form_data))) {
                        // Clearing form data also clears saved passwords.
                        SettingsHelper.getInstance().clearFormData(AppContext.getAppContext());
                        SettingsHelper.getInstance().clearSavedPasswords(AppContext.getAppContext());
                    } else if (key.equals(AppContext.getAppContext().getString(R.string.pref_key_clear_history))) {
                        HistoryManager.getInstance().clearHistory();
                    } else if (key.equals(AppContext.getAppContext().getString(R.string.pref_key_clear_cookies))) {
                        // The cookie and cache clears are posted to the UI thread through the
                        // foreground activity instead of running on this background thread.
                        BackgroundExecutor.getInstance().runOnUiThread(ForegroundActivityTracker.getInstance().getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                SettingsHelper.getInstance().clearCookies(AppContext.getAppContext());
                            }
                        });
                    } else if (key.equals(AppContext.getAppContext().getString(R.string.pref_key_clear_cache))) {
                        BackgroundExecutor.getInstance().runOnUiThread(ForegroundActivityTracker.getInstance().getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                SettingsHelper.getInstance().clearWebCache(AppContext.getAppContext());
                            }
                        });
                    }
                }
                // The success toast is posted after the loop, whether or not any key matched.
                BackgroundExecutor.getInstance().runOnUiThread(ForegroundActivityTracker.getInstance().getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        ToastManager.getInstance().show(R.string.pref_clear_select_data_success);
                    }
                });
            }
        });
    }
}
