/*
 * Implements a dialog title bar: a FrameLayout wrapping an inflated template whose title TextView
 * shows the text from the dialogTitleText attribute or from the setters.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

public class DialogTitle extends FrameLayout {
	
	private TextView titleView;
	private LayoutInflater inflater;

	public DialogTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root drops the template root's layout_* attributes; addView then applies the
		// frame's defaults.
		View v = inflater.inflate(R.layout.dialog_title_template, null);
		titleView = (TextView) v.findViewById(R.id.title);
		addView(v);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogTitle);
        String titleText = a.getString(R.styleable.DialogTitle_dialogTitleText);
        // A missing or empty attribute leaves the template's own text in place.
        if (!TextUtils.isEmpty(titleText)) {
        	setTitle((CharSequence) titleText);
        }
        a.recycle();
	}

	public final void setTitle(String title) {
		titleView.setText(title);
	}
	
	public final void setTitleResource(int resId) {
		titleView.setText(resId);
	}
	
	public final void setTitle(CharSequence title) {
		titleView.setText(title);
	}
}
