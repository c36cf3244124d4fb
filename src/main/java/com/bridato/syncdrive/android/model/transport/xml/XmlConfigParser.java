package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SncConfig;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.Recipe;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Provider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the configuration XML from the stream given at construction into either an SncConfig or a
 * Config. The stream is closed here only when the document ends without its expected closing
 * element. On the early-return path the stream is left open.
 */
public class XmlConfigParser extends BaseParser
{

    private static final String LOG_TAG = "XmlConfigParser";

    private final Provider<Config> configProvider;

    /**
     * The stream is read by whichever parse method is called first. Each call creates a new pull
     * parser on the same stream, so a second call starts from wherever the first one stopped.
     */
    public XmlConfigParser(final Converter converter, final Log log, final Provider<Config> configProvider,
            final InputStream inputStream)
    {
        super(converter, log, inputStream);
        this.configProvider = configProvider;
    }

    /**
     * Returns the SncConfig once the closing sncConfig element is seen, or null if the document
     * ends first. The version attribute comes from the opening sncConfig tag. The clientconfig and
     * carriers bodies are read as plain text. Any other element is passed over without effect.
     */
    public final SncConfig parseSncConfig() throws IOException, XmlPullParserException
    {
        log.debug(LOG_TAG, "> parseSncConfig");
        final XmlPullParser xmlPullParser = Xml.newPullParser();
        // A null encoding lets the parser work out the character set from the XML declaration or
        // the stream itself.
        xmlPullParser.setInput(inputStream, null);
        SncConfig sncConfig = new SncConfig();
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            // The name is null for events other than tags, such as text or the document start. It
            // is only dereferenced inside the START_TAG and END_TAG cases, where a name always
            // exists.
            final String name = xmlPullParser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("sncConfig"))
                    {
                        // The attribute lookup uses no namespace. A missing version attribute
                        // stores null.
                        sncConfig.setVersion(xmlPullParser.getAttributeValue(null, "version"));
                    }
                    else if (name.equalsIgnoreCase("clientconfig"))
                    {
                        // nextText() requires the element to contain only text. It leaves the
                        // parser on the matching END_TAG, which the next() call at the bottom of
                        // the loop then steps past. A child element inside clientconfig makes it
                        // throw XmlPullParserException.
                        sncConfig.setHandsetConfig(xmlPullParser.nextText());
                    }
                    else if (name.equalsIgnoreCase("carriers"))
                    {
                        sncConfig.setCarriers(xmlPullParser.nextText());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Returning here skips closeStream(), so closing the stream on this path is
                    // left to the caller or to whoever owns it.
                    if (name.equalsIgnoreCase("sncConfig"))
                    {
                        log.debug(LOG_TAG, "< parseSncConfig, return sncConfig");
                        return sncConfig;
                    }
                    break;
            }
            // nextText() above has already moved the parser to the END_TAG of a text element, so
            // this call advances past that tag and never reads the same body twice.
            eventType = xmlPullParser.next();
        }
        // This point is reached only when the document ends without a closing sncConfig element,
        // so the result is null rather than a half-filled object.
        closeStream();
        log.debug(LOG_TAG, "< parseSncConfig, return null");
        return null;
    }

    /**
     * Fills a Config obtained from the provider with the values of the recognised elements and
     * returns it when the closing config element is seen. If the document ends first, it returns
     * null. Element names are matched case-insensitively except maxFileCreateJobPollCount. When an
     * element repeats, its last value wins, except recipe, which is collected into a list. Numeric
     * bodies that fail to parse end the whole parse with an exception, so no partial Config is
     * returned.
     */
    public final Config parseConfig() throws IOException, XmlPullParserException
    {
        log.debug(LOG_TAG, "> parseConfig");
        final XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(inputStream, null);
        // The Config comes from the injected provider, so whether it is a fresh instance or a
        // shared one depends on how the provider is bound.
        Config config = configProvider.get();
        int eventType = xmlPullParser.getEventType();
        String name;
        // Recipes are gathered here and attached to the Config only when the closing config
        // element is reached. A parse that ends early never sets them.
        List<Recipe> recipiesList = new ArrayList<Recipe>();
        Recipe recipe = null;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            name = xmlPullParser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("absDvUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absDvUrl");
                        // readText is used for these URL-style elements and nextText for most
                        // others. readText is defined in the base parser, so any difference in
                        // whitespace or position handling comes from there.
                        config.setAccountId(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absDvUrl", config.getAccountId());
                    }
                    else if (name.equalsIgnoreCase("videoTranscodeRecipe")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "videoTranscodeRecipe");
                        config.setDefaultFolderName(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "videoTranscodeRecipe", config.getDefaultAudioFolder());
                    }
                    else if (name.equalsIgnoreCase("absDvExtUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absDvExtUrl");
                        config.setDeviceId(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absDvExtUrl", config.getDeviceId());
                    }
                    else if (name.equalsIgnoreCase("absPvaUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absPvaUrl");
                        config.setServiceName(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absPvaUrl", config.getServiceName());
                    }
                    else if (name.equalsIgnoreCase("absCsUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absCsUrl");
                        config.setUserId(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absCsUrl", config.getUserId());
                    }
                    else if (name.equalsIgnoreCase("absAtpUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absAtpUrl");
                        config.setTokenEndpoint(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absAtpUrl", config.getTokenEndpoint());
                    }
                    else if (name.equalsIgnoreCase("absMediaUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absMediaUrl");
                        config.setEmptyText(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absMediaUrl", config.getEmptyText());
                    }
                    else if (name.equalsIgnoreCase("absMmUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absMmUrl");
                        config.setBrandId(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absMmUrl", config.getBrandId());
                    }
                    else if (name.equalsIgnoreCase("absOsgUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absOsgUrl");
                        config.setModelName(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absOsgUrl", config.getModelName());
                    }
                    else if (name.equalsIgnoreCase("absTvUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absTvUrl");
                        config.setBuildNumber(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absTvUrl", config.getBuildNumber());
                    }
                    else if (name.equalsIgnoreCase("upgrade")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "upgrade");
                        config.setUpgradeUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "upgrade", config.getUpgradeUrl());
                    }
                    else if (name.equalsIgnoreCase("myVideos")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "myVideos");
                        config.setImageQuality(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "myVideos", config.getImageQuality());
                    }
                    else if (name.equalsIgnoreCase("myDocuments")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "myDocuments");
                        config.setPreviewQuality(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "myDocuments", config.getPreviewQuality());
                    }
                    else if (name.equalsIgnoreCase("myPictures")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "myPictures");
                        config.setMediumQuality(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "myPictures", config.getMediumQuality());
                    }
                    else if (name.equalsIgnoreCase("myMusic")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "myMusic");
                        config.setThumbQuality(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "myMusic", config.getThumbQuality());
                    }
                    else if (name.equalsIgnoreCase("recentlyUploaded")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "recentlyUploaded");
                        config.setLargeQuality(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "recentlyUploaded", config.getLargeQuality());
                    }
                    else if (name.equalsIgnoreCase("browseAllFiles")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "browseAllFiles");
                        config.setSmallQuality(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "browseAllFiles", config.getSmallQuality());
                    }
                    else if (name.equalsIgnoreCase("messageList")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "messageList");
                        config.setVideoRateA(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "messageList", config.getVideoRateA());
                    }
                    else if (name.equalsIgnoreCase("callDelete")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "callDelete");
                        config.setVideoRateB(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "callDelete", config.getVideoRateB());
                    }
                    else if (name.equalsIgnoreCase("smsDelete")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "smsDelete");
                        config.setVideoRateC(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "smsDelete", config.getVideoRateC());
                    }
                    else if (name.equalsIgnoreCase("mmsDelete")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "mmsDelete");
                        config.setVideoRateD(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "mmsDelete", config.getVideoRateD());
                    }
                    else if (name.equalsIgnoreCase("callImport")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "callImport");
                        config.setThumbLimitA(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "callImport", config.getThumbLimitA());
                    }
                    else if (name.equalsIgnoreCase("smsImport")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "smsImport");
                        config.setThumbLimitB(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "smsImport", config.getThumbLimitB());
                    }
                    else if (name.equalsIgnoreCase("mmsImport")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "mmsImport");
                        config.setRetryDelay(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "mmsImport", config.getRetryDelay());
                    }
                    else if (name.equalsIgnoreCase("smsBackupDaysSince")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "smsBackupDaysSince");
                        config.setCacheTimeout(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "smsBackupDaysSince", config.getCacheTimeout());
                    }
                    else if (name.equalsIgnoreCase("mmsBackupDaysSince")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "mmsBackupDaysSince");
                        config.setCacheLimit(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "mmsBackupDaysSince", config.getCacheLimit());
                    }
                    else if (name.equalsIgnoreCase("maxDownloadSizeKb")
                            || name.equalsIgnoreCase("maxDownloadSize"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxDownloadSizeKb");
                        try {
                            // The parsed long is narrowed to int by the cast. A value above
                            // Integer.MAX_VALUE wraps, so 2147483648 becomes -2147483648.
                            config.setMaxUploadSize((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "maxDownloadSizeKb", config.getMaxUploadSize());
                        } catch (final ParseException e) {
                            // The ParseException is rewrapped so that callers only deal with the
                            // parser's own exception types. Only the message is kept, not the
                            // cause.
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("uploadSizeLimitKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "uploadSizeLimitKb");
                        try {
                            config.setMaxDownloadSize((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "uploadSizeLimitKb", config.getMaxDownloadSize());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxChunkSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxChunkSizeKb");
                        try {
                            config.setChunkSizeA((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "maxChunkSizeKb", config.getChunkSizeA());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("minChunkSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "minChunkSizeKb");
                        try {
                            config.setChunkSizeB((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "minChunkSizeKb", config.getChunkSizeB());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("concurrentChunks"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "concurrentChunks");
                        try {
                            config.setChunkCount((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "concurrentChunks", config.getChunkCount());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxTranscodeSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxTranscodeSizeKb");
                        try {
                            config.setMaxImageSize((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "maxTranscodeSizeKb", config.getMaxImageSize());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("confirmAfterMobileUploadSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "confirmAfterMobileUploadSizeKb");
                        try {
                            // This value keeps the full long range because no int cast is applied
                            // here, unlike the neighbouring size elements.
                            config.setMinFreeSpace(converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "confirmAfterMobileUploadSizeKb", config.getMinFreeSpace());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxUploadSizeFBImage"))
                    {
                        // This element and the next few are stored without any verbose logging.
                        try {
                            config.setSyncBatchLimit((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxUploadSizeFBVideo"))
                    {
                        try {
                            config.setRetryLimit((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxUploadSizeMSImage"))
                    {
                        try {
                            config.setPollIntervalA((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxUploadSizeMSVideo"))
                    {
                        try {
                            config.setPollIntervalB((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("initialStorageSize"))
                    {
                        try {
                            // The full long value is kept here, with no narrowing.
                            config.setMaxFileSize(converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("upgradeStoragePercentage"))
                    {
                        try {
                            config.setJpegQuality((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("upgradeStoragePercentagePersistent"))
                    {
                        try {
                            config.setJpegQualityMax((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("defaultRepositoryName"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "defaultRepositoryName");
                        config.setAppName(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "defaultRepositoryName", config.getAppName());
                    }
                    else if (name.equalsIgnoreCase("defaultTabletRepositoryName"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "defaultTabletRepositoryName");
                        config.setFallbackPath(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "defaultTabletRepositoryName", config.getFallbackPath());
                    }
                    else if (name.equalsIgnoreCase("defaultCameraRepositoryName"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "defaultCameraRepositoryName");
                        config.setTempPath(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "defaultCameraRepositoryName", config.getTempPath());
                    }
                    else if (name.equalsIgnoreCase("batteryLevel"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "batteryLevel");
                        config.setScaleFactor(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "batteryLevel", config.getScaleFactor());
                    }
                    else if (name.equalsIgnoreCase("videoMimeType"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "videoMimeType");
                        config.setVideoMimeType(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "videoMimeType", config.getVideoMimeType());
                    }
                    else if (name.equalsIgnoreCase("audioMimeType"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "audioMimeType");
                        config.setAudioMimeType(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "audioMimeType", config.getAudioMimeType());
                    }
                    else if (name.equalsIgnoreCase("forceMediaStreamOverHttp"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "forceMediaStreamOverHttp");
                        // Boolean.parseBoolean yields true only for the text "true" in any letter
                        // case. Anything else, including an empty body or "1", gives false. It
                        // never throws.
                        config.setEnabled(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "forceMediaStreamOverHttp", config.isEnabled());
                    }
                    else if (name.equalsIgnoreCase("maxEmailSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxEmailSizeKb");
                        // Integer.parseInt throws NumberFormatException for non-numeric, empty or
                        // padded text. This is unchecked and is not wrapped, unlike the
                        // converter-based branches, so it escapes the method as a runtime
                        // exception.
                        config.setBufferSize(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "maxEmailSizeKb", config.getBufferSize());
                    }
                    else if (name.equalsIgnoreCase("documentExtensions"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "documentExtensions");
                        config.setDocumentExtensions(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "documentExtensions", config.getDocumentExtensions());
                    }
                    else if (name.equalsIgnoreCase("audioExtensions"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "audioExtensions");
                        config.setAudioExtensions(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "audioExtensions", config.getAudioExtensions());
                    }
                    else if (name.equalsIgnoreCase("granttype"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "granttype");
                        config.setGrantType(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "granttype", config.getGrantType());
                    }
                    else if (name.equalsIgnoreCase("downloadFolder"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "downloadFolder");
                        config.setCloudDownloadsFolder(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "downloadFolder", config.getCloudDownloadsPath());
                    }
                    else if (name.equalsIgnoreCase("localExcludePathsPictures"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localExcludePathsPictures");
                        config.setExtraA(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localExcludePathsPictures", config.getExtraA());
                    }
                    else if (name.equalsIgnoreCase("localExcludePathsVideos"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localExcludePathsVideos");
                        config.setExtraB(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localExcludePathsVideos", config.getExtraB());
                    }
                    else if (name.equalsIgnoreCase("localExcludePathsMusic"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localExcludePathsMusic");
                        config.setExtraC(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localExcludePathsMusic", config.getExtraC());
                    }
                    else if (name.equalsIgnoreCase("localExcludePathsDocuments"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localExcludePathsDocuments");
                        config.setExtraD(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localExcludePathsDocuments", config.getExtraD());
                    }
                    else if (name.equalsIgnoreCase("localIncludePathsPictures"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localIncludePathsPictures");
                        config.setExtraE(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localIncludePathsPictures", config.getExtraE());
                    }
                    else if (name.equalsIgnoreCase("localIncludePathsVideos"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localIncludePathsVideos");
                        config.setExtraF(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localIncludePathsVideos", config.getExtraF());
                    }
                    else if (name.equalsIgnoreCase("localIncludePathsMusic"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localIncludePathsMusic");
                        config.setExtraG(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localIncludePathsMusic", config.getExtraG());
                    }
                    else if (name.equalsIgnoreCase("localIncludePathsDocuments"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localIncludePathsDocuments");
                        config.setExtraH(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localIncludePathsDocuments", config.getExtraH());
                    }
                    else if (name.equalsIgnoreCase("httpMaxAttempts"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "httpMaxAttempts");
                        // A malformed number escapes as NumberFormatException, the same as the
                        // other Integer.parseInt branches.
                        config.setMaxRetryCount(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "httpMaxAttempts", config.getMaxRetryCount());
                    }
                    else if (name.equalsIgnoreCase("httpInitialRetryIntervalMilliSecs"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "httpInitialRetryIntervalMilliSecs");
                        config.setConnectTimeout(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "httpInitialRetryIntervalMilliSecs", config.getConnectTimeout());
                    }
                    else if (name.equalsIgnoreCase("backupDontStartSecs"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "backupDontStartSecs");
                        config.setIdleTimeout(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "backupDontStartSecs", config.getIdleTimeout());
                    }
                    else if (name.equalsIgnoreCase("nightlyBackupWindowStartSecOfDay"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "nightlyBackupWindowStartSecOfDay");
                        config.setSessionCount(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "nightlyBackupWindowStartSecOfDay", config.getSessionCount());
                    }
                    else if (name.equalsIgnoreCase("nightlyBackupWindowEndSecOfDay"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "nightlyBackupWindowEndSecOfDay");
                        config.setSessionTimeout(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "nightlyBackupWindowEndSecOfDay", config.getSessionTimeout());
                    }
                    else if (name.equalsIgnoreCase("remindMeLaterIntervalHours"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "remindMeLaterIntervalHours");
                        try {
                            // The value is logged after the try block, so a parse failure throws
                            // before anything is logged for this element.
                            config.setTokenTtl(converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                        log.verbose(LOG_TAG, "%s = %s", "remindMeLaterIntervalHours", config.getTokenTtl());
                    }
                    else if (name.equalsIgnoreCase("recipe"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "recipe");
                        final String recipeName = xmlPullParser.getAttributeValue(null, "name");
                        final String mimeType = xmlPullParser.getAttributeValue(null, "mimeType");
                        // A recipe needs both name and mimeType. Without either one, the break
                        // leaves only the switch, so the element is skipped and parsing continues
                        // with the next event.
                        if (recipeName == null || mimeType == null)
                        {
                            // This break ends the START_TAG case early. Control still reaches the
                            // next() call at the bottom of the loop.
                            break;
                        }
                        recipe = new Recipe(recipeName, mimeType);
                        final String width = xmlPullParser.getAttributeValue(null, "width");
                        if (width != null)
                        {
                            // Width and height are optional. When absent, the Recipe keeps
                            // whatever defaults its constructor sets. Non-numeric text throws
                            // NumberFormatException.
                            recipe.setWidth(Integer.parseInt(width));
                        }
                        final String height = xmlPullParser.getAttributeValue(null, "height");
                        if (height != null)
                        {
                            recipe.setHeight(Integer.parseInt(height));
                        }
                        // The recipe element's body is not consumed here, so any child or text
                        // events inside it are visited by the loop and ignored unless they match
                        // another name.
                        recipiesList.add(recipe);
                        log.verbose(LOG_TAG, "%s = %s", "recipe", recipe);
                    }
                    else if (name.equalsIgnoreCase("cameraModels"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "cameraModels");
                        // The list is split on commas with no trimming, so "a, b" yields "a" and "
                        // b". An empty body yields a one-element list holding "". Arrays.asList
                        // returns a fixed-size list, so adding to or removing from it later throws
                        // UnsupportedOperationException.
                        config.setExcludedModels(Arrays.asList(xmlPullParser.nextText().split(",")));
                        log.verbose(LOG_TAG, "%s = %s", "cameraModels", config.getExcludedModels());
                    }
                    else if (name.equalsIgnoreCase("fileCreateSocketTimeoutSecs"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "fileCreateSocketTimeoutSecs");
                        config.setRefreshInterval(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "fileCreateSocketTimeoutSecs", config.getRefreshInterval());
                    }
                    else if (name.equalsIgnoreCase("timelineDateUnknown"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "timelineDateUnknown");
                        // Long.parseLong throws the unchecked NumberFormatException on bad input.
                        // It is not converted to XmlPullParserException.
                        config.setPollMinutesLong(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "timelineDateUnknown", config.getPollMinutesLong());
                    }
                    else if (name.equalsIgnoreCase("appenrichEnabled"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichEnabled");
                        config.setAutoSync(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "appenrichEnabled", config.isAutoSync());
                    }
                    else if (name.equalsIgnoreCase("appenrichServerUrl"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichServerUrl");
                        config.setStorageUrl(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "appenrichServerUrl", config.getStorageUrl());
                    }
                    else if (name.equalsIgnoreCase("acraServerUrl"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "acraServerUrl");
                        config.setHelpUrl(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "acraServerUrl", config.getHelpUrl());
                    }
                    else if (name.equalsIgnoreCase("appenrichLaterInterval"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichLaterInterval");
                        config.setPollMinutes(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "appenrichLaterInterval", config.getPollMinutes());
                    }
                    else if (name.equalsIgnoreCase("appenrichEventSyncInterval"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichEventSyncInterval");
                        config.setQuotaBytes(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "appenrichEventSyncInterval", config.getQuotaBytes());
                    }
                    else if (name.equalsIgnoreCase("appenrichEventSyncEnabled"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichEventSyncEnabled");
                        config.setShareEnabled(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "appenrichEventSyncEnabled", config.isShareEnabled());
                    }
                    else if (name.equalsIgnoreCase("estimatedMmDownloadRate"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "estimatedMmDownloadRate");
                        config.setExpiryA(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "estimatedMmDownloadRate", config.getExpiryA());
                    }
                    else if (name.equalsIgnoreCase("estimatedDvDownloadRate"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "estimatedDvDownloadRate");
                        config.setExpiryB(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "estimatedDvDownloadRate", config.getExpiryB());
                    }
                    else if (name.equalsIgnoreCase("averageCallSize"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "averageCallSize");
                        config.setSizeLimitC(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "averageCallSize", config.getSizeLimitC());
                    }
                    else if (name.equalsIgnoreCase("averageSmsSize"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "averageSmsSize");
                        config.setSizeLimitB(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "averageSmsSize", config.getSizeLimitB());
                    }
                    else if (name.equalsIgnoreCase("averageMmsSize"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "averageMmsSize");
                        config.setSizeLimitA(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "averageMmsSize", config.getSizeLimitA());
                    }
                    else if (name.equalsIgnoreCase("messageDateDelta"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "messageDateDelta");
                        config.setTimeoutMs(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "messageDateDelta", config.getTimeoutMs());
                    }
                    else if (name.equalsIgnoreCase("backgroundInitialSync"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "backgroundInitialSync");
                        config.setFlagA(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "backgroundInitialSync", config.isFlagA());
                    }
                    else if (name.equalsIgnoreCase("pseudoUninstall"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "pseudoUninstall");
                        config.setFlagB(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "pseudoUninstall", config.isFlagB());
                    }
                    else if (name.equalsIgnoreCase("vobs"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "vobs");
                        config.setFlagC(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "vobs", config.isFlagC());
                    }
                    else if (name.equalsIgnoreCase("maxFolderCreates"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxFolderCreates");
                        config.setPageSizeA(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "maxFolderCreates", config.getPageSizeA());
                    }
                    else if (name.equalsIgnoreCase("numberOfHoursContactsDisplayNotification"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "numberOfHoursContactsDisplayNotification");
                        config.setPageSizeB(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "numberOfHoursContactsDisplayNotification", config.getPageSizeB());
                    }
                    else if (name.equalsIgnoreCase("maxFailedUploadPerBackup"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxFailedUploadPerBackup");
                        config.setPageSizeC(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "maxFailedUploadPerBackup", config.getPageSizeC());
                    }
                    else if (name.contentEquals("maxFileCreateJobPollCount"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxFileCreateJobPollCount");
                        config.setPageSizeD(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "maxFileCreateJobPollCount", config.getPageSizeD());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the closing config element returns the result. Closing tags of other
                    // elements are ignored.
                    if (name.equalsIgnoreCase("config")) {
                        log.verbose(LOG_TAG, "parsing node, END_TAG: %s", "config");
                        // The list instance is handed over as it is, including when it is empty
                        // because no valid recipe elements were found.
                        config.setRecipeList(recipiesList);
                        log.debug(LOG_TAG, "< parseConfig, return config");
                        // Returning here skips closeStream(). The stream stays open on the success
                        // path.
                        return config;
                    }
                    break;
            }
            eventType = xmlPullParser.next();
        }
        // This point is reached only if the document ends without a closing config element. Values
        // already set on the provided Config stay on that object, but the caller receives null.
        closeStream();
        log.debug(LOG_TAG, "< parseConfig, return null");
        return null;
    }
}
