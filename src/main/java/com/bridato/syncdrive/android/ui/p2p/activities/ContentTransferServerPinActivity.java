/*
 * Shows the code from the launching intent and replaces it when a newer intent reaches the running
 * screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

/**
 * Shows the old phone's access code. The transfer engine opens it with the action
 * com.minonia.p2p.PinAction and the extra "pin" once the new phone asks for a code; a later code
 * arrives through onNewIntent.
 */
public class ContentTransferServerPinActivity extends MctBaseActivity
{
    private TextView pinText;

    @Override
    protected final Object getLogTag()
    {
        return "MCT_PinSource";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getExited())
        {
            return;
        }
        setContentView(R.layout.mct_server_pin);
        setHeaderText(R.string.mct_pin_title);
        pinText = (TextView) findViewById(R.id.mct_pin_text);
        showPin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Storing the intent keeps getIntent current. The text view is null if onCreate exited
        // early, so nothing is shown in that case.
        setIntent(intent);
        if (pinText != null)
        {
            showPin(intent);
        }
    }

    private void showPin(Intent intent)
    {
        String pin = intent.getStringExtra("pin");
        // Only whether a code arrived is logged, not the code itself. A missing extra leaves the
        // text empty.
        mLog.debug(getLogTag().toString(), "showPin(): pin received: %b", pin != null);
        pinText.setText(pin);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Records the access-code view with analytics each time the screen comes to the front.
        mClientAnalytics.trackState("SourceAccessCodeView");
    }
}
