/*
 * Lets the user choose whether this device sends or receives content. Each button records the
 * choice as a data-collection value and starts the matching screen: MctSendActivity for sending,
 * PredatorStartActivity for receiving. It also shows a battery warning against the configured
 * level and turns on up navigation in the action bar, which closes this screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.p2p.utils.BatteryLevelManager;
import com.bridato.syncdrive.android.ui.R;

public class ModeSelectionActivity extends MctAbstractStartupActivity implements Constants {

    @Override
    protected final Object getLogTag() {
        return "MCT_ToOrFrom";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_startup_dual);
        setHeaderText(R.string.mct_header_select_mode);
        // The data-collection device settings are applied before the button listeners exist, so no
        // mode can be recorded earlier.
        applyDataCollectionDeviceSettings();
        findViewById(R.id.mct_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDataCollectionValue("mode.send");
                Intent intent = new Intent(ModeSelectionActivity.this, MctSendActivity.class);
                intent.putExtra(MctSendActivity.INTENT_FRIENDS_CAN_SEE_ME, false);
                intent.putExtra(MctSendActivity.INTENT_SHOW_F, true);
                startActivity(intent);
            }
        });
        findViewById(R.id.mct_next1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDataCollectionValue("mode.receive");
                Intent intent = new Intent(ModeSelectionActivity.this, PredatorStartActivity.class);
                startActivity(intent);
            }
        });

        //Battery check
        new BatteryLevelManager(getApplicationContext(),
                getResources().getInteger(R.integer.batteryLevel))
                .showWarning(getString(R.string.mct_battery_low_title),
                        getString(R.string.mct_battery_low_text, getResources()
                                .getInteger(R.integer.batteryLevel), getString(R.string.brandName)));

        // The action bar may be absent, so its options are set only when hasActionBar reports one.
        if (hasActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
                    ActionBar.DISPLAY_SHOW_TITLE |
                    ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.mct_activity_bar_logo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is reported to analytics on every resume, including returns from the send or
        // receive screens.
        mClientAnalytics.trackState("TransferDirectionView");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; returning true consumes every menu item, including ones
        // not handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
