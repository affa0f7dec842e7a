/*
 * Share entry variant that passes every share, URL or not, to CollectManager.startCollect instead
 * of opening the browser or the confirmation dialog, and keeps the base class's sign-in check.
 */
package com.mx.garralia.note.share;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.mx.garralia.note.collect.CollectManager;

public class NoteSharedActivity extends BrowserSharedActivity {
    public String tag = "NoteSharedActivity";

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }


    @Override
    protected void handleShare(SharedContent shared) {
        {
            CollectManager.startCollect(this, shared);
        }
    }
}
