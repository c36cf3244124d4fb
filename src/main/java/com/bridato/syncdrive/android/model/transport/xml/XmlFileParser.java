/*
 * Parses an XML file listing into a list of FileNode objects, reading from an input stream or from
 * a pull parser that another parser is already using. Each file element starts a new node, its
 * child elements and attributes fill that node, and its end tag appends the node to the result.
 * Link elements are gathered in a separate list that is attached at that end tag. A searchResults
 * element supplies the count that getTotalCount returns. ApiConfigManager decides whether links
 * are kept and which thumbnail size marks the alias link.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.dv.SystemAttributeKeys;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlFileParser extends BaseParser implements SystemAttributeKeys {

    /**
     * Consulted for each link element, for the exclusion of alternate links and for the thumbnail
     * width and height to match.
     */
    private final ApiConfigManager apiConfigManager;
    private final TypeRecognized typeRecognized;
    /**
     * Stays 0 unless parseFiles meets a searchResults element with a totalCount attribute.
     */
    private int totalCount = 0;

    public XmlFileParser(Converter converter, Log log, ApiConfigManager apiConfigManager,
                         TypeRecognized typeRecognized, InputStream inputStream) {
        super(converter, log, inputStream);
        this.apiConfigManager = apiConfigManager;
        this.typeRecognized = typeRecognized;
    }

    /**
     * Takes an existing pull parser instead of a stream, as the job parser does for its embedded
     * files element.
     */
    public XmlFileParser(Converter converter, Log log, ApiConfigManager apiConfigManager,
                         TypeRecognized typeRecognized, XmlPullParser xmlPullParser) {
        super(converter, log, xmlPullParser);
        this.apiConfigManager = apiConfigManager;
        this.typeRecognized = typeRecognized;
    }


    /**
     * The rethrow of the caught Throwable below passes on only what the body throws: the two
     * declared exceptions or an unchecked one.
     */
    public final ArrayList<FileNode> parseFiles() throws IOException, XmlPullParserException {
        ArrayList<FileNode> files = new ArrayList<FileNode>();
        FileNode file = null;
        // Holds the links of the current file, which are handed over at the file end tag.
        List<Link> links = new ArrayList<Link>();

        XmlPullParser xp = getParser();
        int eventType = xp.getEventType();
        // Handles one event per pass; any exception ends the loop, because the catch blocks below
        // rethrow.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                try {
                    String name = null;

                    switch (eventType) {
                        case XmlPullParser.START_TAG:

                            name = xp.getName();

                            // Total count
                            if (name.equalsIgnoreCase("searchResults")) {
                                // Get count from XML and use Converter to convert the string to
                                // number
                                final String totalCount = xp.getAttributeValue(null, "totalCount");
                                // converter.toInt turns the attribute text into the count, so
                                // totalCount="37" gives 37. The local string shadows the field,
                                // hence this.totalCount.
                                this.totalCount = converter.toInt(totalCount);
                            }

                            // New file
                            if (name.equalsIgnoreCase("file")) {
                                // The break is safe because the file tag matches none of the names
                                // below; the new node takes the tags that follow.
                                file = new FileNode();
                                break;
                            }

                            // If we don't have file entity, do nothing.
                            if (file == null) {
                                // Tags before the first file element are skipped here, apart from
                                // searchResults above, which also keeps the setters below from
                                // receiving a null node.
                                break;
                            }

                            if (name.equalsIgnoreCase("link")) {
                                // When alternates are excluded, link elements are skipped
                                // entirely, and no links are set on the node at its end tag.
                                if (!apiConfigManager.isAlternatesExcluded()) {
                                    String mimeType = xp.getAttributeValue("http://alternate.bridato.com/ns/1.0",
                                            "mimeType");
                                    String linkType = xp.getAttributeValue(null, "rel");
                                    String linkUrl = xp.getAttributeValue(null, "href");
                                    String xmlMaxWidth = xp.getAttributeValue("http://alternate.bridato.com/ns/1.0",
                                            "width");
                                    String xmlMaxHeight = xp.getAttributeValue("http://alternate.bridato.com/ns/1.0",
                                            "height");

                                    // A link whose width and height attributes equal the
                                    // configured thumbnail size as decimal strings is read for its
                                    // text, for example "160" and "120" for a 160 by 120 setting.
                                    // Links of any other size fall through to the href-or-text
                                    // branch.
                                    if (xmlMaxWidth != null
                                        && xmlMaxHeight != null
                                        && xmlMaxWidth.equals(Integer.toString(apiConfigManager.getThumbnailWidth()))
                                        && xmlMaxHeight.equals(Integer.toString(apiConfigManager.getThumbnailHeight()))) {

                                        String text = xp.nextText();

                                        // Text starting with cid: names an alias: for "cid:v7" the
                                        // version tag becomes "v7", and linkUrl keeps the href.
                                        if (text.startsWith("cid:")) {
                                            // Alias
                                            file.setVersionTag(text.substring(4, text.length()));
                                        }
                                        else {
                                            // Real link
                                            if (TextUtils.isEmpty(linkUrl)) {
                                                // The text is used as the URL only when href is
                                                // missing or empty.
                                                linkUrl = text;
                                            }
                                        }

                                    }
                                    else if (linkUrl == null) {
                                        // Without an href, the element text becomes the URL. When
                                        // an href exists and the size does not match, the text is
                                        // left unread and its events pass through the loop
                                        // unmatched.
                                        linkUrl = xp.nextText();
                                    }

                                    // rel decides how the URL is used: a file link gives the
                                    // node's revision, and a folder link gives its parent path.
                                    if ("file".equals(linkType)) {
                                        file.setRevision(linkUrl);
                                    }
                                    else if ("folder".equals(linkType)) {

                                        // indexOf returns -1 when the marker is absent, which
                                        // makes pathIndex 5. A marker at position 0 gives 6, so
                                        // both cases fail the check below. A null URL throws here,
                                        // and the outer catch turns that into an
                                        // XmlPullParserException.
                                        int pathIndex = linkUrl.indexOf("?path=")
                                                        + "?path=".length();
                                        if (pathIndex > "?path=".length()) {
                                            // For "x?path=%2Fphotos%2Fa.jpg" the substring is
                                            // "%2Fphotos%2Fa.jpg". If decodeUrl yields
                                            // "/photos/a.jpg", the part before the last slash,
                                            // "/photos", goes through toPath.
                                            String path = linkUrl.substring(pathIndex);
                                            String fullPath = converter.decodeUrl(path);
                                            int pathEnd = fullPath.lastIndexOf("/");

                                            // A decoded value with no slash leaves the node's path
                                            // unchanged.
                                            if (pathEnd >= 0) {
                                                String parentPath = fullPath.substring(0, pathEnd);
                                                file.setPath(converter.toPath(parentPath));
                                            }
                                        }
                                    }

                                    // Every link element that reaches this point, including the
                                    // thumbnail alias, yields a Link carrying the raw width and
                                    // height strings, whatever its rel.
                                    final Link link = new Link(linkUrl, linkType, mimeType, xmlMaxWidth, xmlMaxHeight);
                                    links.add(link);
                                }
                            }
                            // The remaining checks are separate ifs; name does not change after a
                            // read, so only the one check with the matching tag applies.
                            if (name.equalsIgnoreCase("name")) {
                                file.setTitle(xp.nextText());
                            }
                            if (name.equalsIgnoreCase("repository")) {
                                file.setRepository(xp.nextText());
                            }
                            if (name.equalsIgnoreCase("parentPath")) {
                                String parentPathText = xp.nextText();
                                // Both parentPath and a folder link set the path, and whichever
                                // comes later inside the file element wins.
                                file.setPath(converter.toPath(parentPathText));
                            }
                            if (name.equalsIgnoreCase("size")) {
                                try {
                                    // An unparseable size is only printed, and the node keeps its
                                    // previous size.
                                    file.setSize(converter.parseSize(xp.nextText()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (name.equalsIgnoreCase("versionCreated")) {
                                try {
                                    file.setDateCreated(converter.parseDate(xp.nextText()));
                                } catch (ParseException e) {
                                    // An unparseable creation date falls back to the current time
                                    // instead of failing the parse.
                                    file.setDateCreated(new Date());
                                }
                            }
                            if (name.equalsIgnoreCase("systemAttribute")) {
                                // A missing name attribute makes the comparison below throw
                                // NullPointerException, which the catch below turns into an
                                // XmlPullParserException.
                                String systemAttributeName = xp.getAttributeValue(null, "name");
                                if (systemAttributeName.equalsIgnoreCase("Timeline-Date")) {
                                    // The ParseException is not caught here, so a bad
                                    // Timeline-Date aborts the whole parse as an
                                    // XmlPullParserException, unlike versionCreated.
                                    file.setLastUpdated(converter.parseDate(xp.nextText()));
                                } else if (systemAttributeName.equalsIgnoreCase("Mime-Type")) {
                                    file.setMimeType(xp.nextText());
                                } else if (systemAttributeName.equalsIgnoreCase("Favorite")) {
                                    file.setFavorite(Boolean.parseBoolean(xp.nextText()));
                                } else if (systemAttributeName.equalsIgnoreCase("Album")) {
                                    file.setLabel(xp.nextText());
                                } else if (systemAttributeName.equalsIgnoreCase("Artist")) {
                                    file.setArtist(xp.nextText());
                                } else if (systemAttributeName.equalsIgnoreCase("Duration")) {
                                    file.setDuration(xp.nextText());
                                } else if (systemAttributeName.equalsIgnoreCase("Genre")) {
                                    file.setGenre(xp.nextText());
                                } else if (systemAttributeName.equalsIgnoreCase("Width")) {
                                    // Width and Height may also come from a fileAttribute, and
                                    // whichever appears last overwrites the other.
                                    file.setWidth(xp.nextText());
                                } else if (systemAttributeName.equalsIgnoreCase("Height")) {
                                    file.setHeight(xp.nextText());
                                } else if (systemAttributeName.equalsIgnoreCase("Title")) {
                                    file.setMediaTitle(xp.nextText());
                                } else if (systemAttributeName.equalsIgnoreCase("Track")) {
                                    file.setTrack(xp.nextText());
                                }
                            }
                            if (name.equalsIgnoreCase("fileAttribute")) {
                                String fileAttributeName = xp.getAttributeValue(null, "name");
                                // Names not listed here leave their text unread, and it passes
                                // through the loop as text events.
                                if (fileAttributeName.equalsIgnoreCase("ContentPermissions")) {
                                    file.setWebUrl(xp.nextText());
                                } else if (fileAttributeName.equalsIgnoreCase("ContentPermissionsDetail")) {
                                    file.setParentUrl(xp.nextText());
                                } else if (fileAttributeName.equalsIgnoreCase("Width")) {
                                    file.setWidth(xp.nextText());
                                } else if (fileAttributeName.equalsIgnoreCase("Height")) {
                                    file.setHeight(xp.nextText());
                                }
                            }
                            if (name.equalsIgnoreCase("checksum")) {
                                file.setChecksum(xp.nextText());
                            }

                            if (name.equalsIgnoreCase("contentToken")) {
                                file.setContentToken(xp.nextText());
                            }
                            if (name.equalsIgnoreCase("extension")) {
                                file.setExtension(xp.nextText());
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            name = xp.getName();

                            // A node is appended only at its end tag, so a file element cut off by
                            // the end of the document is not returned.
                            if (name.equalsIgnoreCase("file")) {
                                if (file != null) {
                                    // copy all the links here.
                                    if (!apiConfigManager.isAlternatesExcluded()) {
                                        file.setLinks(links);
                                        // The list is replaced rather than cleared, because the
                                        // node keeps a reference to the old one.
                                        links = new ArrayList<Link>();
                                    }
                                    files.add(file);
                                }
                            }

                            break;
                    }

                    // After nextText the current event is the element's end tag, so leaf elements
                    // that were read never reach the END_TAG case.
                    eventType = xp.next();
                } catch (IOException e) {
                    throw e;
                } catch (XmlPullParserException e) {
                    throw e;
                } catch (Exception e) {
                    throw new XmlPullParserException(e.getMessage());
                }
            } catch (Throwable e) {
                // Close the stream before passing the failure on
                try {
                    // A failure while closing is swallowed, so it cannot replace the original
                    // exception.
                    closeStream();
                } catch (Exception e1) {
                    // ignored
                }
                throw e;
            }

        }
        // Errors from closing are ignored on normal completion, so the parsed list is still
        // returned.
        try {
            closeStream();
        } catch (Exception e) {
            // ignored
        }
        return files;

    }

    /**
     * Meaningful only after parseFiles; it is 0 if the document had no searchResults totalCount.
     */
    public final int getTotalCount() {
        return totalCount;
    }

}
