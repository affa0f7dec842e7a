/*
 * Shows the guest entry screen: its view state shows the guest hint and a next button, and
 * pressing next starts an anonymous login on a background executor and enters the main activity.
 */
package com.mx.garralia.account.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.brisarex.worker.BackgroundExecutor;

public class GuestFragment extends AbstractAccountBaseFragment {

    public GuestFragment() {
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.account_guest_layout, null);
        bindViews(layout);
        return layout;
    }

    private void bindViews(ViewGroup layout) {

    }


    @Override
    protected void refreshViewState() {
        viewState.toolbarVisibility = 0;
        viewState.guestHintVisibility = View.VISIBLE;
        viewState.nextButtonText = getLocalizedString(R.string.account_guest_enter_msg);
    }

    @Override
    protected String getFragmentName() {
        return "tag_account_guest";
    }

    @Override
    void onClickNext() {
        // loginAnonymously runs on the executor and enterMainActivity follows at once, without
        // waiting for the login to complete.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AccountManager.getInstance().loginAnonymously();
            }
        });
        enterMainActivity();
        StatsReporter.report("login_login_guest_account");
    }
}
