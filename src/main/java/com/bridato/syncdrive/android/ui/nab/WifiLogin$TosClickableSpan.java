package com.bridato.syncdrive.android.ui.nab;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

/**
 * The terms-and-conditions link of the tablet login: opens the terms of service.
 */
class WifiLogin$TosClickableSpan extends ClickableSpan {
    private final ActivityLauncher activityLauncher;
    private final Context context;

    WifiLogin$TosClickableSpan(ActivityLauncher activityLauncher, Context context) {
        this.activityLauncher = activityLauncher;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        activityLauncher.launchTermsOfService(context);
    }
}
