/*
 * Screen where the user enters or confirms the device's phone number. onCreate forces the soft
 * keyboard open, fills the field from the SIM line number or else the stored manual_mdn
 * preference, and sets a cancelled result so that leaving reports failure. Pressing Enter checks
 * the digits. A valid number on an allowed network is stored and written into the shared account
 * data, and the activity finishes with OK. A disallowed network opens a warning screen, and an OK
 * result from that screen also finishes this one.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.minonia.dc.DataCollectionWrapper;

import javax.inject.Inject;

public class MctMdnEntryActivity extends MctBaseActivity implements View.OnKeyListener
{
    private TextView mdnInputView = null;

    /**
     * Injected under its own field and used as the lock while account info is filled.
     */
    @Inject
    DataCollectionWrapper mDataCollectionWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
            InputMethodManager.HIDE_IMPLICIT_ONLY);
        setContentView(R.layout.tabbed_activity_mdn_entry);

        mdnInputView = (TextView) findViewById(R.id.mct_mdn_entry_input_view);
        mdnInputView.setOnKeyListener(this);

        // The SIM number comes first and the saved manual number is only a fallback; if both are
        // blank, the field stays empty.
        String mdn = digitsOnly(mTelephonyManager.getLine1Number());
        if (!TextUtils.isEmpty(mdn))
        {
            mdnInputView.setText(mdn);
        }
        else
        {
            mdn = mPreferencesEndPoint.getString(
                "manual_mdn");
            if (!TextUtils.isEmpty(mdn))
            {
                mdnInputView.setText(mdn);
            }
        }
        // Stays the result unless Enter succeeds and replaces it with OK.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected final Object getLogTag()
    {
        return "MCT_MdnEntryTarget";
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        // Only the key-down of Enter is handled and consumed; other keys return false so the text
        // field still handles them.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
        {
            final String mdn = digitsOnly(mdnInputView.getText().toString().trim());
            // The number needs at least 10 digits after stripping: 555-123-4567 gives 5551234567
            // (10 digits) and passes, while 555-1234 gives 7 digits and shows the toast.
            final boolean isValidMdn = mdn == null ? false : (mdn.length() >= 10);
            mLog.debug(getLogTag().toString(), "isValidMdn(%s): %b", mdn, isValidMdn);
            if (isValidMdn)
            {
                if (isValidNetwork(mdn))
                {
                    mLog.debug(getLogTag().toString(), "persistManualMdn(%s)", mdn);
                    // Stored so that the base class's device-settings fill and the next prefill of
                    // this screen can read it.
                    mPreferencesEndPoint.putString("manual_mdn",
                        mdn);
                    mLog.debug(getLogTag().toString(),
                        "persistManualMdn(%s): Calling DataCollectorHandler.populate for %s", mdn, mdn);
                    // Holds the wrapper's lock while its account section is updated.
                    synchronized(mDataCollectionWrapper){
                        DataCollectorHandler.fillAccountInfo(MctMdnEntryActivity.this, mDataCollectionWrapper.getDataCollection().getAccount(), mdn);
                }
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                else
                {
                    mLog.debug(getLogTag().toString(), "showCarrierNetworkError");
                    final String title = getString(R.string.device_pairing_invalid_network_title);
                    final String message = getString(R.string.device_pairing_invalid_network_message);
                    final Intent networkWarningIntent = new Intent(getApplicationContext(),
                        WarningResultActivity.class);
                    networkWarningIntent.putExtra("TITLE_FULL", title);
                    networkWarningIntent.putExtra("BODY_FULL", message);
                    networkWarningIntent.putExtra("checking_initial_sync", false);
                    startActivityForResult(networkWarningIntent, 49502);
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(),
                    R.string.device_pairing_invalid_mdn_toast_message, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // This request code links to the warning started in onKey. Only an OK result finishes this
        // activity; any other result leaves the user on the entry screen to try again.
        case 49502:
            if (resultCode == Activity.RESULT_OK)
            {
                finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

}
