/*
 * UI-thread reaction to one changed preference key, acting only while the quota is shown: a new
 * "onlineStorageUsed" value triggers the throttled storage request, and a rewritten
 * "sign_up_object_13_5" is reloaded and its usage redrawn.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.model.nab.model.SignUpObject;

class SettingsFragment$5 implements Runnable
{

    public void run()
    {
        if (fragment.isQuotaDisplayedIfFeatureIsNotThere())
        {
            if ("onlineStorageUsed".equals(key))
            {
                fragment.mStorageUpdateRunnable.run();
            }
             if ("sign_up_object_13_5".equals(key))
            {
                fragment.signUpObject = fragment.getComPreferences().getObject("sign_up_object_13_5", SignUpObject.class);
                fragment.mTextCurrentUsage.setText(fragment.getCurrentQuotaUsageText());
                // setProgressBarQuota reads signUpObject, so when no object is stored the bar
                // keeps its old state.
                if (fragment.signUpObject != null)
                {
                    fragment.setProgressBarQuota();
                }
            }
        }
    }

    final SettingsFragment fragment;
    final String key;

    SettingsFragment$5(SettingsFragment fragment, String key)
    {
        this.fragment = fragment;
        this.key = key;
    }
}
