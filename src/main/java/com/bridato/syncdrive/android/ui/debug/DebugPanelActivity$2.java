/*
 * Click handler that holds its panel activity, logs through that activity's logger and finishes it
 * on a click.
 */
package com.bridato.syncdrive.android.ui.debug;

import android.view.View;

/**
 * The panel's cancel button: closes the panel, saving nothing.
 */
class DebugPanelActivity$2 implements View.OnClickListener {

    final DebugPanelActivity activity;

    DebugPanelActivity$2(DebugPanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Logs under the panel's own tag before the panel closes.
        activity.mLog.verbose(DebugPanelActivity.TAG, "debug panel cancelled");
        activity.finish();
    }
}
