/*
 * A lazily created singleton over one int preference in the application's default shared
 * preferences. Every read goes back to the preferences, so the object caches nothing. isEnabled
 * combines the stored mode with the current network type, so its answer can change while the mode
 * stays the same. showModeDialog shows a list dialog. A row click stores the mode, dismisses the
 * dialog and then calls back.
 */
package com.mx.garralia.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.utils.AppContext;

/**
 * No-picture mode: pages load without images, always or only on a mobile network. The mode is
 * kept in the default preferences under "no_pic_mode".
 */
public class NoPicManager {
    public static final String PREF_NO_PIC_MODE = "no_pic_mode";

    /**
     * These are the values stored in the preference. getMode returns MODE_OFF when nothing has
     * been stored.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_ALWAYS = 1;
    public static final int MODE_MOBILE_ONLY = 2;

    /**
     * Told which mode the user picked.
     */
    public interface NoPicCallback {
        void onSelected(int select);
    }

    private static NoPicManager sInstance;

    /**
     * Synchronized lazy creation, so concurrent first calls still produce a single instance.
     */
    public static synchronized NoPicManager getInstance() {
        if (sInstance == null) {
            sInstance = new NoPicManager();
        }
        return sInstance;
    }

    private NoPicManager() {
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext());
    }

    public int getMode() {
        return prefs().getInt(PREF_NO_PIC_MODE, MODE_OFF);
    }

    public void setMode(int mode) {
        prefs().edit().putInt(PREF_NO_PIC_MODE, mode).apply();
    }

    /**
     * True when images are blocked now: always, or in mobile-only mode while on a mobile network.
     */
    public boolean isEnabled() {
        int mode = getMode();
        // Any stored value other than MODE_ALWAYS or MODE_MOBILE_ONLY counts as off. Example: mode
        // 2 on a connected mobile network gives true, mode 2 on Wi-Fi gives false, and mode 0
        // always gives false.
        return mode == MODE_ALWAYS || (mode == MODE_MOBILE_ONLY && isOnMobileNetwork());
    }

    public boolean isMobileNoPicEnabled() {
        return getMode() == MODE_MOBILE_ONLY;
    }

    public void disable() {
        setMode(MODE_OFF);
    }

    /**
     * Lets the user pick "always" or "on mobile network only"; the pick is stored and reported.
     */
    public void showModeDialog(Activity activity, final NoPicCallback callback) {
        // Row order matters: position 0 maps to MODE_ALWAYS and every other position maps to
        // MODE_MOBILE_ONLY, so the string array must list "always" first.
        final String[] labels = activity.getResources().getStringArray(R.array.no_pic_mode_choices);
        android.widget.ListView list = new android.widget.ListView(activity);
        list.setAdapter(new android.widget.ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, labels));
        // The dialog has no message and no positive button, so it closes only by cancel, back or a
        // row click.
        final MxAlertDialog dialog = new MxAlertDialog.Builder(activity)
                .setOwnerActivity(activity)
                .setTitle(R.string.menu_np)
                .setView(list)
                .setFlags(MxAlertDialog.FLAG_NO_MESSAGE | MxAlertDialog.FLAG_NO_POSITIVE_BUTTON)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
        // The listener is attached after create because it needs the built dialog in order to
        // dismiss it.
        list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                int mode = position == 0 ? MODE_ALWAYS : MODE_MOBILE_ONLY;
                setMode(mode);
                dialog.dismiss();
                // A null callback is allowed; the mode is stored either way.
                if (callback != null) {
                    callback.onSelected(mode);
                }
            }
        });
        dialog.show();
    }

    private boolean isOnMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // If there is no connectivity service or no active network, info is null and the method
        // answers false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
