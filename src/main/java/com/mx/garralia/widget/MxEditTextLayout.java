/*
 * Wraps a layout that holds both a TextView and an EditText and sends text reads and writes to one
 * of them. Which one is chosen once, after inflation, by whether the EditText is visible.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;

public class MxEditTextLayout extends RelativeLayout {
	
	//EditText和TextView二选一
	private TextView textView = null;
	private EditText editText = null;
	private boolean useEditText = true;
	
	public MxEditTextLayout(Context context) {
		super(context);
	}
	
	public MxEditTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MxEditTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Runs only when the view is inflated from XML. If it is built in code with the plain
	 * constructors, the fields stay null and setText or getText throws.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.textView = (TextView)this.findViewById(R.id.textview_id);
		this.editText = (EditText)this.findViewById(R.id.edittext_id);
		// Visibility is read once here, so changing it later does not switch which child setText
		// and getText use.
		this.useEditText = this.editText.getVisibility() == View.VISIBLE;
	}
	
	public void setText(int id) {
		if (useEditText) {
			this.editText.setText(id);
		} else {
			this.textView.setText(id);
		}
	}
	
	public void setText(CharSequence text) {
		if (useEditText) {
			this.editText.setText(text);
		} else {
			this.textView.setText(text);
		}
	}

	public String getText() {
		return useEditText ? this.editText.getText().toString() : this.textView.getText().toString();
	}
	
	public TextView getTextView() {
		return this.textView;
	}
	
	public EditText getEditText() {
		return this.editText;
	}
	
	public void setTextViewOnLongClickListener(View.OnLongClickListener longClickListener) {
		this.textView.setOnLongClickListener(longClickListener);
	}
}
