/*
 * Cancelable confirmation dialog built from the share_confirm_dialog layout, which
 * BrowserSharedActivity shows for shares that are not URLs. Its only button dismisses it, and any
 * dismissal finishes the host activity.
 */
package com.mx.garralia.note.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.tablet.TabletWindowHelper;
import com.mx.garralia.widget.MxAlertDialog;

public class ShareConfirmFragment extends BaseDialogFragment implements
        View.OnClickListener {
    private final String tag = "DownloadConfirmFragment";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup showView=(ViewGroup)View.inflate(getActivity(),R.layout.share_confirm_dialog,null);
        showView.findViewById(R.id.share_confirm_button).setOnClickListener(this);
        // setCancelable(true) lets the back key close the dialog, and that path also goes through
        // onDismiss.
        MxAlertDialog alertDialog = new MxAlertDialog.Builder(getActivity())
                .setView(showView)
                .setFlags(MxAlertDialog.FLAG_NO_TITLE |
                        MxAlertDialog.FLAG_NO_MESSAGE | MxAlertDialog.FLAG_NO_BUTTONS |
                        MxAlertDialog.FLAG_NO_PADDING).setCancelable(true).create();
        if (AppConfig.getInstance().isTablet()) {
            TabletWindowHelper.applyDialogSize(alertDialog.getWindow());
        }
        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A configuration change such as rotation also dismisses the dialog, so the activity is
        // kept in that case and is finished only when the dialog really closes.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            getActivity().finish();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The button only closes the dialog; onDismiss then finishes the activity.
            case R.id.share_confirm_button: {
                dismiss();
                break;
            }
        }
    }
}
