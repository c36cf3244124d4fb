/*
 * Screen shown when a message is sent through this app while it holds or has held the default SMS
 * role. On every resume it checks the system default SMS package: if another app holds it and the
 * screen was opened with SEND or SENDTO, it passes the same action and data on to that app and
 * closes. While this app is the default, the back button asks the system to make another SMS app
 * default again.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.sms.SmsApplication;
import com.bridato.syncdrive.android.model.sms.SmsApplication$SmsApplicationData;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

@SuppressLint("NewApi")
public class ComposeSmsActivity extends AbstractActivity {

    @Inject PreferencesEndPoint mPep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compose_sms_layout);
        
        mLog.debug("ComposeSmsActivity", "onCreate");

        Button button = (Button) findViewById(R.id.compose_sms_go_back_button);
        button.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick(View v) {
                // The button does something only while this app is the default SMS package;
                // otherwise a tap is ignored.
                String telephonyApp = Telephony.Sms.getDefaultSmsPackage(ComposeSmsActivity.this);
                if (getPackageName().equals(telephonyApp) ) {
                    // A stored empty string is treated as no recorded previous default.
                    String previousDefaultSmsApp = mPep.getString("previousDefaultSmsApp");
                    // No stored previous default: fall back to the first other SMS application
                    if ("".equals(previousDefaultSmsApp)) {
                        Iterable<SmsApplication$SmsApplicationData> applicationList = SmsApplication.getSmsApplications(ComposeSmsActivity.this);
                        for (SmsApplication$SmsApplicationData smsApplicationData : applicationList) {
                            mLog.debug("ComposeSmsActivity", "smsApplicationData = %s", smsApplicationData);
                            // Takes the first listed SMS application that is not this app; the
                            // loop stops at the first match.
                            if (!getPackageName().equals(smsApplicationData.packageName)) {
                                previousDefaultSmsApp = smsApplicationData.packageName;
                                break;
                            }
                        }
                    }
                    // Still empty means no other SMS application was found, so no prompt is shown.
                    if (!"".equals(previousDefaultSmsApp)) {
                        // ACTION_CHANGE_DEFAULT opens the system prompt asking the user to make
                        // the named package the default SMS app.
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousDefaultSmsApp);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ComposeSmsActivity.this.startActivity(intent);
                    }
                }
            }});
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
        // Forwarding happens only when another package is the default; while this app holds the
        // role the screen stays open.
        if (!getPackageName().equals(defaultSmsApp) ) {
            mLog.debug("ComposeSmsActivity", "defaultSmsApp = "+defaultSmsApp);
            Intent intent = getIntent();
            if(intent!=null){
                mLog.debug("ComposeSmsActivity", "action="+intent.getAction());
                mLog.debug("ComposeSmsActivity", "data="+intent.getData());
                if ((Intent.ACTION_SENDTO.equals(intent.getAction())) ||
                    (Intent.ACTION_SEND.equals(intent.getAction())) ) {
                    Intent newIntent = new Intent(intent.getAction());
                    newIntent.setData(intent.getData());
                    // getDefaultSmsPackage returns null when no default is set; the intent is then
                    // left without a package and the system picks a handler.
                    if (defaultSmsApp != null) {
                        newIntent.setPackage(defaultSmsApp);
                    }
                    startActivity(newIntent);
                    // Closing here keeps this screen from staying in the back stack behind the
                    // forwarded compose screen.
                    finish();
                }
            }
        }
    }
}
