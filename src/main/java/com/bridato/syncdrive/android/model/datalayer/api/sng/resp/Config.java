package com.bridato.syncdrive.android.model.datalayer.api.sng.resp;

import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Recipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Class holding the application configuration.
 */
public class Config {

    private String appName;
    /**
     * Stays null until set.
     */
    private String fallbackPath;
    private String tempPath;
    private String brandId;
    private String modelName;
    private String buildNumber;
    private String accountId;
    private String deviceId;
    private String userId;
    private String serviceName;
    private String upgradeUrl;
    private String imageMimeType;
    private String videoMimeType;
    private String audioMimeType;
    private boolean enabled;
    private float scaleFactor;
    private int imageQuality;
    private int thumbQuality;
    private int previewQuality;
    private int mediumQuality;
    private int largeQuality;
    private int maxUploadSize;
    private int maxDownloadSize;
    private int smallQuality;
    private int videoRateA;
    private int videoRateB;
    private int videoRateC;
    private int videoRateD;
    private int thumbLimitA;
    private int thumbLimitB;
    private int retryDelay;
    private int cacheTimeout;
    private int cacheLimit;
    private int maxImageSize;
    private String emptyText;
    private String tokenEndpoint;
    private int jpegQuality;
    private int jpegQualityMax;
    private long maxFileSize;
    private long minFreeSpace;
    private List<CarrierDetails> carrierList;
    private int bufferSize;
    private String audioExtensions;
    private String documentExtensions;
    private int syncBatchLimit;
    private int retryLimit;
    private int pollIntervalA;
    private int pollIntervalB;
    private String grantType;
    private String cloudDownloadsFolder;
    private String extraA = "";
    private String extraB = "";
    private String extraC = "";
    private String extraD = "";
    private String extraE = "";
    private String extraF = "";
    private String extraG = "";
    private String extraH = "";
    private int chunkSizeA;
    private int chunkSizeB;
    private int chunkCount;
    /**
     * Defaults to 168 and is replaced through setTokenTtl.
     */
    private long tokenTtl = 168L;
    private int maxRetryCount;
    private int connectTimeout;
    private int idleTimeout;
    private int sessionCount;
    private int sessionTimeout;
    private String defaultFolderName;
    private String defaultAudioFormat;
    /**
     * Backs getPollMinutesLong and setPollMinutesLong, separate from pollMinutes.
     */
    private long lastSyncTime;
    private List<Recipe> recipeList;
    private List<String> excludedModels;
    private int refreshInterval;
    private long pollMinutes;
    private boolean autoSyncFlag;
    private String storageUrl;
    private long quotaBytes;
    private boolean shareFlag;
    private String helpUrl;
    private long expiryA;
    private long expiryB;
    private long sizeLimitA;
    private long sizeLimitB;
    private long sizeLimitC;
    private long timeoutMs;
    private boolean flagA;
    private boolean flagB;
    private boolean flagC;
    private int pageSizeA;
    private int pageSizeB;
    private int pageSizeC;
    private int pageSizeD;
    private final Converter converter;
	private final DebugProperties debugProperties;

    /**
     * Constructor that initialize the member of this config placing defaults
     * values
     */
    @Inject
    public Config(final Converter converter, final DebugProperties debugProperties) {
        this.converter = converter;
        this.debugProperties = debugProperties;
        appName = "MyDrive";
        fallbackPath = null;
        tempPath = null;
        upgradeUrl = "http://upgrade.example/web/upgrade/upgrade.html";
        emptyText = "";
        imageQuality = 50;
        thumbQuality = 50;
        previewQuality = 50;
        mediumQuality = 50;
        largeQuality = 50;
        smallQuality = 50;
        videoRateA = 40;
        videoRateB = 100;
        videoRateC = 100;
        videoRateD = 100;
        thumbLimitA = 20;
        thumbLimitB = 20;
        retryDelay = 5;
        cacheTimeout = 90;
        cacheLimit = 90;
        // 500 * 1024 * 1024 = 524288000, still within int range before widening to long.
        maxFileSize = 500 * 1024 * 1024;
        jpegQuality = 80;
        jpegQualityMax = 98;
        // 9728 * 1 = 9728.
        bufferSize = 9728 * 1;
        scaleFactor = .2f;
        carrierList = new ArrayList<CarrierDetails>();
        imageMimeType = "image/jpeg";
        videoMimeType = "video/mp4";
        audioMimeType = "audio/mpeg";
        audioExtensions = "aiff,aif,aifc,m4a,flac,mp3,mp2,ogv,"
                + "oga,ogx,ogg,spx,wav,wma";
        documentExtensions = "csv,doc,docx,dot,htm,html,pdf,pps,ppt,pptx,ps,"
                + "rtf,txt,wpd,wps,wpt,xls,xlsx,xml";
        enabled = true;
        defaultAudioFormat = "MP3";
        maxUploadSize = 20 * 1024 * 1024; // 20 MB
        maxDownloadSize = 20 * 1024 * 1024; // 20 MB
        maxImageSize = 350 * 1024; // 350 kb
        // 1 * 1024 = 1024.
        chunkSizeA = 1 * 1024;
        // (1 * 1024) / 2 = 512, half of chunkSizeA.
        chunkSizeB = (1 * 1024) / 2;
        chunkCount = 3;
        // 20 * 1024 = 20480.
        minFreeSpace = 20 * 1024;
        grantType = "client_credentials";
        cloudDownloadsFolder = "CloudDownloads";
        maxRetryCount = 6;
        connectTimeout = 30000;
        idleTimeout = 1800;
        sessionTimeout = 28799;
        recipeList = new ArrayList<Recipe>();
        // Arrays.asList gives a fixed-size list, so adding to the default list throws.
        excludedModels = Arrays.asList("EK-GC120");
        // 2 * 60 = 120.
        refreshInterval = 2 * 60;
        autoSyncFlag = true;
        pollMinutes = 10080L;
        storageUrl = "";
        quotaBytes = 0L;
        shareFlag = true;
        helpUrl = "";
        expiryA = 15203L;
        expiryB = 383372L;
        sizeLimitA = 256000L;
        sizeLimitB = 2560L;
        sizeLimitC = 2560L;
        timeoutMs = 60000L;
        flagA = true;
        flagB = true;
        flagC = true;
        pageSizeA = 50;
        pageSizeB = 24;
        pageSizeC = 50;
        pageSizeD = 4;
    }

    /**
     * Config grant type setter
     *
     * @param grantType
     */
    public final void setGrantType(String grantType) {
        // The value is stored as the converter returns it, not as passed in.
        this.grantType = converter.convert(grantType);
    }

    /**
     * @return String
     */
    public final String getGrantType() {
        return grantType;
    }

    /**
     * @param mCloudDownloadsFolder
     */
    public final void setCloudDownloadsFolder(String mCloudDownloadsFolder) {
        this.cloudDownloadsFolder = mCloudDownloadsFolder;
    }

    /**
     * @return String representing the path to the cloud downloads folder
     */
    public final String getCloudDownloadsPath() {
        // A slash is always appended, so a stored folder already ending in a slash yields a double
        // slash.
        return cloudDownloadsFolder + "/";
    }

    /**
     * Sets the application name
     *
     * @param appName
     */
    public final void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Returns the application name
     *
     * @return String
     */
    public final String getAppName() {
        return appName;
    }

    /**
     * Sets the fallback path
     *
     * @param fallbackPath
     */
    public final void setFallbackPath(String fallbackPath) {
        this.fallbackPath = fallbackPath;
    }

    /**
     * Returns the fallback path
     *
     * @return String
     */
    public final String getFallbackPath() {
        return fallbackPath;
    }

    /**
     * Sets the root path to the temporary folder
     *
     * @param tempPath
     */
    public final void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    /**
     * Gets the root path to the temporary folder
     *
     * @return
     */
    public final String getTempPath() {
        return tempPath;
    }

    /**
     * @return String
     */
    public final String getBrandId() {
        return this.brandId;
    }

    /**
     * @param brandId
     */
    public final void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    /**
     * @return String
     */
    public final String getModelName() {
        return this.modelName;
    }

    /**
     * @param modelName
     */
    public final void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * @return String
     */
    public final String getBuildNumber() {
        return this.buildNumber;
    }

    /**
     * @param buildNumber
     */
    public final void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    /**
     * @return the accountId
     */
    public final String getAccountId() {
        return accountId;
    }

    /**
     * set the account id
     *
     * @param accountId
     */
    public final void setAccountId(final String accountId) {
        this.accountId = accountId;
    }

    /**
     * @return the deviceId
     */
    public final String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId
     */
    public final void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return the userId
     */
    public final String getUserId() {
        return userId;
    }

    /**
     * @param updatedUserId
     */
    public final void setUserId(final String updatedUserId) {
        this.userId = updatedUserId;
    }

    /**
     * @return String
     */
    public final String getServiceName() {
        return serviceName;
    }

    /**
     * @param serviceName
     */
    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Getter for imageQuality
     *
     * @return int
     */
    public final int getImageQuality() {
        return imageQuality;
    }

    /**
     * Setter for imageQuality
     *
     * @param imageQuality
     */
    public final void setImageQuality(String imageQuality) {
        // Integer.parseInt throws NumberFormatException on null or non-numeric text, leaving the
        // old value.
        this.imageQuality = Integer.parseInt(imageQuality);
    }

    /**
     * Getter for thumbQuality
     *
     * @return int
     */
    public final int getThumbQuality() {
        return thumbQuality;
    }

    /**
     * Setter for thumbQuality
     *
     * @param thumbQuality
     */
    public final void setThumbQuality(String thumbQuality) {
        this.thumbQuality = Integer.parseInt(thumbQuality);
    }

    /**
     * Getter for previewQuality
     *
     * @return int
     */
    public final int getPreviewQuality() {
        return previewQuality;
    }

    /**
     * Setter for previewQuality
     *
     * @param previewQuality
     */
    public final void setPreviewQuality(String previewQuality) {
        this.previewQuality = Integer.parseInt(previewQuality);
    }

    /**
     * Getter for mediumQuality
     *
     * @return int
     */
    public final int getMediumQuality() {
        return mediumQuality;
    }

    /**
     * Setter for mediumQuality
     *
     * @param mediumQuality
     */
    public final void setMediumQuality(String mediumQuality) {
        this.mediumQuality = Integer.parseInt(mediumQuality);
    }

    /**
     * Getter for largeQuality
     *
     * @return int
     */
    public final int getLargeQuality() {
        return largeQuality;
    }

    /**
     * Setter for largeQuality
     *
     * @param largeQuality
     */
    public final void setLargeQuality(String largeQuality) {
        this.largeQuality = Integer.parseInt(largeQuality);
    }

    /**
     * @return the maxUploadSize
     */
    public final int getMaxUploadSize() {
        return maxUploadSize;
    }

    /**
     * @param smallQuality
     */
    public final void setSmallQuality(String smallQuality) {
        // Parsed through the converter, unlike the quality setters above that use
        // Integer.parseInt.
        this.smallQuality = converter.toInt(smallQuality);
    }

    /**
     * @return the maxImageSize
     */
    public final int getMaxImageSize() {
        return maxImageSize;
    }

    /**
     * @param videoRateA
     */
    public final void setVideoRateA(String videoRateA) {
        this.videoRateA = converter.toInt(videoRateA);
    }

    /**
     * Setter for maxUploadSize
     *
     * @param maxUploadSize
     */
    public final void setMaxUploadSize(int maxUploadSize) {
        this.maxUploadSize = maxUploadSize;
    }

    /**
     * Setter for maxImageSize
     *
     * @param maxImageSize
     */
    public final void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    /**
     * Set chunk size A
     *
     * @param chunkSizeA
     */
    public final void setChunkSizeA(int chunkSizeA) {
        this.chunkSizeA = chunkSizeA;
    }

    /**
     * Get chunkSizeA
     *
     * @return chunkSizeA
     */
    public final int getChunkSizeA() {
        return chunkSizeA;
    }

    /**
     * Set chunkSizeB
     *
     * @param chunkSizeB
     */
    public final void setChunkSizeB(int chunkSizeB) {
        this.chunkSizeB = chunkSizeB;
    }

    /**
     * Get chunkSizeB
     *
     * @return chunkSizeB
     */
    public final int getChunkSizeB() {
        return chunkSizeB;
    }

    /**
     * Set maximum number of chunks
     *
     * @param chunkCount
     */
    public final void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    /**
     * Get maximum number of chunks
     *
     * @return
     */
    public final int getChunkCount() {
        return chunkCount;
    }

    /**
     * @return the maxDownloadSize
     */
    public final int getMaxDownloadSize() {
        return maxDownloadSize;
    }

    /**
     * Setter for maxDownloadSize
     *
     * @param maxDownloadSize
     */
    public final void setMaxDownloadSize(int maxDownloadSize) {
        this.maxDownloadSize = maxDownloadSize;
    }

    /**
     * @return smallQuality
     */
    public final int getSmallQuality() {
        return smallQuality;
    }

    /**
     * @return videoRateA
     */
    public final int getVideoRateA() {
        return videoRateA;
    }

    /**
     * @return videoRateB
     */
    public final int getVideoRateB() {
        return videoRateB;
    }

    /**
     * @param videoRateB
     */
    public final void setVideoRateB(String videoRateB) {
        this.videoRateB = converter.toInt(videoRateB);
    }

    /**
     * @return videoRateC
     */
    public final int getVideoRateC() {
        return videoRateC;
    }

    /**
     * @param videoRateC
     */
    public final void setVideoRateC(String videoRateC) {
        this.videoRateC = converter.toInt(videoRateC);
    }

    /**
     * @return videoRateD
     */
    public final int getVideoRateD() {
        return videoRateD;
    }

    /**
     * @param videoRateD
     */
    public final void setVideoRateD(String videoRateD) {
        this.videoRateD = converter.toInt(videoRateD);
    }

    /**
     * @return thumbLimitA
     */
    public final int getThumbLimitA() {
        return thumbLimitA;
    }

    /**
     * @param thumbLimitA
     */
    public final void setThumbLimitA(String thumbLimitA) {
        this.thumbLimitA = converter.toInt(thumbLimitA);
    }

    /**
     * @return thumbLimitB
     */
    public final int getThumbLimitB() {
        return thumbLimitB;
    }

    /**
     * @param thumbLimitB
     */
    public final void setThumbLimitB(String thumbLimitB) {
        this.thumbLimitB = converter.toInt(thumbLimitB);
    }

    /**
     * @return the retryDelay
     */
    public final int getRetryDelay() {
        return retryDelay;
    }

    /**
     * @param retryDelay
     */
    public final void setRetryDelay(String retryDelay) {
        this.retryDelay = converter.toInt(retryDelay);
    }

    /**
     * @return cacheTimeout
     */
    public final int getCacheTimeout() {
        return cacheTimeout;
    }

    /**
     * @param cacheTimeout
     */
    public final void setCacheTimeout(String cacheTimeout) {
        this.cacheTimeout = converter.toInt(cacheTimeout);
    }

    /**
     * @param cacheLimit
     */
    public final void setCacheLimit(String cacheLimit) {
        this.cacheLimit = converter.toInt(cacheLimit);
    }

    /**
     * @return cacheLimit
     */
    public final int getCacheLimit() {
        return cacheLimit;
    }

    /**
     * @return empty text
     */
    public final String getEmptyText() {
        return emptyText;
    }

    /**
     * @param emptyText
     */
    public final void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    /**
     * @param mDefaultFolderName the mDefaultFolderName to set
     */
    public final void setDefaultFolderName(String mDefaultFolderName) {
        this.defaultFolderName = mDefaultFolderName;
    }

    /**
     * Returns the default audio folder
     *
     * @return the matching recipe name or the default folder name
     */
    public final String getDefaultAudioFolder() {
        // The first recipe whose mime type equals videoMimeType wins; with none, defaultFolderName
        // is returned and may be null.
        for (Recipe recipe : recipeList) {
            if (videoMimeType.equals(recipe.getMimeType())) {
                return recipe.getName();
            }
        }
        return defaultFolderName;
    }

    /**
     * Finds the image recipe with the given size
     *
     * @param width
     * @param height
     * @return the recipe or null
     */
    public final Recipe findImageRecipe(int width, int height) {
        // Width and height are null-checked before unboxing, so recipes without a size are skipped
        // instead of throwing.
        for (Recipe recipe : recipeList) {
            if (recipe.getWidth() != null && width == recipe.getWidth() && recipe.getHeight() != null
                    && height == recipe.getHeight() && recipe.getMimeType() != null
                    && imageMimeType.equals(recipe.getMimeType())) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Returns the default audio format
     *
     * @return the matching recipe name or the default audio format
     */
    public final String getDefaultAudioFormat() {
        // The first recipe matching the audio mime type wins; otherwise the default format is
        // returned.
        for (Recipe recipe : recipeList) {
            if (audioMimeType.equals(recipe.getMimeType())) {
                return recipe.getName();
            }
        }
        return defaultAudioFormat;
    }

    /**
     * Adds a carrier to the list of carriers
     *
     * @param mCarrier
     */
    public final void addCarrier(CarrierDetails mCarrier) {
        this.carrierList.add(mCarrier);
    }

    /**
     * Returns the list of carriers
     *
     * @return List<CarrierDetails>
     */
    public final List<CarrierDetails> getCarrierList() {
        // Returns the live list, so changes by callers affect this config.
        return carrierList;
    }

    /**
     * Sets the max allowed file size
     *
     * @param maxFileSize
     */
    public final void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Returns the max allowed file size
     *
     * @return long
     */
    public final long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * @param jpegQualityMax
     */
    public final void setJpegQualityMax(int jpegQualityMax) {
        this.jpegQualityMax = jpegQualityMax;
    }

    /**
     * @return
     */
    public final int getJpegQualityMax() {
        return jpegQualityMax;
    }

    /**
     * @param jpegQuality int
     */
    public final void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /**
     * @return
     */
    public final int getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Returns the token endpoint
     *
     * @return String
     */
    public final String getTokenEndpoint() {
        return tokenEndpoint;
    }

    /**
     * Set the token endpoint
     *
     * @param tokenEndpoint String
     */
    public final void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    /**
     * @param upgradeUrl
     */
    public final void setUpgradeUrl(String upgradeUrl) {
        if (!upgradeUrl.startsWith("http")) {
            upgradeUrl = "http://" + upgradeUrl;
        }
        this.upgradeUrl = upgradeUrl;
    }

    /**
     * Returns the upgrade url
     *
     * @return String
     */
    public final String getUpgradeUrl() {
        // A debug property named upgrade.url, when present, overrides the stored value.
        return debugProperties.getString("upgrade.url", upgradeUrl);
    }

    /**
     * @param scaleFactor
     */
    public final void setScaleFactor(String scaleFactor) {
        // Float.parseFloat throws on null or non-numeric text, leaving the old value.
        this.scaleFactor = Float.parseFloat(scaleFactor);
    }

    /**
     * Returns the scale factor
     *
     * @return float
     */
    public final float getScaleFactor() {
        return scaleFactor;
    }

    public final String getVideoMimeType() {
        return videoMimeType;
    }

    public final void setVideoMimeType(String videoMimeType) {
        this.videoMimeType = videoMimeType;
    }

    public final String getAudioMimeType() {
        return audioMimeType;
    }

    public final void setAudioMimeType(String audioMimeType) {
        this.audioMimeType = audioMimeType;
    }

    /**
     * @return the enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param bufferSize
     */
    public final void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * @return bufferSize
     */
    public final int getBufferSize() {
        return bufferSize;
    }

    /**
     * Get the audio extensions
     *
     * @return audioExtensions
     */
    public final String getAudioExtensions() {
        return audioExtensions;
    }

    /**
     * Set the audio extensions
     *
     * @param audioExtensions String
     */
    public final void setAudioExtensions(String audioExtensions) {
        this.audioExtensions = audioExtensions;
    }

    /**
     * Get the document extensions
     *
     * @return documentExtensions String
     */
    public final String getDocumentExtensions() {
        return documentExtensions;
    }

    /**
     * Set the document extensions
     *
     * @param documentExtensions String
     */
    public final void setDocumentExtensions(String documentExtensions) {
        this.documentExtensions = documentExtensions;
    }

    /**
     * Get the limit of free space
     *
     * @return long
     */
    public final long getMinFreeSpace() {
        return minFreeSpace;
    }

    /**
     * Set the limit of free space
     *
     * @param minFreeSpace long
     */
    public final void setMinFreeSpace(long minFreeSpace) {
        this.minFreeSpace = minFreeSpace;
    }

    /**
     * Set batch sync limit
     ***/
    public final void setSyncBatchLimit(int syncBatchLimit) {
        this.syncBatchLimit = syncBatchLimit;
    }

    /**
     * Get batch sync limit
     ***/
    public final int getSyncBatchLimit() {
        return syncBatchLimit;
    }

    /**
     * Set retry limit
     ***/
    public final void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    /**
     * Get retry limit
     ***/
    public final int getRetryLimit() {
        return retryLimit;
    }

    /**
     * Set poll interval A
     ***/
    public final void setPollIntervalA(int pollIntervalA) {
        this.pollIntervalA = pollIntervalA;
    }

    /**
     * Get poll interval A
     ***/
    public final int getPollIntervalA() {
        return pollIntervalA;
    }

    public final void setPollIntervalB(int pollIntervalB) {
        this.pollIntervalB = pollIntervalB;
    }

    /**
     * Get poll interval B
     ***/
    public final int getPollIntervalB() {
        return pollIntervalB;
    }

    public final void setExtraA(String extra) {
        this.extraA = extra;
    }

    public final void setExtraB(String extra) {
        this.extraB = extra;
    }

    public final void setExtraC(String extra) {
        this.extraC = extra;
    }

    public final void setExtraD(String extra) {
        this.extraD = extra;
    }

    public final void setExtraE(String extra) {
        this.extraE = extra;
    }

    public final void setExtraF(String extra) {
        this.extraF = extra;
    }

    public final void setExtraG(String extra) {
        this.extraG = extra;
    }

    public final void setExtraH(String extra) {
        this.extraH = extra;
    }

    /**
     * @return String
     */
    public final String getExtraA() {
        return this.extraA;
    }

    /**
     * @return String
     */
    public final String getExtraB() {
        return this.extraB;
    }

    /**
     * @return String
     */
    public final String getExtraC() {
        return this.extraC;
    }

    /**
     * @return String
     */
    public final String getExtraD() {
        return this.extraD;
    }

    /**
     * @return String
     */
    public final String getExtraE() {
        return this.extraE;
    }

    /**
     * @return String
     */
    public final String getExtraF() {
        return this.extraF;
    }

    /**
     * @return String
     */
    public final String getExtraG() {
        return this.extraG;
    }

    /**
     * @return String
     */
    public final String getExtraH() {
        return this.extraH;
    }

    /**
     * @return the maxRetryCount
     */
    public final int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * @param maxRetryCount the maxRetryCount to set
     */
    public final void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public final int getConnectTimeout() {
        return connectTimeout;
    }

    public final void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public final int getIdleTimeout() {
        return idleTimeout;
    }

    public final void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public final int getSessionCount() {
        return sessionCount;
    }

    public final void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public final int getSessionTimeout() {
        return sessionTimeout;
    }

    public final void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * The list is stored as passed, not copied; a null list makes the recipe lookups throw.
     */
    public final void setRecipeList(List<Recipe> mRecipeList) {
        this.recipeList = mRecipeList;

    }

    public final long getTokenTtl() {
        return tokenTtl;
    }

    /**
     * @param mTokenTtl the mTokenTtl to set
     */
    public final void setTokenTtl(long mTokenTtl) {
        this.tokenTtl = mTokenTtl;
    }

    /**
     * Stored as passed, not copied.
     */
    public final void setExcludedModels(List<String> mExcludedModels) {
        this.excludedModels = mExcludedModels;
    }

    /**
     * @return the mExcludedModels
     */
    public final List<String> getExcludedModels() {
        return excludedModels;
    }

    /**
     * @return the refreshInterval
     */
    public final int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * @param refreshInterval the refreshInterval to set
     */
    public final void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * @return the lastSyncTime
     */
    public final long getPollMinutesLong() {
        return lastSyncTime;
    }

    /**
     * @param lastSyncTime the lastSyncTime to set
     */
    public final void setPollMinutesLong(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public final boolean isAutoSync() {
        return autoSyncFlag;
    }

    public final void setAutoSync(boolean autoSyncFlag) {
        this.autoSyncFlag = autoSyncFlag;
    }

    public final long getPollMinutes() {
        return pollMinutes;
    }

    public final void setPollMinutes(long pollMinutes) {
        this.pollMinutes = pollMinutes;
    }

    public final String getStorageUrl() {
        return storageUrl;
    }

    public final void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    public final long getQuotaBytes() {
        return quotaBytes;
    }

    public final void setQuotaBytes(long quotaBytes) {
        this.quotaBytes = quotaBytes;
    }

    public final boolean isShareEnabled() {
        return shareFlag;
    }

    public final void setShareEnabled(boolean shareFlag) {
        this.shareFlag = shareFlag;
    }

    public final String getHelpUrl() {
        return helpUrl;
    }

    public final void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public final long getExpiryA() {
        return expiryA;
    }

    public final void setExpiryA(long expiryA) {
        this.expiryA = expiryA;
    }

    public final void setExpiryB(long expiryB) {
        this.expiryB = expiryB;
    }

    public final void setSizeLimitC(long sizeLimitC) {
        this.sizeLimitC = sizeLimitC;
    }

    public final void setSizeLimitB(long sizeLimitB) {
        this.sizeLimitB = sizeLimitB;
    }

    public final void setSizeLimitA(long sizeLimitA) {
        this.sizeLimitA = sizeLimitA;
    }

    public final long getExpiryB() {
        return expiryB;
    }

    public final long getSizeLimitC() {
        return sizeLimitC;
    }

    public final long getSizeLimitB() {
        return sizeLimitB;
    }

    public final long getSizeLimitA() {
        return sizeLimitA;
    }

    public final long getTimeoutMs() {
        return timeoutMs;
    }

    public final void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public final boolean isFlagA() {
        return flagA;
    }

    public final void setFlagA(boolean flagA) {
        this.flagA = flagA;
    }

    public final boolean isFlagB() {
        return flagB;
    }

    public final void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    public final boolean isFlagC() {
        return flagC;
    }

    public final void setFlagC(boolean flagC) {
        this.flagC = flagC;
    }

    public final int getPageSizeA() {
        return pageSizeA;
    }

    public final void setPageSizeA(int pageSizeA) {
        this.pageSizeA= pageSizeA;
    }

    public final int getPageSizeB() {
        return pageSizeB;
    }

    public final void setPageSizeB(int pageSizeB) {
        this.pageSizeB = pageSizeB;
    }

    public final void setPageSizeC(int pageSizeC) {
        this.pageSizeC = pageSizeC;
    }

    public final int getPageSizeC() {
        return pageSizeC;
    }

    public final void setPageSizeD(int pageSizeD) {
        this.pageSizeD= pageSizeD;
    }

    public final int getPageSizeD() {
        return pageSizeD;
    }

}
