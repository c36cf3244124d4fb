/*
 * Classifies files into the media types SONG, PICTURE, MOVIE and DOCUMENT from a MIME type or a
 * file extension, and maps extensions to MIME types. MIME checks use prefixes or fixed lists, and
 * picture and video extensions are fixed lists. Song and document extensions come from
 * ApiConfigManager, loaded lazily by ensureSncConfig once the config reports a client change. The
 * extension-to-MIME map is built on first lookup and then reused. getMediaType ties the checks
 * together, trying MIME type tests before extension tests.
 */
package com.bridato.syncdrive.android.model.gui.description;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TypeRecognized {

    /**
     * Null until the first getMimeType or isTextExtension call builds it through getMimeTypes.
     */
    private HashMap<String, String> mimeTypesByExtension;

    /**
     * Null until ensureSncConfig fills it from a comma-separated config value, which is why every
     * reader calls ensureSncConfig first.
     */
    private String[] songExtensions;

    /**
     * Filled the same way as songExtensions, but split from getSncKeyA.
     */
    private String[] documentExtensions;

    /**
     * Matched exactly and case-sensitively by isKnownDocumentMimeType, so a MIME type with
     * parameters, such as text/plain; charset=utf-8, does not match.
     */
    private String[] documentMimeTypes = {"text/css", "text/html", "text/plain", "text/richtext",
            "text/rtf", "text/sgml", "text/tab-separated-values",
            "text/vnd.sun.j2me.app-descriptor", "text/x-setext", "text/xml", "application/excel",
            "application/msword", "application/pdf", "application/zip", "application/rtf",
            "application/vnd.ms-excel xlc", "application/vnd.ms-powerpoint",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    };

    /**
     * Prefix test only: any image/ subtype counts, null does not.
     */
    public static boolean isImageMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        return mimeType.startsWith("image/");
    }

    public static boolean isAudioMimeType(String mimeType) {
        // application/ogg is counted as audio alongside every audio/ type.
        return (mimeType != null) && (mimeType.startsWith("audio/") || mimeType
                .equals("application/ogg"));
    }

    public static boolean isVideoMimeType(String mimeType) {
        return (mimeType != null) && (mimeType.startsWith("video/"));
    }

    public final boolean isKnownDocumentMimeType(String mimeType) {
        if (mimeType != null) {
            for (String type : documentMimeTypes) {
                if (mimeType.equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Read by isKnownVideoMimeType, which getMediaType does not call; getMediaType uses the
     * broader video/ prefix test instead.
     */
    private final String[] videoMimeTypes = {"video/mp4", "video/3gpp2", "video/3gpp"};

    public final boolean isKnownVideoMimeType(String mimeType) {
        if (mimeType != null) {
            for (String type : videoMimeTypes) {
                if (mimeType.equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private final String[] pictureExtensions = {"jpeg", "jpg", "gif", "png", "bmp"};

    public final boolean isPictureExtension(String extension) {
        if (extension != null) {
            for (String pic : pictureExtensions) {
                // Case-insensitive, so JPG matches jpg; the extension must be given without a
                // leading dot, since .jpg does not match.
                if (extension.equalsIgnoreCase(pic)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isSongExtension(String extension) {
        boolean ret = false;
        // Returns false, not an error, while the song list is not loaded yet; the load is retried
        // on the next call.
        if (extension != null && ensureSncConfig()) {
            for (String s : this.songExtensions) {
                if (extension.equalsIgnoreCase(s)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private final ApiConfigManager apiConfigManager;

    private final String[] videoExtensions =
            {"mov", "mp4", "mpeg", "mpg", "wmv", "3gp", "flv", "asf", "3g2", "avi"};

    @Inject
    public TypeRecognized(ApiConfigManager apiConfigManager) {
        this.apiConfigManager = apiConfigManager;
    }

    public final boolean isVideoExtension(String extension) {
        if (extension != null) {
            for (String video : videoExtensions) {
                if (extension.equalsIgnoreCase(video)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isDocumentExtension(String extension) {
        boolean ret = false;
        // Like isSongExtension, this gives false until the config-driven document list has been
        // loaded.
        if (extension != null && ensureSncConfig()) {
            for (String s : this.documentExtensions) {
                if (extension.equalsIgnoreCase(s)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private boolean mimeTypesLoaded = false;

    private boolean configLoaded = false;

    // Loads the configured song and document extensions once the client config is available
    private boolean ensureSncConfig() {
        boolean ret = false;
        // Once configLoaded is set it stays true, so later config changes never refresh the two
        // lists.
        if (configLoaded) {
            ret = configLoaded;
        } else {
            // The lists are read only when the change type is CLIENT or CARRIER_AND_CLIENT; for
            // any other type nothing is loaded and false is returned, so callers treat every song
            // or document extension as unknown.
            if (apiConfigManager.getConfigChangedType() == ConfigChangedType.CARRIER_AND_CLIENT || apiConfigManager.getConfigChangedType() == ConfigChangedType.CLIENT) {
                String keyB = apiConfigManager.getSongExtensions();
                // The split does not trim, so a config value of mp3, wav yields the entry " wav",
                // which does not match wav.
                songExtensions = keyB.split(",");

                String keyA = apiConfigManager.getSncKeyA();
                documentExtensions = keyA.split(",");

                configLoaded = true;
            }

            ret = configLoaded;
        }
        return ret;
    }

    /**
     * The first match wins, MIME tests before extension tests, so the MIME type decides even when
     * the extension disagrees: image/png with fileType mp3 gives PICTURE. When nothing matches,
     * including when both arguments are null, the result is null.
     */
    public final String getMediaType(String mimeType, String fileType) {
        String actualMediaType = null;
        if (isAudioMimeType(mimeType)) {
            actualMediaType = "SONG";
        } else if (isImageMimeType(mimeType)) {
            actualMediaType = "PICTURE";
        } else if (isVideoMimeType(mimeType)) {
            actualMediaType = "MOVIE";
        } else if (isKnownDocumentMimeType(mimeType)) {
            actualMediaType = "DOCUMENT";
        } else if (isSongExtension(fileType)) {
            actualMediaType = "SONG";
        } else if (isPictureExtension(fileType)) {
            actualMediaType = "PICTURE";
        } else if (isVideoExtension(fileType)) {
            actualMediaType = "MOVIE";
        } else if (isDocumentExtension(fileType)) {
            actualMediaType = "DOCUMENT";
        }
        return actualMediaType;
    }

    private void putMimeType(String extension, String mimeType) {
        this.mimeTypesByExtension.put(extension, mimeType);
    }

    private HashMap<String, String> getMimeTypes() {
        // The map is filled once on the first call; later calls return the same map without
        // rebuilding it.
        if (!mimeTypesLoaded) {
            mimeTypesByExtension = new HashMap<String, String>();
            putMimeType("pdf", "application/pdf");
            putMimeType("rar", "application/rar");
            putMimeType("rdf", "application/rdf+xml");
            putMimeType("rss", "application/rss+xml");
            putMimeType("zip", "application/zip");
            putMimeType("doc", "application/msword");
            putMimeType("dot", "application/msword");
            putMimeType("docx",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            putMimeType("dotx",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
            putMimeType("xls", "application/vnd.ms-excel");
            putMimeType("xlt", "application/vnd.ms-excel");
            putMimeType("xlsx",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            putMimeType("xltx",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
            putMimeType("ppt", "application/vnd.ms-powerpoint");
            putMimeType("pot", "application/vnd.ms-powerpoint");
            putMimeType("pps", "application/vnd.ms-powerpoint");
            putMimeType("pptx",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation");
            putMimeType("potx",
                    "application/vnd.openxmlformats-officedocument.presentationml.template");
            putMimeType("ppsx",
                    "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
            putMimeType("ps", "application/postscript");
            putMimeType("xhtml", "application/xhtml+xml");
            putMimeType("xmf", "audio/midi");
            putMimeType("mxmf", "audio/mobile-xmf");
            putMimeType("mpga", "audio/mpeg");
            putMimeType("mpega", "audio/mpeg");
            putMimeType("mp2", "audio/mpeg");
            putMimeType("mp3", "audio/mpeg");
            putMimeType("m4a", "audio/mpeg");
            putMimeType("wav", "audio/x-wav");
            putMimeType("bmp", "image/bmp");
            putMimeType("gif", "image/gif");
            putMimeType("jpeg", "image/jpeg");
            putMimeType("jpg", "image/jpeg");
            putMimeType("jpe", "image/jpeg");
            putMimeType("png", "image/png");
            putMimeType("csv", "text/comma-separated-values");
            putMimeType("css", "text/css");
            putMimeType("htm", "text/html");
            putMimeType("html", "text/html");
            putMimeType("323", "text/h323");
            putMimeType("uls", "text/iuls");
            putMimeType("txt", "text/plain");
            putMimeType("asc", "text/plain");
            putMimeType("text", "text/plain");
            putMimeType("diff", "text/plain");
            putMimeType("po", "text/plain"); // Portable Object Translations
            putMimeType("rtx", "text/richtext");
            putMimeType("rtf", "text/rtf");
            putMimeType("phps", "text/text");
            putMimeType("tsv", "text/tab-separated-values");
            putMimeType("xml", "text/xml");
            putMimeType("cls", "text/x-tex");
            putMimeType("vcs", "text/x-vcalendar");
            putMimeType("vcf", "text/x-vcard");
            putMimeType("3g2", "video/3gpp");
            putMimeType("dv", "video/dv");
            putMimeType("m4v", "video/m4v");
            putMimeType("mpeg", "video/mpeg");
            putMimeType("mpg", "video/mpeg");
            putMimeType("mpe", "video/mpeg");
            putMimeType("mp4", "video/mp4");
            putMimeType("wm", "video/x-ms-wm");
            putMimeType("wmv", "video/x-ms-wmv");
            putMimeType("wmx", "video/x-ms-wmx");
            putMimeType("wvx", "video/x-ms-wvx");
            putMimeType("avi", "video/x-msvideo");
            putMimeType("wpd", "application/wordperfect");
            putMimeType("wps", "application/vnd.ms-works");
            putMimeType("wpt", "application/octet-stream");
            mimeTypesLoaded = true;
        }
        return this.mimeTypesByExtension;
    }

    /**
     * The next four take a MIME type or a file extension, whichever the caller has.
     */
    public final boolean isImage(String mimeTypeOrExtension) {
        // The one string is tried as both kinds: isImage("image/png") and isImage("PNG") are both
        // true.
        return isImageMimeType(mimeTypeOrExtension) || isPictureExtension(mimeTypeOrExtension);
    }

    public final boolean isAudio(String mimeTypeOrExtension) {
        // The extension half relies on the config-loaded song list, so no extension counts as
        // audio here before that list is loaded.
        return isAudioMimeType(mimeTypeOrExtension) || isSongExtension(mimeTypeOrExtension);
    }

    public final boolean isVideo(String mimeTypeOrExtension) {
        return isVideoMimeType(mimeTypeOrExtension) || isVideoExtension(mimeTypeOrExtension);
    }

    public final boolean isDocument(String mimeTypeOrExtension) {
        return isKnownDocumentMimeType(mimeTypeOrExtension) || isDocumentExtension(mimeTypeOrExtension);
    }

    /**
     * A MIME type the app sorts into a media type: image, audio, video or a known document type.
     */
    public final boolean isSupportedMimeType(String mimeType) {
        // Only MIME tests are applied here; a bare extension such as png is not supported by this
        // check.
        return isImageMimeType(mimeType) || isAudioMimeType(mimeType) || isVideoMimeType(mimeType)
                || isKnownDocumentMimeType(mimeType);
    }

    /**
     * An extension whose MIME type is a text/ type, such as txt, csv or html.
     */
    public final boolean isTextExtension(String extension) {
        // Example: csv maps to text/comma-separated-values and counts as text, while pdf maps to
        // application/pdf and an unknown extension maps to null, so neither of those does.
        String mimeType = getMimeType(extension);
        return mimeType != null && mimeType.startsWith("text/");
    }

    public final String getMimeType(String extension) {
        // HashMap accepts a null key, so a null extension just returns null; matching is exact and
        // case-sensitive, so PDF returns null where pdf gives application/pdf.
        if (!getMimeTypes().containsKey(extension)) {
            return null;
        }
        return getMimeTypes().get(extension);
    }
}
