/*
 * Base receiver that injects itself on each broadcast through the application context cast to
 * InjectedApplication; subclasses must call super.onReceive before using injected fields.
 */
package com.bridato.syncdrive.android.model.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InjectedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((InjectedApplication) context.getApplicationContext()).inject(this);
    }
}
