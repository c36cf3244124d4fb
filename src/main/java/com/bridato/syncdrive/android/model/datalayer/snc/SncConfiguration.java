/*
 * Downloads three configuration files, called the SNC config, the client config and the carrier
 * config, and saves each through DataStorage. The source is an HTTP GET, or a local debug file
 * when the local.snc.config debug flag is set. Each saved file is parsed with the XML parser
 * factories and its values are copied into fields that the getters expose. load reads the files
 * already on disk. It applies the carrier Config, which is parsed with the client Config as its
 * base, through applyConfig, or it refreshes only the carrier list, and in both cases it notifies
 * the change listeners. The carrier choice is persisted through PreferenceManager as an id, and
 * selectCarrier resolves that id to an index into the carrier list. Many getters dereference the
 * current Config, so applyConfig or resetDefaults must run before them, and both clear most of the
 * lazily cached path strings.
 */
package com.bridato.syncdrive.android.model.datalayer.snc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SncConfig;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlCarrierParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlConfigParserFactory;
import com.bridato.syncdrive.android.model.util.CustomFileInputStream;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FallbackException;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.Recipe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton scope gives every injected user one shared instance, so cached fields, listeners and
 * the carrier selection are common to all of them.
 */
@Singleton
public class SncConfiguration {
    private String appBrand;
    private String appName;
    private String appPackage;
    private int bufferSize;
    private String carrierBrand;
    /**
     * -1 means no carrier is selected. Any other value is the position in carrierDetails found by
     * selectCarrier. The carrier name, group and prefix getters throw IllegalStateException while
     * it is -1.
     */
    private int carrierIndex;
    private String carrierModel;
    private String carrierOperator;
    /**
     * Carrier list from the last applied or carrier-only loaded Config. While it is null,
     * selectCarrier leaves the index at -1.
     */
    private List<CarrierDetails> carrierDetails;
    private String carrierSim;
    private String carrierKey;
    private String carrierRegion;
    private String carrierCountry;
    private String carrierId;
    /**
     * Path and directory strings below are built lazily by their getters, from a Config URL with
     * "/" appended. An empty or null value makes the next getter call rebuild it.
     */
    private String carrierConfigPath;
    private String sncConfigPath;
    private String carriersDir;
    private SncConfig sncConfig;
    private String cacheDir;
    private int chunkSize;
    private long cacheHours;
    private final Context context;
    private String dataDir;
    private final DataStorage dataStorage;
    /**
     * Fallback that applyConfig uses for page-size style fields it finds zero or negative. It
     * stays 0 until resetDefaults sets it to 50.
     */
    private int defaultValue;
    private String handsetDir;
    private final HttpRequest httpRequest;
    /**
     * Every add and every notification holds this list's own monitor.
     */
    private List<SncConfiguration$SncConfigurationChangeListener> changeListeners;
    private String localeCode;
    private long syncIntervalMs;
    private final Log log;
    /**
     * Builds the request data for each config download; the URL is passed in and header names are
     * added afterwards.
     */
    private final HttpRequestDataFactory requestDataFactory;
    /**
     * The carrier parser takes a base Config (null or the client Config). The config parser reads
     * both the client and the SNC files.
     */
    private final XmlCarrierParserFactory carrierParserFactory;
    private final XmlConfigParserFactory configParserFactory;
    private final PreferenceManager preferenceManager;
    private int queryLimit;
    private String configBaseDir;
    private String configVersion;
    /**
     * Set at the end of a full load and cleared by a carrier-only load. It is accessed only
     * through the synchronized accessors.
     */
    private boolean changeNotified;
    private int pageSize;
    /**
     * Carrier id mirrored from PreferenceManager; setSelectedCarrier updates both copies.
     */
    private String selectedCarrier;
    private String logDir;
    private int maxBatchBytes;
    private int maxBatchSize;
    private long maxCacheBytes;
    private int maxChunkBytes;
    private int maxConnections;
    private int maxDownloadBytes;
    private int maxListSize;
    private int maxNotifications;
    private int maxPending;
    private int maxRetryAttempts;
    private int maxPreviewSize;
    private int maxRequests;
    private int maxThreads;
    private int minChunkBytes;
    private int minPollInterval;
    private final DebugProperties debugProperties;
    /**
     * Supplies the default Config used by resetDefaults and by carrier-only loads.
     */
    private final Provider<Config> configProvider;
    private int connectTimeout;
    private int maxQueueSize;
    private String sncDir;
    private int threadCount;
    private int timeoutMs;
    private float scaleFactor;
    private int previewQuality;
    /**
     * Opens local debug files when the local.snc.config flag replaces network downloads.
     */
    private final FileInputStreamFactory fileStreamFactory;
    private int uploadBatchCount;
    private int retryCount;
    private int readTimeout;
    private String sncServerHost;
    /**
     * Current Config. It stays null until applyConfig or resetDefaults assigns it, and many
     * getters dereference it.
     */
    private Config config;
    /**
     * Name of the integer query parameter added to non-default SNC config requests.
     */
    private String versionKey;
    private int thumbnailQuality;
    private String thumbnailSize;
    private int maxUploadBytes;
    private int pollIntervalMs;
    private String sncUrl;
    private String tempDir;

    @Inject
    public SncConfiguration(DataStorage dataStorage, Log log, HttpRequest httpRequest, Context context, PreferenceManager preferenceManager, HttpRequestDataFactory requestDataFactory, XmlConfigParserFactory configParserFactory, XmlCarrierParserFactory carrierParserFactory, Provider<Config> configProvider, DebugProperties debugProperties, FileInputStreamFactory fileStreamFactory) {
        // The listener list is created first and assigned below. It is also the object whose
        // monitor guards registration and notification.
        ArrayList<SncConfiguration$SncConfigurationChangeListener> listeners = new ArrayList<>();
        this.versionKey = "version";
        this.sncConfig = new SncConfig();
        // The version "0" is also written into the placeholder SncConfig, so getSncConfig returns
        // a versioned object before a download or load replaces it.
        this.configVersion = "0";
        this.carrierIndex = -1;
        this.carrierDetails = null;
        this.maxUploadBytes = 20971520;
        this.maxDownloadBytes = 20971520;
        // These chunk defaults are in bytes and equal what applyConfig computes from KB values:
        // 1024 × 1024 = 1048576 and 512 × 1024 = 524288.
        this.maxChunkBytes = 1048576;
        this.minChunkBytes = 524288;
        this.maxRetryAttempts = 3;
        this.maxBatchBytes = 358400;
        this.maxCacheBytes = 20480L;
        // Kept unless applyConfig finds a width in the video transcode recipe.
        this.thumbnailSize = "480";
        this.maxConnections = 40;
        this.maxThreads = 100;
        this.maxRequests = 100;
        this.maxBatchSize = 100;
        this.maxPending = 20;
        this.minPollInterval = 20;
        this.uploadBatchCount = 20;
        this.maxListSize = 100;
        this.thumbnailQuality = 90;
        this.previewQuality = 90;
        this.cacheHours = 168L;
        this.changeNotified = false;
        this.changeListeners = listeners;
        this.dataStorage = dataStorage;
        this.log = log;
        this.httpRequest = httpRequest;
        this.context = context;
        this.preferenceManager = preferenceManager;
        this.requestDataFactory = requestDataFactory;
        this.configParserFactory = configParserFactory;
        this.carrierParserFactory = carrierParserFactory;
        this.configProvider = configProvider;
        this.debugProperties = debugProperties;
        this.fileStreamFactory = fileStreamFactory;
        this.sncConfig.setVersion(this.configVersion);
        // Restores the persisted carrier id. load later turns it into an index through
        // selectCarrier.
        String savedCarrier = this.preferenceManager.getSelectedCarrier();
        this.selectedCarrier = savedCarrier;
    }

    /**
     * Reads the current Config, so it throws NullPointerException until applyConfig or
     * resetDefaults has set one.
     */
    public final List<String> getCarrierList() {
        return this.config.getCameraModels();
    }

    private boolean verifyConfig(SncConfig sncConfig) {
        try {
            if (sncConfig == null) {
                // A null config goes through the same catch, so it also gives false.
                throw new MalformedURLException("invliad config, it is null");
            }
            // new URL throws MalformedURLException on an unparseable string, and that also leads
            // to the false result.
            URL carriersUrl = !TextUtils.isEmpty(sncConfig.getCarriers()) ? new URL(sncConfig.getCarriers()) : null;
            // the handset config URL takes precedence, the carriers URL is the fallback
            URL configUrl = !TextUtils.isEmpty(sncConfig.getHandsetConfig()) ? new URL(sncConfig.getHandsetConfig()) : carriersUrl;
            if (configUrl == null) {
                this.log.debug("datalayer.snc.SncConfiguration", "VerifyConfig: No URL found", new Object[0]);
                throw new MalformedURLException("No URL found in the config XML");
            }
        } catch (MalformedURLException e) {
            this.log.debug("datalayer.snc.SncConfiguration", "VerifyConfig returning false, see the exception below:", new Object[0]);
            e.printStackTrace();
            return false;
        }
        this.log.debug("datalayer.snc.SncConfiguration", "VerifyConfig returning true", new Object[0]);
        return true;
    }

    /**
     * Fetches the SNC config named fileName, writes it to DataStorage's SNC config path, parses it
     * back and verifies it. The name "default" uses getDefaultSncUrl and sends no version
     * parameter. Any other name uses the stored location URI and fails with err_url when that URI
     * is empty. The method returns null when verification fails, after deleting the saved file,
     * and also when the XML cannot be parsed. I/O errors become ModelException err_io.
     */
    public final SncConfig downloadSncConfig(String fileName) throws ModelException {
        CustomFileInputStream stream = null;
        String sncConfigPath = this.dataStorage.getSncConfigPath();
        // The storage path is checked before anything is written there. An empty path, one
        // containing "null", or one equal to "/sncconfig" (String.format("/%s", "sncconfig"))
        // resets the config and cache paths.
        if (TextUtils.isEmpty(sncConfigPath) || sncConfigPath.contains("null") || String.format("/%s", "sncconfig").equals(sncConfigPath)) {
            this.log.debug("datalayer.snc.SncConfiguration", "ensurePathsAreSetup: Wrong snc config path detected: %s", new Object[]{sncConfigPath});
            this.dataStorage.resetConfigAndCachePaths("datalayer.snc.SncConfiguration", false);
        }

        this.log.debug("datalayer.snc.SncConfiguration", "> downloadSNCConfigFile (meaning SncConfig)", new Object[0]);
        String baseUrl;
        // The default name skips the location-URI check, because it has its own base URL.
        if ("default".equals(fileName)) {
            baseUrl = this.getDefaultSncUrl();
        } else {
            baseUrl = this.getLocationUri();
            if (TextUtils.isEmpty(baseUrl)) {
                throw new ModelException("err_url", "Can not download local SNC config: NabUtil.SNC_LOCATION_URI is empty");
            }
        }

        String url = (baseUrl != null && !baseUrl.endsWith("/") ? baseUrl + "/" : baseUrl) + fileName;
        this.log.debug("datalayer.snc.SncConfiguration", "downloadSNCConfigFile: url: %s", url);
        SncConfig downloadedConfig = null;
        // The local.snc.config debug flag replaces the network request with a local debug file
        // named after the URL.
        if (!this.debugProperties.getBoolean("local.snc.config", false)) {
            HttpRequestData requestData = this.requestDataFactory.create(url);

            // Only non-default names carry the version parameter, and its value is 0.
            if (!"default".equals(fileName)) {
                requestData.addIntegerParameter(this.versionKey, Integer.valueOf(0));
            }

            this.httpRequest.setResetPending(true);
            requestData.addValue("Authorization");
            requestData.addValue("Accept-encoding");
            this.log.debug("datalayer.snc.SncConfiguration", "------- requesting sncconfig using GET -------", new Object[0]);

            HttpResponseData response;
            try {
                // A failure here happens before any response exists, so it is wrapped as err_io
                // with nothing to close.
                response = this.httpRequest.executeGet(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                this.log.error("datalayer.snc.SncConfiguration", "IOException caught when performing 'get', throwing ModelException", new Object[0]);
                throw new ModelException("err_io", e.getMessage(), e);
            }

            this.log.debug("datalayer.snc.SncConfiguration", "------- response with sncconfig returned -------", new Object[0]);

            try {
                // Any status other than 200 closes the response and fails with the status code and
                // label.
                if (response.getPriority() != HttpURLConnection.HTTP_OK) {
                    this.httpRequest.closeResponseStream(response);
                    throw new ModelException(response.getPriority(), response.getLabel());
                }

                this.log.debug("datalayer.snc.SncConfiguration", "------- response with sncconfig returned - HTTP_CODE_OK -------", new Object[0]);
                ArrayList sncConfigList = new ArrayList<>();
                // The body is buffered in memory and its size recorded, so the same bytes can be
                // written again if the first write fails.
                int fileSize = this.dataStorage.saveStreamToArrayList(response.getStream(), sncConfigList);
                try {
                    this.dataStorage.saveArrayListToFile(sncConfigList, this.dataStorage.getSncConfigPath(), fileSize);
                } catch (FallbackException e) {
                    e.printStackTrace();
                    this.log.warning("datalayer.snc.SncConfiguration", "FallbackException caught 1", new Object[0]);
                    this.dataStorage.storageFallBack("datalayer.snc.SncConfiguration", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                    try {
                        this.dataStorage.saveArrayListToFile(sncConfigList, this.dataStorage.getSncConfigPath(), fileSize);
                    } catch (FallbackException e1) {
                        this.log.debug("datalayer.snc.SncConfiguration", "------- FallbackException 2 pre - we will show a warning screen now", new Object[0]);
                        e1.printStackTrace();
                        this.log.debug("datalayer.snc.SncConfiguration", "------- FallbackException 2 after print", new Object[0]);
                        this.log.error("datalayer.snc.SncConfiguration", "FallbackException caught 2, throwing ModelException", new Object[0]);
                        // A second failure is reported as no space on the device.
                        throw new ModelException("err_no_space_on_device");
                    }
                }

                // Parses the file just written rather than the buffer, so verification checks the
                // same file that load later reads.
                stream = this.dataStorage.getFileInputStream(this.dataStorage.getSncConfigPath());
                downloadedConfig = this.configParserFactory.createParser(stream).parseSncConfig();
                if (!this.verifyConfig(downloadedConfig)) {
                    // A config that fails verification is deleted, so a later load does not pick
                    // it up.
                    new File(this.dataStorage.getSncConfigPath()).delete();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new ModelException("err_io", e.getMessage(), e);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // Releases the HTTP response and the file stream on every exit, including the
                // early null return.
                this.httpRequest.closeResponseStream(response);
                IOUtils.closeQuietly(stream);
            }
        } else {
            // Debug path: the same buffer, write, fallback-retry, parse and verify sequence as
            // above, but read from the sanitized local file, with no HTTP response to close.
            try {
                ArrayList sncConfigList = new ArrayList<>();
                int fileSize = this.dataStorage.saveStreamToArrayList(this.fileStreamFactory.create(this.sanitizeFileName(url)), sncConfigList);
                try {
                    this.dataStorage.saveArrayListToFile(sncConfigList, this.dataStorage.getSncConfigPath(), fileSize);
                } catch (FallbackException e) {
                    e.printStackTrace();
                    this.log.warning("datalayer.snc.SncConfiguration", "FallbackException caught 1", new Object[0]);
                    this.dataStorage.storageFallBack("datalayer.snc.SncConfiguration", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                    try {
                        this.dataStorage.saveArrayListToFile(sncConfigList, this.dataStorage.getSncConfigPath(), fileSize);
                    } catch (FallbackException e1) {
                        this.log.debug("datalayer.snc.SncConfiguration", "------- FallbackException 2 pre - we will show a warning screen now", new Object[0]);
                        e1.printStackTrace();
                        this.log.debug("datalayer.snc.SncConfiguration", "------- FallbackException 2 after print", new Object[0]);
                        this.log.error("datalayer.snc.SncConfiguration", "FallbackException caught 2, throwing ModelException", new Object[0]);
                        throw new ModelException("err_no_space_on_device");
                    }
                }

                CustomFileInputStream localStream = this.dataStorage.getFileInputStream(this.dataStorage.getSncConfigPath());
                downloadedConfig = this.configParserFactory.createParser(localStream).parseSncConfig();
                if (!this.verifyConfig(downloadedConfig)) {
                    new File(this.dataStorage.getSncConfigPath()).delete();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new ModelException("err_io", e.getMessage(), e);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        }

        this.log.debug("datalayer.snc.SncConfiguration", "< downloadSNCConfigFile (meaning SncConfig)", new Object[0]);
        return downloadedConfig;
    }

    private String sanitizeFileName(String fileName) {
        return this.debugProperties.getDebugFilePath(fileName.replaceAll("[/:\\.]", "_"));
    }

    /**
     * Saves the file at fileUrl to destinationPath. Non-200 responses and I/O failures throw
     * ModelException. A write failure gets one retry after the storage fallback, to the carrier
     * config path when destinationPath was that path and to the client config path otherwise.
     */
    private void downloadFile(String fileUrl, String destinationPath) throws ModelException {
        this.log.debug("datalayer.snc.SncConfiguration", "> downloadFile", new Object[0]);
        // Debug mode reads the sanitized local file instead of issuing a GET.
        if (this.debugProperties.getBoolean("local.snc.config", false)) {
            try {
                ArrayList clientConfigList = new ArrayList<>();
                String localPath = sanitizeFileName(fileUrl);
                // Buffering first keeps the bytes for the single retry after a storage fallback.
                int fileSize = this.dataStorage.saveStreamToArrayList(this.fileStreamFactory.create(localPath), clientConfigList);
                try {
                    this.dataStorage.saveArrayListToFile(clientConfigList, destinationPath, fileSize);
                } catch (FallbackException e) {
                    e.printStackTrace();
                    this.log.warning("datalayer.snc.SncConfiguration", "FallbackException caught 1", new Object[0]);
                    // The comparison runs before the fallback, so it is made against the carrier
                    // path that was in effect when the first write failed.
                    boolean toCarrier = destinationPath.equals(this.dataStorage.getCarrierConfigPath());
                    this.dataStorage.storageFallBack("datalayer.snc.SncConfiguration", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                    try {
                        this.dataStorage.saveArrayListToFile(clientConfigList, toCarrier ? this.dataStorage.getCarrierConfigPath() : this.dataStorage.getClientConfigPath(), fileSize);
                    } catch (FallbackException e1) {
                        this.log.debug("datalayer.snc.SncConfiguration", "------- downloadFile FallbackException 2",new Object[0]);
                        e1.printStackTrace();
                        throw new ModelException("err_no_space_on_device");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.log.error("datalayer.snc.SncConfiguration", "IOException caught, throwing ModelException", new Object[0]);
                throw new ModelException("err_io", e.getMessage(), e);
            }
        } else {
            HttpRequestData clientConfigData = this.requestDataFactory.create(fileUrl);
            HttpResponseData returnValue = null;
            this.httpRequest.setResetPending(true);
            clientConfigData.addValue("Authorization");
            clientConfigData.addValue("Accept-encoding");
            this.log.debug("datalayer.snc.SncConfiguration", "------ requesting: %s", new Object[]{fileUrl});
            try {
                returnValue = this.httpRequest.executeGet(clientConfigData);
                // A non-200 status fails with only the status code, and the finally block still
                // runs.
                if (returnValue.getPriority() != HttpURLConnection.HTTP_OK) {
                    this.httpRequest.closeResponseStream(returnValue);
                    throw new ModelException(returnValue.getPriority());
                }
                this.log.debug("datalayer.snc.SncConfiguration", "------ response returned - HTTP_CODE_OK ------", new Object[0]);
                ArrayList clientConfigList = new ArrayList<>();
                // Same buffer-then-write order as the debug branch, so the retry below can reuse
                // the bytes.
                int fileSize = this.dataStorage.saveStreamToArrayList(returnValue.getStream(), clientConfigList);
                try {
                    this.dataStorage.saveArrayListToFile(clientConfigList, destinationPath, fileSize);
                } catch (FallbackException e) {
                    e.printStackTrace();
                    this.log.warning("datalayer.snc.SncConfiguration", "FallbackException caught 1", new Object[0]);
                    boolean toCarrier = destinationPath.equals(this.dataStorage.getCarrierConfigPath());
                    this.dataStorage.storageFallBack("datalayer.snc.SncConfiguration", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                    try {
                        this.dataStorage.saveArrayListToFile(clientConfigList, toCarrier ? this.dataStorage.getCarrierConfigPath() : this.dataStorage.getClientConfigPath(), fileSize);
                    } catch (FallbackException e1) {
                        this.log.debug("datalayer.snc.SncConfiguration", "------- downloadFile FallbackException 2", new Object[0]);
                        e1.printStackTrace();
                        throw new ModelException("err_no_space_on_device");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.log.error("datalayer.snc.SncConfiguration", "IOException caught, throwing ModelException", new Object[0]);
                throw new ModelException("err_io", e.getMessage(), e);
            } finally {
                // returnValue is still null when executeGet threw, so closeResponseStream receives
                // null on that path.
                this.httpRequest.closeResponseStream(returnValue);
            }
        }
        this.log.debug("datalayer.snc.SncConfiguration", "< downloadFile", new Object[0]);
    }

    /**
     * Downloads to destinationPath, then parses the file at DataStorage's carrier config path with
     * the carrier parser. destinationPath must be that carrier path for the parse to see the new
     * download. Failures are mapped to ModelException with err_io, err_xml or err_generic.
     */
    public final Config downloadCarrierConfig(String fileUrl, String destinationPath) throws ModelException {
        CustomFileInputStream fileInputStream = null;
        this.log.debug("datalayer.snc.SncConfiguration", "downloadCarrierFile", new Object[0]);
        Config carrierConfig;
        try {
            this.downloadFile(fileUrl, destinationPath);
            String carrierConfigPath = this.dataStorage.getCarrierConfigPath();
            fileInputStream = this.dataStorage.getFileInputStream(carrierConfigPath);
            // Passing null means no client Config is used as the base here, unlike in load.
            carrierConfig = this.carrierParserFactory.createParser(fileInputStream).parseConfig(null);
        } catch (ModelException e) {
            // Rethrown unchanged, so the generic handler below does not wrap it again as
            // err_generic.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            this.log.error("datalayer.snc.SncConfiguration", "IOException caught, throwing ModelException", new Object[0]);
            throw new ModelException("err_io", e.getMessage(), e);
        } catch (XmlPullParserException e2) {
            this.log.debug("datalayer.snc.SncConfiguration", "------- XmlPullParserException before", new Object[0]);
            e2.printStackTrace();
            this.log.debug("datalayer.snc.SncConfiguration", "------- XmlPullParserException after", new Object[0]);
            throw new ModelException("err_xml", e2.getMessage(), e2);
        } catch (Exception e3) {
            e3.printStackTrace();
            this.log.error("datalayer.snc.SncConfiguration", "Exception caught, throwing ModelException", new Object[0]);
            throw new ModelException("err_generic", e3.getMessage(), e3);
        } finally {
            // Closes the parse stream whether or not parsing succeeded. The stream is still null
            // when downloadFile failed first, which closeQuietly ignores.
            IOUtils.closeQuietly(fileInputStream);
        }
        this.log.debug("datalayer.snc.SncConfiguration", "< downloadClientConfigurationFile", new Object[0]);
        return carrierConfig;
    }

    /**
     * Same flow as downloadCarrierConfig, but it parses DataStorage's client config path with the
     * config parser, so destinationPath must be the client path.
     */
    public final Config downloadClientConfig(String fileUrl, String destinationPath) throws ModelException {
        CustomFileInputStream fileInputStream = null;
        Config config;
        try {
            this.downloadFile(fileUrl, destinationPath);
            String clientConfigPath = this.dataStorage.getClientConfigPath();
            fileInputStream = this.dataStorage.getFileInputStream(clientConfigPath);
            config = this.configParserFactory.createParser(fileInputStream).parseConfig();
        } catch (ModelException e) {
            // Passes download failures through unchanged instead of wrapping them as err_generic.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            this.log.error("datalayer.snc.SncConfiguration", "IOException caught, throwing ModelException", new Object[0]);
            throw new ModelException("err_io", e.getMessage(), e);
        } catch (XmlPullParserException e2) {
            this.log.debug("datalayer.snc.SncConfiguration", "------- XmlPullParserException before", new Object[0]);
            e2.printStackTrace();
            this.log.debug("datalayer.snc.SncConfiguration", "------- XmlPullParserException after", new Object[0]);
            throw new ModelException("err_xml", e2.getMessage(), e2);
        } catch (Exception e3) {
            e3.printStackTrace();
            this.log.error("datalayer.snc.SncConfiguration", "Exception caught, throwing ModelException", new Object[0]);
            throw new ModelException("err_generic", e3.getMessage(), e3);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
        this.log.debug("datalayer.snc.SncConfiguration", "< downloadClientConfigurationFile", new Object[0]);
        return config;
    }

    /**
     * Full load: the client, carrier and SNC config files.
     */
    public final boolean loadConfig() {
      return load(false);
    }

    /**
     * Reads the configs already on disk. When a carrier file exists, the carrier file is parsed on
     * top of the client config, or of the injected default Config when carriersRequiredOnly is
     * true. Then either everything is applied or only the carrier list is taken, listeners are
     * notified, and the result becomes true, even if the later SNC parse fails. I/O, security and
     * XML errors are only logged, so false means no notification happened.
     */
    public final boolean load(boolean carriersRequiredOnly) {
        this.log.debug("datalayer.snc.SncConfiguration", "> load(carriersRequiredOnly=%b)", carriersRequiredOnly);
        CustomFileInputStream fileInputStream = null;
        CustomFileInputStream inputStream = null;
        boolean alreadyNotifyChanges = false;
        try {
            if (hasCarrierFile()) {
                Config config;
                if (!carriersRequiredOnly) {
                    // Closed explicitly because the variable is reused for the SNC stream below,
                    // and finally only closes the stream it holds last.
                    fileInputStream = this.dataStorage.getFileInputStream(this.dataStorage.getClientConfigPath());
                    config = this.configParserFactory.createParser(fileInputStream).parseConfig();
                    fileInputStream.close();
                } else {
                    // Carrier-only mode skips the client file and parses the carriers against the
                    // injected default Config.
                    config = this.configProvider.get();
                }
                inputStream = this.dataStorage.getFileInputStream(this.dataStorage.getCarrierConfigPath());
                Config carrierConfig = this.carrierParserFactory.createParser(inputStream).parseConfig(config);
                inputStream.close();
                if (!carriersRequiredOnly) {
                    applyConfig(carrierConfig, ConfigChangedType.CARRIER_AND_CLIENT);
                } else {
                    // Only the carrier list is taken; every other field keeps its value.
                    this.carrierDetails = carrierConfig.getCarrierList();
                    notifyListeners(ConfigChangedType.CARRIER);
                }
                alreadyNotifyChanges = true;
            } else if (this.dataStorage.getSncConfigPath() == null) {
                this.log.debug("datalayer.snc.SncConfiguration", "load(): Carriers data not found, throwing exception");
                throw new FileNotFoundException();
            }
            if (!carriersRequiredOnly) {
                fileInputStream = this.dataStorage.getFileInputStream(this.dataStorage.getSncConfigPath());
                SncConfig parseSncConfig = this.configParserFactory.createParser(fileInputStream).parseSncConfig();
                fileInputStream.close();
                setSncConfig(parseSncConfig);
            }
            // Re-resolves the carrier index against the possibly new carrier list. A null id falls
            // back to the saved preference.
            selectCarrier(this.selectedCarrier);
            // A full load that reaches this point marks the flag; a carrier-only load clears it.
            setChangeNotified(!carriersRequiredOnly);
        } catch (FileNotFoundException e) {
            this.log.debug("datalayer.snc.SncConfiguration", "[load] %s", e.getMessage());
        } catch (StreamCorruptedException e2) {
            this.log.debug("datalayer.snc.SncConfiguration", "[load] %s", e2.getMessage());
        } catch (IOException e3) {
            this.log.debug("datalayer.snc.SncConfiguration", "[load] %s", e3.getMessage());
        } catch (SecurityException e4) {
            this.log.debug("datalayer.snc.SncConfiguration", "[load] %s", e4.getMessage());
        } catch (XmlPullParserException e5) {
            this.log.debug("datalayer.snc.SncConfiguration", "[load] %s", e5.getMessage());
        } finally {
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(inputStream);
        }
        this.log.debug("datalayer.snc.SncConfiguration", "< load() ,alreadyNotifyChanges: %b", alreadyNotifyChanges);
        return alreadyNotifyChanges;
    }

    /**
     * Deletes whichever of the client, carrier and SNC config files exist. A SecurityException on
     * one file is printed and the loop moves on to the next. The cached fields and the current
     * Config are not touched.
     */
    public final void deleteConfigFiles() {
        String[] configPaths = new String[3];
        configPaths[0] = this.dataStorage.getClientConfigPath();
        configPaths[1] = this.dataStorage.getCarrierConfigPath();
        configPaths[2] = this.dataStorage.getSncConfigPath();
        for (String filePath : configPaths) {
            boolean fileExist = new File(filePath).exists();
            this.log.debug("datalayer.snc.SncConfiguration", "file: %s exist?: %b", filePath, fileExist);
            if (fileExist) {
                try {
                    new File(filePath).delete();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * load uses this check to decide whether stored config can be applied.
     */
    public final boolean hasCarrierFile() {
        return new File(this.dataStorage.getCarrierConfigPath()).exists();
    }

    public final String getDefaultSncUrl() {
        // A sncconfig.url debug property is looked up first, with the value from setSncUrl passed
        // as the default.
        return this.debugProperties.getString("sncconfig.url", this.sncUrl);
    }

    public final void setSncUrl(String sncUrl) {
        this.sncUrl = sncUrl;
    }

    /**
     * A null config is stored but leaves configVersion at its previous value.
     */
    public final void setSncConfig(SncConfig sncConfig) {
        this.sncConfig = sncConfig;
        if (sncConfig != null) {
            this.configVersion = sncConfig.getVersion();
        }
    }

    public final SncConfig getSncConfig() {
        return this.sncConfig;
    }

    /**
     * Finds the position of a carrier id in carrierDetails by comparing opco codes in list order;
     * the first match wins. A null id is replaced by the saved preference. "default", a still-null
     * id, an unknown id, or a null list all give -1. Example: codes [A, B, C] with id "B" give
     * index 1.
     */
    public final void selectCarrier(String carrierId) {
        if (carrierId == null) {
          carrierId = this.preferenceManager.getSelectedCarrier();
        }
        if ("default".equals(carrierId) || carrierId == null) {
          this.carrierIndex = -1;
            return;
        }
        // Cleared before the search, so an id that is not found leaves no selection rather than
        // the previous index.
        this.carrierIndex = -1;
        if (this.carrierDetails != null) {
            int carrierIndex = 0;
            Iterator<CarrierDetails> it = this.carrierDetails.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                if (it.next().getOpcoCode().equals(carrierId)) {
                  this.carrierIndex = carrierIndex;
                    break;
                }
                carrierIndex++;
            }
        }
    }

    public final List<CarrierDetails> getCarrierDetails() {
        return this.carrierDetails;
    }

    public final int getCarrierIndex() {
        return this.carrierIndex;
    }

    /**
     * Replaces the list without recomputing carrierIndex, so call selectCarrier afterwards to keep
     * the index on the intended entry.
     */
    public final void setCarrierDetails(List<CarrierDetails> carrierDetails) {
      this.carrierDetails = carrierDetails;
    }

    public final String getSelectedCarrier() {
        return this.selectedCarrier;
    }

    /**
     * Persists and caches the id but leaves carrierIndex unchanged; selectCarrier or load resolves
     * it.
     */
    public final void setSelectedCarrier(String selectedCarrier) {
      this.selectedCarrier = selectedCarrier;
      this.preferenceManager.saveSelectedCarrier(selectedCarrier);
    }

    /**
     * Synchronized on this instance, so a flag written by load on one thread is seen by others.
     */
    public final synchronized boolean isChangeNotified() {
        return this.changeNotified;
    }

  public final synchronized void setChangeNotified(boolean changeNotified) {
    this.changeNotified = changeNotified;
  }

  /**
   * Makes config current, hands it to DataStorage, copies its values into the cached fields, and
   * notifies listeners with changedType once every field is set.
   */
  public final void applyConfig(Config config, ConfigChangedType changedType) {
    this.config = config;
    this.dataStorage.setConfig(config);
    // Clearing these makes getters such as getCacheDir and getSncConfigPath rebuild the strings
    // from the new Config on their next call.
    this.handsetDir = null;
    this.sncDir = null;
    this.logDir = null;
    this.sncConfigPath = null;
    this.carriersDir = null;
    this.dataDir = null;
    this.cacheDir = null;
    this.tempDir = null;
    this.configBaseDir = null;
    // resetDefaults copies the same getters into the same fields for the subset it sets, so a
    // change to one pairing should be made in both methods.
    this.sncServerHost = this.config.getUpgradeUrl();
    this.chunkSize = this.config.getDocumentPageSize();
    this.timeoutMs = this.config.getMusicPageSize();
    this.bufferSize = this.config.getPicturePageSize();
    this.retryCount = this.config.getRecentPageSize();
    this.threadCount = this.config.getVideoPageSize();
    this.maxUploadBytes = this.config.getMaxDownloadSizeKb();
    this.maxDownloadBytes = this.config.getUploadSizeLimitKb();
    // Chunk limits arrive in KB and are stored in bytes: 1024 KB gives 1024 × 1024 = 1048576.
    this.maxChunkBytes = this.config.getMaxChunkSizeKb() * 1024;
    this.minChunkBytes = this.config.getMinChunkSizeKb() * 1024;
    this.maxRetryAttempts = this.config.getConcurrentChunks();
    this.maxBatchBytes = this.config.getMaxTranscodeSizeKb();
    this.maxCacheBytes = this.config.getConfirmAfterMobileUploadSizeKb();
    this.pollIntervalMs = this.config.getAllFilesPageSize();
    this.maxConnections = this.config.getMessageListPageSize();
    this.maxThreads = this.config.getCallDeletePageSize();
    this.maxRequests = this.config.getSmsDeletePageSize();
    this.maxBatchSize = this.config.getMmsDeletePageSize();
    this.maxPending = this.config.getCallImportPageSize();
    this.minPollInterval = this.config.getSmsImportPageSize();
    this.uploadBatchCount = this.config.getMmsImportPageSize();
    this.thumbnailQuality = this.config.getSmsBackupDays();
    this.previewQuality = this.config.getMmsBackupDays();
    // Captures the digits after a "w" that has at least one character before it. Because ".+" is
    // greedy, the last such "w" wins. "h264_w640_h480" gives "640", and "a w640 w320" gives "320".
    // "w640" with nothing before it does not match, so thumbnailSize keeps its previous value.
    Pattern width = Pattern.compile("^.+w([0-9]+).*");
    if (this.config.getVideoTranscodeRecipe() != null) {
        Matcher widthMatcher = width.matcher(this.config.getVideoTranscodeRecipe());
        if (widthMatcher.find()) {
          this.thumbnailSize = widthMatcher.group(1);
        }
    }
    this.carrierDetails = this.config.getCarrierList();
    this.syncIntervalMs = this.config.getMaxFileSize();
    this.pageSize = this.config.getJpegQuality();
    this.queryLimit = this.config.getJpegQualityMax();
    this.maxNotifications = this.config.getMaxUploadSizeFbImage();
    this.connectTimeout = this.config.getMaxUploadSizeFbVideo();
    this.readTimeout = this.config.getMaxUploadSizeFbVideo();
    this.maxQueueSize = this.config.getMaxUploadSizeMsImage();
    this.maxPreviewSize = this.config.getMaxUploadSizeMsVideo();
    // These names are replaced only when non-empty, so an empty entry keeps the value from
    // resetDefaults or an earlier apply.
    if (!TextUtils.isEmpty(this.config.getDefaultRepositoryName())) {
       this.appName = this.config.getDefaultRepositoryName();
    }
    if (!TextUtils.isEmpty(this.config.getDefaultTabletRepositoryName())) {
       this.appPackage = this.config.getDefaultTabletRepositoryName();
    }
    if (!TextUtils.isEmpty(this.config.getDefaultCameraRepositoryName())) {
       this.appBrand = this.config.getDefaultCameraRepositoryName();
    }
    this.scaleFactor = this.config.getBatteryLevel();
    this.carrierDetails = this.config.getCarrierList();
    this.localeCode = this.config.getGrantType();
    this.carrierId = this.config.getLocalExcludePathsPictures();
    this.carrierCountry = this.config.getLocalExcludePathsVideos();
    this.carrierKey = this.config.getLocalExcludePathsMusic();
    this.carrierRegion = this.config.getLocalExcludePathsDocuments();
    this.carrierOperator = this.config.getLocalIncludePathsPictures();
    this.carrierSim = this.config.getLocalIncludePathsVideos();
    this.carrierBrand = this.config.getLocalIncludePathsMusic();
    this.carrierModel = this.config.getLocalIncludePathsDocuments();
    this.cacheHours = this.config.getRemindMeLaterIntervalHours();
    // Zero or negative values fall back to defaultValue. After resetDefaults a 0 becomes 50; if
    // resetDefaults never ran, defaultValue is 0 and the field stays 0.
    if (this.chunkSize <= 0) {
          this.chunkSize = this.defaultValue;
    }
    if (this.timeoutMs <= 0) {
          this.timeoutMs = this.defaultValue;
    }
    if (this.bufferSize <= 0) {
        this.bufferSize = this.defaultValue;
    }
    if (this.retryCount <= 0) {
        this.retryCount = this.defaultValue;
    }
    if (this.threadCount <= 0) {
        this.threadCount = this.defaultValue;
    }
    if (this.pollIntervalMs <= 0) {
          this.pollIntervalMs = this.defaultValue;
    }
    if (this.maxConnections <= 0) {
          this.maxConnections = this.defaultValue;
    }
    if (this.maxThreads <= 0) {
          this.maxThreads = this.defaultValue;
    }
    if (this.maxRequests <= 0) {
          this.maxRequests = this.defaultValue;
    }
    if (this.maxBatchSize <= 0) {
          this.maxBatchSize = this.defaultValue;
    }
    if (this.maxPending <= 0) {
          this.maxPending = this.defaultValue;
    }
    if (this.minPollInterval <= 0) {
          this.minPollInterval = this.defaultValue;
    }
    if (this.uploadBatchCount <= 0) {
          this.uploadBatchCount = this.defaultValue;
    }
    // Notification comes last, so listeners read fully updated fields.
    notifyListeners(changedType);
  }

  /**
   * Registration and notification lock the same list, so another thread cannot add a listener
   * during notification. A listener that registers another one from inside onConfigChanged would
   * change the list during the for-each, which ArrayList's iterator rejects with
   * ConcurrentModificationException.
   */
  public final void addChangeListener(SncConfiguration$SncConfigurationChangeListener sncConfigurationChangeListener) {
    synchronized (this.changeListeners) {
        this.changeListeners.add(sncConfigurationChangeListener);
    }
  }

  /**
   * Callbacks run on the caller's thread while the list lock is held, so a slow listener delays
   * registrations on other threads.
   */
  private void notifyListeners(ConfigChangedType changedType) {
    synchronized (this.changeListeners) {
        for (SncConfiguration$SncConfigurationChangeListener changeListener : this.changeListeners) {
            changeListener.onConfigChanged(changedType);
        }
    }
  }

  /**
   * Restores built-in defaults: clears the cached directory strings, sets the app name and
   * defaultValue, and copies values from a fresh injected Config. Unlike applyConfig, it applies
   * no zero fallback, does not touch carrierDetails, thumbnailSize or DataStorage, and notifies no
   * listeners.
   */
  public final void resetDefaults() {
    this.handsetDir = null;
    this.sncDir = null;
    this.logDir = null;
    this.sncConfigPath = null;
    this.carriersDir = null;
    this.dataDir = null;
    this.cacheDir = null;
    this.tempDir = null;
    this.configBaseDir = null;
    this.appName = "SyncDrive";
    this.appPackage = null;
    this.appBrand = null;
    // Set here so that a later applyConfig has 50 for its zero fallback.
    this.defaultValue = 50;
    this.config = this.configProvider.get();
    this.sncServerHost = this.config.getUpgradeUrl();
    this.chunkSize = this.config.getDocumentPageSize();
    this.timeoutMs = this.config.getMusicPageSize();
    this.bufferSize = this.config.getPicturePageSize();
    this.threadCount = this.config.getVideoPageSize();
    this.retryCount = this.config.getRecentPageSize();
    this.pollIntervalMs = this.config.getAllFilesPageSize();
    this.maxConnections = this.config.getMessageListPageSize();
    this.maxThreads = this.config.getCallDeletePageSize();
    this.maxRequests = this.config.getSmsDeletePageSize();
    this.maxBatchSize = this.config.getMmsDeletePageSize();
    this.maxPending = this.config.getCallImportPageSize();
    this.minPollInterval = this.config.getSmsImportPageSize();
    this.uploadBatchCount = this.config.getMmsImportPageSize();
    this.thumbnailQuality = this.config.getSmsBackupDays();
    this.previewQuality = this.config.getMmsBackupDays();
    this.syncIntervalMs = this.config.getMaxFileSize();
    this.pageSize = this.config.getJpegQuality();
    this.scaleFactor = this.config.getBatteryLevel();
    this.localeCode = this.config.getGrantType();
    this.carrierId = this.config.getLocalExcludePathsPictures();
    this.carrierCountry = this.config.getLocalExcludePathsVideos();
    this.carrierKey = this.config.getLocalExcludePathsMusic();
    this.carrierRegion = this.config.getLocalExcludePathsDocuments();
    this.carrierOperator = this.config.getLocalIncludePathsPictures();
    this.carrierSim = this.config.getLocalIncludePathsVideos();
    this.carrierBrand = this.config.getLocalIncludePathsMusic();
    this.carrierModel = this.config.getLocalIncludePathsDocuments();
    this.cacheHours = this.config.getRemindMeLaterIntervalHours();
  }

  /**
   * Built from the Config's URL with "/" appended, then cached until applyConfig or resetDefaults
   * clears it.
   */
  public final String getSncConfigPath() {
    if (TextUtils.isEmpty(this.sncConfigPath)) {
        this.sncConfigPath = withTrailingSlash(this.config.getPvaUrl());
    }
    return this.sncConfigPath;
  }

  public final String getCarrierConfigPath() {
    // Rebuilt only while empty, and the first non-empty result is kept for later calls.
    if (TextUtils.isEmpty(this.carrierConfigPath)) {
      this.carrierConfigPath = withTrailingSlash(this.config.getCsUrl());
    }
    return this.carrierConfigPath;
  }

  /**
   * Requires a selection made by selectCarrier against the current carrierDetails. -1 means none
   * has been made.
   */
  public final String getCarrierName() {
    if (-1 == this.carrierIndex) {
      throw new IllegalStateException("No carrier selected yet!");
    }
    return this.carrierDetails.get(this.carrierIndex).getCarrierName();
  }

  public final String getCarrierGroup() {
    if (-1 == this.carrierIndex) {
      throw new IllegalStateException("No carrier selected yet!");
    }
    return this.carrierDetails.get(this.carrierIndex).getCarrierGroup();
  }

  public final String getCarrierPrefix() {
    if (-1 == this.carrierIndex) {
        throw new IllegalStateException("No carrier selected yet!");
    }
    return this.carrierDetails.get(this.carrierIndex).getCarrierPrefix();
  }

  /**
   * Appends "/" unconditionally: "/data/app" becomes "/data/app/", "/data/app/" becomes
   * "/data/app//", and a null path becomes "null/".
   */
  private static String withTrailingSlash(String path) {
    return path + "/";
  }

  public final String getCarrierDir() {
    if (TextUtils.isEmpty(this.carriersDir)) {
      this.carriersDir = withTrailingSlash(this.config.getAtpUrl());
    }
    return this.carriersDir;
  }

  public final String getDownloadDir() {
    if (TextUtils.isEmpty(this.dataDir)) {
        this.dataDir = withTrailingSlash(this.config.getMediaUrl());
    }
    return this.dataDir;
  }

  public final String getSncDir() {
    if (TextUtils.isEmpty(this.sncDir)) {
        this.sncDir = withTrailingSlash(this.config.getDvExtUrl());
    }
    return this.sncDir;
  }

  public final String getHandsetDir() {
    if (TextUtils.isEmpty(this.handsetDir)) {
      this.handsetDir = withTrailingSlash(this.config.getDvUrl());
    }
    return this.handsetDir;
  }

  public final String getCacheDir() {
    if (TextUtils.isEmpty(this.cacheDir)) {
        this.cacheDir = withTrailingSlash(this.config.getMmUrl());
    }
    return this.cacheDir;
  }

  public final String getTempDir() {
    if (TextUtils.isEmpty(this.tempDir)) {
        this.tempDir = withTrailingSlash(this.config.getOsgUrl());
    }
    return this.tempDir;
  }

  public final boolean isHttpsEnabled() {
    return this.config.isForceMediaStreamOverHttp();
  }

  public final String getUserAgent() {
    return this.config.getVideoTranscodeRecipe();
  }

  public final String getDeviceId() {
    return this.config.getAudioTranscodeRecipe();
  }

  public final String getSncServerHost() {
    return this.sncServerHost;
  }

  /**
   * The cached getters below return what the last applyConfig or resetDefaults stored. Before
   * either runs, they hold the constructor defaults or zero.
   */
  public final int getThreadCount() {
    return this.threadCount;
  }

  public final int getBufferSize() {
    return this.bufferSize;
  }

  public final int getTimeoutMs() {
    return this.timeoutMs;
  }

  public final int getChunkSize() {
    return this.chunkSize;
  }

  public final int getRetryCount() {
    return this.retryCount;
  }

  public final String getCarrierId() {
    return this.carrierId;
  }

  public final String getCarrierCountry() {
    return this.carrierCountry;
  }

  public final String getCarrierKey() {
    return this.carrierKey;
  }

  public final String getCarrierRegion() {
    return this.carrierRegion;
  }

  public final String getCarrierOperator() {
    return this.carrierOperator;
  }

  public final String getCarrierSim() {
    return this.carrierSim;
  }

  public final String getCarrierBrand() {
    return this.carrierBrand;
  }

  public final String getCarrierModel() {
    return this.carrierModel;
  }

  public final int getPollIntervalMs() {
    return this.pollIntervalMs;
  }

  public final int getMaxUploadBytes() {
    return this.maxUploadBytes;
  }

  public final int getMaxDownloadBytes() {
    return this.maxDownloadBytes;
  }

  public final int getMaxChunkBytes() {
    return this.maxChunkBytes;
  }

  public final int getMinChunkBytes() {
    return this.minChunkBytes;
  }

  public final int getMaxRetryAttempts() {
    return this.maxRetryAttempts;
  }

  public final int getMaxBatchBytes() {
    return this.maxBatchBytes;
  }

  public final long getMaxCacheBytes() {
    return this.maxCacheBytes;
  }

  public final String getThumbnailSize() {
    return this.thumbnailSize;
  }

  public final long getCacheHours() {
    return this.cacheHours;
  }

  public final int getQueryLimit() {
    return this.queryLimit;
  }

  public final int getPageSize() {
    return this.pageSize;
  }

  public final long getSyncIntervalMs() {
    return this.syncIntervalMs;
  }

  public final String getAppName() {
    return this.appName;
  }

  public final String getAppPackage() {
    return this.appPackage;
  }

  public final String getAppBrand() {
    return this.appBrand;
  }

  public final float getScaleFactor() {
    return this.scaleFactor;
  }

  /**
   * 50 after resetDefaults, 0 before it.
   */
  public final int getDefaultValue() {
    return this.defaultValue;
  }

  public final int getMaxConnections() {
    return this.maxConnections;
  }

  public final int getMaxThreads() {
    return this.maxThreads;
  }

  public final int getMaxRequests() {
    return this.maxRequests;
  }

  public final int getMaxBatchSize() {
    return this.maxBatchSize;
  }

  public final int getMaxPending() {
    return this.maxPending;
  }

  public final int getMinPollInterval() {
    return this.minPollInterval;
  }

  public final int getUploadBatchCount() {
    return this.uploadBatchCount;
  }

  public final int getMaxListSize() {
    return this.maxListSize;
  }

  public final int getThumbnailQuality() {
    return this.thumbnailQuality;
  }

  public final int getPreviewQuality() {
    return this.previewQuality;
  }

  /**
   * The only Config-backed getter that checks for null; it returns "" before a Config is set.
   */
  public final String getConfigName() {
    return this.config != null ? this.config.getCloudDownloadsPath() : "";
  }

  /**
   * These read the current Config on each call instead of a cached field, so they change as soon
   * as applyConfig swaps the Config.
   */
  public final int getNotifyIntervalMs() {
    return this.config.getHttpMaxAttempts();
  }

  public final int getSyncWindowSize() {
    return this.config.getHttpInitialRetryIntervalMs();
  }

  public final int getMaxSearchResults() {
    return this.config.getBackupDontStartSecs();
  }

  public final int getMaxPreviewCount() {
    return this.config.getNightlyBackupWindowStartSec();
  }

  public final int getMaxSessionCount() {
    return this.config.getNightlyBackupWindowEndSec();
  }

  public final String getLocationUri() {
    // Read from the private "ch_prefs" preferences. It is null when never set or after
    // setLocationUri is given an empty value, and then downloadSncConfig fails with err_url for
    // non-default names.
    return this.context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("location.uri", null);
  }

  public final void setLocationUri(String locationUri) {
    SharedPreferences prefs = this.context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    if (TextUtils.isEmpty(locationUri)) {
        // commit writes before returning, and an empty value removes the key instead of storing
        // "".
        prefs.edit().remove("location.uri").commit();
        return;
    }
    prefs.edit().putString("location.uri", locationUri).commit();
  }

  public final void setPrevLocationUri(String locationUri) {
    // Stored under its own key, which getLocationUri does not read.
    SharedPreferences prefs = this.context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    if (TextUtils.isEmpty(locationUri)) {
        prefs.edit().remove("prev_location.uri").commit();
        return;
    }
    prefs.edit().putString("prev_location.uri", locationUri).commit();
  }

  /**
   * Like the live getters above, these dereference the current Config and throw
   * NullPointerException while it is null.
   */
  public final int getRetryDelayMs() {
    return this.config.getFileCreateSocketTimeoutSecs();
  }

  public final long getLastSyncTime() {
    return this.config.getTimelineDateUnknown();
  }

  public final boolean isAutoSyncEnabled() {
    return this.config.isAppenrichEnabled();
  }

  public final long getCacheExpiryMs() {
    return this.config.getAppenrichLaterInterval();
  }

  public final String getSessionToken() {
    return this.config.getAppenrichServerUrl();
  }

  public final long getTokenExpiry() {
    return this.config.getAppenrichEventSyncInterval();
  }

  public final boolean isTelemetryEnabled() {
    return this.config.isAppenrichEventSyncEnabled();
  }

  public final String getRegistrationId() {
    return this.config.getAcraServerUrl();
  }

  public final long getBackoffMs() {
    return this.config.getEstimatedMmDownloadRate();
  }

  public final long getIdleTimeoutMs() {
    return this.config.getEstimatedDvDownloadRate();
  }

  public final long getWakeLockMs() {
    return this.config.getAverageCallSize();
  }

  public final long getSnoozeMs() {
    return this.config.getAverageSmsSize();
  }

  public final long getQuotaBytes() {
    return this.config.getAverageMmsSize();
  }

  public final long getReserveBytes() {
    return this.config.getMessageDateDelta();
  }

  public final boolean isWifiOnly() {
    return this.config.isBackgroundInitialSync();
  }

  public final boolean isRoamingAllowed() {
    return this.config.isPseudoUninstall();
  }

  public final boolean isBackgroundSync() {
    return this.config.isVobs();
  }

  public final int getBatchLimit() {
    return this.config.getMaxFolderCreates();
  }

  public final int getSpareCount() {
    return this.config.getContactsNotificationHours();
  }

  public final int getPriority() {
    return this.config.getMaxFailedUploadPerBackup();
  }

  public final int getWeight() {
    return this.config.getMaxFileCreateJobPollCount();
  }

  /**
   * The configured image recipe of this width and height, or null.
   */
  public final Recipe getRecipe(int width, int height) {
    // The match is decided entirely by the current Config's lookup; this method adds no caching.
    return this.config.findImageRecipe(width, height);
  }
}
