/*
 * Reads an XML configuration document from the stream handed to the constructor and turns it into
 * one of two response objects. parseSncConfig fills an SncConfig from a version attribute and two
 * text elements. parseConfig fills a Config obtained from the injected provider with URL, size,
 * count, flag and path settings, plus a list of Recipe entries. Both methods run the same
 * pull-parser loop: element names are compared on START_TAG, matching text is pulled and passed to
 * a setter, and one specific END_TAG ends the walk and returns the object. Tags are matched at any
 * depth, and unknown tags are passed over. A document that ends before that closing tag closes the
 * stream and yields null.
 */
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
 * Keeps no parse state between calls. Each parse method builds its own pull parser and local
 * result, and shares only the converter, log and stream passed through the constructor. Both
 * methods read the one stream, so a second call starts from wherever the first one left it.
 */
public class XmlConfigParser extends BaseParser
{

    /**
     * Tag passed to every debug and verbose log call in this class, so its messages can be
     * filtered together.
     */
    private static final String LOG_TAG = "XmlConfigParser";

    /**
     * Source of the Config that parseConfig fills. It is asked once per parseConfig call, and the
     * object it returns is written in place and handed back.
     */
    private final Provider<Config> configProvider;

    /**
     * The converter, log and stream go to the base class, and the parse methods use them from
     * there. The stream is not read here, so nothing is consumed until a parse method runs.
     */
    public XmlConfigParser(final Converter converter, final Log log, final Provider<Config> configProvider,
            final InputStream inputStream)
    {
        super(converter, log, inputStream);
        this.configProvider = configProvider;
    }

    /**
     * Walks events until the closing sncConfig tag and returns the SncConfig filled so far. For
     * example, <sncConfig version="2"><clientconfig>abc</clientconfig></sncConfig> gives version
     * "2" and handset config "abc", and leaves carriers untouched. If the document ends without
     * that closing tag, the stream is closed and null is returned. Pull-parser and I/O errors
     * propagate unchanged.
     */
    public final SncConfig parseSncConfig() throws IOException, XmlPullParserException
    {
        log.debug(LOG_TAG, "> parseSncConfig");
        // A fresh parser is created on every call, so no position or state carries over from an
        // earlier parse on this instance.
        final XmlPullParser xmlPullParser = Xml.newPullParser();
        // Passing null as the encoding lets the parser detect it from the stream itself, for
        // example from the XML declaration.
        xmlPullParser.setInput(inputStream, null);
        // Created before any tag is seen, so fields whose elements are absent keep whatever
        // SncConfig starts with.
        SncConfig sncConfig = new SncConfig();
        // The first event is START_DOCUMENT, which has no name. That is harmless because only the
        // two tag cases below read the name.
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            // Read for every event, but getName returns null for text and document events. It is
            // only dereferenced in the START_TAG and END_TAG cases, where a name is always
            // present.
            final String name = xmlPullParser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("sncConfig"))
                    {
                        // getAttributeValue returns null when the attribute is missing, so a root
                        // element without version stores null here instead of failing.
                        sncConfig.setVersion(xmlPullParser.getAttributeValue(null, "version"));
                    }
                    else if (name.equalsIgnoreCase("clientconfig"))
                    {
                        // nextText returns the element's text and leaves the parser on the
                        // matching END_TAG, so the END_TAG case never sees clientconfig. An empty
                        // element gives an empty string. A child element inside it makes nextText
                        // throw XmlPullParserException.
                        sncConfig.setHandsetConfig(xmlPullParser.nextText());
                    }
                    else if (name.equalsIgnoreCase("carriers"))
                    {
                        // Handled the same way as clientconfig. If carriers appears twice, the
                        // later text overwrites the earlier one.
                        sncConfig.setCarriers(xmlPullParser.nextText());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // The comparison ignores case, so </SNCCONFIG> also ends the walk. The first
                    // closing sncConfig returns at once, even if more content follows in the
                    // stream.
                    if (name.equalsIgnoreCase("sncConfig"))
                    {
                        log.debug(LOG_TAG, "< parseSncConfig, return sncConfig");
                        // This return leaves before the closeStream call below, so on this path
                        // the stream is not closed by this method.
                        return sncConfig;
                    }
                    break;
            }
            // Moves to the next event. After a nextText call this steps past the element's
            // END_TAG, which is why text elements never reach the END_TAG case.
            eventType = xmlPullParser.next();
        }
        // Reached only when END_DOCUMENT arrives without a closing sncConfig tag, for example when
        // the root element is <config>.
        closeStream();
        log.debug(LOG_TAG, "< parseSncConfig, return null");
        return null;
    }

    /**
     * Applies every recognised element found anywhere in the document to the provider's Config,
     * then returns it at the first closing config tag after attaching the collected recipes.
     * Numbers take one of two routes. Values parsed by the converter have their ParseException
     * rewrapped as XmlPullParserException. Values parsed by Integer.parseInt or Long.parseLong let
     * NumberFormatException escape unwrapped. Without a closing config tag, the stream is closed
     * and null is returned.
     */
    public final Config parseConfig() throws IOException, XmlPullParserException
    {
        log.debug(LOG_TAG, "> parseConfig");
        final XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(inputStream, null);
        // get() is called once, up front. Every setter below writes into this object, and fields
        // whose tags are absent keep what the returned instance already held.
        Config config = configProvider.get();
        int eventType = xmlPullParser.getEventType();
        // Reassigned for each event as the loop runs.
        String name;
        // Recipes accumulate here across the whole walk in document order, and duplicates are
        // kept. They reach config only when the closing config tag is seen.
        List<Recipe> recipiesList = new ArrayList<Recipe>();
        // Holds the most recently built Recipe. It is read only inside the recipe branch that
        // assigns it.
        Recipe recipe = null;
        // Every event from START_DOCUMENT onward passes through this loop. No depth is tracked, so
        // a known tag nested under any parent is still applied.
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            // Null for text and document events. The switch touches name only for START_TAG and
            // END_TAG, so those null names are never dereferenced.
            name = xmlPullParser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    // Each branch compares names ignoring case, so <ABSDVURL> and <absDvUrl> both
                    // match. If a tag repeats, the later value replaces the earlier one.
                    if (name.equalsIgnoreCase("absDvUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absDvUrl");
                        // The absolute URL fields go through readText while the parser sits on
                        // this START_TAG, whereas most other text fields below call nextText
                        // directly.
                        config.setDvUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absDvUrl", config.getDvUrl());
                    }
                    else if (name.equalsIgnoreCase("videoTranscodeRecipe")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "videoTranscodeRecipe");
                        // Stored as the raw string from nextText. Nothing is parsed or trimmed, so
                        // whitespace inside the element is kept.
                        config.setVideoTranscodeRecipe(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "videoTranscodeRecipe", config.getVideoTranscodeRecipe());
                    }
                    else if (name.equalsIgnoreCase("absDvExtUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absDvExtUrl");
                        config.setDvExtUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absDvExtUrl", config.getDvExtUrl());
                    }
                    else if (name.equalsIgnoreCase("absPvaUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absPvaUrl");
                        config.setPvaUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absPvaUrl", config.getPvaUrl());
                    }
                    else if (name.equalsIgnoreCase("absCsUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absCsUrl");
                        config.setCsUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absCsUrl", config.getCsUrl());
                    }
                    else if (name.equalsIgnoreCase("absAtpUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absAtpUrl");
                        config.setAtpUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absAtpUrl", config.getAtpUrl());
                    }
                    else if (name.equalsIgnoreCase("absMediaUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absMediaUrl");
                        config.setMediaUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absMediaUrl", config.getMediaUrl());
                    }
                    else if (name.equalsIgnoreCase("absMmUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absMmUrl");
                        config.setMmUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absMmUrl", config.getMmUrl());
                    }
                    else if (name.equalsIgnoreCase("absOsgUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absOsgUrl");
                        config.setOsgUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absOsgUrl", config.getOsgUrl());
                    }
                    else if (name.equalsIgnoreCase("absTvUrl")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "absTvUrl");
                        config.setTvUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "absTvUrl", config.getTvUrl());
                    }
                    else if (name.equalsIgnoreCase("upgrade")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "upgrade");
                        // The upgrade element goes through readText like the URL fields above it.
                        config.setUpgradeUrl(readText(xmlPullParser));
                        log.verbose(LOG_TAG, "%s = %s", "upgrade", config.getUpgradeUrl());
                    }
                    else if (name.equalsIgnoreCase("myVideos")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "myVideos");
                        // Page sizes are handed to Config as strings. A non-numeric value such as
                        // "ten" is accepted here without any error.
                        config.setVideoPageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "myVideos", config.getVideoPageSize());
                    }
                    else if (name.equalsIgnoreCase("myDocuments")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "myDocuments");
                        config.setDocumentPageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "myDocuments", config.getDocumentPageSize());
                    }
                    else if (name.equalsIgnoreCase("myPictures")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "myPictures");
                        config.setPicturePageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "myPictures", config.getPicturePageSize());
                    }
                    else if (name.equalsIgnoreCase("myMusic")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "myMusic");
                        config.setMusicPageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "myMusic", config.getMusicPageSize());
                    }
                    else if (name.equalsIgnoreCase("recentlyUploaded")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "recentlyUploaded");
                        config.setRecentPageSize(xmlPullParser.nextText());
                        // Stored as text like the other page sizes. An empty element stores an
                        // empty string.
                        log.verbose(LOG_TAG, "%s = %s", "recentlyUploaded", config.getRecentPageSize());
                    }
                    else if (name.equalsIgnoreCase("browseAllFiles")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "browseAllFiles");
                        config.setAllFilesPageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "browseAllFiles", config.getAllFilesPageSize());
                    }
                    else if (name.equalsIgnoreCase("messageList")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "messageList");
                        config.setMessageListPageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "messageList", config.getMessageListPageSize());
                    }
                    else if (name.equalsIgnoreCase("callDelete")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "callDelete");
                        // The delete and import page sizes follow the same string-only route, with
                        // no numeric check at this point.
                        config.setCallDeletePageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "callDelete", config.getCallDeletePageSize());
                    }
                    else if (name.equalsIgnoreCase("smsDelete")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "smsDelete");
                        config.setSmsDeletePageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "smsDelete", config.getSmsDeletePageSize());
                    }
                    else if (name.equalsIgnoreCase("mmsDelete")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "mmsDelete");
                        config.setMmsDeletePageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "mmsDelete", config.getMmsDeletePageSize());
                    }
                    else if (name.equalsIgnoreCase("callImport")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "callImport");
                        config.setCallImportPageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "callImport", config.getCallImportPageSize());
                    }
                    else if (name.equalsIgnoreCase("smsImport")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "smsImport");
                        config.setSmsImportPageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "smsImport", config.getSmsImportPageSize());
                    }
                    else if (name.equalsIgnoreCase("mmsImport")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "mmsImport");
                        config.setMmsImportPageSize(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "mmsImport", config.getMmsImportPageSize());
                    }
                    else if (name.equalsIgnoreCase("smsBackupDaysSince")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "smsBackupDaysSince");
                        // Day counts are likewise stored as text. Nothing here checks that they
                        // are numeric or positive.
                        config.setSmsBackupDays(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "smsBackupDaysSince", config.getSmsBackupDays());
                    }
                    else if (name.equalsIgnoreCase("mmsBackupDaysSince")) {
                        log.verbose(LOG_TAG, "parsing node: %s", "mmsBackupDaysSince");
                        config.setMmsBackupDays(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "mmsBackupDaysSince", config.getMmsBackupDays());
                    }
                    else if (name.equalsIgnoreCase("maxDownloadSizeKb")
                            || name.equalsIgnoreCase("maxDownloadSize"))
                    {
                        // Both maxDownloadSizeKb and maxDownloadSize feed the same setter and are
                        // logged under the first name, so the log does not show which spelling the
                        // document used.
                        log.verbose(LOG_TAG, "parsing node: %s", "maxDownloadSizeKb");
                        try {
                            // The converter's long is cast to int, which keeps only the low 32
                            // bits. So 2048 stays 2048, but 3000000000 becomes -1294967296, and no
                            // error is raised.
                            config.setMaxDownloadSizeKb((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "maxDownloadSizeKb", config.getMaxDownloadSizeKb());
                        } catch (final ParseException e) {
                            // Only the ParseException message is carried into the new
                            // XmlPullParserException. It leaves parseConfig at once, and every
                            // setting after this element is left unread.
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("uploadSizeLimitKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "uploadSizeLimitKb");
                        try {
                            // Same parse-and-narrow route as the download size. A value the
                            // converter rejects ends the whole parse instead of skipping just this
                            // field.
                            config.setUploadSizeLimitKb((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "uploadSizeLimitKb", config.getUploadSizeLimitKb());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxChunkSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxChunkSizeKb");
                        try {
                            // The two chunk sizes are stored as given. Nothing here compares them
                            // with each other.
                            config.setMaxChunkSizeKb((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "maxChunkSizeKb", config.getMaxChunkSizeKb());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("minChunkSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "minChunkSizeKb");
                        try {
                            config.setMinChunkSizeKb((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "minChunkSizeKb", config.getMinChunkSizeKb());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("concurrentChunks"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "concurrentChunks");
                        try {
                            // The same int narrowing applies to the chunk count.
                            config.setConcurrentChunks((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "concurrentChunks", config.getConcurrentChunks());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxTranscodeSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxTranscodeSizeKb");
                        try {
                            // Narrowed to int like the other size limits above.
                            config.setMaxTranscodeSizeKb((int) converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "maxTranscodeSizeKb", config.getMaxTranscodeSizeKb());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("confirmAfterMobileUploadSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "confirmAfterMobileUploadSizeKb");
                        try {
                            // Unlike its neighbours, this value keeps the full long from the
                            // converter, so values beyond the int range survive intact.
                            config.setConfirmAfterMobileUploadSizeKb(converter.parseLong(xmlPullParser.nextText()));
                            log.verbose(LOG_TAG, "%s = %s", "confirmAfterMobileUploadSizeKb", config.getConfirmAfterMobileUploadSizeKb());
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxUploadSizeFBImage"))
                    {
                        // This branch and the five after it parse without any verbose logging, so
                        // these settings do not appear in the trace of parsed nodes.
                        try {
                            config.setMaxUploadSizeFbImage((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxUploadSizeFBVideo"))
                    {
                        try {
                            config.setMaxUploadSizeFbVideo((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxUploadSizeMSImage"))
                    {
                        try {
                            // Same converter parse and int narrowing as the other upload limits.
                            config.setMaxUploadSizeMsImage((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("maxUploadSizeMSVideo"))
                    {
                        try {
                            config.setMaxUploadSizeMsVideo((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("initialStorageSize"))
                    {
                        try {
                            // initialStorageSize is stored through setMaxFileSize as a full long,
                            // without the int cast used for its neighbours.
                            config.setMaxFileSize(converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("upgradeStoragePercentage"))
                    {
                        try {
                            // The upgradeStoragePercentage text is stored through setJpegQuality
                            // after the usual int narrowing.
                            config.setJpegQuality((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("upgradeStoragePercentagePersistent"))
                    {
                        try {
                            // Likewise, upgradeStoragePercentagePersistent feeds
                            // setJpegQualityMax.
                            config.setJpegQualityMax((int) converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                    }
                    else if (name.equalsIgnoreCase("defaultRepositoryName"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "defaultRepositoryName");
                        // The repository names are plain strings taken from nextText, with
                        // whitespace kept.
                        config.setDefaultRepositoryName(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "defaultRepositoryName", config.getDefaultRepositoryName());
                    }
                    else if (name.equalsIgnoreCase("defaultTabletRepositoryName"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "defaultTabletRepositoryName");
                        config.setDefaultTabletRepositoryName(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "defaultTabletRepositoryName", config.getDefaultTabletRepositoryName());
                    }
                    else if (name.equalsIgnoreCase("defaultCameraRepositoryName"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "defaultCameraRepositoryName");
                        config.setDefaultCameraRepositoryName(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "defaultCameraRepositoryName", config.getDefaultCameraRepositoryName());
                    }
                    else if (name.equalsIgnoreCase("batteryLevel"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "batteryLevel");
                        // Stored as text, so a value such as "15" is not converted to a number
                        // here.
                        config.setBatteryLevel(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "batteryLevel", config.getBatteryLevel());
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
                        // Boolean.parseBoolean gives true only for "true" in any letter case.
                        // "yes", "1", an empty element or a misspelling all become false, with no
                        // error.
                        config.setForceMediaStreamOverHttp(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "forceMediaStreamOverHttp", config.isForceMediaStreamOverHttp());
                    }
                    else if (name.equalsIgnoreCase("maxEmailSizeKb"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxEmailSizeKb");
                        // Integer.parseInt is called directly, so bad input throws
                        // NumberFormatException, which is unchecked and not wrapped. "2048" gives
                        // 2048, but " 2048" with a space, or an empty element, fails.
                        config.setMaxEmailSizeKb(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "maxEmailSizeKb", config.getMaxEmailSizeKb());
                    }
                    else if (name.equalsIgnoreCase("documentExtensions"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "documentExtensions");
                        // Extension lists are kept as the raw text and are not split.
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
                        // Stored as text exactly as nextText returns it.
                        config.setGrantType(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "granttype", config.getGrantType());
                    }
                    else if (name.equalsIgnoreCase("downloadFolder"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "downloadFolder");
                        // The downloadFolder text is stored through setCloudDownloadsFolder.
                        config.setCloudDownloadsFolder(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "downloadFolder", config.getCloudDownloadsPath());
                    }
                    else if (name.equalsIgnoreCase("localExcludePathsPictures"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localExcludePathsPictures");
                        // The include and exclude path settings are all stored as single raw
                        // strings, without splitting.
                        config.setLocalExcludePathsPictures(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localExcludePathsPictures", config.getLocalExcludePathsPictures());
                    }
                    else if (name.equalsIgnoreCase("localExcludePathsVideos"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localExcludePathsVideos");
                        config.setLocalExcludePathsVideos(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localExcludePathsVideos", config.getLocalExcludePathsVideos());
                    }
                    else if (name.equalsIgnoreCase("localExcludePathsMusic"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localExcludePathsMusic");
                        config.setLocalExcludePathsMusic(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localExcludePathsMusic", config.getLocalExcludePathsMusic());
                    }
                    else if (name.equalsIgnoreCase("localExcludePathsDocuments"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localExcludePathsDocuments");
                        config.setLocalExcludePathsDocuments(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localExcludePathsDocuments", config.getLocalExcludePathsDocuments());
                    }
                    else if (name.equalsIgnoreCase("localIncludePathsPictures"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localIncludePathsPictures");
                        config.setLocalIncludePathsPictures(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localIncludePathsPictures", config.getLocalIncludePathsPictures());
                    }
                    else if (name.equalsIgnoreCase("localIncludePathsVideos"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localIncludePathsVideos");
                        config.setLocalIncludePathsVideos(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localIncludePathsVideos", config.getLocalIncludePathsVideos());
                    }
                    else if (name.equalsIgnoreCase("localIncludePathsMusic"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localIncludePathsMusic");
                        config.setLocalIncludePathsMusic(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localIncludePathsMusic", config.getLocalIncludePathsMusic());
                    }
                    else if (name.equalsIgnoreCase("localIncludePathsDocuments"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "localIncludePathsDocuments");
                        config.setLocalIncludePathsDocuments(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "localIncludePathsDocuments", config.getLocalIncludePathsDocuments());
                    }
                    else if (name.equalsIgnoreCase("httpMaxAttempts"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "httpMaxAttempts");
                        // Same direct Integer.parseInt route as maxEmailSizeKb. "3" works, while
                        // "3.0" or a value above 2147483647 throws NumberFormatException.
                        config.setHttpMaxAttempts(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "httpMaxAttempts", config.getHttpMaxAttempts());
                    }
                    else if (name.equalsIgnoreCase("httpInitialRetryIntervalMilliSecs"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "httpInitialRetryIntervalMilliSecs");
                        // Parsed with Integer.parseInt, so anything beyond the int range throws.
                        config.setHttpInitialRetryIntervalMs(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "httpInitialRetryIntervalMilliSecs", config.getHttpInitialRetryIntervalMs());
                    }
                    else if (name.equalsIgnoreCase("backupDontStartSecs"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "backupDontStartSecs");
                        config.setBackupDontStartSecs(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "backupDontStartSecs", config.getBackupDontStartSecs());
                    }
                    else if (name.equalsIgnoreCase("nightlyBackupWindowStartSecOfDay"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "nightlyBackupWindowStartSecOfDay");
                        // Stored as parsed. There is no range check and no comparison with the
                        // window end value.
                        config.setNightlyBackupWindowStartSec(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "nightlyBackupWindowStartSecOfDay", config.getNightlyBackupWindowStartSec());
                    }
                    else if (name.equalsIgnoreCase("nightlyBackupWindowEndSecOfDay"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "nightlyBackupWindowEndSecOfDay");
                        config.setNightlyBackupWindowEndSec(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "nightlyBackupWindowEndSecOfDay", config.getNightlyBackupWindowEndSec());
                    }
                    else if (name.equalsIgnoreCase("remindMeLaterIntervalHours"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "remindMeLaterIntervalHours");
                        try {
                            // Kept as a full long from the converter. The log line after the try
                            // runs only on success, because a failure throws out of the method.
                            config.setRemindMeLaterIntervalHours(converter.parseLong(xmlPullParser.nextText()));
                        } catch (final ParseException e) {
                            throw new XmlPullParserException(e.getMessage());
                        }
                        log.verbose(LOG_TAG, "%s = %s", "remindMeLaterIntervalHours", config.getRemindMeLaterIntervalHours());
                    }
                    else if (name.equalsIgnoreCase("recipe"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "recipe");
                        // A recipe is described by attributes, not text, so nextText is not called
                        // and the parser stays on this START_TAG. Its END_TAG later passes through
                        // the END_TAG case with no effect.
                        final String recipeName = xmlPullParser.getAttributeValue(null, "name");
                        final String mimeType = xmlPullParser.getAttributeValue(null, "mimeType");
                        // name and mimeType are both required. If either is missing, this break
                        // leaves only the switch, so the element is skipped and the loop still
                        // moves on to the next event.
                        if (recipeName == null || mimeType == null)
                        {
                            break;
                        }
                        // For example, <recipe name="thumb" mimeType="image/jpeg" width="160"/>
                        // builds a Recipe with width 160, and height is never set.
                        recipe = new Recipe(recipeName, mimeType);
                        final String width = xmlPullParser.getAttributeValue(null, "width");
                        if (width != null)
                        {
                            // Integer.parseInt again, so a non-numeric width throws
                            // NumberFormatException and ends the whole parse, not just this
                            // recipe.
                            recipe.setWidth(Integer.parseInt(width));
                        }
                        final String height = xmlPullParser.getAttributeValue(null, "height");
                        if (height != null)
                        {
                            recipe.setHeight(Integer.parseInt(height));
                        }
                        // Added as soon as it is built. The list reaches config only at the
                        // closing config tag.
                        recipiesList.add(recipe);
                        log.verbose(LOG_TAG, "%s = %s", "recipe", recipe);
                    }
                    else if (name.equalsIgnoreCase("cameraModels"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "cameraModels");
                        // split(",") does no trimming and drops trailing empty entries. "A,B"
                        // gives [A, B], "A, B" gives [A, " B"], "A,,B" keeps an empty middle
                        // entry, and an empty element gives one empty string. Arrays.asList makes
                        // a fixed-size list, so later add or remove calls on it throw
                        // UnsupportedOperationException.
                        config.setCameraModels(Arrays.asList(xmlPullParser.nextText().split(",")));
                        log.verbose(LOG_TAG, "%s = %s", "cameraModels", config.getCameraModels());
                    }
                    else if (name.equalsIgnoreCase("fileCreateSocketTimeoutSecs"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "fileCreateSocketTimeoutSecs");
                        // Direct Integer.parseInt, with the same unwrapped NumberFormatException
                        // on bad text.
                        config.setFileCreateSocketTimeoutSecs(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "fileCreateSocketTimeoutSecs", config.getFileCreateSocketTimeoutSecs());
                    }
                    else if (name.equalsIgnoreCase("timelineDateUnknown"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "timelineDateUnknown");
                        // Long.parseLong is called directly, so a bad value throws
                        // NumberFormatException unwrapped, unlike the converter-based branches,
                        // which rewrap ParseException.
                        config.setTimelineDateUnknown(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "timelineDateUnknown", config.getTimelineDateUnknown());
                    }
                    else if (name.equalsIgnoreCase("appenrichEnabled"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichEnabled");
                        // Same Boolean.parseBoolean rule: only "true", ignoring case, sets the
                        // flag.
                        config.setAppenrichEnabled(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "appenrichEnabled", config.isAppenrichEnabled());
                    }
                    else if (name.equalsIgnoreCase("appenrichServerUrl"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichServerUrl");
                        // The server URLs here use nextText, not the readText helper used for the
                        // absolute URLs.
                        config.setAppenrichServerUrl(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "appenrichServerUrl", config.getAppenrichServerUrl());
                    }
                    else if (name.equalsIgnoreCase("acraServerUrl"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "acraServerUrl");
                        config.setAcraServerUrl(xmlPullParser.nextText());
                        log.verbose(LOG_TAG, "%s = %s", "acraServerUrl", config.getAcraServerUrl());
                    }
                    else if (name.equalsIgnoreCase("appenrichLaterInterval"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichLaterInterval");
                        // Interval values are parsed with Long.parseLong and stored without any
                        // unit conversion here.
                        config.setAppenrichLaterInterval(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "appenrichLaterInterval", config.getAppenrichLaterInterval());
                    }
                    else if (name.equalsIgnoreCase("appenrichEventSyncInterval"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichEventSyncInterval");
                        config.setAppenrichEventSyncInterval(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "appenrichEventSyncInterval", config.getAppenrichEventSyncInterval());
                    }
                    else if (name.equalsIgnoreCase("appenrichEventSyncEnabled"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "appenrichEventSyncEnabled");
                        config.setAppenrichEventSyncEnabled(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "appenrichEventSyncEnabled", config.isAppenrichEventSyncEnabled());
                    }
                    else if (name.equalsIgnoreCase("estimatedMmDownloadRate"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "estimatedMmDownloadRate");
                        // The rate and average size values all follow the direct Long.parseLong
                        // route.
                        config.setEstimatedMmDownloadRate(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "estimatedMmDownloadRate", config.getEstimatedMmDownloadRate());
                    }
                    else if (name.equalsIgnoreCase("estimatedDvDownloadRate"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "estimatedDvDownloadRate");
                        config.setEstimatedDvDownloadRate(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "estimatedDvDownloadRate", config.getEstimatedDvDownloadRate());
                    }
                    else if (name.equalsIgnoreCase("averageCallSize"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "averageCallSize");
                        config.setAverageCallSize(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "averageCallSize", config.getAverageCallSize());
                    }
                    else if (name.equalsIgnoreCase("averageSmsSize"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "averageSmsSize");
                        config.setAverageSmsSize(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "averageSmsSize", config.getAverageSmsSize());
                    }
                    else if (name.equalsIgnoreCase("averageMmsSize"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "averageMmsSize");
                        config.setAverageMmsSize(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "averageMmsSize", config.getAverageMmsSize());
                    }
                    else if (name.equalsIgnoreCase("messageDateDelta"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "messageDateDelta");
                        config.setMessageDateDelta(Long.parseLong(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "messageDateDelta", config.getMessageDateDelta());
                    }
                    else if (name.equalsIgnoreCase("backgroundInitialSync"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "backgroundInitialSync");
                        // Any text other than "true", ignoring case, leaves this flag false.
                        config.setBackgroundInitialSync(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "backgroundInitialSync", config.isBackgroundInitialSync());
                    }
                    else if (name.equalsIgnoreCase("pseudoUninstall"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "pseudoUninstall");
                        config.setPseudoUninstall(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "pseudoUninstall", config.isPseudoUninstall());
                    }
                    else if (name.equalsIgnoreCase("vobs"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "vobs");
                        config.setVobs(Boolean.parseBoolean(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "vobs", config.isVobs());
                    }
                    else if (name.equalsIgnoreCase("maxFolderCreates"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxFolderCreates");
                        // The count settings from here on use Integer.parseInt directly.
                        config.setMaxFolderCreates(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "maxFolderCreates", config.getMaxFolderCreates());
                    }
                    else if (name.equalsIgnoreCase("numberOfHoursContactsDisplayNotification"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "numberOfHoursContactsDisplayNotification");
                        config.setContactsNotificationHours(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "numberOfHoursContactsDisplayNotification", config.getContactsNotificationHours());
                    }
                    else if (name.equalsIgnoreCase("maxFailedUploadPerBackup"))
                    {
                        log.verbose(LOG_TAG, "parsing node: %s", "maxFailedUploadPerBackup");
                        config.setMaxFailedUploadPerBackup(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "maxFailedUploadPerBackup", config.getMaxFailedUploadPerBackup());
                    }
                    else if (name.contentEquals("maxFileCreateJobPollCount"))
                    {
                        // This is the one branch compared with contentEquals, so only the exact
                        // spelling maxFileCreateJobPollCount matches. MaxFileCreateJobPollCount,
                        // for example, is ignored.
                        log.verbose(LOG_TAG, "parsing node: %s", "maxFileCreateJobPollCount");
                        config.setMaxFileCreateJobPollCount(Integer.parseInt(xmlPullParser.nextText()));
                        log.verbose(LOG_TAG, "%s = %s", "maxFileCreateJobPollCount", config.getMaxFileCreateJobPollCount());
                    }
                    // Start tags that match no branch reach this break unchanged, so unknown
                    // elements and their text pass by with no effect.
                    break;
                case XmlPullParser.END_TAG:
                    // The first closing config tag ends the walk whatever its depth, and later
                    // content in the stream is not read.
                    if (name.equalsIgnoreCase("config")) {
                        log.verbose(LOG_TAG, "parsing node, END_TAG: %s", "config");
                        // The list holds every recipe seen before this point. With no recipe
                        // elements it is an empty list, not null.
                        config.setRecipeList(recipiesList);
                        log.debug(LOG_TAG, "< parseConfig, return config");
                        // As in parseSncConfig, this return leaves before closeStream, so the
                        // stream is closed only on the end-of-document path.
                        return config;
                    }
                    break;
            }
            // After a nextText call this steps past the element's END_TAG. After a recipe start
            // tag it moves on to the recipe's content or its END_TAG.
            eventType = xmlPullParser.next();
        }
        // Reached only when the document ends without </config>. The partly filled Config and the
        // collected recipes are dropped, and null is returned instead.
        closeStream();
        log.debug(LOG_TAG, "< parseConfig, return null");
        return null;
    }
}
