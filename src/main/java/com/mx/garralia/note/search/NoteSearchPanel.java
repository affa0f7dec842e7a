/*
 * Builds a horizontal search bar in code: a single-line field that takes the spare width, then a
 * clear button and a search button. Tapping search or pressing the keyboard's search action both
 * go through search(), which hands the field's text to the listener only while the search button
 * is enabled. setButtonEnable toggles that gate, hides or shows the clear button and swaps the
 * search button's image between the search and back resources.
 */
package com.mx.garralia.note.search;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;

/**
 * The search bar of the note search page: the keyword field, a clear button and the search
 * button. The search button (or the keyboard's search key) hands the text to the listener.
 */
public class NoteSearchPanel extends LinearLayout {

    public interface OperateListener {
        void onSearch(String text);
    }

    private final EditText editText;
    private final ImageView clearButton;
    private final ImageView searchButton;
    private OperateListener operateListener;
    private int searchResource;
    private int backResource;

    public NoteSearchPanel(Context context) {
        this(context, null);
    }

    public NoteSearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(R.string.note_search_hint);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 lets the field fill what the two wrap_content buttons leave.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clearButton = new ImageView(context);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        searchButton = new ImageView(context);
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    private void search() {
        // Gating on the button's enabled state also blocks the keyboard path after
        // setButtonEnable(false); the text is passed untrimmed.
        if (operateListener != null && searchButton.isEnabled()) {
            operateListener.onSearch(editText.getText().toString());
        }
    }

    public void setOperateListener(OperateListener listener) {
        operateListener = listener;
    }

    public void setSearchButtonResource(int resId) {
        searchResource = resId;
        searchButton.setImageResource(resId);
    }

    /** The image the search button shows while there is nothing to search. */
    public void setBackButtonResource(int resId) {
        // Only stored: the image changes at the next setButtonEnable(false).
        backResource = resId;
    }

    public ImageView getClearBtn() {
        return clearButton;
    }

    public EditText getEditText() {
        return editText;
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    /** Enables the search button (and the clear button) when there is text. */
    public void setButtonEnable(boolean enable) {
        searchButton.setEnabled(enable);
        clearButton.setVisibility(enable ? VISIBLE : GONE);
        // Enabled, or no back image set, picks the search image; disabled with a back image picks
        // that, so setButtonEnable(false) after setBackButtonResource(b) shows b. A resource of 0
        // leaves the current image as it is.
        int res = enable || backResource == 0 ? searchResource : backResource;
        if (res != 0) {
            searchButton.setImageResource(res);
        }
    }
}
