/*
 * Lays out an EditText that takes the remaining width, with a clear icon on its right. A
 * TextWatcher on the field shows the icon whenever the text is non-empty and hides it when empty,
 * and tapping the icon empties the field, which hides the icon through that same watcher.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;

/**
 * Search box: a single-line edit field with a clear button that shows while there is text.
 */
public class SearchEditText extends LinearLayout {
    private EditText mEditText;
    private ImageView mClearButton;

    public SearchEditText(Context context) {
        super(context);
        init(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        // Puts a search action on the keyboard; reacting to it is left to code that gets the field
        // through getEditText.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Colour 0 is fully transparent, which removes the field's default background.
        mEditText.setBackgroundColor(0);
        mEditText.setPadding(padding, 0, padding, 0);
        mEditText.setTextColor(getResources().getColor(R.color.common_text_black_dark));
        // Width 0 with weight 1 gives the field all the space the clear button does not take.
        addView(mEditText, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        mClearButton = new ImageView(context);
        mClearButton.setImageResource(R.drawable.max_browse_menu_icon_close);
        mClearButton.setPadding(padding, 0, padding, 0);
        mClearButton.setVisibility(View.GONE);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through setText, so the watcher fires and hides the button.
                mEditText.setText("");
            }
        });
        addView(mClearButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Adds a watcher beside the internal one rather than replacing it, so the clear button keeps
     * tracking the text.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }
}
