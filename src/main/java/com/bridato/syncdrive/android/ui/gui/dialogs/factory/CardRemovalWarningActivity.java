/*
 * Shows the warning while the memory card is away. onCreate registers CardRemovalWarningActivity$1
 * for the card changed broadcast, and onDestroy unregisters it. A static reference to the newest
 * instance lets that receiver close the warning.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.configuration.Storage;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.application.SyncDrive;

public class CardRemovalWarningActivity extends WarningActivity
{
    @Inject
    Storage mStorage;

    /**
     * onCreate sets this to the newest instance, and finishCurrentInstance finishes whatever it
     * holds.
     */
    private static WarningActivity currentInstance = null;
    private BroadcastReceiver cardReceiver = new CardRemovalWarningActivity$1(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        currentInstance = this;
        super.onCreate(savedInstanceState);
        // Registration happens after super.onCreate, so the receiver is only active once the
        // warning is set up. onDestroy must undo it.
        SyncDrive.registerAppReceiver(this, this.cardReceiver, new IntentFilter("com.bridato.syncdrive.android.ui.SD_CARD_CHANGED"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(this.cardReceiver);
    }

    /**
     * Does nothing if no instance has been created yet.
     */
    public static void finishCurrentInstance()
    {
        if (currentInstance != null) {
            currentInstance.finish();
        }
    }
}
