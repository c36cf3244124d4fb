/*
 * Implements a dialog button bar of up to three buttons from a single inflated template, with
 * dividers drawn only between buttons that are showing. The constructor looks up the buttons and
 * dividers, then applies button text and enabled flags from XML attributes. Each show method
 * routes through setupButton, which sets the text and listener, makes the button visible, and
 * recomputes both dividers from the current visibility of all three buttons. The listener and
 * enable setters change only that one property and leave visibility and dividers alone.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bridato.syncdrive.android.ui.R;

public class DialogButtons extends FrameLayout {
   private Button firstButton;
   private Button secondButton;
   private Button thirdButton;
   private View firstDivider;
   private View secondDivider;
   private LayoutInflater inflater;

   public DialogButtons(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflating with a null root drops the template root's layout_* attributes, so addView gives
      // it this FrameLayout's default layout params.
      View v = this.inflater.inflate(R.layout.dialog_buttons_template, null);
      this.firstButton = (Button)v.findViewById(R.id.first_button);
      this.secondButton = (Button)v.findViewById(R.id.second_button);
      this.thirdButton = (Button)v.findViewById(R.id.third_button);
      this.firstDivider = v.findViewById(R.id.first_button_divider);
      this.secondDivider = v.findViewById(R.id.second_button_divider);
      this.addView(v);
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogButtons);
      String firstButtonText = a.getString(R.styleable.DialogButtons_firstButtonText);
      // All buttons and dividers must be assigned before any show call, because setupButton reads
      // every one of them. A missing or empty text attribute leaves that button as the template
      // defines it, and the button gets no listener.
      if(!TextUtils.isEmpty(firstButtonText)) {
         this.showFirstButton(firstButtonText, (OnClickListener)null);
      }

      String secondButtonText = a.getString(R.styleable.DialogButtons_secondButtonText);
      if(!TextUtils.isEmpty(secondButtonText)) {
         this.showSecondButton(secondButtonText, (OnClickListener)null);
      }

      String thirdButtonText = a.getString(R.styleable.DialogButtons_thirdButtonText);
      if(!TextUtils.isEmpty(thirdButtonText)) {
         this.showThirdButton(thirdButtonText, (OnClickListener)null);
      }

      // A missing enabled attribute defaults to true. The flag applies even to a button that got
      // no text and stays hidden.
      this.firstButton.setEnabled(a.getBoolean(R.styleable.DialogButtons_firstButtonEnabled, true));
      this.secondButton.setEnabled(a.getBoolean(R.styleable.DialogButtons_secondButtonEnabled, true));
      this.thirdButton.setEnabled(a.getBoolean(R.styleable.DialogButtons_thirdButtonEnabled, true));
      // Recycle only after the last attribute read; the TypedArray must not be used afterwards.
      a.recycle();
   }

   /**
    * Dividers are recomputed only here, so they match button visibility as of the latest show
    * call. The listener may be null, as the constructor passes.
    */
   private void setupButton(Button button, CharSequence text, OnClickListener listener) {
      button.setText(text);
      button.setVisibility(View.VISIBLE);
      button.setOnClickListener(listener);
      // Visibility 0 is VISIBLE and 8 is GONE. For example, first and second shown with third GONE
      // gives first divider visible and second divider gone.
      if(this.firstButton.getVisibility() == 0 && this.secondButton.getVisibility() == 0) {
         this.firstDivider.setVisibility(View.VISIBLE);
      } else {
         this.firstDivider.setVisibility(View.GONE);
      }

      // With first and third shown and second GONE, this check hides the second divider and the
      // check below turns it back on. The first divider stays gone.
      if(this.secondButton.getVisibility() == 0 && this.thirdButton.getVisibility() == 0) {
         this.secondDivider.setVisibility(View.VISIBLE);
      } else {
         this.secondDivider.setVisibility(View.GONE);
      }

      // With the middle button hidden, the second divider separates the first and third buttons
      if(this.firstButton.getVisibility() == 0 && this.secondButton.getVisibility() == 8 && this.thirdButton.getVisibility() == 0) {
         this.secondDivider.setVisibility(View.VISIBLE);
      }

   }

   public final void showFirstButton(CharSequence text, OnClickListener listener) {
      this.setupButton(this.firstButton, text, listener);
   }

   /**
    * Replaces only the click listener; text, visibility and dividers are unchanged.
    */
   public final void setFirstButtonListener(OnClickListener listener) {
      this.firstButton.setOnClickListener(listener);
   }

   public final void showSecondButton(CharSequence text, OnClickListener listener) {
      this.setupButton(this.secondButton, text, listener);
   }

   public final void setSecondButtonListener(OnClickListener listener) {
      this.secondButton.setOnClickListener(listener);
   }

   public final void showThirdButton(CharSequence text, OnClickListener listener) {
      this.setupButton(this.thirdButton, text, listener);
   }

   public final void setThirdButtonListener(OnClickListener listener) {
      this.thirdButton.setOnClickListener(listener);
   }

   public final void setFirstButtonEnabled(boolean value) {
      this.firstButton.setEnabled(value);
   }

   public final void setSecondButtonEnabled(boolean value) {
      this.secondButton.setEnabled(value);
   }
}
