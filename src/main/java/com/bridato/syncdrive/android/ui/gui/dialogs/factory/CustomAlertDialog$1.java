/*
 * A clickable span for CustomAlertDialog's link line. A tap asks the dialog's injected
 * ActivityLauncher to open the terms of service, using the application context.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.text.style.ClickableSpan;
import android.view.View;

class CustomAlertDialog$1 extends ClickableSpan
{

	CustomAlertDialog$1(CustomAlertDialog dialog)
	{
                super();
                this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
            this.dialog.mActivityLauncher.launchTermsOfService(this.dialog.context.getApplicationContext());
	}
        private final CustomAlertDialog dialog;
}
