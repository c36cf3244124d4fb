/*
 * First-run screen for receiving content: it shows a description with a tappable terms link,
 * checks the battery and then sends the user to PredatorStartActivity. The marked part of the
 * description gets colour, underline and a click span, and a tap opens the terms and conditions
 * through the injected launcher. A low battery opens a one-button dialog, and loadContent runs on
 * a separate thread once onCreate has set up the view.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.p2p.utils.BatteryLevelManager;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class PredatorGetStartedActivity extends MctAbstractStartupActivity {

    @Inject
    DialogFactory mDialogFactory;
    @Inject
    SpanTokensHelper mSpanTokensHelper;
    @Inject
    ActivityLauncher mActivityLauncher;

    private TextView descriptionView;

    @Override
    protected final Object getLogTag() {
        return "MCT_ToOrFrom";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_done_screen);

        descriptionView = (TextView) findViewById(R.id.mct_description);

        findViewById(R.id.mct_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after the launch takes this screen off the back stack, so back from
                // the start screen does not return here.
                launchActivity(PredatorStartActivity.class);
                finish();
            }
        });

        String descriptionText = getString(R.string.mct_receive_description2);
        // Only the text between the "##" markers in the string resource receives the three spans.
        CharSequence modifiedDescriptionText = SpanTokensHelper.applySpanBetweenTokens(descriptionText, "##",
                new ForegroundColorSpan(getResources().getColor(R.color.mct_color_black)), new UnderlineSpan(), new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mActivityLauncher.launchNabTermsAndConditions();
                    }
                });
        descriptionView.setText(modifiedDescriptionText);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        applyDataCollectionDeviceSettings();
        //Battery check
        BatteryLevelManager manager = new BatteryLevelManager(getApplicationContext(),
                getResources().getInteger(R.integer.batteryLevel));
        if (manager.isBatteryLow()) {
            // Unlike the mode selection screen, the warning here is a dialog, shown only when
            // isBatteryLow is true, with the same threshold and text.
            mDialogFactory.createDialog(this, getString(R.string.mct_battery_low_title),
                    getString(R.string.mct_battery_low_text, getResources()
                            .getInteger(R.integer.batteryLevel), getString(R.string.brandName)),
                    getString(R.string.mct_battery_alert_ok), null).show();
        }

        // loadContent runs off the main thread, so it must not touch views directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadContent();
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
