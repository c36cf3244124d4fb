/*
 * Singleton built by injection that answers configuration questions for the rest of the app.
 * SncConfiguration and the stored Config are fetched through their providers on every call, build
 * switches and sizes come from resources, and the system.properties asset is loaded once on first
 * use. The constructor registers the manager with SncConfiguration, whose onConfigChanged calls
 * record the change type, mark a client config as applied and pass the event on to this manager's
 * own listeners. Application state, foreground, running and login flags are volatile fields
 * written and read from different threads.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration$SncConfigurationChangeListener;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.Recipe;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

/**
 * Configuration hub of the app. Server addresses, page sizes and limits come from the client
 * config held by SncConfiguration, carrier switches from the selected carrier, build switches from
 * resources, and a few addresses from the system.properties asset (a debug property of the same
 * name wins). It also keeps the application state and tells its listeners about config changes.
 */
@Singleton
public class ApiConfigManager implements SncConfiguration$SncConfigurationChangeListener {

    private static final String TAG = "ApiConfigManager";

    private static final String SYSTEM_PROPERTIES = "system.properties";

    /**
     * Opco selected by resetAccount, the same value getSncLocale reports while no carrier is
     * chosen.
     */
    private static final String DEFAULT_OPCO = "default";

    /** Page size of list types that have no size of their own in the client config. */
    private static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * Preference key of the crash flag that the constructor reads and then clears.
     */
    private static final String CRASHED_KEY = "applicationCrashed";

    /**
     * Preference key under which storeImsiHash keeps the subscriber id hash.
     */
    private static final String IMSI_KEY = "lastIMSI";

    /** Appenrich API key, read from system.properties when the manager is built. */
    private static String appenrichApiKey;

    /**
     * Receives each change after ApiConfigManager has recorded it, on the thread that delivered
     * the change.
     */
    public interface ApiConfigManagerChangeListener {
        void onConfigChanged(ConfigChangedType configChangedType);
    }

    private final Context context;

    private final Log log;

    private final Provider<SncConfiguration> sncConfigurationProvider;

    private final Provider<DataStorage> dataStorageProvider;

    private final PreferencesEndPoint preferencesEndPoint;

    private final PreferenceManager preferenceManager;

    private final DebugProperties debugProperties;

    private final DeviceProperties deviceProperties;

    /**
     * Guarded by its own monitor; onConfigChanged iterates over a copy, so listeners may add or
     * remove themselves while being notified.
     */
    private final List<ApiConfigManagerChangeListener> changeListeners =
            new ArrayList<ApiConfigManagerChangeListener>();

    /**
     * Created on first use by getSystemProperty under the instance lock; it stays empty, not null,
     * when the asset cannot be read.
     */
    private Properties systemProperties;

    /**
     * Starts as STARTING; the constructor turns it to CRASHED when the previous run recorded a
     * crash.
     */
    private volatile ApplicationState applicationState = ApplicationState.STARTING;

    private volatile ConfigChangedType configChangedType;

    /**
     * Set by onConfigChanged for CLIENT or CARRIER_AND_CLIENT and cleared by resetConfiguration.
     */
    private volatile boolean clientConfigApplied;

    /**
     * Like the other state flags, written from activity callbacks and read from other threads,
     * hence volatile.
     */
    private volatile boolean appInForeground;

    private volatile boolean appRunning;

    private volatile boolean loggedOut;

    private volatile boolean uploadDeferred;

    /**
     * Weak, so holding the current screen does not keep a destroyed activity in memory.
     */
    private WeakReference<Activity> currentActivity;

    // values set at start from resources and the display
    private int albumArtSize;
    private String currentAddress;
    private String applicationIdentifier;
    private String appId;
    private int thumbnailKind;
    private String videoThumbnailKind;
    private int previewWidth;
    private int previewHeight;

    /**
     * Zero until setThumbnailCacheSize is called.
     */
    private int thumbnailCacheSize;

    /**
     * Order matters: the system properties are read first for the static API key, the crash flag
     * is consumed so that only the first start after a crash sees CRASHED, and SncConfiguration
     * gets its URL and this listener before initConstants resets its defaults. Each new instance
     * overwrites the static key.
     */
    @Inject
    public ApiConfigManager(Context context, Log log, Provider<SncConfiguration> sncConfigurationProvider,
            Provider<DataStorage> dataStorageProvider, PreferencesEndPoint preferencesEndPoint,
            PreferenceManager preferenceManager, DebugProperties debugProperties,
            DeviceProperties deviceProperties) {
        this.context = context;
        this.log = log;
        this.sncConfigurationProvider = sncConfigurationProvider;
        this.dataStorageProvider = dataStorageProvider;
        this.preferencesEndPoint = preferencesEndPoint;
        this.preferenceManager = preferenceManager;
        this.debugProperties = debugProperties;
        this.deviceProperties = deviceProperties;
        appenrichApiKey = getSystemProperty("appenrich_api_key");
        // A crash recorded by the uncaught exception handler is seen by the next start once.
        if (preferencesEndPoint.getBoolean(CRASHED_KEY)) {
            applicationState = ApplicationState.CRASHED;
            preferencesEndPoint.putBoolean(CRASHED_KEY, false);
        }
        SncConfiguration sncConfiguration = sncConfigurationProvider.get();
        // The URL is whatever getSystemProperty yields: the debug value when there is one, else
        // the asset's.
        sncConfiguration.setSncUrl(getSystemProperty("snc_config_url"));
        sncConfiguration.addChangeListener(this);
        initConstants();
    }

    /**
     * Asks the provider on each call instead of caching, so callers always work with the instance
     * the provider gives now.
     */
    private SncConfiguration snc() {
        return sncConfigurationProvider.get();
    }

    /**
     * Fetched from DataStorage on every call, so getters built on it see the latest stored client
     * config.
     */
    private Config config() {
        return dataStorageProvider.get().getConfig();
    }

    private Resources resources() {
        return context.getResources();
    }

    private boolean flag(int resId) {
        return resources().getBoolean(resId);
    }

    /**
     * Synchronized so two threads cannot load the asset at once; the debug property wins and the
     * asset's value is only its fallback.
     */
    private synchronized String getSystemProperty(String key) {
        if (systemProperties == null) {
            // Assigned before loading, so a failed load is logged once and not retried; later
            // calls see an empty set.
            systemProperties = new Properties();
            InputStream in = null;
            try {
                in = context.getAssets().open(SYSTEM_PROPERTIES);
                systemProperties.load(in);
            } catch (Exception e) {
                log.warning(TAG, "%s not readable: %s", SYSTEM_PROPERTIES, e.getMessage());
            } finally {
                // Runs whether the load worked or not; closeQuietly accepts the null left when
                // opening failed.
                IOUtils.closeQuietly(in);
            }
        }
        return debugProperties.getString(key, systemProperties.getProperty(key));
    }

    /**
     * Null stays null and "host/api/" stays as is, while "host/api" becomes "host/api/".
     */
    private static String withTrailingSlash(String url) {
        return (url == null || url.endsWith("/")) ? url : url + "/";
    }

    // ---- change listeners and config loading

    public final void addChangeListener(ApiConfigManagerChangeListener listener) {
        synchronized (changeListeners) {
            // Duplicates are ignored, so a listener added twice is still notified once.
            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }

    public final void removeChangeListener(ApiConfigManagerChangeListener listener) {
        synchronized (changeListeners) {
            // Removing a listener that was never added does nothing.
            changeListeners.remove(listener);
        }
    }

    /**
     * Called by SncConfiguration after a load, and by the application once the values taken from
     * resources and the display are set (NATIVE).
     */
    @Override
    public final void onConfigChanged(ConfigChangedType type) {
        log.debug(TAG, "onConfigChanged(%s)", type);
        configChangedType = type;
        // Only the two types that carry a client config mark it applied; other types leave
        // isConfigReady as it was.
        if (type == ConfigChangedType.CLIENT || type == ConfigChangedType.CARRIER_AND_CLIENT) {
            clientConfigApplied = true;
        }
        List<ApiConfigManagerChangeListener> listeners;
        synchronized (changeListeners) {
            // Listeners are called on a copy, outside the lock, so a listener that adds or removes
            // listeners causes no ConcurrentModificationException and does not block other
            // threads.
            listeners = new ArrayList<ApiConfigManagerChangeListener>(changeListeners);
        }
        for (ApiConfigManagerChangeListener listener : listeners) {
            listener.onConfigChanged(type);
        }
    }

    /**
     * Null until the first change arrives.
     */
    public final ConfigChangedType getConfigChangedType() {
        return configChangedType;
    }

    /** True once a client config has been applied. */
    public final boolean isConfigReady() {
        return clientConfigApplied;
    }

    public final boolean isSncEnabled() {
        return snc().isChangeNotified();
    }

    /** Puts the built-in defaults in place until a client config is applied. */
    public final void initConstants() {
        log.debug(TAG, "initConstants()");
        // Resets SncConfiguration's defaults only; clientConfigApplied is not touched, so
        // isConfigReady keeps its value.
        snc().resetDefaults();
    }

    public final boolean loadConfig() {
        // Returns SncConfiguration's own result; readiness is tracked separately through
        // onConfigChanged.
        return snc().loadConfig();
    }

    /**
     * Loads the stored config when none is applied yet; returns whether a client config is in
     * place afterwards.
     */
    public final boolean loadConfigIfNeeded() {
        // The load reports back through onConfigChanged, so the flag is read again afterwards
        // instead of using loadConfig's return value; if no callback has arrived by the time
        // loadConfig returns, the result is false.
        if (!isConfigReady()) {
            log.debug(TAG, "loadConfigIfNeeded: loading");
            snc().loadConfig();
        }
        return isConfigReady();
    }

    /** Drops the applied config so that the next load reads it again, as before a new login. */
    public final void resetConfiguration() {
        clientConfigApplied = false;
        // SncConfiguration's change-notified flag is cleared too, which is what isSncEnabled
        // reports.
        snc().setChangeNotified(false);
    }

    /** Forgets the account's location, carrier and config. */
    public final void resetAccount() {
        // The location and carrier go first, then the config flags, and initConstants restores the
        // defaults last.
        log.debug(TAG, "resetAccount()");
        setSncLocationUri(null);
        setSelectedOpco(DEFAULT_OPCO);
        resetConfiguration();
        initConstants();
    }

    // ---- application state

    public final ApplicationState getApplicationState() {
        return applicationState;
    }

    public final void setApplicationState(ApplicationState state) {
        // No transition is checked, so any state may follow any other, CRASHED included.
        log.debug(TAG, "setApplicationState(%s -> %s)", applicationState, state);
        applicationState = state;
    }

    /**
     * The check and the write are atomic only against other calls of this method, since
     * setApplicationState itself takes no lock.
     */
    public final synchronized void setAppStateIfNotCrashed(ApplicationState state) {
        if (applicationState != ApplicationState.CRASHED) {
            setApplicationState(state);
        }
    }

    public final boolean isAppExiting() {
        return applicationState == ApplicationState.EXITING;
    }

    /**
     * registerActivity also sets this to true.
     */
    public final void setAppRunning(boolean running) {
        appRunning = running;
    }

    /** The entry screen registers once it is set up; the app counts as running from then on. */
    public final void registerActivity(Activity activity) {
        appRunning = true;
        currentActivity = new WeakReference<Activity>(activity);
    }

    public final void onActivityResumed(Activity activity) {
        // Each resumed screen replaces the stored one, so the most recently resumed activity is
        // the current one.
        currentActivity = new WeakReference<Activity>(activity);
    }

    public final void setAppInForeground(boolean inForeground) {
        appInForeground = inForeground;
    }

    /** True while a screen of the app is in the foreground (set from the activities' resume and pause). */
    public final boolean isAppInForeground() {
        return appInForeground;
    }

    public final boolean isLoggedOut() {
        return loggedOut;
    }

    public final void setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }

    public final void setUploadDeferred(boolean deferred) {
        uploadDeferred = deferred;
    }

    // ---- values set at start from resources, the device and the display

    public final int getAlbumArtSize() {
        return albumArtSize;
    }

    /**
     * These start-up values are plain fields without checks; they read 0 or null until the
     * application sets them.
     */
    public final void setAlbumArtSize(int size) {
        albumArtSize = size;
    }

    public final String getCurrentAddress() {
        return currentAddress;
    }

    public final void setCurrentAddress(String address) {
        currentAddress = address;
    }

    public final String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    public final void setApplicationIdentifier(String name) {
        applicationIdentifier = name;
    }

    public final void setAppId(String value) {
        appId = value;
    }

    /** Application id sent as X-SNCR-APP-ID. */
    public final String getAppId() {
        return appId;
    }

    public final int getThumbnailKind() {
        return thumbnailKind;
    }

    public final void setThumbnailKind(int kind) {
        thumbnailKind = kind;
    }

    public final String getVideoThumbnailKind() {
        return videoThumbnailKind;
    }

    public final void setVideoThumbnailKind(String kind) {
        videoThumbnailKind = kind;
    }

    public final int getPreviewWidth() {
        return previewWidth;
    }

    public final void setPreviewWidth(int width) {
        previewWidth = width;
    }

    public final int getPreviewHeight() {
        return previewHeight;
    }

    public final void setPreviewHeight(int height) {
        previewHeight = height;
    }

    /** Thumbnail width asked from the server. */
    public final int getThumbnailWidth() {
        return deviceProperties.getThumbnailSize();
    }

    /** Thumbnail height asked from the server. */
    public final int getThumbnailHeight() {
        return deviceProperties.getThumbnailHeight();
    }

    public final float getThumbnailAspectRatio() {
        // Width over height, e.g. 200 by 150 gives about 1.33; a height of zero or less gives 1
        // instead of a division by zero.
        return getThumbnailHeight() > 0 ? (float) getThumbnailWidth() / getThumbnailHeight() : 1f;
    }

    public final int getThumbnailCacheSize() {
        return thumbnailCacheSize;
    }

    public final void setThumbnailCacheSize(int size) {
        thumbnailCacheSize = size;
    }

    public final int getThumbnailTileSize() {
        // Read from resources on each call, so the current configuration's dimension applies.
        return resources().getDimensionPixelSize(R.dimen.thumbnail_tile_size);
    }

    public final int getTileSpacing() {
        return resources().getDimensionPixelSize(R.dimen.thumbnail_tile_spacing);
    }

    public final float getScaleFactor() {
        return deviceProperties.getThumbnailCacheScale();
    }

    /** Factor from a thumbnail's size in dp to the size asked from the server. */
    public static double getThumbnailWidthScale() {
        return DeviceProperties.SCALE_FACTOR;
    }

    /**
     * Static and filled by the constructor, so it is null until the manager has been built.
     */
    public static String getAppenrichApiKey() {
        return appenrichApiKey;
    }

    public final int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public final AndroidVersion getAndroidVersion() {
        // ECLAIR is API 5, so SDK 5 and later count as AFTER_2_0_VERSION.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ? AndroidVersion.AFTER_2_0_VERSION
                : AndroidVersion.BEFORE_2_0_VERSION;
    }

    /**
     * Uses the given context, not the manager's own, so the caller's context decides the string.
     */
    public final String getConfigString(Context context, int resId) {
        return context.getString(resId);
    }

    public final String getImsi() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Without a telephony service the result is null; a missing permission makes
            // getSubscriberId throw SecurityException, which is logged and also gives null.
            return telephonyManager != null ? telephonyManager.getSubscriberId() : null;
        } catch (SecurityException e) {
            log.warning(TAG, "getImsi: %s", e.getMessage());
            return null;
        }
    }

    /** Stores the hash of the current SIM's subscriber id, the baseline for the SIM change wipe. */
    public final void storeImsiHash() {
        String imsi = getImsi();
        // Without a subscriber id nothing is written, so an earlier stored hash stays the
        // baseline.
        if (!TextUtils.isEmpty(imsi)) {
            preferencesEndPoint.putString(IMSI_KEY, md5Hex(imsi));
        }
    }

    /**
     * Each of the 16 MD5 bytes becomes two lowercase hex digits, giving a 32-character string; the
     * 0xff mask prints byte -128 as 80 rather than ffffff80. Null comes back if MD5 or UTF-8 is
     * unavailable, and a null value throws NullPointerException.
     */
    public static String md5Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    // ---- carriers

    public final List<CarrierDetails> getCarriers() {
        // The list may be null; the lookups below check for that.
        return snc().getCarrierDetails();
    }

    /** The carrier with the given opco, or null. */
    public final CarrierDetails getCarrierDetails(String opco) {
        List<CarrierDetails> carriers = getCarriers();
        if (carriers != null && opco != null) {
            for (CarrierDetails carrier : carriers) {
                // Opcos are compared ignoring case and the first match wins; a null list or null
                // opco gives null.
                if (opco.equalsIgnoreCase(carrier.getOpcoCode())) {
                    return carrier;
                }
            }
        }
        return null;
    }

    /** The selected carrier, or null while none is selected. */
    public final CarrierDetails getSelectedCarrierDetails() {
        SncConfiguration sncConfiguration = snc();
        List<CarrierDetails> carriers = sncConfiguration.getCarrierDetails();
        int index = sncConfiguration.getCarrierIndex();
        // An index outside the list, such as -1 while no carrier is selected, gives null instead
        // of throwing.
        return carriers != null && index >= 0 && index < carriers.size() ? carriers.get(index) : null;
    }

    /** Opco of the selected carrier, "default" when none is chosen. */
    public final String getSncLocale() {
        return snc().getSelectedCarrier();
    }

    /**
     * Changes the current selection only; setPreferredOpco is what keeps a choice for the next
     * start.
     */
    public final void setSelectedOpco(String opco) {
        SncConfiguration sncConfiguration = snc();
        sncConfiguration.setSelectedCarrier(opco);
        sncConfiguration.selectCarrier(opco);
    }

    /** Remembers the opco to select at the next start. */
    public final void setPreferredOpco(String opco) {
        // Only saved through PreferenceManager; the current selection is left as it is.
        preferenceManager.saveSelectedCarrier(opco);
    }

    /** With a single carrier in the global config, that carrier is selected. */
    public final void selectSingleCarrier() {
        List<CarrierDetails> carriers = getCarriers();
        // With zero or several carriers the selection is left unchanged and only a debug line is
        // logged.
        if (carriers != null && carriers.size() == 1) {
            setSelectedOpco(carriers.get(0).getOpcoCode());
        } else {
            log.debug(TAG, "selectSingleCarrier: %d carriers, nothing selected",
                    carriers == null ? 0 : carriers.size());
        }
    }

    /** ATP service name of the selected carrier. */
    public final String getActiveCarrierName() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier != null ? carrier.getService() : null;
    }

    /**
     * Feature switches count as enabled while no carrier is selected; only a selected carrier can
     * turn them off.
     */
    public final boolean isPhotosEnabled() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier == null || carrier.isPhotos();
    }

    public final boolean isVideosEnabled() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier == null || carrier.isVideos();
    }

    public final boolean isMusicEnabled() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier == null || carrier.isMusic();
    }

    public final boolean isDocumentsEnabled() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier == null || carrier.isDocuments();
    }

    public final boolean isContactsEnabled() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier == null || carrier.isContacts();
    }

    public final boolean isMessagesEnabled() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier == null || carrier.isMessages();
    }

    public final boolean isCallsEnabled() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier == null || carrier.isCalls();
    }

    /**
     * Unlike the switches, the links are null while no carrier is selected.
     */
    public final String getHelpUrl() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier != null ? carrier.getHelpUrl() : null;
    }

    public final String getTermsAndConditionsUrl() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier != null ? carrier.getTandcUrl() : null;
    }

    public final String getPrivacyPolicyUrl() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        return carrier != null ? carrier.getPrivpolUrl() : null;
    }

    /** Grant type of the credentials login: the selected carrier's, else the client config's. */
    public final String getUserCredentialsAuthMethod() {
        CarrierDetails carrier = getSelectedCarrierDetails();
        // An empty grant type counts as none, so the client config's grant type is used.
        if (carrier != null && !TextUtils.isEmpty(carrier.getGrantType())) {
            return carrier.getGrantType();
        }
        return config().getGrantType();
    }

    // ---- servers

    /** DV server, with a trailing slash. */
    public final String getDvServerUrl() {
        return snc().getHandsetDir();
    }

    /** DV ext (playlists) server, with a trailing slash. */
    public final String getDvExtServerUrl() {
        return snc().getSncDir();
    }

    /** MM server, with a trailing slash. */
    public final String getMmServerUrl() {
        return snc().getCacheDir();
    }

    /** OSG server, with a trailing slash. */
    public final String getOsgServerUrl() {
        return snc().getTempDir();
    }

    /** Media server (thumbnails, alternates), with a trailing slash. */
    public final String getMediaServerUrl() {
        return snc().getDownloadDir();
    }

    /** Contact snapshot (CS) server: the client config's absCsUrl, as configured. */
    public final String getCsServerUrl() {
        return config().getCsUrl();
    }

    /** Crash reports server: the client config's acraServerUrl, else the acra_server_url setting. */
    public final String getAcraServerUrl() {
        String url = config().getAcraServerUrl();
        // An empty client value falls back to the setting just as a missing one does.
        return TextUtils.isEmpty(url) ? getSystemProperty("acra_server_url") : url;
    }

    /** TV server: the client config's absTvUrl, as configured. */
    public final String getTvServerUrl() {
        return config().getTvUrl();
    }

    /** NM server, with a trailing slash. */
    public final String getNmServerUrl() {
        return snc().getSncConfigPath();
    }

    /**
     * ATP server with a trailing slash: the selected carrier's from the global config, or the
     * client config's one.
     */
    public final String getAtpServerUrl(boolean global) {
        // With global false, or a carrier without an ATP URL, the client config's server is used;
        // only the carrier's URL gets its slash added here.
        if (global) {
            CarrierDetails carrier = getSelectedCarrierDetails();
            if (carrier != null && !TextUtils.isEmpty(carrier.getAtpUrl())) {
                return withTrailingSlash(carrier.getAtpUrl());
            }
        }
        return snc().getCarrierDir();
    }

    public final String getUpgradeUrl() {
        return snc().getSncServerHost();
    }

    /** The SNC location uri that sign-in returns. */
    public final String getSncLocationUri() {
        return snc().getLocationUri();
    }

    public final void setSncLocationUri(String locationUri) {
        snc().setLocationUri(locationUri);
    }

    /** Default local SNC location, used when useDefaultSncLocation is set. */
    public final String getDefaultSncLocationUri() {
        return getSystemProperty("snc_location_uri");
    }

    public final String getAboutUrl() {
        return getSystemProperty("about_url");
    }

    public final String getAboutExtraUrl() {
        return getSystemProperty("about_extra_url");
    }

    public final String getTermsOfServiceUrl() {
        return getSystemProperty("terms_of_service_url");
    }

    /** Billing server that tariff orders go to. */
    public final String getTariffsUrl() {
        return getSystemProperty("tariffs_url");
    }

    // ---- values of the client config

    /** Name of the video transcode recipe, used in alternate links. */
    public final String getVideoTranscodeRecipe() {
        return snc().getUserAgent();
    }

    /** Name of the audio transcode recipe, used in alternate links. */
    public final String getAudioTranscodeRecipe() {
        return snc().getDeviceId();
    }

    /** Largest email size, in KB (maxEmailSizeKb); the OSG client takes it as its buffer size. */
    public final int getMaxEmailSizeKb() {
        return config().getMaxEmailSizeKb();
    }

    public final boolean useHttpForPlayback() {
        return snc().isHttpsEnabled();
    }

    /** Width of the video transcode recipe. */
    public final int getMovieWidth() {
        try {
            // A missing or non-numeric value gives 0 instead of an exception.
            return Integer.parseInt(snc().getThumbnailSize());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final Recipe getRecipe() {
        // The recipe is picked for the device's thumbnail width and height, read fresh from
        // DeviceProperties.
        return snc().getRecipe(getThumbnailWidth(), getThumbnailHeight());
    }

    public final String getDocumentExtensions() {
        return config().getDocumentExtensions();
    }

    public final String getSncKeyA() {
        // Same value as getDocumentExtensions.
        return getDocumentExtensions();
    }

    /** Song extensions. */
    public final String getSongExtensions() {
        return config().getAudioExtensions();
    }

    public final String getVideoMimeType() {
        return config().getVideoMimeType();
    }

    public final String getAudioMimeType() {
        return config().getAudioMimeType();
    }

    public final int getDefaultPageSize() {
        // Fixed at 50, not taken from the client config.
        return DEFAULT_PAGE_SIZE;
    }

    public final int getVideoPageSize() {
        // This and the page sizes below are read from SncConfiguration on each call, so a newly
        // applied client config changes them for the next request.
        return snc().getThreadCount();
    }

    public final int getPicturePageSize() {
        return snc().getBufferSize();
    }

    public final int getSongPageSize() {
        return snc().getTimeoutMs();
    }

    public final int getDocumentPageSize() {
        return snc().getChunkSize();
    }

    public final int getRecentPageSize() {
        return snc().getRetryCount();
    }

    public final int getAllPageSize() {
        return snc().getPollIntervalMs();
    }

    public final int getMessagePageSize() {
        return snc().getMaxConnections();
    }

    public final int getCallDeletePageSize() {
        return snc().getMaxThreads();
    }

    public final int getSmsDeletePageSize() {
        return snc().getMaxRequests();
    }

    public final int getMmsDeletePageSize() {
        return snc().getMaxBatchSize();
    }

    public final int getCallImportPageSize() {
        return snc().getMaxPending();
    }

    public final int getSmsImportPageSize() {
        return snc().getMinPollInterval();
    }

    public final int getMmsImportPageSize() {
        return snc().getUploadBatchCount();
    }

    /** Age limit of backed up SMS, in days. */
    public final int getSmsMaxAgeDays() {
        return snc().getThumbnailQuality();
    }

    /** Age limit of backed up MMS, in days. */
    public final int getMmsMaxAgeDays() {
        return snc().getPreviewQuality();
    }

    public final int getBatchSize() {
        return resources().getInteger(R.integer.message_store_batch_size);
    }

    public final int getMessageStoreBatchSize() {
        // Same resource value as getBatchSize.
        return getBatchSize();
    }

    public final int getMessageStateBatchSize() {
        return resources().getInteger(R.integer.message_state_batch_size);
    }

    /** Upload size limit, in KB. */
    public final int getMaxUploadSizeKb() {
        return snc().getMaxDownloadBytes();
    }

    /** Largest file kept in the file cache, in KB. */
    public final int getMaxDownloadSizeKb() {
        return snc().getMaxUploadBytes();
    }

    /** Largest file that can be transcoded, in KB. */
    public final int getMaxTranscodeSizeKb() {
        return snc().getMaxBatchBytes();
    }

    /** Size over which an upload on mobile data asks first, in KB. */
    public final long getConfirmAfterMobileUploadSizeKb() {
        return snc().getMaxCacheBytes();
    }

    public final long getSizeLimitKb() {
        // Same value as getConfirmAfterMobileUploadSizeKb.
        return snc().getMaxCacheBytes();
    }

    /** Lowest battery level, as a fraction, at which backups run. */
    public final float getMinBatteryLevel() {
        return snc().getScaleFactor();
    }

    /** Date that the server gives to items of unknown date. */
    public final long getUnknownDate() {
        return snc().getLastSyncTime();
    }

    /** Socket timeout of the file create request, in seconds. */
    public final int getFileCreateTimeoutSeconds() {
        return snc().getRetryDelayMs();
    }

    /** Folders tried before an upload is given up. */
    public final int getMaxFolderAttempts() {
        return snc().getBatchLimit();
    }

    /** Hours before the contacts notification is shown. */
    public final int getContactsNotificationHours() {
        return snc().getSpareCount();
    }

    /** Failed uploads after which a backup is cancelled. */
    public final int getMaxUploadErrors() {
        return snc().getPriority();
    }

    /** Polls of a file create job. */
    public final int getFileCreatePollCount() {
        return snc().getWeight();
    }

    /** Pause after "remind me later", in milliseconds. */
    public final long getRemindMeLaterInterval() {
        // Hours to milliseconds: 2 hours give 2 × 60 × 60 × 1000 = 7,200,000 ms; the long literals
        // keep the product from overflowing int, which would happen past about 596 hours.
        return snc().getCacheHours() * 60L * 60L * 1000L;
    }

    public final int getMaxAttempts() {
        return snc().getNotifyIntervalMs();
    }

    public final int getRetryAfter() {
        return snc().getSyncWindowSize();
    }

    public final int getMessageMaxAttempts() {
        // getMessageMaxAttempts equals getMaxAttempts; likewise getMessageRetryDelay and
        // getRequestTimeoutMs both return getRetryAfter.
        return getMaxAttempts();
    }

    public final int getMessageRetryDelay() {
        return getRetryAfter();
    }

    /** Pause between two polls of a file create job, in milliseconds. */
    public final int getRequestTimeoutMs() {
        return getRetryAfter();
    }

    /** Seconds after a trigger before the scheduled backup starts. */
    public final int getTimerStartIn() {
        return snc().getMaxSearchResults();
    }

    public final int getTimerWindowStart() {
        return snc().getMaxPreviewCount();
    }

    public final int getTimerWindowEnd() {
        return snc().getMaxSessionCount();
    }

    /** Estimated restore speed of media, in bytes per second. */
    public final long getMediaRestoreSpeed() {
        return snc().getIdleTimeoutMs();
    }

    /** Estimated restore speed of messages, in bytes per second. */
    public final long getMessagesRestoreSpeed() {
        return snc().getBackoffMs();
    }

    public final long getCallLogSize() {
        return snc().getWakeLockMs();
    }

    public final long getSmsSize() {
        return snc().getSnoozeMs();
    }

    public final long getMmsSize() {
        return snc().getQuotaBytes();
    }

    /** Storage of the basic plan. */
    public final long getBasicPlanSize() {
        return snc().getSyncIntervalMs();
    }

    /** Usage percentage from which the upgrade alert shows. */
    public final int getBasicPlanThreshold() {
        // With thresholds of 80 and 95, the upgrade alert appears at 80 percent usage and can no
        // longer be dismissed from 95 percent.
        return snc().getPageSize();
    }

    /** Usage percentage from which the upgrade alert can no longer be dismissed. */
    public final int getNonDismissableThreshold() {
        return snc().getQueryLimit();
    }

    public final String getDefaultRepoName() {
        return snc().getAppName();
    }

    /** Repository that uploads go to: the camera one on camera models, the tablet one on tablets. */
    public final String getUploadRepositoryName() {
        SncConfiguration sncConfiguration = snc();
        String repository = null;
        // Camera models come before tablets; an empty or missing name in either case falls back to
        // the name getDefaultRepoName returns.
        if (isCameraApp()) {
            repository = sncConfiguration.getAppBrand();
        } else if (isTablet()) {
            repository = sncConfiguration.getAppPackage();
        }
        return TextUtils.isEmpty(repository) ? sncConfiguration.getAppName() : repository;
    }

    /** The device is one of the camera models of the client config. */
    public final boolean isCameraApp() {
        List<String> cameraModels = snc().getCarrierList();
        // Exact, case-sensitive match of Build.MODEL; a missing list means no camera model.
        return cameraModels != null && cameraModels.contains(Build.MODEL);
    }

    /** Start the initial sync in the background after sign-in. */
    public final boolean isBackgroundInitialSync() {
        return snc().isWifiOnly();
    }

    /** The operator has switched the service off: nothing syncs. */
    public final boolean isPseudoUninstalled() {
        return snc().isRoamingAllowed();
    }

    /** TV sign-in is offered. */
    public final boolean isTvSignInEnabled() {
        return snc().isBackgroundSync();
    }

    // ---- include and exclude rules of the local media scan

    public final String getPictureExcludeRuleDefs() {
        // The include and exclude rule definitions are passed on as the client config's raw
        // strings, unparsed.
        return snc().getCarrierId();
    }

    public final String getVideoExcludeRuleDefs() {
        return snc().getCarrierCountry();
    }

    public final String getMusicExcludeRuleDefs() {
        return snc().getCarrierKey();
    }

    public final String getDocumentExcludeRuleDefs() {
        return snc().getCarrierRegion();
    }

    public final String getPictureIncludeRuleDefs() {
        return snc().getCarrierOperator();
    }

    public final String getVideoIncludeRuleDefs() {
        return snc().getCarrierSim();
    }

    public final String getMusicIncludeRuleDefs() {
        return snc().getCarrierBrand();
    }

    public final String getDocumentIncludeRuleDefs() {
        return snc().getCarrierModel();
    }

    // ---- switches of the build (resources)

    public final boolean isTablet() {
        // Build switches are read from boolean resources on each call, so resource qualifiers such
        // as screen size can give different values on different devices.
        return flag(R.bool.is_tablet);
    }

    public final boolean isTabletLayout() {
        return flag(R.bool.large_screen);
    }

    public final boolean isTabletFlowEnabled() {
        return flag(R.bool.tablet_flow_enabled);
    }

    public final boolean isCarrierBuild() {
        return flag(R.bool.carrier_build);
    }

    public final boolean isNabFeatureEnabled() {
        return flag(R.bool.nab_feature_flag);
    }

    /** Browse data from the local vault cache that is kept in sync, rather than the server. */
    public final boolean isVaultCacheEnabled() {
        return flag(R.bool.vault_cache_enabled);
    }

    public final boolean isSyncEnabled() {
        // Same value as isVaultCacheEnabled.
        return isVaultCacheEnabled();
    }

    public final boolean isVaultSyncEnabled() {
        // Needs both the build switch and the user's preference.
        return isVaultCacheEnabled() && preferenceManager.isVaultSyncEnabled();
    }

    /** Ask the server to leave alternate links out of listings. */
    public final boolean isAlternatesExcluded() {
        return flag(R.bool.exclude_alternates);
    }

    /** Item actions are allowed on folders, collections and playlists. */
    public final boolean isCollectionActionsEnabled() {
        return flag(R.bool.collection_actions_enabled);
    }

    /** Sign-in falls back to the default local SNC location. */
    public final boolean useDefaultSncLocation() {
        return flag(R.bool.use_default_snc_location);
    }

    public final boolean isFeatureFlagM() {
        // Same value as isGoogleContactsSyncEnabled.
        return isGoogleContactsSyncEnabled();
    }

    /** Instant photo upload. */
    public final boolean isInstantPhotoUploadEnabled() {
        return flag(R.bool.isInstantPhotoUploadEnabled);
    }

    /** Sharing. */
    public final boolean isShareMenuEnabled() {
        return flag(R.bool.share_menu_enabled);
    }

    /** Sharing by link. */
    public final boolean isShareLinkEnabled() {
        return flag(R.bool.share_link_enabled);
    }

    public final boolean isShareRestricted() {
        return flag(R.bool.share_restricted);
    }

    public final boolean isGoogleContactsSyncEnabled() {
        return flag(R.bool.google_contacts_sync_enabled);
    }

    public final boolean isGoogleAccountStepDisabled() {
        return flag(R.bool.google_account_step_disabled);
    }

    public final boolean isPostUpgradeNavigationDisabled() {
        return flag(R.bool.post_upgrade_navigation_disabled);
    }

    public final boolean isUsernameLoginEnabled() {
        return flag(R.bool.username_login_enabled);
    }

    public final boolean isWifiLoginEnabled() {
        return flag(R.bool.wifi_login_enabled);
    }

    public final boolean isSensorOrientationEnabled() {
        return flag(R.bool.sensor_orientation_enabled);
    }

    public final boolean isVideoBackupWarningEnabled() {
        return flag(R.bool.video_backup_warning_enabled);
    }

    public final boolean isContactsBackupStatusEnabled() {
        return flag(R.bool.contacts_backup_status_enabled);
    }

    public final boolean useProvisionedMdn() {
        return flag(R.bool.use_provisioned_mdn);
    }

    public final boolean isMergeAccountEnabled() {
        return flag(R.bool.menu_merge_accounts_enabled);
    }

    public final boolean isMergeAlertEnabled() {
        return flag(R.bool.merge_alert_enabled);
    }

    public final boolean isAppConfigurationEnabled() {
        return flag(R.bool.app_configuration_enabled);
    }

    public final boolean isEmailSettingHidden() {
        return flag(R.bool.email_setting_hidden);
    }

    public final boolean isContactsShareEnabled() {
        return flag(R.bool.contacts_share_enabled);
    }

    public final boolean isFavoritesEnabled() {
        return flag(R.bool.contacts_favorites_enabled);
    }

    public final boolean isGroupsEnabled() {
        return flag(R.bool.contacts_groups_enabled);
    }

    public final boolean isGroupActionsEnabled() {
        return flag(R.bool.contacts_group_actions_enabled);
    }

    public final boolean isContentCheckEnabled() {
        return flag(R.bool.content_check_enabled);
    }

    public final boolean isNetworkWarningSuppressed() {
        return flag(R.bool.network_warning_suppressed);
    }

    public final boolean isOptionsMenuDisabled() {
        return flag(R.bool.options_menu_disabled);
    }

    public final boolean isReadOnlyMode() {
        return flag(R.bool.read_only_mode);
    }

    public final boolean isRepoNameOptionalForRoot() {
        return flag(R.bool.repo_name_optional_for_root);
    }

    public final boolean isLinkParsingDisabled() {
        return flag(R.bool.link_parsing_disabled);
    }

    public final boolean isShareOptionsDisabled() {
        return flag(R.bool.share_options_disabled);
    }

    public final boolean isShareOptionsSupported() {
        return flag(R.bool.share_options_supported);
    }

    public final boolean isFolderShareEnabled() {
        return flag(R.bool.folder_share_enabled);
    }

    public final boolean isMusicShareForced() {
        return flag(R.bool.music_share_forced);
    }

    public final boolean isCloudEnabled() {
        return flag(R.bool.cloud_enabled);
    }

    public final boolean isRestricted() {
        return flag(R.bool.restricted);
    }

    public final boolean isRepositoryEnabled() {
        return flag(R.bool.repository_enabled);
    }

    // ---- MIME types and file names

    /**
     * MIME type of a file: from its extension, else from the file's contents as the platform sees
     * them, else a generic binary type.
     */
    public final String getMimeTypeForFile(String extension, File file) {
        String mimeType = null;
        if (!TextUtils.isEmpty(extension)) {
            // The extension is lowercased first, so "JPG" is looked up as "jpg".
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (mimeType == null && file != null) {
            // The fallback guesses from the file name through URLConnection's built-in table; the
            // file's contents are not read.
            mimeType = java.net.URLConnection.guessContentTypeFromName(file.getName());
        }
        // Never null: an unknown type ends as application/octet-stream.
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    public final String getMimeTypeFromExtension(String extension, android.net.Uri uri) {
        String mimeType = null;
        if (uri != null) {
            // The content resolver's type wins; without a uri, or when the resolver knows no type,
            // the extension decides.
            mimeType = context.getContentResolver().getType(uri);
        }
        return mimeType != null ? mimeType : getMimeTypeForFile(extension, null);
    }

    /** Adds the default extension of the item type when the name has none ("MOVIE" gives .mp4). */
    public static String appendExtension(String name, String typeOfItem) {
        // A dot after the last slash means the name already has an extension: "a/b.jpg" stays,
        // while "a.b/c" gets one because its only dot is in a folder name. A null name or type
        // returns the name unchanged.
        if (name == null || typeOfItem == null || name.lastIndexOf('.') > name.lastIndexOf('/')) {
            return name;
        }
        // Matched with contains, so any type string holding MOVIE, e.g. "MOVIE_CLIP", counts;
        // MOVIE is checked before SONG and PICTURE, and other types get no extension.
        if (typeOfItem.contains("MOVIE")) {
            return name + ".mp4";
        } else if (typeOfItem.contains("SONG")) {
            return name + ".mp3";
        } else if (typeOfItem.contains("PICTURE")) {
            return name + ".jpg";
        }
        return name;
    }

    // ---- REST names of the DV service

    public final String getUserPath() {
        // Unlike the pieces below, no leading slash, matching server URLs that already end with
        // one.
        return "user/";
    }

    public final String getRepositoryPath() {
        return "/repository/";
    }

    public final String getFilePath() {
        return "/file";
    }

    public final String getFileUrlPrefix() {
        return "/file/";
    }

    public final String getContentParam() {
        return "content";
    }

    public final String getFolderPath() {
        return "/folder";
    }

    public final String getSearchPath() {
        return "/search";
    }

    public final String getDocumentPath() {
        // Same path as getSearchPath.
        return "/search";
    }

    public final String getSummaryPath() {
        return "/search/summary";
    }

    public final String getUsagePath() {
        return "/usage";
    }

    public final String getPlaylistRoot() {
        return "/playlist/";
    }

    public final String getPlaylistPath() {
        return "/playlists";
    }

    public final String getPlaylistItemPath() {
        // Same value as getPlaylistRoot.
        return "/playlist/";
    }

    public final String getAcceptHeader() {
        return "Accept";
    }

    public final String getContentTypeHeader() {
        return "Content-Type";
    }

    public final String getContentLengthHeader() {
        return "Content-Length";
    }

    public final String getTransferEncodingHeader() {
        return "Transfer-Encoding";
    }

    public final String getIfNoneMatchHeader() {
        return "If-None-Match";
    }

    public final String getIfModifiedSinceHeader() {
        return "If-Modified-Since";
    }

    /** Response header with the content key of a download. */
    public final String getEtagHeader() {
        return "Content-Key";
    }

    /** Response header with the name of a download. */
    public final String getFilenameParam() {
        return "Filename";
    }

    /** Header that carries the short-lived token. */
    public final String getNwbHeader() {
        return "NWB";
    }

    public final String getMimeTypeHeader() {
        return "Mime-Type";
    }

    public final String getDv110Mime() {
        return "application/vnd.bridato.dv-1.10+xml";
    }

    public final String getDv111Mime() {
        return "application/vnd.bridato.dv-1.11+xml";
    }

    public final String getJsonMime() {
        return "application/json";
    }

    public final String getFormUrlEncodedMime() {
        return "application/x-www-form-urlencoded";
    }

    public final String getXmlnsAttr() {
        return "xmlns";
    }

    public final String getDvNamespace() {
        return "http://dv.bridato.com/ns/1.0";
    }

    public final String getFilesPath() {
        return "files";
    }

    /** Part name of the metadata in a file upload. */
    public final String getFilesName() {
        return "files";
    }

    /** Part name of the content in a file upload. */
    public final String getHashValue() {
        return "hash";
    }

    public final String getFileTag() {
        return "file";
    }

    public final String getNameTag() {
        return "name";
    }

    public final String getParentPathParam() {
        return "parentPath";
    }

    public final String getSizeParam() {
        return "size";
    }

    public final String getChecksumParam() {
        return "checksum";
    }

    public final String getSystemAttributeParam() {
        return "systemAttribute";
    }

    public final String getContentTokenParam() {
        return "contentToken";
    }

    public final String getNameParam() {
        return "name";
    }

    public final String getTitleParam() {
        return "title";
    }

    public final String getStartParam() {
        return "start";
    }

    public final String getCountParam() {
        return "count";
    }

    public final String getSortParam() {
        return "sort";
    }

    public final String getQueryParam() {
        return "query";
    }

    public final String getFieldParam() {
        return "field";
    }

    public final String getTypeParam() {
        return "type";
    }

    public final String getHideExpiredParam() {
        return "hideExpired";
    }

    public final String getPathParam() {
        return "path";
    }

    public final String getRepositoryPathParam() {
        // Same name as getPathParam.
        return "path";
    }

    public final String getShowDeletedParam() {
        return "showDeleted";
    }

    public final String getUriParam() {
        return "uri";
    }

    public final String getPurgeParam() {
        return "purge";
    }

    public final String getVersionUidParam() {
        return "versionUid";
    }

    public final String getThumbWidth() {
        return "tw";
    }

    public final String getThumbHeight() {
        return "th";
    }

    public final String getAndOperator() {
        // The spaces are included so the operator can go straight between two terms: "a" + " AND "
        // + "b" gives "a AND b".
        return " AND ";
    }

    public final String getOrOperator() {
        return " OR ";
    }
}
