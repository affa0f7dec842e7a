/*
 * Base view for card edit screens. It holds the input field, icon and edit flags, and shows or
 * hides the soft keyboard; at this level canDismiss always returns false and reset does nothing.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.brisarex.utils.InputMethodUtils;

public class PwdCardEditContainer extends FrameLayout{

    protected PasswordMasterActivity activity;
    public EditText inputView;
    public ImageView iconView;
    public boolean editable = false;
    public int mode = 0;
    public boolean modified = false;

    public PwdCardEditContainer(Context context) {
        super(context);
    }

    protected void showKeyboard(EditText editText) {
        InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the keyboard without the implicit or forced options.
        inputMgr.showSoftInput(editText, 0);
    }

    public void hideKeyboard(){
        // Does nothing until a subclass has set inputView.
        if (inputView != null) {
            InputMethodUtils.hideSoftInput(inputView);
        }
    }

    public boolean canDismiss(boolean showTip){
        return false;
    }

    public void reset(){

    }
}
