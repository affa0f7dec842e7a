package com.mx.garralia.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.utils.Logger;

/**
 * Dialog fragment with a toolbar on top and a body below it. A subclass calls createRootView in
 * onCreateView, puts its body in with setContentView and returns rootView; it hears about the new
 * toolbar in onToolbarCreated and about toolbar item clicks in onMenuItemClick.
 */
public abstract class ToolbarBaseDialogFragment extends BaseDialogFragment {
    private static final String TAG = "ToolbarBaseDialogFragment";

    /**
     * Set by createRootView: the toolbar and the body container.
     */
    protected View rootView;
    private MxToolBar toolbar;
    private FrameLayout containerLayout;

    /**
     * Builds rootView with its toolbar, then calls onToolbarCreated.
     */
    protected void createRootView() {
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.base_toolbar_fragment_layout, null);
        toolbar = (MxToolBar) rootView.findViewById(R.id.toolbar_layout);
        containerLayout = (FrameLayout) rootView.findViewById(R.id.container_layout);
        toolbar.init();
        toolbar.setOnItemClickListener(new MxToolBar.OnItemClickListener() {
            @Override
            public void onItemClick(int menuId, View view) {
                onMenuItemClick(menuId, view);
            }
        });
        onToolbarCreated(toolbar);
    }

    /**
     * Replaces the body below the toolbar with view.
     */
    public void setContentView(View view) {
        containerLayout.removeAllViews();
        containerLayout.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * By default the navigation button closes the dialog.
     */
    public void onToolbarCreated(MxToolBar bar) {
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void onMenuItemClick(int menuId, View view) {
        Logger.logDebug(TAG, "menu item clicked: " + menuId);
    }

    public MxToolBar getToolbar() {
        return toolbar;
    }

    public void setTitle(int resId) {
        toolbar.setTitle(resId);
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);
    }
}
