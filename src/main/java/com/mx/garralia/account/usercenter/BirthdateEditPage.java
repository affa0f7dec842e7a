/*
 * Edits the user's birthdate through a bottom-anchored date picker dialog that opens as soon as
 * the host activity is created and again whenever the date text is tapped. The picked date goes to
 * setBirthdate, which updates both the field and the shown text. It is sent back to the host in
 * onDetach only when it differs from the value held by AccountManager. The dialog is dismissed
 * when the view is destroyed.
 */
package com.mx.garralia.account.usercenter;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.BackStackListener;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxDatePicker;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BirthdateEditPage extends Fragment implements View.OnClickListener, MxDatePicker.DatePickCallback {

    private static final String TAG = "BirthdateEditPage";
    /**
     * Working copy of the date. It starts from AccountManager and is replaced by each non-null
     * pick.
     */
    private Date birthdate;

    private TextView dateView;

    /**
     * Latest picker dialog created by showDatePicker; cleared in onDestroyView.
     */
    private Dialog datePickerDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_userinfo_gender_edit_layout, null);
        MxToolBar toolBar = (MxToolBar) view.findViewById(R.id.toolbar);
        MxToolBar mxToolBar = (MxToolBar) view.findViewById(R.id.toolbar);
        mxToolBar.setTitle(R.string.account_userinfo_birthdate);
        mxToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow does nothing unless the host implements BackStackListener.
                if (getActivity() instanceof BackStackListener) {
                    ((BackStackListener) getActivity()).goBack();
                }
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.title_tv);
        textView.setText(getString(R.string.account_userinfo_birthdate));

        dateView = (TextView) view.findViewById(R.id.value_tv);
        dateView.setText(formatDate(AccountManager.getInstance().getBirthdate()));
        dateView.setOnClickListener(this);
        // Seeds the working date from the account before the picker is first shown in
        // onActivityCreated.
        setBirthdate(AccountManager.getInstance().getBirthdate());
        return view;
    }


    @Override
    public void onDestroyView() {
        // Dismissing here stops a visible dialog from outliving the fragment's view.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        datePickerDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The identity check reports a change whenever the held Date object is not the one
        // AccountManager returns. The host receives it only if it implements
        // UserInfoUpdateListener.
        if (AccountManager.getInstance().getBirthdate() != birthdate) {
            if (getActivity() instanceof UserInfoUpdateListener) {
                ((UserInfoUpdateListener) getActivity()).onBirthdateChanged(birthdate);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Showing the picker here means the dialog appears right away, without a tap.
        showDatePicker();
    }

    private void showDatePicker() {
        MxDatePicker mxDatePicker = new MxDatePicker(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.account_userinfo_bitrhdate_dialog_height));
        mxDatePicker.setLayoutParams(params);
        mxDatePicker.setDatePickCallback(this);
        // The picker opens on the working date, so reopening it shows the last pick.
        mxDatePicker.setDate(birthdate);

        // No title or buttons, so the chosen date arrives only through the onDateSet callback.
        datePickerDialog = new MxAlertDialog.Builder(getActivity()).setView(mxDatePicker).setFlags(
                MxAlertDialog.FLAG_NO_TITLE | MxAlertDialog.FLAG_GRAVITY_BOTTOM | MxAlertDialog.FLAG_FULL_WIDTH |
                        MxAlertDialog.FLAG_NO_BUTTONS)
                .setOwnerActivity(getActivity()).create();
        datePickerDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.value_tv:
                showDatePicker();
                break;
            default:
                break;
        }
    }

    private void setBirthdate(Date date) {
        birthdate = date;
        dateView.setText(formatDate(birthdate));
    }

    /**
     * A null date gives an empty string. Otherwise the pattern "yyyy.MM.dd" turns, for example, 7
     * March 1990 into "1990.03.07".
     */
    private String formatDate(Date date) {
        String format = "";
        if (date != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
            format = simpleDateFormat.format(date);
        }

        return format;
    }

    @Override
    public void onDateSet(Date date) {
        // A null date from the picker is ignored and the current value is kept.
        if (date != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateTime = simpleDateFormat.format(date);
            Logger.logInfo(TAG, "dateTime:" + dateTime);
            setBirthdate(date);
        }
    }
}
