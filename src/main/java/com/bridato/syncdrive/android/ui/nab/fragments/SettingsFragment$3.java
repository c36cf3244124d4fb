/*
 * Runnable that redraws the fragment's storage usage text and meter by calling
 * fillInOnlineStorageMeterBar.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

class SettingsFragment$3 implements Runnable
{

    public void run()
    {
        fragment.fillInOnlineStorageMeterBar();
    }

    final SettingsFragment fragment;

    SettingsFragment$3(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }
}
