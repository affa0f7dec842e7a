/*
 * Builds the app's small dialogs and the overlay shown while the skin changes; the singleton holds
 * no state, and each method stands alone. Methods that show something first check canShow and do
 * nothing for a null or finishing activity, while the create methods return an unshown dialog for
 * the caller to show. Both exit paths end by killing the process. The update dialogs hand
 * installing or downloading to MxVersionHandler, and the geolocation prompt reports each outcome,
 * including cancel, to the page's callback.
 */
package com.mx.garralia.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.update.MxVersionHandler;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

/**
 * The app's small dialogs: exit confirmation, guest-limit message, tab limit, geolocation prompt,
 * update offers, and the mask shown while the skin switches.
 */
public class GeoPermissionDialogs {
    private static final String LOG_TAG = "GeoPermissionDialogs";

    /** How long the skin switch mask takes to fade out, in ms. */
    private static final long SKIN_MASK_FADE_MS = 800;

    private static GeoPermissionDialogs instance;

    private GeoPermissionDialogs() {
    }

    public static synchronized GeoPermissionDialogs getInstance() {
        if (instance == null) {
            instance = new GeoPermissionDialogs();
        }
        return instance;
    }

    /**
     * Showing a dialog on a finishing activity can fail with a bad window token error, so every
     * showing path goes through this check.
     */
    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Covers the container with a picture of its current content and fades it out, so the skin
     * change underneath shows as a cross-fade. Going to night mode the picture is dimmed.
     */
    public void showSkinTransition(Activity activity, ViewGroup container, boolean toNight) {
        // A zero-sized container would make Bitmap.createBitmap throw, and there would be nothing
        // to cover anyway.
        if (!canShow(activity) || container == null || container.getWidth() <= 0 || container.getHeight() <= 0) {
            return;
        }
        // The mask is added even when the snapshot cannot be allocated; it is then empty but still
        // catches touches until the fade ends.
        final ImageView mask = new ImageView(activity);
        try {
            // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 container needs 8,294,400
            // bytes, about 8 MB, which is why OutOfMemoryError is caught here.
            Bitmap shot = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
            container.draw(new Canvas(shot));
            mask.setImageBitmap(shot);
        } catch (OutOfMemoryError e) {
            Logger.logError(LOG_TAG, "no memory for the skin mask");
        }
        if (toNight) {
            // A black filter at alpha 0x80 darkens the snapshot by about half before it fades.
            mask.setColorFilter(Color.argb(0x80, 0, 0, 0));
        }
        mask.setScaleType(ImageView.ScaleType.FIT_XY);
        // Being clickable, the mask takes the touches made during the fade, so they do not reach
        // the views underneath.
        mask.setClickable(true);
        final ViewGroup parent = container;
        // Added as the last child, which in a stacking container such as FrameLayout draws above
        // the other children.
        parent.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // After a 200 ms pause the mask fades over 800 ms, about one second in total. The end
        // action removes it, so neither the view nor its bitmap stays in the hierarchy.
        mask.animate().alpha(0f).setStartDelay(200).setDuration(SKIN_MASK_FADE_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                parent.removeView(mask);
            }
        }).start();
    }

    /** A message with an OK button. */
    public void showMessage(Activity activity, int messageId) {
        if (!canShow(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks before exiting unless the user turned the question off. Returns false when nothing was
     * shown (the caller exits at once); otherwise the dialog exits on OK.
     */
    public boolean confirmExit(final Activity activity) {
        // When the user has turned the question off, it returns false and the caller is expected
        // to exit by itself.
        if (!canShow(activity) || BrowserSettings.getInstance().exitNotTips) {
            return false;
        }
        final CheckBox notTips = new CheckBox(activity);
        notTips.setText(R.string.exit_dialog_not_tips);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setView(notTips)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice goes both to the in-memory setting and to the preferences. It
                        // uses commit rather than apply because the process is killed right after,
                        // and an asynchronous write could be lost.
                        if (notTips.isChecked()) {
                            BrowserSettings.getInstance().exitNotTips = true;
                            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                    .putBoolean(activity.getString(R.string.pref_key_exit_not_tips), true).commit();
                        }
                        // Finishing first lets the activity close before the process is killed.
                        activity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    /** The exit command of the menu: asks first when the question is on, else exits. */
    public void showCloseDialog(Activity activity) {
        // confirmExit returns false for a null or finishing activity as well as when the question
        // is off, and each of these exits at once.
        if (!confirmExit(activity)) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Only builds the dialog; it does no canShow check and does not show it.
     */
    public AlertDialog createTabLimitDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.tab_limit_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** Asks whether the page at origin may use the location; the answer goes to the callback. */
    public AlertDialog createDialog(Activity activity, final String origin,
                                    final GeolocationPermissions.Callback callback) {
        final CheckBox remember = new CheckBox(activity);
        remember.setText(R.string.geolocation_remember);
        // Checked by default, so allowing or denying is remembered unless the user clears the box.
        remember.setChecked(true);
        return new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.geolocation_prompt, origin))
                .setView(remember)
                .setPositiveButton(R.string.geolocation_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The third argument tells WebView whether to keep the decision for this
                        // origin.
                        callback.invoke(origin, true, remember.isChecked());
                    }
                })
                .setNegativeButton(R.string.geolocation_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, remember.isChecked());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a tap outside denies and never keeps the decision, so the page
                        // can prompt again later.
                        callback.invoke(origin, false, false);
                    }
                })
                .create();
    }

    /** The update is downloaded already: install it, or ignore this version. */
    public void showUpdateDialog(final Activity activity, String changelog, final int versionCode,
                                 final String localPath) {
        if (!canShow(activity)) {
            return;
        }
        new MxAlertDialog.Builder(activity)
                .setTitle(R.string.update_dialog_title)
                .setMessage(TextUtils.isEmpty(changelog) ? activity.getString(R.string.update_dialog_message) : changelog)
                .setPositiveButton(R.string.update_dialog_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses before starting the install so the dialog does not linger over
                        // the installer.
                        dialog.dismiss();
                        MxVersionHandler.getInstance().installApk(activity, localPath);
                    }
                })
                .setNegativeButton(R.string.update_dialog_ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks this versionCode as ignored, so later update checks for the same
                        // version can be skipped.
                        dialog.dismiss();
                        // MxVersionHandler reads the flag from the same preferences.
                        PreferenceUtils.putBoolean(activity, MxVersionHandler.UPDATE_IGNORE_PREFIX + versionCode, true);
                    }
                })
                .create().show();
    }

    /** The update is not downloaded yet: download it from url to localPath and install it. */
    public void showUpdateDialog(Activity activity, String changelog, final String url,
                                 final String localPath) {
        if (!canShow(activity)) {
            return;
        }
        new MxAlertDialog.Builder(activity)
                .setTitle(R.string.update_dialog_title)
                .setMessage(TextUtils.isEmpty(changelog) ? activity.getString(R.string.update_dialog_message) : changelog)
                .setPositiveButton(R.string.update_dialog_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first; the download then runs through MxVersionHandler, with
                        // the URL and target path given to this dialog.
                        dialog.dismiss();
                        MxVersionHandler.getInstance().downloadUpdate(url, localPath, true);
                    }
                })
                .setNegativeButton(R.string.update_dialog_later, null)
                .create().show();
    }

    /**
     * Takes any Context and does no canShow check, so it also works without an activity.
     */
    public void showNewVersionMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
