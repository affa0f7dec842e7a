/*
 * Fragment base for pages built on browser client views. It lazily creates a ClientViewManager
 * with this fragment as change listener, and by default wraps the subclass's content view in an
 * MxFrameLayout so soft-keyboard changes are reported for it. Subclasses supply the view through
 * createContentView and may override the client-view callbacks and handleKeyEvent. Both UI helpers
 * silently do nothing when the fragment is not added.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.web.WebToolbar;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.web.core.ClientViewConfig;
import com.mx.garralia.web.core.ClientViewManager;
import com.mx.garralia.widget.ToastManager;

public class MxFragment<T extends MxBrowserClientView> extends BaseFragment implements ClientViewManager.ClientViewChangeListener {
    /**
     * Passed to the manager when it is first created, so it must hold its final value before the
     * first getClientViewManager call.
     */
    protected ClientViewConfig clientViewConfig;
    protected ClientViewManager<T> clientViewManager;

    protected ViewGroup container;

    protected ViewGroup contentContainer;

    protected WebToolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public ClientViewManager<T> getClientViewManager() {
        if (clientViewManager == null) {
            // Created once, on the first request, and reused afterwards; a subclass can override
            // createClientViewManager to supply a different manager.
            clientViewManager = createClientViewManager();
        }
        return clientViewManager;
    }

    protected ClientViewManager<T> createClientViewManager() {
        return new ClientViewManager<>(getActivity(), clientViewConfig, this);
    }

    @Override
    public void onClientViewChanged(MxBrowserClientView clientView) {
    }

    @Override
    public void onClientViewGroupChange() {
    }

    /**
     * Read only in onCreateView, so setWrapWithLayout must be called before the view is created.
     */
    private boolean wrapWithLayout = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (wrapWithLayout) {
            MxFrameLayout layout = new MxFrameLayout(getContext());
            // The wrapper is passed as the parent for inflation, and the result is then added to
            // it explicitly.
            View view = createContentView(inflater, layout, savedInstanceState);
            layout.addView(view);
            return layout;
        } else {
            return createContentView(inflater, container, savedInstanceState);
        }
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public WebToolbar getWebToolbar() {
        return this.toolbar;
    }

    public void runOnUiThreadIfAdded(Runnable action) {
        // When the fragment is not added, getActivity() can be null; the action is dropped, not
        // queued.
        if (isAdded()) {
            getActivity().runOnUiThread(action);
        }
    }

    public void showToast(final @StringRes int messageRes) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastManager.getInstance().show(messageRes);
                }
            });
        }

    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event){
        // Returns false, meaning the key is not handled, unless a subclass overrides it.
        return false;
    }

    public void setWrapWithLayout(boolean wrap){
        this.wrapWithLayout = wrap;
    }
}
