/*
 * Holds the application's configuration values in mutable fields. The constructor gives most
 * fields a default, and the rest keep the Java default of null, 0 or false. Getters and setters
 * are mostly plain stores and reads. Several setters take strings and parse them with
 * Integer.parseInt, Float.parseFloat or the injected converter. The recipe list feeds three
 * lookups that match recipes by mime type against the configured image, video and audio types,
 * with fallbacks for video and audio. getUpgradeUrl defers to debug properties, and nothing here
 * synchronizes access.
 */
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

    private String defaultRepositoryName;
    private String defaultTabletRepositoryName;
    private String defaultCameraRepositoryName;
    /**
     * The service URLs from mmUrl to pvaUrl get no constructor default, so their getters return
     * null until a setter runs.
     */
    private String mmUrl;
    private String osgUrl;
    private String tvUrl;
    private String dvUrl;
    private String dvExtUrl;
    private String csUrl;
    private String pvaUrl;
    private String upgradeUrl;
    /**
     * Matched by findImageRecipe against each recipe's mime type; videoMimeType and audioMimeType
     * play the same role in the video and audio lookups.
     */
    private String imageMimeType;
    private String videoMimeType;
    private String audioMimeType;
    private boolean forceMediaStreamOverHttp;
    /**
     * Default 0.2f; its setter takes a string and parses it.
     */
    private float batteryLevel;
    /**
     * The five page sizes from video to recent are set from strings with Integer.parseInt, while
     * allFiles, messageList and the import and delete sizes go through the converter.
     */
    private int videoPageSize;
    private int musicPageSize;
    private int documentPageSize;
    private int picturePageSize;
    private int recentPageSize;
    private int maxDownloadSizeKb;
    private int uploadSizeLimitKb;
    private int allFilesPageSize;
    private int messageListPageSize;
    private int callDeletePageSize;
    private int smsDeletePageSize;
    private int mmsDeletePageSize;
    private int callImportPageSize;
    private int smsImportPageSize;
    private int mmsImportPageSize;
    /**
     * smsBackupDays and mmsBackupDays both default to 90 and are set from strings through the
     * converter.
     */
    private int smsBackupDays;
    private int mmsBackupDays;
    private int maxTranscodeSizeKb;
    private String mediaUrl;
    private String atpUrl;
    private int jpegQuality;
    private int jpegQualityMax;
    private long maxFileSize;
    private long confirmAfterMobileUploadSizeKb;
    /**
     * Starts empty and only grows through addCarrier; getCarrierList hands out this same list.
     */
    private List<CarrierDetails> carrierList;
    private int maxEmailSizeKb;
    /**
     * Comma-separated extensions without dots or spaces, as the defaults show; the string is
     * stored and returned unchanged.
     */
    private String audioExtensions;
    private String documentExtensions;
    private int maxUploadSizeFbImage;
    private int maxUploadSizeFbVideo;
    private int maxUploadSizeMsImage;
    private int maxUploadSizeMsVideo;
    private String grantType;
    private String cloudDownloadsFolder;
    /**
     * The eight include and exclude path strings start as empty strings rather than null, unlike
     * most String fields here, so their getters return non-null values until a setter runs.
     */
    private String localExcludePathsPictures = "";
    private String localExcludePathsVideos = "";
    private String localExcludePathsMusic = "";
    private String localExcludePathsDocuments = "";
    private String localIncludePathsPictures = "";
    private String localIncludePathsVideos = "";
    private String localIncludePathsMusic = "";
    private String localIncludePathsDocuments = "";
    /**
     * Chunk settings default to max 1024, min 512 and three concurrent chunks; no code here
     * compares min against max.
     */
    private int maxChunkSizeKb;
    private int minChunkSizeKb;
    private int concurrentChunks;
    /**
     * Defaults to 168 and is replaced through setRemindMeLaterIntervalHours.
     */
    private long remindMeLaterIntervalHours = 168L;
    /**
     * httpMaxAttempts defaults to 6 and httpInitialRetryIntervalMs to 30000; both are stored and
     * returned without checks.
     */
    private int httpMaxAttempts;
    private int httpInitialRetryIntervalMs;
    /**
     * Defaults to 1800 and is stored without a range check.
     */
    private int backupDontStartSecs;
    /**
     * Not set in the constructor, so it reads 0 while nightlyBackupWindowEndSec defaults to 28799.
     */
    private int nightlyBackupWindowStartSec;
    private int nightlyBackupWindowEndSec;
    /**
     * No default; getVideoTranscodeRecipe returns it only when no recipe matches videoMimeType, so
     * that call can return null.
     */
    private String videoTranscodeRecipe;
    /**
     * Fallback of getAudioTranscodeRecipe, default MP3.
     */
    private String defaultAudioFormat;
    /**
     * Backs getTimelineDateUnknown and setTimelineDateUnknown, separate from appenrichLaterInterval.
     */
    private long timelineDateUnknown;
    /**
     * Starts empty; setRecipeList replaces the reference, so later changes the caller makes to its
     * own list show up in the lookups.
     */
    private List<Recipe> recipeList;
    /**
     * The default comes from Arrays.asList, a fixed-size list, so add or remove on what
     * getCameraModels returns throws UnsupportedOperationException until setCameraModels supplies
     * another list.
     */
    private List<String> cameraModels;
    private int fileCreateSocketTimeoutSecs;
    /**
     * Defaults to 10080; the appenrich fields beside it default to two true flags, an empty server
     * URL and a zero event sync interval.
     */
    private long appenrichLaterInterval;
    private boolean appenrichEnabled;
    private String appenrichServerUrl;
    private long appenrichEventSyncInterval;
    private boolean appenrichEventSyncEnabled;
    /**
     * Empty by default, like appenrichServerUrl.
     */
    private String acraServerUrl;
    /**
     * The download-rate estimates and average sizes are plain longs with constructor defaults and
     * no checks in their setters.
     */
    private long estimatedMmDownloadRate;
    private long estimatedDvDownloadRate;
    private long averageMmsSize;
    private long averageSmsSize;
    private long averageCallSize;
    private long messageDateDelta;
    /**
     * backgroundInitialSync, pseudoUninstall and vobs all default to true.
     */
    private boolean backgroundInitialSync;
    private boolean pseudoUninstall;
    private boolean vobs;
    private int maxFolderCreates;
    private int contactsNotificationHours;
    private int maxFailedUploadPerBackup;
    private int maxFileCreateJobPollCount;
    /**
     * Used through convert by setGrantType and through toInt by the setters for the
     * converter-parsed page sizes and backup days.
     */
    private final Converter converter;
	/**
	 * Consulted only by getUpgradeUrl.
	 */
	private final DebugProperties debugProperties;

    /**
     * Constructor that initialize the member of this config placing defaults
     * values
     */
    @Inject
    public Config(final Converter converter, final DebugProperties debugProperties) {
        this.converter = converter;
        this.debugProperties = debugProperties;
        defaultRepositoryName = "MyDrive";
        // Explicit nulls; callers of the tablet and camera name getters must handle null until the
        // names are set.
        defaultTabletRepositoryName = null;
        defaultCameraRepositoryName = null;
        upgradeUrl = "http://upgrade.example/web/upgrade/upgrade.html";
        mediaUrl = "";
        videoPageSize = 50;
        musicPageSize = 50;
        documentPageSize = 50;
        picturePageSize = 50;
        recentPageSize = 50;
        allFilesPageSize = 50;
        messageListPageSize = 40;
        callDeletePageSize = 100;
        smsDeletePageSize = 100;
        mmsDeletePageSize = 100;
        callImportPageSize = 20;
        smsImportPageSize = 20;
        mmsImportPageSize = 5;
        smsBackupDays = 90;
        mmsBackupDays = 90;
        // 500 * 1024 * 1024 is computed in int arithmetic as 524288000, below Integer.MAX_VALUE,
        // so it widens to long without overflow.
        maxFileSize = 500 * 1024 * 1024;
        jpegQuality = 80;
        jpegQualityMax = 98;
        // 9728 * 1 evaluates to 9728.
        maxEmailSizeKb = 9728 * 1;
        batteryLevel = .2f;
        carrierList = new ArrayList<CarrierDetails>();
        imageMimeType = "image/jpeg";
        videoMimeType = "video/mp4";
        audioMimeType = "audio/mpeg";
        audioExtensions = "aiff,aif,aifc,m4a,flac,mp3,mp2,ogv,"
                + "oga,ogx,ogg,spx,wav,wma";
        documentExtensions = "csv,doc,docx,dot,htm,html,pdf,pps,ppt,pptx,ps,"
                + "rtf,txt,wpd,wps,wpt,xls,xlsx,xml";
        forceMediaStreamOverHttp = true;
        defaultAudioFormat = "MP3";
        // 20 * 1024 * 1024 evaluates to 20971520, the value stored; uploadSizeLimitKb on the next
        // line gets the same.
        maxDownloadSizeKb = 20 * 1024 * 1024; // 20 MB
        uploadSizeLimitKb = 20 * 1024 * 1024; // 20 MB
        // 350 * 1024 evaluates to 358400.
        maxTranscodeSizeKb = 350 * 1024; // 350 kb
        // 1 * 1024 evaluates to 1024, twice the minChunkSizeKb set next.
        maxChunkSizeKb = 1 * 1024;
        // (1 * 1024) / 2 = 512, half of maxChunkSizeKb.
        minChunkSizeKb = (1 * 1024) / 2;
        concurrentChunks = 3;
        // 20 * 1024 evaluates to 20480, stored in a long.
        confirmAfterMobileUploadSizeKb = 20 * 1024;
        grantType = "client_credentials";
        cloudDownloadsFolder = "CloudDownloads";
        httpMaxAttempts = 6;
        httpInitialRetryIntervalMs = 30000;
        backupDontStartSecs = 1800;
        // Only the window end gets a default; the start stays 0.
        nightlyBackupWindowEndSec = 28799;
        recipeList = new ArrayList<Recipe>();
        cameraModels = Arrays.asList("EK-GC120");
        // 2 * 60 evaluates to 120.
        fileCreateSocketTimeoutSecs = 2 * 60;
        appenrichEnabled = true;
        appenrichLaterInterval = 10080L;
        appenrichServerUrl = "";
        // Zero interval, while the event sync flag on the next line is true.
        appenrichEventSyncInterval = 0L;
        appenrichEventSyncEnabled = true;
        acraServerUrl = "";
        estimatedMmDownloadRate = 15203L;
        estimatedDvDownloadRate = 383372L;
        averageMmsSize = 256000L;
        averageSmsSize = 2560L;
        averageCallSize = 2560L;
        messageDateDelta = 60000L;
        backgroundInitialSync = true;
        pseudoUninstall = true;
        vobs = true;
        maxFolderCreates = 50;
        contactsNotificationHours = 24;
        maxFailedUploadPerBackup = 50;
        maxFileCreateJobPollCount = 4;
    }

    /**
     * Config grant type setter
     *
     * @param grantType
     */
    public final void setGrantType(String grantType) {
        // Stores what converter.convert returns rather than the raw argument, so getGrantType
        // returns the converted value.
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
        // Stored as given, normally without a trailing slash; getCloudDownloadsPath adds one.
        this.cloudDownloadsFolder = mCloudDownloadsFolder;
    }

    /**
     * @return String representing the path to the cloud downloads folder
     */
    public final String getCloudDownloadsPath() {
        // Builds a new string each call, so CloudDownloads becomes CloudDownloads/. A folder
        // already ending in a slash gains a second one, and a null folder gives null/.
        return cloudDownloadsFolder + "/";
    }

    /**
     * Sets the application name
     *
     * @param defaultRepositoryName
     */
    public final void setDefaultRepositoryName(String defaultRepositoryName) {
        this.defaultRepositoryName = defaultRepositoryName;
    }

    /**
     * Returns the application name
     *
     * @return String
     */
    public final String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    /**
     * Sets the fallback path
     *
     * @param defaultTabletRepositoryName
     */
    public final void setDefaultTabletRepositoryName(String defaultTabletRepositoryName) {
        this.defaultTabletRepositoryName = defaultTabletRepositoryName;
    }

    /**
     * Returns the fallback path
     *
     * @return String
     */
    public final String getDefaultTabletRepositoryName() {
        return defaultTabletRepositoryName;
    }

    /**
     * Sets the root path to the temporary folder
     *
     * @param defaultCameraRepositoryName
     */
    public final void setDefaultCameraRepositoryName(String defaultCameraRepositoryName) {
        this.defaultCameraRepositoryName = defaultCameraRepositoryName;
    }

    /**
     * Gets the root path to the temporary folder
     *
     * @return
     */
    public final String getDefaultCameraRepositoryName() {
        return defaultCameraRepositoryName;
    }

    /**
     * @return String
     */
    public final String getMmUrl() {
        return this.mmUrl;
    }

    /**
     * @param mmUrl
     */
    public final void setMmUrl(String mmUrl) {
        this.mmUrl = mmUrl;
    }

    /**
     * @return String
     */
    public final String getOsgUrl() {
        return this.osgUrl;
    }

    /**
     * @param osgUrl
     */
    public final void setOsgUrl(String osgUrl) {
        this.osgUrl = osgUrl;
    }

    /**
     * @return String
     */
    public final String getTvUrl() {
        return this.tvUrl;
    }

    /**
     * @param tvUrl
     */
    public final void setTvUrl(String tvUrl) {
        this.tvUrl = tvUrl;
    }

    /**
     * @return the dvUrl
     */
    public final String getDvUrl() {
        return dvUrl;
    }

    /**
     * set the account id
     *
     * @param dvUrl
     */
    public final void setDvUrl(final String dvUrl) {
        // Stores the argument as dvUrl, the value getDvUrl returns.
        this.dvUrl = dvUrl;
    }

    /**
     * @return the dvExtUrl
     */
    public final String getDvExtUrl() {
        return dvExtUrl;
    }

    /**
     * @param dvExtUrl
     */
    public final void setDvExtUrl(final String dvExtUrl) {
        this.dvExtUrl = dvExtUrl;
    }

    /**
     * @return the csUrl
     */
    public final String getCsUrl() {
        return csUrl;
    }

    /**
     * @param updatedUserId
     */
    public final void setCsUrl(final String updatedUserId) {
        // Stores the argument as csUrl, whatever the parameter is named.
        this.csUrl = updatedUserId;
    }

    /**
     * @return String
     */
    public final String getPvaUrl() {
        return pvaUrl;
    }

    /**
     * @param pvaUrl
     */
    public final void setPvaUrl(String pvaUrl) {
        this.pvaUrl = pvaUrl;
    }

    /**
     * Getter for videoPageSize
     *
     * @return int
     */
    public final int getVideoPageSize() {
        return videoPageSize;
    }

    /**
     * Setter for videoPageSize
     *
     * @param videoPageSize
     */
    public final void setVideoPageSize(String videoPageSize) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text such as 50.0;
        // the field then keeps its previous value because the assignment never happens.
        this.videoPageSize = Integer.parseInt(videoPageSize);
    }

    /**
     * Getter for musicPageSize
     *
     * @return int
     */
    public final int getMusicPageSize() {
        return musicPageSize;
    }

    /**
     * Setter for musicPageSize
     *
     * @param musicPageSize
     */
    public final void setMusicPageSize(String musicPageSize) {
        // Same parsing and failure behaviour as setVideoPageSize.
        this.musicPageSize = Integer.parseInt(musicPageSize);
    }

    /**
     * Getter for documentPageSize
     *
     * @return int
     */
    public final int getDocumentPageSize() {
        return documentPageSize;
    }

    /**
     * Setter for documentPageSize
     *
     * @param documentPageSize
     */
    public final void setDocumentPageSize(String documentPageSize) {
        this.documentPageSize = Integer.parseInt(documentPageSize);
    }

    /**
     * Getter for picturePageSize
     *
     * @return int
     */
    public final int getPicturePageSize() {
        return picturePageSize;
    }

    /**
     * Setter for picturePageSize
     *
     * @param picturePageSize
     */
    public final void setPicturePageSize(String picturePageSize) {
        this.picturePageSize = Integer.parseInt(picturePageSize);
    }

    /**
     * Getter for recentPageSize
     *
     * @return int
     */
    public final int getRecentPageSize() {
        return recentPageSize;
    }

    /**
     * Setter for recentPageSize
     *
     * @param recentPageSize
     */
    public final void setRecentPageSize(String recentPageSize) {
        this.recentPageSize = Integer.parseInt(recentPageSize);
    }

    /**
     * @return the maxDownloadSizeKb
     */
    public final int getMaxDownloadSizeKb() {
        return maxDownloadSizeKb;
    }

    /**
     * @param allFilesPageSize
     */
    public final void setAllFilesPageSize(String allFilesPageSize) {
        // Parses through converter.toInt instead of Integer.parseInt, so the converter decides how
        // bad input is handled.
        this.allFilesPageSize = converter.toInt(allFilesPageSize);
    }

    /**
     * @return the maxTranscodeSizeKb
     */
    public final int getMaxTranscodeSizeKb() {
        return maxTranscodeSizeKb;
    }

    /**
     * @param messageListPageSize
     */
    public final void setMessageListPageSize(String messageListPageSize) {
        this.messageListPageSize = converter.toInt(messageListPageSize);
    }

    /**
     * Setter for maxDownloadSizeKb
     *
     * @param maxDownloadSizeKb
     */
    public final void setMaxDownloadSizeKb(int maxDownloadSizeKb) {
        // Takes an int, unlike the string-parsing page size setters.
        this.maxDownloadSizeKb = maxDownloadSizeKb;
    }

    /**
     * Setter for maxTranscodeSizeKb
     *
     * @param maxTranscodeSizeKb
     */
    public final void setMaxTranscodeSizeKb(int maxTranscodeSizeKb) {
        this.maxTranscodeSizeKb = maxTranscodeSizeKb;
    }

    /**
     * Set chunk size A
     *
     * @param maxChunkSizeKb
     */
    public final void setMaxChunkSizeKb(int maxChunkSizeKb) {
        // Set independently of minChunkSizeKb; nothing here compares the two.
        this.maxChunkSizeKb = maxChunkSizeKb;
    }

    /**
     * Get maxChunkSizeKb
     *
     * @return maxChunkSizeKb
     */
    public final int getMaxChunkSizeKb() {
        return maxChunkSizeKb;
    }

    /**
     * Set minChunkSizeKb
     *
     * @param minChunkSizeKb
     */
    public final void setMinChunkSizeKb(int minChunkSizeKb) {
        this.minChunkSizeKb = minChunkSizeKb;
    }

    /**
     * Get minChunkSizeKb
     *
     * @return minChunkSizeKb
     */
    public final int getMinChunkSizeKb() {
        return minChunkSizeKb;
    }

    /**
     * Set maximum number of chunks
     *
     * @param concurrentChunks
     */
    public final void setConcurrentChunks(int concurrentChunks) {
        // Stored as given; zero or negative values are not rejected here.
        this.concurrentChunks = concurrentChunks;
    }

    /**
     * Get maximum number of chunks
     *
     * @return
     */
    public final int getConcurrentChunks() {
        return concurrentChunks;
    }

    /**
     * @return the uploadSizeLimitKb
     */
    public final int getUploadSizeLimitKb() {
        return uploadSizeLimitKb;
    }

    /**
     * Setter for uploadSizeLimitKb
     *
     * @param uploadSizeLimitKb
     */
    public final void setUploadSizeLimitKb(int uploadSizeLimitKb) {
        this.uploadSizeLimitKb = uploadSizeLimitKb;
    }

    /**
     * @return allFilesPageSize
     */
    public final int getAllFilesPageSize() {
        return allFilesPageSize;
    }

    /**
     * @return messageListPageSize
     */
    public final int getMessageListPageSize() {
        return messageListPageSize;
    }

    /**
     * @return callDeletePageSize
     */
    public final int getCallDeletePageSize() {
        return callDeletePageSize;
    }

    /**
     * @param callDeletePageSize
     */
    public final void setCallDeletePageSize(String callDeletePageSize) {
        // Converted through converter.toInt, like the other delete and import page sizes.
        this.callDeletePageSize = converter.toInt(callDeletePageSize);
    }

    /**
     * @return smsDeletePageSize
     */
    public final int getSmsDeletePageSize() {
        return smsDeletePageSize;
    }

    /**
     * @param smsDeletePageSize
     */
    public final void setSmsDeletePageSize(String smsDeletePageSize) {
        this.smsDeletePageSize = converter.toInt(smsDeletePageSize);
    }

    /**
     * @return mmsDeletePageSize
     */
    public final int getMmsDeletePageSize() {
        return mmsDeletePageSize;
    }

    /**
     * @param mmsDeletePageSize
     */
    public final void setMmsDeletePageSize(String mmsDeletePageSize) {
        this.mmsDeletePageSize = converter.toInt(mmsDeletePageSize);
    }

    /**
     * @return callImportPageSize
     */
    public final int getCallImportPageSize() {
        return callImportPageSize;
    }

    /**
     * @param callImportPageSize
     */
    public final void setCallImportPageSize(String callImportPageSize) {
        this.callImportPageSize = converter.toInt(callImportPageSize);
    }

    /**
     * @return smsImportPageSize
     */
    public final int getSmsImportPageSize() {
        return smsImportPageSize;
    }

    /**
     * @param smsImportPageSize
     */
    public final void setSmsImportPageSize(String smsImportPageSize) {
        this.smsImportPageSize = converter.toInt(smsImportPageSize);
    }

    /**
     * @return the mmsImportPageSize
     */
    public final int getMmsImportPageSize() {
        return mmsImportPageSize;
    }

    /**
     * @param mmsImportPageSize
     */
    public final void setMmsImportPageSize(String mmsImportPageSize) {
        this.mmsImportPageSize = converter.toInt(mmsImportPageSize);
    }

    /**
     * @return smsBackupDays
     */
    public final int getSmsBackupDays() {
        return smsBackupDays;
    }

    /**
     * @param smsBackupDays
     */
    public final void setSmsBackupDays(String smsBackupDays) {
        this.smsBackupDays = converter.toInt(smsBackupDays);
    }

    /**
     * @param mmsBackupDays
     */
    public final void setMmsBackupDays(String mmsBackupDays) {
        this.mmsBackupDays = converter.toInt(mmsBackupDays);
    }

    /**
     * @return mmsBackupDays
     */
    public final int getMmsBackupDays() {
        return mmsBackupDays;
    }

    /**
     * @return empty text
     */
    public final String getMediaUrl() {
        // Returns the constructor's empty string until setMediaUrl runs.
        return mediaUrl;
    }

    /**
     * @param mediaUrl
     */
    public final void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * @param mDefaultFolderName the mDefaultFolderName to set
     */
    public final void setVideoTranscodeRecipe(String mDefaultFolderName) {
        // Sets only the fallback; a recipe whose mime type matches videoMimeType still takes
        // precedence in getVideoTranscodeRecipe.
        this.videoTranscodeRecipe = mDefaultFolderName;
    }

    /**
     * Returns the default audio folder
     *
     * @return the matching recipe name or the default folder name
     */
    public final String getVideoTranscodeRecipe() {
        // The first recipe whose mime type equals videoMimeType wins; with none, videoTranscodeRecipe
        // is returned and may be null.
        for (Recipe recipe : recipeList) {
            // Calling equals on videoMimeType lets recipes with a null mime type be skipped
            // without an exception.
            if (videoMimeType.equals(recipe.getMimeType())) {
                return recipe.getName();
            }
        }
        return videoTranscodeRecipe;
    }

    /**
     * Finds the image recipe with the given size
     *
     * @param width
     * @param height
     * @return the recipe or null
     */
    public final Recipe findImageRecipe(int width, int height) {
        // Checks recipes in list order and returns the first with exactly this width and height
        // and a mime type equal to imageMimeType. The null checks run before the comparisons unbox
        // width and height, so a recipe missing either is skipped. Example: for 640 by 480, a
        // 640x480 image/jpeg recipe matches, while one with video/mp4 or width 641 does not.
        for (Recipe recipe : recipeList) {
            if (recipe.getWidth() != null && width == recipe.getWidth() && recipe.getHeight() != null
                    && height == recipe.getHeight() && recipe.getMimeType() != null
                    && imageMimeType.equals(recipe.getMimeType())) {
                return recipe;
            }
        }
        // No match, including an empty list, returns null.
        return null;
    }

    /**
     * Returns the default audio format
     *
     * @return the matching recipe name or the default audio format
     */
    public final String getAudioTranscodeRecipe() {
        // The first recipe whose mime type equals audioMimeType wins, and its name is returned.
        // Otherwise defaultAudioFormat is returned, so with defaults and no audio recipe the
        // result is MP3.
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
        // Appends without checks, so duplicates and null entries are kept in insertion order.
        this.carrierList.add(mCarrier);
    }

    /**
     * Returns the list of carriers
     *
     * @return List<CarrierDetails>
     */
    public final List<CarrierDetails> getCarrierList() {
        // Returns the backing list itself; changes made through it alter this config.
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
        // Returns 524288000 unless setMaxFileSize has replaced it.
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
    public final String getAtpUrl() {
        // Null until set; the constructor gives it no default.
        return atpUrl;
    }

    /**
     * Set the token endpoint
     *
     * @param atpUrl String
     */
    public final void setAtpUrl(String atpUrl) {
        this.atpUrl = atpUrl;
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
        // Passes the stored URL as the fallback for key upgrade.url, so the result can differ from
        // what setUpgradeUrl stored.
        return debugProperties.getString("upgrade.url", upgradeUrl);
    }

    /**
     * @param batteryLevel
     */
    public final void setBatteryLevel(String batteryLevel) {
        // Float.parseFloat turns 0.2 into 0.2f. It throws NumberFormatException for unparsable
        // text and NullPointerException for null, leaving the old value in place.
        this.batteryLevel = Float.parseFloat(batteryLevel);
    }

    /**
     * Returns the scale factor
     *
     * @return float
     */
    public final float getBatteryLevel() {
        return batteryLevel;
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
     * @return the forceMediaStreamOverHttp
     */
    public final boolean isForceMediaStreamOverHttp() {
        return forceMediaStreamOverHttp;
    }

    /**
     * @param forceMediaStreamOverHttp the forceMediaStreamOverHttp to set
     */
    public final void setForceMediaStreamOverHttp(boolean forceMediaStreamOverHttp) {
        this.forceMediaStreamOverHttp = forceMediaStreamOverHttp;
    }

    /**
     * @param maxEmailSizeKb
     */
    public final void setMaxEmailSizeKb(int maxEmailSizeKb) {
        this.maxEmailSizeKb = maxEmailSizeKb;
    }

    /**
     * @return maxEmailSizeKb
     */
    public final int getMaxEmailSizeKb() {
        // 9728 by default.
        return maxEmailSizeKb;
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
    public final long getConfirmAfterMobileUploadSizeKb() {
        return confirmAfterMobileUploadSizeKb;
    }

    /**
     * Set the limit of free space
     *
     * @param confirmAfterMobileUploadSizeKb long
     */
    public final void setConfirmAfterMobileUploadSizeKb(long confirmAfterMobileUploadSizeKb) {
        this.confirmAfterMobileUploadSizeKb = confirmAfterMobileUploadSizeKb;
    }

    /**
     * Set batch sync limit
     ***/
    public final void setMaxUploadSizeFbImage(int maxUploadSizeFbImage) {
        // Stores the Fb image limit; the constructor sets no default for it or the other three max
        // upload sizes, so they read 0 until set.
        this.maxUploadSizeFbImage = maxUploadSizeFbImage;
    }

    /**
     * Get batch sync limit
     ***/
    public final int getMaxUploadSizeFbImage() {
        return maxUploadSizeFbImage;
    }

    /**
     * Set retry limit
     ***/
    public final void setMaxUploadSizeFbVideo(int maxUploadSizeFbVideo) {
        this.maxUploadSizeFbVideo = maxUploadSizeFbVideo;
    }

    /**
     * Get retry limit
     ***/
    public final int getMaxUploadSizeFbVideo() {
        return maxUploadSizeFbVideo;
    }

    /**
     * Set poll interval A
     ***/
    public final void setMaxUploadSizeMsImage(int maxUploadSizeMsImage) {
        this.maxUploadSizeMsImage = maxUploadSizeMsImage;
    }

    /**
     * Get poll interval A
     ***/
    public final int getMaxUploadSizeMsImage() {
        return maxUploadSizeMsImage;
    }

    /**
     * Plain store for the Ms video limit, read back by getMaxUploadSizeMsVideo.
     */
    public final void setMaxUploadSizeMsVideo(int maxUploadSizeMsVideo) {
        this.maxUploadSizeMsVideo = maxUploadSizeMsVideo;
    }

    /**
     * Get poll interval B
     ***/
    public final int getMaxUploadSizeMsVideo() {
        return maxUploadSizeMsVideo;
    }

    /**
     * These path setters store the argument unchecked, so a null passed here replaces the non-null
     * default.
     */
    public final void setLocalExcludePathsPictures(String extra) {
        this.localExcludePathsPictures = extra;
    }

    public final void setLocalExcludePathsVideos(String extra) {
        this.localExcludePathsVideos = extra;
    }

    public final void setLocalExcludePathsMusic(String extra) {
        this.localExcludePathsMusic = extra;
    }

    public final void setLocalExcludePathsDocuments(String extra) {
        this.localExcludePathsDocuments = extra;
    }

    public final void setLocalIncludePathsPictures(String extra) {
        this.localIncludePathsPictures = extra;
    }

    public final void setLocalIncludePathsVideos(String extra) {
        this.localIncludePathsVideos = extra;
    }

    public final void setLocalIncludePathsMusic(String extra) {
        this.localIncludePathsMusic = extra;
    }

    public final void setLocalIncludePathsDocuments(String extra) {
        this.localIncludePathsDocuments = extra;
    }

    /**
     * @return String
     */
    public final String getLocalExcludePathsPictures() {
        return this.localExcludePathsPictures;
    }

    /**
     * @return String
     */
    public final String getLocalExcludePathsVideos() {
        return this.localExcludePathsVideos;
    }

    /**
     * @return String
     */
    public final String getLocalExcludePathsMusic() {
        return this.localExcludePathsMusic;
    }

    /**
     * @return String
     */
    public final String getLocalExcludePathsDocuments() {
        return this.localExcludePathsDocuments;
    }

    /**
     * @return String
     */
    public final String getLocalIncludePathsPictures() {
        return this.localIncludePathsPictures;
    }

    /**
     * @return String
     */
    public final String getLocalIncludePathsVideos() {
        return this.localIncludePathsVideos;
    }

    /**
     * @return String
     */
    public final String getLocalIncludePathsMusic() {
        return this.localIncludePathsMusic;
    }

    /**
     * @return String
     */
    public final String getLocalIncludePathsDocuments() {
        return this.localIncludePathsDocuments;
    }

    /**
     * @return the httpMaxAttempts
     */
    public final int getHttpMaxAttempts() {
        return httpMaxAttempts;
    }

    /**
     * @param httpMaxAttempts the httpMaxAttempts to set
     */
    public final void setHttpMaxAttempts(int httpMaxAttempts) {
        this.httpMaxAttempts = httpMaxAttempts;
    }

    public final int getHttpInitialRetryIntervalMs() {
        return httpInitialRetryIntervalMs;
    }

    public final void setHttpInitialRetryIntervalMs(int httpInitialRetryIntervalMs) {
        this.httpInitialRetryIntervalMs = httpInitialRetryIntervalMs;
    }

    public final int getBackupDontStartSecs() {
        return backupDontStartSecs;
    }

    public final void setBackupDontStartSecs(int backupDontStartSecs) {
        this.backupDontStartSecs = backupDontStartSecs;
    }

    public final int getNightlyBackupWindowStartSec() {
        return nightlyBackupWindowStartSec;
    }

    public final void setNightlyBackupWindowStartSec(int nightlyBackupWindowStartSec) {
        this.nightlyBackupWindowStartSec = nightlyBackupWindowStartSec;
    }

    public final int getNightlyBackupWindowEndSec() {
        return nightlyBackupWindowEndSec;
    }

    public final void setNightlyBackupWindowEndSec(int nightlyBackupWindowEndSec) {
        this.nightlyBackupWindowEndSec = nightlyBackupWindowEndSec;
    }

    /**
     * Keeps the caller's list by reference and accepts null; with null, the three recipe lookups
     * would throw NullPointerException at their loops.
     */
    public final void setRecipeList(List<Recipe> mRecipeList) {
        this.recipeList = mRecipeList;

    }

    public final long getRemindMeLaterIntervalHours() {
        return remindMeLaterIntervalHours;
    }

    /**
     * @param mTokenTtl the mTokenTtl to set
     */
    public final void setRemindMeLaterIntervalHours(long mTokenTtl) {
        this.remindMeLaterIntervalHours = mTokenTtl;
    }

    /**
     * Replaces the fixed-size default list with the caller's list, held by reference.
     */
    public final void setCameraModels(List<String> mExcludedModels) {
        this.cameraModels = mExcludedModels;
    }

    /**
     * @return the mExcludedModels
     */
    public final List<String> getCameraModels() {
        return cameraModels;
    }

    /**
     * @return the fileCreateSocketTimeoutSecs
     */
    public final int getFileCreateSocketTimeoutSecs() {
        return fileCreateSocketTimeoutSecs;
    }

    /**
     * @param fileCreateSocketTimeoutSecs the fileCreateSocketTimeoutSecs to set
     */
    public final void setFileCreateSocketTimeoutSecs(int fileCreateSocketTimeoutSecs) {
        this.fileCreateSocketTimeoutSecs = fileCreateSocketTimeoutSecs;
    }

    /**
     * @return the timelineDateUnknown
     */
    public final long getTimelineDateUnknown() {
        // Reads 0, the Java default for a long, until setTimelineDateUnknown runs.
        return timelineDateUnknown;
    }

    /**
     * @param timelineDateUnknown the timelineDateUnknown to set
     */
    public final void setTimelineDateUnknown(long timelineDateUnknown) {
        this.timelineDateUnknown = timelineDateUnknown;
    }

    public final boolean isAppenrichEnabled() {
        return appenrichEnabled;
    }

    public final void setAppenrichEnabled(boolean appenrichEnabled) {
        this.appenrichEnabled = appenrichEnabled;
    }

    public final long getAppenrichLaterInterval() {
        return appenrichLaterInterval;
    }

    public final void setAppenrichLaterInterval(long appenrichLaterInterval) {
        this.appenrichLaterInterval = appenrichLaterInterval;
    }

    public final String getAppenrichServerUrl() {
        return appenrichServerUrl;
    }

    public final void setAppenrichServerUrl(String appenrichServerUrl) {
        this.appenrichServerUrl = appenrichServerUrl;
    }

    public final long getAppenrichEventSyncInterval() {
        return appenrichEventSyncInterval;
    }

    public final void setAppenrichEventSyncInterval(long appenrichEventSyncInterval) {
        this.appenrichEventSyncInterval = appenrichEventSyncInterval;
    }

    public final boolean isAppenrichEventSyncEnabled() {
        return appenrichEventSyncEnabled;
    }

    public final void setAppenrichEventSyncEnabled(boolean appenrichEventSyncEnabled) {
        this.appenrichEventSyncEnabled = appenrichEventSyncEnabled;
    }

    public final String getAcraServerUrl() {
        return acraServerUrl;
    }

    public final void setAcraServerUrl(String acraServerUrl) {
        this.acraServerUrl = acraServerUrl;
    }

    public final long getEstimatedMmDownloadRate() {
        return estimatedMmDownloadRate;
    }

    public final void setEstimatedMmDownloadRate(long estimatedMmDownloadRate) {
        this.estimatedMmDownloadRate = estimatedMmDownloadRate;
    }

    public final void setEstimatedDvDownloadRate(long estimatedDvDownloadRate) {
        this.estimatedDvDownloadRate = estimatedDvDownloadRate;
    }

    public final void setAverageCallSize(long averageCallSize) {
        this.averageCallSize = averageCallSize;
    }

    public final void setAverageSmsSize(long averageSmsSize) {
        this.averageSmsSize = averageSmsSize;
    }

    public final void setAverageMmsSize(long averageMmsSize) {
        this.averageMmsSize = averageMmsSize;
    }

    public final long getEstimatedDvDownloadRate() {
        return estimatedDvDownloadRate;
    }

    public final long getAverageCallSize() {
        return averageCallSize;
    }

    public final long getAverageSmsSize() {
        return averageSmsSize;
    }

    public final long getAverageMmsSize() {
        return averageMmsSize;
    }

    public final long getMessageDateDelta() {
        return messageDateDelta;
    }

    public final void setMessageDateDelta(long messageDateDelta) {
        this.messageDateDelta = messageDateDelta;
    }

    /**
     * True by default.
     */
    public final boolean isBackgroundInitialSync() {
        return backgroundInitialSync;
    }

    public final void setBackgroundInitialSync(boolean backgroundInitialSync) {
        this.backgroundInitialSync = backgroundInitialSync;
    }

    public final boolean isPseudoUninstall() {
        return pseudoUninstall;
    }

    public final void setPseudoUninstall(boolean pseudoUninstall) {
        this.pseudoUninstall = pseudoUninstall;
    }

    public final boolean isVobs() {
        return vobs;
    }

    public final void setVobs(boolean vobs) {
        this.vobs = vobs;
    }

    /**
     * 50 by default.
     */
    public final int getMaxFolderCreates() {
        return maxFolderCreates;
    }

    public final void setMaxFolderCreates(int maxFolderCreates) {
        this.maxFolderCreates= maxFolderCreates;
    }

    public final int getContactsNotificationHours() {
        return contactsNotificationHours;
    }

    public final void setContactsNotificationHours(int contactsNotificationHours) {
        this.contactsNotificationHours = contactsNotificationHours;
    }

    public final void setMaxFailedUploadPerBackup(int maxFailedUploadPerBackup) {
        this.maxFailedUploadPerBackup = maxFailedUploadPerBackup;
    }

    /**
     * 50 by default.
     */
    public final int getMaxFailedUploadPerBackup() {
        return maxFailedUploadPerBackup;
    }

    public final void setMaxFileCreateJobPollCount(int maxFileCreateJobPollCount) {
        this.maxFileCreateJobPollCount= maxFileCreateJobPollCount;
    }

    /**
     * 4 by default.
     */
    public final int getMaxFileCreateJobPollCount() {
        return maxFileCreateJobPollCount;
    }

}
