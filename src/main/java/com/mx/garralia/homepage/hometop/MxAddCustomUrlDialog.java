package com.mx.garralia.homepage.hometop;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mx.garralia.R;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.worker.BackgroundExecutor;

/**
 * Asks for a title and a web address and adds them to quick dial as a new tile.
 */
public class MxAddCustomUrlDialog {

    private final Activity activity;

    public MxAddCustomUrlDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        View content = activity.getLayoutInflater().inflate(R.layout.qd_add_custom_url_layout, null);
        final EditText titleEdit = (EditText) content.findViewById(R.id.qd_add_title);
        final EditText urlEdit = (EditText) content.findViewById(R.id.qd_add_url);
        new MxAlertDialog.Builder(activity)
                .setTitle(R.string.mx_home_add_custom_url)
                .setView(content)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        add(titleEdit.getText().toString().trim(), urlEdit.getText().toString().trim());
                    }
                })
                .create()
                .show();
    }

    /**
     * An address without a scheme gets http://; a missing title takes the address. The row is
     * written off the UI thread, and the outcome is shown by QuickDialDbUtils.
     */
    private void add(String title, String url) {
        if (TextUtils.isEmpty(url)) {
            ToastManager.getInstance().show(R.string.qd_add_url_empty);
            return;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        final String finalUrl = url;
        final String finalTitle = TextUtils.isEmpty(title) ? url : title;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long result = QuickDialDbUtils.addQuickDial(finalTitle, finalUrl);
                QuickDialDbUtils.postAddResult(activity, result);
            }
        });
    }
}
