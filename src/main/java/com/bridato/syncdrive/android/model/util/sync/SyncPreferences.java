/*
 * Stores backup progress and the wait-for-WiFi state as plain preference values through
 * PreferencesEndPoint. The three status keys (overall, mm and contacts) use 1 for started, 2 for
 * completed, 3 for failed and -1 after a reset. The contacts key has no completed setter. The WiFi
 * state is a boolean plus an int of flags that reads as 0 when unset.
 */
package com.bridato.syncdrive.android.model.util.sync;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncPreferences
{

    private PreferencesEndPoint preferencesEndPoint;

    @Inject
    public SyncPreferences( final PreferencesEndPoint preferencesEndPoint )
    {
        this.preferencesEndPoint = preferencesEndPoint;
    }

    public final boolean isBackupStatusSet()
    {
        // True only while the overall status is 1 (started). Completed, failed and reset all read
        // as false.
        return ( preferencesEndPoint.getInt( "backup_status" ) == 1 );
    }

    public final void setBackupStarted()
    {
        preferencesEndPoint.putInt( "backup_status", 1 );
    }

    public final void setContactsBackupStarted()
    {
        preferencesEndPoint.putInt( "contacts_backup_status", 1 );
    }

    public final void setContactsBackupFailed()
    {
        preferencesEndPoint.putInt( "contacts_backup_status", 3 );
    }

    public final void setBackupCompleted()
    {
        preferencesEndPoint.putInt( "backup_status", 2 );
    }

    public final void setBackupFailed()
    {
        preferencesEndPoint.putInt( "backup_status", 3 );
    }

    public final void setMmBackupStarted()
    {
        preferencesEndPoint.putInt( "mm_backup_status", 1 );
    }

    public final void setMmBackupCompleted()
    {
        preferencesEndPoint.putInt( "mm_backup_status", 2 );
    }

    public final void setMmBackupFailed()
    {
        preferencesEndPoint.putInt( "mm_backup_status", 3 );
    }

    /**
     * Resets only the overall and mm statuses; contacts has its own reset below.
     */
    public final void resetBackupStatus()
    {
        preferencesEndPoint.putInt( "mm_backup_status", -1 );
        preferencesEndPoint.putInt( "backup_status", -1 );
    }

    public final void resetContactsBackupStatus()
    {
        preferencesEndPoint.putInt( "contacts_backup_status", -1 );
    }

    public final boolean isWaitingForWifi()
    {
        return preferencesEndPoint.getBoolean( "waiting_for_wifi" );
    }

    public final void setWaitingForWifi( boolean waiting )
    {
        preferencesEndPoint.putBoolean( "waiting_for_wifi", waiting );
    }

    public final void setWaitingForWifiFlags( int flags )
    {
        preferencesEndPoint.putInt( "waiting_for_wifi_flags", flags );
    }

    public final int getWaitingForWifiFlags()
    {
        // Returns 0 when no flags have been stored.
        return preferencesEndPoint.getInt( "waiting_for_wifi_flags", 0 );
    }

}
