/*
 * Receives the app's SD card changed broadcast for a CardRemovalWarningActivity. Only an insert
 * extra that is true leads to action: the handler checks phone and external storage state and
 * either just logs or restarts upload and closes the warning. An insert extra of false is logged
 * as an eject. A missing extra or any other action is ignored.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.ui.gui.activities.UploadMediaActivity;

class CardRemovalWarningActivity$1 extends BroadcastReceiver
{
	final CardRemovalWarningActivity owner;

	CardRemovalWarningActivity$1(CardRemovalWarningActivity owner)
	{
            super();
            this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
            String action = intent.getAction();
            if ("com.bridato.syncdrive.android.ui.SD_CARD_CHANGED".equals(action))
            {
                owner.mLog.verbose( "CardRemovalWarningActivity", "onReceive(intent=SD_CARD_CHANGED_ACTION)");
                // The extra must exist, because getBoolean would return false for a missing key
                // and the event would look like an eject.
                if (intent.hasExtra("com.bridato.syncdrive.android.ui.SD_CARD_INSERT_EXTRA"))
                {
                    if (intent.getExtras().getBoolean("com.bridato.syncdrive.android.ui.SD_CARD_INSERT_EXTRA"))
                    {
                        String actualPhone = owner.mStorage.getPhoneStorageState( "CardRemovalWarningActivity", HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS );
                        // Phone storage mounted while the external card still reports unmounted is
                        // logged as the internal media scanner finishing, not as a reinsert. In
                        // that case the warning stays open.
                        if ( actualPhone.equalsIgnoreCase( "mounted" )
                                && owner.mStorage.getExternalStorageState( "CardRemovalWarningActivity", HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS ).equalsIgnoreCase( "unmounted" ) )
			{
                            owner.mLog.verbose( "CardRemovalWarningActivity", "internal media scanner finished");
			} 
			else
			{
                            owner.mLog.verbose( "CardRemovalWarningActivity", "card insert");
                            Bundle extras = new Bundle();
                            extras.putBoolean("use_dialog_theme", owner.usesDialogTheme());
                            // The extras pass on the owner's dialog theme setting and ask
                            // UploadMediaActivity to restart its previous view after the card
                            // comes back.
                            extras.putBoolean("start_perv_view_after_reinsert", true);
                            Intent uploadIntent = new Intent( owner, UploadMediaActivity.class);
                            uploadIntent.putExtras(extras);
                            // SINGLE_TOP reuses an UploadMediaActivity that is already at the top
                            // of the stack instead of stacking a second copy.
                            uploadIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            owner.startActivity(uploadIntent);
                            // This finishes the static current instance rather than the owner,
                            // which is the most recent CardRemovalWarningActivity to run onCreate.
                            CardRemovalWarningActivity.finishCurrentInstance();
			}
                    }
                    else
                    {
                        owner.mLog.verbose( "CardRemovalWarningActivity", "card eject");
                    }
                }
            }
	}
}
