/*
 * Builds the dialog's view in code instead of inflating a layout. It is a vertical column: a
 * header row with icon and title, then the address, a security line, and a row of buttons. Missing
 * arguments give empty strings, so the dialog still shows, with a blank title and address and the
 * "not secure" line.
 */
package com.mx.garralia.web;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.widget.ToastManager;

/**
 * Site information of the current page (arguments "url" and "title"): its title, address, host
 * icon and whether the connection is secure, with a button that copies the address.
 */
public class WebViewInfoFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = getArguments();
        // The url is final because the copy button's click listener below captures it.
        final String url = args != null ? args.getString("url", "") : "";
        String title = args != null ? args.getString("title", "") : "";
        // This one dimension serves as the outer padding, the gap between icon and title, and the
        // space above and below the address.
        int padding = getResources().getDimensionPixelSize(R.dimen.common_s3);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(getResources().getColor(R.color.common_app_bg));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        // The icon is looked up by the full page url. When the store has none, the earth drawable
        // is used instead.
        Bitmap favicon = Favicons.Store.getIcon(url);
        if (favicon != null) {
            icon.setImageBitmap(favicon);
        } else {
            icon.setImageResource(R.drawable.max_browse_title_icon_earth);
        }
        header.addView(icon);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(padding, 0, 0, 0);
        // setTextSize(float) takes scaled pixels, so the title follows the system font scale.
        titleView.setTextSize(18);
        header.addView(titleView);
        root.addView(header);

        TextView urlView = new TextView(context);
        urlView.setText(url);
        urlView.setPadding(0, padding, 0, padding);
        root.addView(urlView);

        TextView securityView = new TextView(context);
        boolean secure = "https".equalsIgnoreCase(Uri.parse(url).getScheme());
        securityView.setText(getString(secure ? R.string.web_info_secure : R.string.web_info_not_secure));
        root.addView(securityView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Gravity.END puts the buttons at the end edge, which follows the layout direction.
        buttons.setGravity(Gravity.END);
        Button copy = new Button(context);
        copy.setText(R.string.web_info_copy_url);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address goes to the clipboard as plain text labelled "url". A toast confirms
                // it, and the dialog then closes.
                ClipboardManager cm = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("url", url));
                ToastManager.getInstance().show(R.string.copied_to_clipboard);
                dismiss();
            }
        });
        buttons.addView(copy);
        Button close = new Button(context);
        close.setText(R.string.common_ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only closes the dialog; nothing is copied.
                dismiss();
            }
        });
        buttons.addView(close);
        root.addView(buttons);
        return root;
    }
}
