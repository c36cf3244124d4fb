/*
 * Sets MDN_CHANGED_RESET_APP in the ch_prefs preferences, which marks the app for a reset, once an
 * account removal started by NabUiUtils.removeCloudAccountReset finishes.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;

class AccountRemoveCallBack implements AccountManagerCallback
    {
        final NabUiUtils owner;
        
        AccountRemoveCallBack(NabUiUtils nabUiUtils)
        {
            this.owner = nabUiUtils;
        }
    
        @Override
        public void run(AccountManagerFuture future) {
            // The future is never read, so the flag is set whether or not the removal succeeded.
            owner.context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().putBoolean("MDN_CHANGED_RESET_APP", true).commit();
        }
    
    }
