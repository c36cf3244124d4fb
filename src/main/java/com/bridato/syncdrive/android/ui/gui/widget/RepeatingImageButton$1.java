/*
 * Runnable that reports one repeat step for its button and posts itself again 400 ms later while
 * the button stays pressed.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

class RepeatingImageButton$1 implements Runnable {
	
	final RepeatingImageButton button;
	
	RepeatingImageButton$1(RepeatingImageButton im) {
	      button = im;
	}
	
	@Override
	public void run() {
	      RepeatingImageButton.fireRepeat(button, false);
	      if(button.isPressed())
	      {
	    	  button.postDelayed(this, 400L);
	      }
	}
}
