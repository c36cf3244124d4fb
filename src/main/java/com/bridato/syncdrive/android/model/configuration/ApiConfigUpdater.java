/*
 * Downloads and applies the remote configuration in two layers: a global "default" config that
 * lists carriers, and a per-OpCo config whose handset file becomes the client configuration.
 * downloadGlobalConfig2 compares the server version of the global config with the stored one, then
 * either downloads and stores the carrier list or returns the carrier already held. refreshConfig2
 * first makes sure a carrier file exists, then downloads the OpCo config, applies it when it is
 * newer or forced, records the version and reloads. refreshConfigIfNeeded runs that refresh only
 * when the requested OpCo differs from the selected carrier. The change-notified flag in
 * SncConfiguration and reloadInProgress together decide whether reloadConfig actually loads.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SncConfig;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiConfigUpdater {

    private final ApiConfigManager apiConfigManager;

    private final Log log;

    private final Converter converter;

    private final SncConfiguration sncConfiguration;

    private final DataStorage dataStorage;

    private final FileFactory fileFactory;

    private final PreferenceManager preferenceManager;

    private final BatteryState batteryState;

    private final DebugProperties debugProperties;

    /**
     * Set only while reloadConfig is inside loadConfig, so a call that arrives meanwhile returns
     * false instead of loading a second time.
     */
    private boolean reloadInProgress = false;

    /**
     * Becomes true once refreshConfig2 accepts an OpCo and is never reset here, even if the
     * download that follows fails.
     */
    private boolean configRefreshed = false;

    @Inject
    public ApiConfigUpdater(final ApiConfigManager configManager, final Log aLogUtils,
            final SncConfiguration aSncConfiguration, final DataStorage aDataStorage,
            final Converter aConverter, final FileFactory aFileFactory, final BatteryState batteryState,
            final PreferenceManager preferenceManager, final DebugProperties debugProperties) {
        apiConfigManager = configManager;
        log = aLogUtils;
        sncConfiguration = aSncConfiguration;
        dataStorage = aDataStorage;
        converter = aConverter;
        fileFactory = aFileFactory;
        this.batteryState = batteryState;
        this.preferenceManager = preferenceManager;
        this.debugProperties = debugProperties;
    }

    /**
     * Loads only when the change-notified flag is false and no reload is running, and returns
     * false otherwise, so callers clear the flag first, as reloadApiConfig and
     * refreshConfigIfNeeded do.
     */
    private boolean reloadConfig() {
        boolean configLoaded = false;

        if (!sncConfiguration.isChangeNotified() && !reloadInProgress) {
            reloadInProgress = true;
            log.debug("ApiConfigUpdater", "> reloading Config");
            configLoaded = sncConfiguration.loadConfig();
            reloadInProgress = false;
        }

        return configLoaded;
    }

    public final boolean reloadApiConfig() {
        sncConfiguration.setChangeNotified(false);
        boolean configLoaded = reloadConfig();
        // Cleared again after loading, so the flag is false whatever loadConfig left in it and the
        // next reloadConfig call is not skipped.
        sncConfiguration.setChangeNotified(false);
        return configLoaded;
    }

    /**
     * With poll true the carrier list is downloaded only when the server version is higher; with
     * poll false it is always downloaded. Throws ModelException when the SNC config stays null
     * after one retry or when no carriers come back.
     */
    public synchronized final CarrierDetails downloadGlobalConfig2(boolean poll) throws ModelException {
        log.debug("ApiConfigUpdater", "downloadGlobalConfig(checkVersion=%b)", poll);
        SncConfig sncConfig = sncConfiguration.downloadSncConfig("default");

        // A single retry of the same request before the null check below turns the failure into an
        // exception.
        if(sncConfig == null) {
            log.debug("ApiConfigUpdater", "[downloadGlobalConfig] try one more time after reset of UA");
            sncConfig = sncConfiguration.downloadSncConfig("default");

        }

        if (sncConfig == null) {
            log.debug("ApiConfigUpdater", "downloadGlobalConfig(checkVersion=%b): SNC config is null", poll);
            throw new ModelException("err_illegalargument",
                    "[downloadGlobalConfig] SNC config is null");
        }
        final int currentVersion = preferenceManager.getGlobalConfigVersion();
        final int newVersion = converter.toInt(sncConfig.getVersion());
        CarrierDetails result;
        // Example: stored 3, server 5 leads to a download; stored 5, server 5 with poll true
        // reuses the held carriers; poll false downloads in both cases.
        boolean shouldDownload = (newVersion > currentVersion || !poll);
        if (shouldDownload) {
            log.debug("ApiConfigUpdater",
                    "downloadGlobalConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : download attempt", poll,
                    currentVersion, newVersion);
            final Config carrierConfig = sncConfiguration.downloadCarrierConfig(sncConfig.getCarriers(),
                    dataStorage.getCarrierConfigPath());
            // On this failure the stored global version is left unchanged, so the next poll sees
            // the higher version and tries again.
            if (carrierConfig == null || carrierConfig.getCarrierList() == null
                    || carrierConfig.getCarrierList().size() <= 0) {
                log.debug("ApiConfigUpdater",
                        "downloadGlobalConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : download failed",
                        poll, currentVersion, newVersion);
                throw new ModelException("err_illegalargument",
                        "[downloadGlobalConfig] No carrier found in response");
            }
            sncConfiguration.setCarrierDetails(carrierConfig.getCarrierList());
            sncConfiguration.load(true);
            // An index of -1 means no carrier is selected, so the first downloaded carrier is
            // returned; otherwise the selected carrier comes from ApiConfigManager.
            if (sncConfiguration.getCarrierIndex() == -1) {
                result = carrierConfig.getCarrierList().get(0);
            } else {
                result = apiConfigManager.getSelectedCarrierDetails();
            }
            // The version is stored only after the carrier details were saved and reloaded, so an
            // exception above leaves the old version in place.
            preferenceManager.setGlobalConfigVersion(newVersion);
            log.debug("ApiConfigUpdater",
                    "downloadGlobalConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : downloaded successfully",
                    poll, currentVersion, newVersion);
        } else {
            // No newer version: reload the stored carrier data and pick a carrier from it; the
            // result is null when no carrier list is held.
            sncConfiguration.load(true);
            result = getGlobalOrDefaultConfig();
            boolean hasItems = result != null;
            log.debug("ApiConfigUpdater",
                    "downloadGlobalConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : returning existing config: result non-null: %b",
                    poll, currentVersion, newVersion, hasItems);
        }
        return result;
    }

    /**
     * Returns the carrier at the selected index, or the first carrier when that lookup throws.
     * Example: 3 carriers with index 5 or -1 give carrier 0. Returns null for a null or empty
     * list.
     */
    private CarrierDetails getGlobalOrDefaultConfig() {
        CarrierDetails result = null;
        List<CarrierDetails> carrierList = sncConfiguration.getCarrierDetails();
        boolean carrierListEmpty = carrierList != null;
        int carrierListSize = carrierList != null ? carrierList.size() : 0;
        log.debug("ApiConfigUpdater",
                "getGlobalOrDefaultConfig: carrierList is not null=%b, " +
                        " carrierList.size=%d, carrierIndex=%d", carrierListEmpty, carrierListSize,
                sncConfiguration.getCarrierIndex());
        if (carrierList != null && carrierList.size() > 0) {
            try {
                result = carrierList.get(sncConfiguration.getCarrierIndex());
            } catch (Exception e) {
                e.printStackTrace();
                log.debug("ApiConfigUpdater",
                        "getGlobalOrDefaultConfig: Returning first item. carrierList is not null=%b, " +
                                " carrierList.size=%d, carrierIndex=%d", carrierListEmpty, carrierListSize,
                        sncConfiguration.getCarrierIndex());
                result = carrierList.get(0);
            }
        }
        return result;
    }

    /**
     * Forces a full download by passing poll false, so the version check cannot skip it.
     */
    public synchronized final CarrierDetails fetchGlobalConfig() throws ModelException {
        return downloadGlobalConfig2(false);
    }

    /**
     * Normal refresh: the OpCo config is applied only when its version is newer than the stored
     * one.
     */
    public final synchronized void refreshConfigForOpco(String opco) throws ModelException {
        refreshConfig2(opco, false);
    }

    /**
     * detailsOnly true applies the downloaded config even when its version is not newer. An empty
     * OpCo or "default" is rejected before any state changes. A ModelException from the OpCo
     * download is rethrown, and then the last-refresh update and reload at the end are skipped.
     */
    public synchronized final void refreshConfig2(String opco, boolean detailsOnly)
            throws ModelException {
        log.debug("ApiConfigUpdater", "> refreshConfig()");
        if (TextUtils.isEmpty(opco) || "default".equals(opco)) {
            throw new ModelException("err_illegalargument",
                    String.format("Invalid OpCo (%s) - Can not download local config", opco));
        }

        configRefreshed = true;

        // Check if the configuration file exists; if not force config update
        try {
            final File configFile = fileFactory.create(dataStorage.getClientConfigPath());
            // A stored version of 0 makes any positive server version count as newer, so a missing
            // client config file is downloaded again below.
            if (!configFile.exists()) {
                preferenceManager.setConfigVersion(0);
            }

            if (!sncConfiguration.hasCarrierFile()) {
                fetchGlobalConfig();
            }
        } catch (ModelException e1) {
            log.debug("ApiConfigUpdater", "[refreshConfig] %s", e1.getMessage());
        }

        Config clientConfig = null;

        try {
            // A value for "force.config.update.with.version" in the debug properties replaces the
            // stored version for the comparison below; without that file the stored version is
            // used.
            int currentVersion = debugProperties.getInt("force.config.update.with.version",
                    preferenceManager.getConfigVersion());

            SncConfig config = sncConfiguration.downloadSncConfig(opco);

            log.debug("ApiConfigUpdater", "[refreshConfig] WTF") ;
            if(config == null) {
                log.debug("ApiConfigUpdater", "[refreshConfig] try one more time after reset of UA") ;
                config = sncConfiguration.downloadSncConfig(opco);
            }

            // When both attempts return null nothing is applied and no exception is raised, yet
            // the last-refresh time is still updated and the config reloaded.
            if (config != null) {
            	int newVersion = converter.toInt(config.getVersion());
            	
            	log.debug("ApiConfigUpdater", "[refreshConfig] retrieved sncconfig latest version: %d, current version: %d", newVersion, currentVersion);
            	
            	// Example: detailsOnly false with current 7 and new 7 gives no change; new 8
            	// applies the update.
            	boolean updateConfigs = (detailsOnly || newVersion > currentVersion);
            	
            	if (updateConfigs) {
                    log.debug("ApiConfigUpdater", "[refreshConfig] updating files dconf=%b", updateConfigs) ;

                    // Stored before the handset check, because that check reads the config back
                    // through getSncConfig.
                    sncConfiguration.setSncConfig(config);

                    // Without a handset config the constants are initialised with default values
                    if (!TextUtils.isEmpty(sncConfiguration.getSncConfig().getHandsetConfig())) {
                        clientConfig = sncConfiguration.downloadClientConfig(config.getHandsetConfig(),
                                dataStorage.getClientConfigPath());
                        if (clientConfig != null) {
                            // Re-init configuration object.
                            sncConfiguration.applyConfig(clientConfig, ConfigChangedType.CARRIER_AND_CLIENT);
                        }   
                    } else {
                        apiConfigManager.initConstants();
                    }

                    // Runs for every applied update, whether or not the client config download
                    // succeeded.
                    batteryState.forget();
                    batteryState.listen();

                    // The new version is stored only when no client config is needed or its
                    // download succeeded, so a failed download is retried on the next refresh.
                    if (clientConfig != null
                            || TextUtils.isEmpty(sncConfiguration.getSncConfig().getHandsetConfig())) {
                        preferenceManager.setConfigVersion(newVersion);
                    }
            	} else {
            		log.debug("ApiConfigUpdater", "[refreshConfig] no change") ;
            	}
            }
        } catch (ModelException e1) {
            log.debug("ApiConfigUpdater", "[refreshConfig] %s", e1.getMessage());
            // Rethrown after logging so the caller sees the failure.
            throw e1;
        }
        
        // Update flag indiciating the last refresh check.
        preferenceManager.updateLastRefreshCheck();
        
        // Reload the API config
        sncConfiguration.loadConfig();

        log.debug("ApiConfigUpdater", "< refreshConfig() mConfigInitalized= %b",
                sncConfiguration.isChangeNotified());		
     
    }

	/**
	 * opco must not be null, since equals is called on it. The refresh uses detailsOnly true, so
	 * switching carrier applies the new OpCo config even without a version bump. Unlike
	 * refreshConfig2, this method is not synchronized.
	 */
	public final boolean refreshConfigIfNeeded(String opco) throws ModelException {
		boolean opcoRefreshed = false;
        this.log.debug("ApiConfigUpdater", "refreshConfigIfNeeded: opco=%s, lastOpco=%s", opco, sncConfiguration.getSelectedCarrier());
		if (!opco.equals(sncConfiguration.getSelectedCarrier())) {
			opcoRefreshed = true;
		}
		
		if (opcoRefreshed) {
			log.debug("ApiConfigUpdater", "refreshConfigIfNeeded: opco change detected; calling refreshConfig");
			refreshConfig2(opco, true);
			log.debug("ApiConfigUpdater", "refreshConfigIfNeeded: reloading api config after refreshConfig");
			sncConfiguration.setChangeNotified(false);
			reloadConfig();
			// Recorded only after the refresh returned; if it throws, the old carrier stays
			// selected and the next call tries the switch again.
			sncConfiguration.setSelectedCarrier(opco);
		} else {
			log.debug("ApiConfigUpdater", "refreshConfigIfNeeded: no opco change");
		}
		
		return opcoRefreshed;
        
	}
	
	public final boolean isConfigRefreshed() {
		return configRefreshed;
	}
}
