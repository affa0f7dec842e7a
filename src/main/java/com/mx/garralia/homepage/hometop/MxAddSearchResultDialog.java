/*
 * Shows a dialog with one text field and, on OK, turns the trimmed word into a quick-dial tile
 * whose address is the search prefix followed by the encoded word. An empty word only shows a
 * toast. Otherwise the tile is written on a background thread, and QuickDialDbUtils.postAddResult
 * reports the result for the activity.
 */
package com.mx.garralia.homepage.hometop;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mx.garralia.R;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.worker.BackgroundExecutor;

/**
 * Asks for a search word and adds a quick-dial tile that searches for it (mx://search?word=...).
 */
public class MxAddSearchResultDialog {

    private static final String SEARCH_URL_PREFIX = "mx://search?word=";

    private final Activity activity;

    public MxAddSearchResultDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        View content = activity.getLayoutInflater().inflate(R.layout.qd_add_search_word_layout, null);
        final EditText wordEdit = (EditText) content.findViewById(R.id.qd_add_word);
        new MxAlertDialog.Builder(activity)
                .setTitle(R.string.mx_home_add_search_result)
                .setView(content)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        add(wordEdit.getText().toString().trim());
                    }
                })
                .create()
                .show();
    }

    /**
     * The word arrives already trimmed from the OK button, so input of only spaces is empty here
     * and adds nothing.
     */
    private void add(final String word) {
        if (TextUtils.isEmpty(word)) {
            ToastManager.getInstance().show(R.string.qd_add_word_empty);
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The word itself becomes the tile title, and both icon arguments are passed as
                // null.
                long result = QuickDialDbUtils.addQuickDialWithIcon(word, SEARCH_URL_PREFIX + Uri.encode(word), null, null);
                QuickDialDbUtils.postAddResult(activity, result);
            }
        });
    }
}
