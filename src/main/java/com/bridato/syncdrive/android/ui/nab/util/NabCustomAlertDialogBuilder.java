/*
 * Custom-styled dialog built from the dialog layout, with a title, a content frame and up to two
 * buttons. Each button setter makes its button visible, attaches this object as the click listener
 * and stores the caller's DialogInterface listener. onClick sends a tap to the stored listener and
 * then dismisses, unless setDialogCancelable(false) was called. The separator is shown once both
 * buttons are set, in either order.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bridato.syncdrive.android.ui.R;

public class NabCustomAlertDialogBuilder extends Dialog implements View.OnClickListener {

	/** For the view */
	private final Context mContext;

	private Button mPositive;
	private Button mNegative;

	private View mSeparator;

	private TextView mTitle;
	private FrameLayout mCustom;

	/**
	 * Controls only whether a button tap dismisses the dialog; back-key and outside-touch
	 * cancelling are not affected here.
	 */
	private boolean isDialogCancelable = true;

	/** Click listeners */
	protected DialogInterface.OnClickListener mButtonPositiveListener = null;
	protected DialogInterface.OnClickListener mButtonNegativeListener = null;

	/**
	 * Dialog builder constructor
	 * 
	 * @param context
	 *            Package context from app
	 */
	public NabCustomAlertDialogBuilder(Context context) {
		super(context, R.style.customdialog);

		mContext = context;

		/** Get main view */
		View view = View.inflate(mContext, R.layout.dialog, null);

		/** Get view widgets */
		mTitle = (TextView) view.findViewById(R.id.dialog_title);
		// The content frame is looked up inside the dialog_layout frame; setView adds views to it.
		mCustom = (FrameLayout) ((FrameLayout) view.findViewById(R.id.dialog_layout)).findViewById(R.id.dialog_content);
		mPositive = (Button) view.findViewById(R.id.dialog_button_positive);
		mNegative = (Button) view.findViewById(R.id.dialog_button_negative);
		mSeparator = view.findViewById(R.id.dialog_button_separator);

		setContentView(view);

	}

	@Override
	public void setTitle(int titleID) {
		mTitle.setText(titleID);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setView(View view) {
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Each call adds another child filling the frame, so repeated calls stack views rather
		// than replace them.
		mCustom.addView(view, lp);
	}

	public void setPositiveButton(int buttonText, DialogInterface.OnClickListener listener) {
		mPositive.setText(buttonText);
		mPositive.setOnClickListener(this);
		mPositive.setVisibility(View.VISIBLE);
		mButtonPositiveListener = listener;
		
		// Each setter checks the other button, so the separator appears whichever button is set
		// second.
		if(mNegative.getVisibility() == View.VISIBLE){
			mSeparator.setVisibility(View.VISIBLE);
		}
	}

	public void setPositiveButton(CharSequence buttonText, DialogInterface.OnClickListener listener) {
		mPositive.setText(buttonText);
		mPositive.setOnClickListener(this);
		mPositive.setVisibility(View.VISIBLE);
		mButtonPositiveListener = listener;
		if(mNegative.getVisibility() == View.VISIBLE){
			mSeparator.setVisibility(View.VISIBLE);
		}
	}

	public void setNegativeButton(CharSequence buttonText, DialogInterface.OnClickListener listener) {
		mNegative.setText(buttonText);
		mNegative.setOnClickListener(this);
		mNegative.setVisibility(View.VISIBLE);
		mButtonNegativeListener = listener;
		if(mPositive.getVisibility() == View.VISIBLE){
			mSeparator.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dialog_button_positive) {
			if (null != mButtonPositiveListener) {
				// The listener's second argument is the button's view ID, not a
				// DialogInterface.BUTTON_* constant.
				mButtonPositiveListener.onClick(this, view.getId());
			}
		} else if (view.getId() == R.id.dialog_button_negative) {
			if (null != mButtonNegativeListener) {
				mButtonNegativeListener.onClick(this, view.getId());
			}
		}
		// Dismissal runs after the listener, and also when no listener was set, so a listener that
		// needs the dialog kept open requires setDialogCancelable(false) beforehand.
		if (isDialogCancelable) {
			dismiss();
		}
	}

	public void setDialogCancelable(boolean isDialogCancelable) {
		this.isDialogCancelable = isDialogCancelable;
	}

	public void setPositiveButtonStatus(boolean isSelected) {
		// A disabled button receives no clicks, so neither its listener nor the dismissal runs.
		mPositive.setEnabled(isSelected);

	}

}
