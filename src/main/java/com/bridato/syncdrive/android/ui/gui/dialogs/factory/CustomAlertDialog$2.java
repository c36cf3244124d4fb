/*
 * A clickable span placed over the URL found between "##" tokens in a CustomAlertDialog message. A
 * tap opens that URL with a VIEW intent.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

class CustomAlertDialog$2 extends ClickableSpan
{

	CustomAlertDialog$2(CustomAlertDialog dialog, String url)
	{
            super();
            this.dialog = dialog;
            this.url = url;
	}

	@Override
	public void onClick(View tv)
	{
            try
            {
                String strURL = this.url;
                // An address without a scheme gets an http scheme in front. Addresses that already
                // start with http or https are used as they are.
                if ((!this.url.startsWith("http://")) && (!this.url.startsWith("https://")))
                {
                        strURL = "http://" + this.url;
                }
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(strURL));
                // NEW_TASK lets startActivity work even when the stored context is not an
                // activity. EXCLUDE_FROM_RECENTS keeps the opened viewer out of the recent tasks
                // list.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                this.dialog.context.startActivity(viewIntent);
            }
            catch(Exception ex)
            {
                // Any failure, such as no app able to handle the intent, is only printed, and the
                // tap then has no visible effect.
                ex.printStackTrace();
            }
	}
        private final CustomAlertDialog dialog;
        private final String url;
}
