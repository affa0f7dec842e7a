/*
 * Static page that inflates the safety explanation layout under a titled toolbar whose back arrow
 * pops the page.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;

/**
 * Explains how the password manager keeps its data safe.
 */
public class PwdIsSafeFragment extends PwdFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pwd_is_safe_layout, null);
        PwdMxToolBar toolbar = (PwdMxToolBar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pwd_security_is_safe);
        // Same back handling as the other security pages: the hosting activity removes this
        // fragment from its stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.popFragment();
            }
        });
        return root;
    }
}
