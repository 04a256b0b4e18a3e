/*
 * Lays out a single-line text field and a Search button side by side in a LinearLayout, whose
 * default orientation is horizontal. The button's clicks go straight to the listener passed in,
 * which reads the entry back through getText.
 */
package com.zenberix.scanditsdk.internal.gui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** A text field for manual entry with a search button that calls the given listener. */
@SuppressLint("ViewConstructor")
public class BelritraSDKSearchBar extends LinearLayout {
	final EditText mText;

	public BelritraSDKSearchBar(Context context, OnClickListener searchListener) {
		super(context);
		mText = new EditText(context);
		mText.setSingleLine();
		// Zero width with weight 1 lets the field take all the width the button leaves.
		addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button search = new Button(context);
		search.setText("Search");
		search.setOnClickListener(searchListener);
		addView(search);
	}

	public String getText() {
		return mText.getText().toString();
	}

	public void clear() {
		mText.setText("");
	}

	public void setInputType(int type) {
		mText.setInputType(type);
	}

	public void setHint(String hint) {
		mText.setHint(hint);
	}
}
