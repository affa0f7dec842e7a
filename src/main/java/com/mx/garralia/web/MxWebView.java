/*
 * Adds a copy-selection entry to every text-selection action mode this WebView starts.
 * startActionMode gives the framework an ActionModeCallbackWrapper around the caller's callback.
 * The wrapper inflates menu_web_copy into the menu before creation is delegated, and a click on
 * menu_copy_select_text runs the mx_select_text script through JsFactory. Every other lifecycle
 * call and item click goes to the wrapped callback unchanged.
 */
package com.mx.garralia.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.mx.garralia.R;
import com.mx.garralia.web.js.JsFactory;
import com.mx.brisarex.utils.Logger;

public class MxWebView extends WebView {
    private static final String TAG = "MxWebView";

    public MxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxWebView(Context context) {
        super(context);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The framework sees only the wrapper, which then relays each lifecycle call of this
        // action mode to the original callback.
        return super.startActionMode(new ActionModeCallbackWrapper(callback));
    }

    public class ActionModeCallbackWrapper implements ActionMode.Callback {
        private ActionMode.Callback callback;

        public ActionModeCallbackWrapper(ActionMode.Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Logger.logInfo(TAG, "size=" + menu.size());
            MenuInflater menuInflater = new MenuInflater(getContext());
            // The entry is inflated before delegating, so the wrapped callback sees a menu that
            // already holds the copy item and can still change it. The items are added to whatever
            // the menu held, and that count is logged above.
            menuInflater.inflate(R.menu.menu_web_copy, menu);
            return callback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return callback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Null items and items with an empty title skip the custom check and go straight to
            // the wrapped callback.
            if (item != null && !TextUtils.isEmpty(item.getTitle())) {
                if (item.getItemId() == R.id.menu_copy_select_text) {
                    JsFactory.getInstance().loadJs(MxWebView.this,
                            JsFactory.getInstance().getJsObject("mx_select_text").getJsScript());
                    // Returning true marks the click as handled, so the wrapped callback never
                    // receives this item.
                    MxWebView.this.clearFocus();

                    return true;
                } else {
                    return callback.onActionItemClicked(mode, item);
                }
            } else {
                return callback.onActionItemClicked(mode, item);
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            callback.onDestroyActionMode(mode);
        }
    }
}
