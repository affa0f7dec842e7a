/*
 * Shows a cancelable dialog that saves the current page either as a home-screen shortcut or as a
 * quick-dial entry. The title and url come from the fragment arguments and are read only inside
 * the button listeners built in onCreateDialog. The fragment stays registered on the app bus from
 * onCreate until onDestroy. A successful quick-dial insert posts a QuickDialEvent so other
 * subscribers can refresh.
 */
package com.mx.garralia.web;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.StringUtils;

public class QuickAddFragment extends BaseDialogFragment {
    private View contentView;
    private View launcherButton;
    private View quickDialButton;
    private String title;
    private String url;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxBusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments must be present. A missing "title" or "url" key leaves that field null,
        // and the listeners read these fields only when a button is clicked.
        title = getArguments().getString("title");
        url = getArguments().getString("url");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentView = View.inflate(getActivity(), R.layout.web_quick_add, null);

        launcherButton = contentView.findViewById(R.id.web_menu_quick_add_launcher);
        quickDialButton = contentView.findViewById(R.id.web_menu_quick_add_quickdial);

        launcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapUtils.createShortcut(url, title, getActivity());
                dismiss();
            }
        });

        quickDialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty title falls back to whatever StringUtils.getHost derives from
                // the url. The fallback stays in the field, so it is also the label for any later
                // use of title.
                if (TextUtils.isEmpty(title)) {
                    title = StringUtils.getHost(url);
                }

                long id = QuickDialDbUtils.addQuickDial(title, url);
                // The insert result chooses the toast. -2 shows the url-exists message, and any
                // positive id shows success and notifies bus subscribers. Every other value,
                // including 0 and -1, reports failure. The dialog is dismissed in all three cases.
                if (id == -2) {
                    Toast.makeText(getContext(), R.string.qd_url_exist, Toast
                        .LENGTH_SHORT).show();
                } else if (id > 0) {
                    Toast.makeText(getContext(), R.string.common_add_success, Toast
                        .LENGTH_SHORT).show();
                    MxBusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_ADD));
                } else {
                    Toast.makeText(getContext(), R.string.common_add_fail, Toast
                        .LENGTH_SHORT).show();
                }
                dismiss();
            }
        });

        contentView.findViewById(R.id.web_menu_quick_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The flags are OR-ed into a single mask for MxAlertDialog: bottom gravity, full width, no
        // title and no built-in buttons. The layout's own close button above takes the place of
        // built-in buttons.
        int style = MxAlertDialog.FLAG_GRAVITY_BOTTOM | MxAlertDialog.FLAG_FULL_WIDTH | MxAlertDialog.FLAG_NO_TITLE
                | MxAlertDialog.FLAG_NO_BUTTONS;

        return new MxAlertDialog.Builder(getActivity()).setView(contentView)
                .setFlags(style).setCancelable(true).setOwnerActivity(getActivity()).create();
    }

    @Override
    public void onDestroy() {
        // This undoes the registration made in onCreate, so the bus keeps no reference to a
        // destroyed fragment.
        MxBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }
}
