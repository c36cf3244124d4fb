/*
 * Mirrors the sync settings table of a content provider in an in-memory name/value cache and keeps
 * the periodic sync timer in step with it. refreshSettings re-reads the table and compares it with
 * the previous cache. It adjusts the timer when the enabled sync types go from none to some or
 * back, then tells listeners which names changed. registerObservers does a first load and timer
 * check, then adds a ContentObserver on the table and an ApiConfigManager listener, so later
 * changes run the same path. Readers such as isSettingEnabled only look at the cache, so a write
 * made through setSettingEnabled is visible only after a refresh.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager.ApiConfigManagerChangeListener;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.TimerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncConfigurationPrefHelper
{
    /**
     * Told which sync settings changed; returns whether it acted on them.
     */
    public interface SyncConfigurationListener {
        /**
         * Called after each refresh that found changed values, with the changed names. This class
         * ignores the returned flag.
         */
        boolean onSyncSettingsChanged(List<String> changedSettings);
    }

    // @formatter:off
    //------------------------------------------------------------------------------------------------------------------
    // constants
    //------------------------------------------------------------------------------------------------------------------
    public static final String[] allSyncTypes = new String[] { "contacts.sync"
                                                             , "google.contacts.sync"
                                                             , "photos.sync"
                                                             , "videos.sync"
                                                             , "music.sync"
                                                             , "document.sync"
                                                             , "messages.sync"
                                                             , "calllogs.sync"
                                                             };
    /**
     * The types that disableMediaSyncs switches off. allSyncTypes has the same entries plus the
     * two contacts types.
     */
    public static final String[] backupSyncTypes = new String[] { "photos.sync"
                                                                , "videos.sync"
                                                                , "music.sync"
                                                                , "document.sync"
                                                                , "messages.sync"
                                                                , "calllogs.sync"
                                                                };
    /**
     * The order matters to LocalDescriptionItemsUtils, whose document branch returns from its
     * loop.
     */
    public static final String[] mediaSyncTypes = new String[] { "photos.sync"
                                                               , "videos.sync"
                                                               , "music.sync"
                                                               , "document.sync"
                                                               };
    // @formatter:on
    private static final String[] settingsColumns = new String[] { "name", "value" };
    String logTag = "SyncConfigurationPreferences";

    final Log log;
    final TimerManager timerManager;

    final ApiConfigManager apiConfigManager;
    private final Context context;
    private final SyncUtils syncUtils;
    /**
     * Column positions within settingsColumns: name first, then value.
     */
    private final int zeroIndex = 0;
    private final int oneIndex = 1;

    /**
     * Iterated with for-each in refreshSettings, so a listener must not add or remove listeners
     * inside its callback.
     */
    private ArrayList<SyncConfigurationListener> listeners = new ArrayList<>();

    /**
     * new Handler() binds to the Looper of the thread that builds this singleton, and onChange is
     * delivered on that thread.
     */
    private final ContentObserver settingsObserver = new ContentObserver( new Handler() )
    {
        @Override
        public void onChange( boolean selfChange, Uri uri )
        {
            log.debug( logTag,
                       "settingsObserver.onChange: " + uri );
            // The refresh runs before restartTimer, so the timer decision sees the new cache.
            refreshSettings();
            restartTimer();
        }
    };
    private final ApiConfigManagerChangeListener configChangeListener = new ApiConfigManagerChangeListener()
    {
        @Override
        public void onConfigChanged( ConfigChangedType changedType )
        {
            log.debug( logTag,
                       "onConfigChanged" );
            // Cancels the running timer only if its start time, interval or window no longer match
            // the configuration. restartTimer then starts a new one if any sync is enabled.
            if( timerManager.isTimerSet() )
            {
                int startIn = apiConfigManager.getTimerStartIn();
                int interval = getEffectiveSyncInterval();
                if( timerManager.isTimerSetWithConfig( startIn, interval, apiConfigManager.getTimerWindowStart(),
                                                       apiConfigManager.getTimerWindowEnd() ) )
                {
                    log.debug( logTag,
                               "onConfigChanged: Timer is set and does not need to be restarted. Configuration still set to %d,%d",
                               startIn,
                               interval );
                }
                else
                {
                    log.debug( logTag,
                               "onConfigChanged: Timer is set, but needs to be restarted due to configuration changes to %d,%d",
                               startIn,
                               interval );
                    timerManager.cancelTimer();
                }
            }
            restartTimer();
        }
    };

    /**
     * Null until the first read that returns rows. A later read that fails or returns no rows
     * leaves the cache unchanged.
     */
    private HashMap<String, String> settingsCache;

    @Inject
    public SyncConfigurationPrefHelper( Context context, ApiConfigManager apiConfigManager, Log log, SyncUtils syncUtils,
            TimerManager timerManager )
    {
        settingsCache = null;
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.syncUtils = syncUtils;
        this.timerManager = timerManager;

        // Passes this package name to the provider URI helpers before any query or update uses
        // their URIs.
        Settings.setContentURI( this.context.getPackageName() );
        Dataclasses.setContentURI( this.context.getPackageName() );
    }

    public final void addListener( SyncConfigurationListener listener )
    {
        this.listeners.add( listener );
    }

    public final boolean removeListener( SyncConfigurationListener listener )
    {
        return this.listeners.remove( listener );
    }

    /**
     * A timer already running with the current configuration is left alone and the method returns,
     * without checking isAnySyncEnabled. A timer with different settings is cancelled, and a new
     * one starts only if some sync is enabled.
     */
    public final void restartTimer()
    {
        log.debug( logTag,
                   "restartTimer start" );
        if( timerManager.isTimerSet() )
        {
            log.info( logTag,
                      "timer already running" );
            if( timerManager.isTimerSetWithConfig( apiConfigManager.getTimerStartIn(), getEffectiveSyncInterval(),
                                                   apiConfigManager.getTimerWindowStart(),
                                                   apiConfigManager.getTimerWindowEnd() ) )
            {
                log.info( logTag,
                          "timer already running with same setting" );
                return;
            }
            log.info( logTag,
                      "timer already running with different settings - cancelling." );
            timerManager.cancelTimer();
        }
        if( isAnySyncEnabled() )
        {
            log.debug( logTag,
                       "restartTimer before start timer." );

            timerManager.startTimer( apiConfigManager.getTimerStartIn(),
                                     getEffectiveSyncInterval(), apiConfigManager.getTimerWindowStart(),
                                     apiConfigManager.getTimerWindowEnd() );
        }
    }

    public final void registerObservers()
    {
        // Loading comes first because isAnySyncEnabled reads the cache, and before any refresh
        // every setting reads as off.
        refreshSettings();
        restartTimer();

        context.getContentResolver().registerContentObserver( Settings$SettingsTable.CONTENT_URI,
                                                              true, settingsObserver );

        apiConfigManager.addChangeListener( configChangeListener );
    }

    /**
     * Undoes both registrations made by registerObservers. The cache and the timer are left as
     * they are.
     */
    public final void unregisterObservers()
    {
        context.getContentResolver().unregisterContentObserver( settingsObserver );
        apiConfigManager.removeChangeListener( configChangeListener );
    }

    protected final void refreshSettings()
    {
        // The old cache is kept because the new map replaces it and the comparison needs both.
        HashMap<String, String> oldSettings = settingsCache;
        HashMap<String, String> settings = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        ArrayList<String> changedSettings = null;

        // @formatter:off
        try {
            // Reads every name/value row, sorted by name.
            cursor = cr.query( Settings$SettingsTable.CONTENT_URI,
                               settingsColumns,
                               null,
                               null,
                               "name" );
            if( cursor != null )
            {
                HashMap<String, String> readSettings;
                try {
                    readSettings = new HashMap<String, String>();
                    changedSettings = new ArrayList<String>();
                    while( cursor.moveToNext() )
                    {
                        String name = cursor.getString( zeroIndex );
                        String value = cursor.getString( oneIndex );

                        if( name != null )
                        {
                            // A name counts as changed when its value differs from the old cache,
                            // including a name that was absent before. Names removed from the
                            // table are not reported. On the first load oldSettings is null, so
                            // nothing is reported.
                            readSettings.put( name, value );
                            // oldSettings may be null, that should be OK
                            if( null != oldSettings && !TextUtils.equals( value, oldSettings.get( name ) ) )
                            {
                                changedSettings.add( name );
                            }
                        }
                    }
                } finally {
                    // The cursor is closed even if reading a row throws. The outer catch then
                    // leaves settings null, so the cache is not replaced.
                    cursor.close();
                }
                settings = readSettings;
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        // @formatter:on

        if( null != settings && settings.size() > 0 )
        {
            // populate the cache
            settingsCache = settings;

            // Example: the old cache has photos.sync=0 and the table now has photos.sync=1, so
            // changedSettings is [photos.sync]. The timer is adjusted first, then each listener
            // gets that list.
            if( null != oldSettings && null != changedSettings && changedSettings.size() > 0 )
            {
                // refresh the timer if we need to
                onSettingsChanged( oldSettings, settings, changedSettings );

                // now we can notify the listeners
                if( this.listeners.size() > 0 )
                {
                    for( SyncConfigurationListener listener : this.listeners )
                    {
                        listener.onSyncSettingsChanged( changedSettings );
                    }
                }
            }
        }
    }

    /**
     * Acts only on the aggregate: whether any type in allSyncTypes was on before versus after.
     * Turning photos on while contacts is already on does nothing to the timer here.
     */
    private void onSettingsChanged( HashMap<String, String> oldSettings, HashMap<String, String> settings,
            ArrayList<String> changedSettings )
    {
        String tag = logTag;

        log.debug( tag,
                   "onSettingsChanged" );

        log.debug( tag,
                   "dumpChangedSettings:" );
        for( String change : changedSettings )
        {
            String newValue = settings.get( change );

            log.debug( tag,
                       " - %s => %s",
                       change,
                       TextUtils.isEmpty( newValue ) ? "empty" : newValue );
        }

        boolean oldSyncEnabledOnSetting = false;
        boolean newSyncEnabledOnSetting = false;
        for( int i = 0; i < allSyncTypes.length; i++ )
        {
            String oldValue = oldSettings.get( allSyncTypes[i] );
            String newValue = settings.get( allSyncTypes[i] );

            // Only the exact string "1" counts as on; null, "0" or any other value is off.
            boolean oldOn = "1".equals( oldValue );
            boolean newOn = "1".equals( newValue );

            oldSyncEnabledOnSetting |= oldOn;
            newSyncEnabledOnSetting |= newOn;
        }

        // has anything changed?
        if( oldSyncEnabledOnSetting != newSyncEnabledOnSetting )
        {
            if( newSyncEnabledOnSetting )
            {
                log.debug( tag,
                           "Enabling recurring backup" );
                // No timer starts while ApiConfigManager reports pseudo-uninstalled, the same
                // check isAnySyncEnabled makes.
                if( !apiConfigManager.isPseudoUninstalled() )
                {
                    timerManager.startTimer( apiConfigManager.getTimerStartIn(),
                                             getEffectiveSyncInterval(), apiConfigManager.getTimerWindowStart(),
                                             apiConfigManager.getTimerWindowEnd() );
                }
            }
            else
            {
                log.debug( tag,
                           "Disabling recurring backup" );
                // When the last type goes off, this cancels the timer, clears its stored
                // configuration and drops any pending wait for WiFi.
                timerManager.cancelTimer();
                timerManager.clearConfig();
                syncUtils.cancelWaitingForWifi();
            }
        }

        // Starts the waiting backup at once, with its saved reason, when three things hold:
        // is.wifi.on changed to anything other than "1", some sync is on, and a backup is waiting
        // for WiFi.
        if( changedSettings.contains( "is.wifi.on" ) && newSyncEnabledOnSetting )
        {
            String wentOnWifi = settings.get( "is.wifi.on" );

            if( !"1".equals( wentOnWifi ) && syncUtils.isWaitingForWifi() )
            {
                log.debug( tag,
                           "Backup allowed on any network; Waiting for WiFi; Start backup #WFW" );
                syncUtils.startBackup( context,
                                       syncUtils.getWaitForWifiReason() );
            }
        }
    }

    /**
     * Unset, unparsable or unsupported values fall back to 3600. For example, a stored "7200"
     * gives 3600 and "86400" gives 86400.
     */
    public final int getSyncIntervalSeconds()
    {
        int interval = getIntSetting( "sync.interval.seconds" );

        if( 3600 == interval || 86400 == interval
                || -86400 == interval )
        {
            return interval;
        }

        return 3600;
    }

    final int getEffectiveSyncInterval()
    {
        int interval = getSyncIntervalSeconds();
        // Matches one manufacturer and device pair by their Build fields, ignoring case.
        boolean isRunningOnNgVzwDevice =
                "motorola".equalsIgnoreCase( Build.MANUFACTURER ) && "quark".equalsIgnoreCase( Build.DEVICE );
        // On that device only the 3600 value is stretched, to 3600 * 6 = 21600; 86400 and -86400
        // pass through unchanged.
        if( isRunningOnNgVzwDevice && interval == 3600 )
        {
            interval *= 6;
        }
        return interval;
    }

    /**
     * Returns -1 when the cache is null, the value is missing or empty, or Integer.parseInt
     * rejects it.
     */
    private int getIntSetting( String name )
    {
        if( null != settingsCache )
        {
            String asString = settingsCache.get( name );

            if( !TextUtils.isEmpty( asString ) )
            {
                try
                {
                    return Integer.parseInt( asString );
                }
                catch( NumberFormatException e )
                {
                    e.printStackTrace();
                }
            }
        }

        return -1;
    }

    public final boolean isSettingEnabled( String name )
    {
        if( null != settingsCache )
        {
            // Only the exact string "1" counts as enabled. Before the first refresh, every name
            // reads as disabled.
            return "1".equals( settingsCache.get( name ) );
        }

        return false;
    }

    /**
     * Writes "1" or "0" to the provider by name but leaves the cache alone. isSettingEnabled
     * returns the old value until refreshSettings runs. A failed write is logged and swallowed.
     */
    public final void setSettingEnabled( String name, boolean enabled )
    {
        String strValue = enabled ? "1" : "0";
        try
        {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put( "name",
                    name );
            cv.put( "value",
                    strValue );
            Settings$SettingsTable.updateSettingByName( cr, name, cv );
        }
        catch( Exception e )
        {
            log.debug( logTag,
                       "Could not save setting %s => %s",
                       name,
                       strValue );
            e.printStackTrace();
        }
    }

    public final boolean isAnySyncEnabled()
    {
        // Pseudo-uninstall overrides every setting; isAnyMediaSyncEnabled below makes no such
        // check.
        if( apiConfigManager.isPseudoUninstalled() )
        {
            return false;
        }
        for( String key : allSyncTypes )
        {
            if( isSettingEnabled( key ) )
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isAnyMediaSyncEnabled()
    {
        for( String key : mediaSyncTypes )
        {
            if( isSettingEnabled( key ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * With resetAllSyncStatus false, only types currently "1" in the cache are written. With true,
     * every type is written as "0".
     */
    public final void disableAllSyncs( boolean resetAllSyncStatus )
    {
        for( String key : allSyncTypes )
        {
            if( resetAllSyncStatus || isSettingEnabled( key ) )
            {
                setSettingEnabled( key, false );
            }
        }

    }

    /**
     * Writes "0" for every entry in backupSyncTypes, whether enabled or not. The contacts types
     * are not touched.
     */
    public final void disableMediaSyncs( boolean resetBackupSyncStatus )
    {
        for( final String key : backupSyncTypes )
        {
            setSettingEnabled( key, false );
        }
    }

}
