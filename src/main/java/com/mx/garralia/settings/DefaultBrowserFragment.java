/*
 * Shows which app currently handles web links and offers a button to make this app the default.
 * The status and button state are recomputed on every resume from a live lookup. They are not
 * computed once at creation, because the button sends the user to another screen and the default
 * may have changed on return. The button is disabled only when this app is already the default.
 */
package com.mx.garralia.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.BitmapUtils;

/**
 * Default browser page. It names the app that opens web links now (argument key_package_name) and
 * lets the user make this app the default: when another app is the default its settings are
 * opened to clear that choice; otherwise a link is opened so the system asks which app to use.
 */
public class DefaultBrowserFragment extends BaseAppFragment {
    private TextView statusView;
    private Button actionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_default_browser_layout, null);
        statusView = (TextView) root.findViewById(R.id.default_browser_status);
        actionButton = (Button) root.findViewById(R.id.default_browser_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsDefault();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreateView picks up a default changed on the settings
        // or chooser screen that setAsDefault opened.
        showState();
    }

    private String currentDefault() {
        // The package from the arguments is only a fallback, used when the live lookup returns
        // null.
        String fromArgs = getArguments() == null ? null : getArguments().getString("key_package_name");
        String now = BitmapUtils.getDefaultBrowserPackage(getActivity(), getString(R.string.default_browser_goto_url));
        return now != null ? now : fromArgs;
    }

    private void showState() {
        String pkg = currentDefault();
        // The comparison starts from this app's own package name, so a null pkg simply falls
        // through to the next branch.
        if (getActivity().getPackageName().equals(pkg)) {
            statusView.setText(R.string.pref_default_browser_checked);
            actionButton.setEnabled(false);
        } else if (TextUtils.isEmpty(pkg) || "android".equals(pkg)) {
            statusView.setText(R.string.pref_default_browser_unchecked);
            actionButton.setEnabled(true);
        } else {
            statusView.setText(getString(R.string.default_browser_current, appLabel(pkg)));
            actionButton.setEnabled(true);
        }
    }

    private CharSequence appLabel(String pkg) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            // When the package is not installed, the raw package name is shown in place of a
            // label.
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            return pm.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    private void setAsDefault() {
        String pkg = currentDefault();
        Intent intent;
        // This is true exactly when showState took its third branch, where another app is the
        // default and its details screen is opened.
        if (!TextUtils.isEmpty(pkg) && !"android".equals(pkg) && !getActivity().getPackageName().equals(pkg)) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
            ToastManager.getInstance().show(R.string.default_browser_clear_hint);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.default_browser_goto_url)));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, a toast is shown and the page stays as it is.
            ToastManager.getInstance().show(R.string.pref_evaluate_not_found);
        }
    }
}
