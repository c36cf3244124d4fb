/*
 * Turns a folder-list XML response into a FolderNode holding the listed files and subfolders.
 * parseFolderList walks pull-parser events and builds a FileNode for each file element and a
 * FolderNode for each folder element below the root. Child tags fill whichever item is open, and
 * its closing tag adds it to the result lists. Links from all items go into one shared list, which
 * is handed to the item when it closes and then replaced. When the closing nodeCollection tag is
 * the last event, the root node receives the files, subfolders and remaining links. The
 * constructor resets the static count and parsing sets it, so read getTotalCount after
 * parseFolderList returns.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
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

/**
 * Each instance is built around one stream, taken from BaseParser, and parseFolderList closes that
 * stream when it finishes.
 */
public class XmlFolderListParser extends BaseParser implements SystemAttributeKeys {
    /**
     * Shared by every instance and read through the static getTotalCount. Any new parser's
     * constructor resets it, so with two parsers in flight the value reflects whichever wrote
     * last. It holds the response's totalCount attribute, or the item count when that stays 0.
     */
    private static int totalCount = 0;
    /**
     * Counts file elements plus folder elements at depth 2 or deeper seen during this parse. It is
     * used as the total only when the response supplies no nonzero totalCount.
     */
    private int itemCount = 0;
    /**
     * Stamped on every FileNode this parser builds; subfolders and the root node don't receive it,
     * and neither does the device id.
     */
    private final String userId;
    private final String deviceId;

    public XmlFolderListParser(Converter converter, Log log, InputStream inputStream, String userId, String deviceId) {
        super(converter, log, inputStream);
        this.userId = userId;
        this.deviceId = deviceId;
        // Resetting in the constructor rather than in parseFolderList means the count is cleared
        // as soon as the factory builds a parser.
        totalCount = converter.toInt("0");//default value
    }

    /**
     * Returns the root node. It carries files, subfolders and links only when the last handled
     * event is the closing nodeCollection tag; otherwise only its fromFolderList flag is set. A
     * read or syntax error throws the pull parser's exception before closeStream runs.
     */
    public final FolderNode parseFolderList() throws IOException, XmlPullParserException {
        List<FileNode> files = null;
        List<FolderNode> folders = null;
        // One list collects the links of whichever item is open. It is handed to that item at its
        // closing tag and swapped for a fresh list, so links never carry over from one item to the
        // next.
        List<Link> links = new ArrayList<Link>();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser work out the encoding from the XML declaration or
        // the stream itself.
        parser.setInput(inputStream, null);
        FileNode file = null;
        FolderNode subFolder = null;
        // Returned to the caller. It never gets a name, date or path here, only the children
        // gathered under a nodeCollection root.
        FolderNode root13SubFolderNode = new FolderNode();
        root13SubFolderNode.setFromFolderList(true);

        // A freshly set-up pull parser reports START_DOCUMENT first, so the file and folder lists
        // exist before any tag is handled.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = null;
            String value;
            String SystemAttributeValue;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    files = new ArrayList<FileNode>();
                    folders = new ArrayList<FolderNode>();
                    break;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    // Read only while the shared count is still 0, so once a nonzero totalCount is
                    // stored, later nodeCollection tags are skipped.
                    if (tagName.equalsIgnoreCase("nodeCollection") && totalCount==0) {
                        totalCount = converter.toInt(parser.getAttributeValue(null, "totalCount"));
                    }
                    // The file branch comes first, so a file tag never falls into the child-tag
                    // handling below.
                    if (tagName.equalsIgnoreCase("file")) {
                        file = new FileNode();
                        file.setFromFolderList(true);
                        file.setDeviceId(deviceId);
                        file.setUserId(userId);
                        ++itemCount;
                    }
                    else if (tagName.equalsIgnoreCase("folder") && parser.getDepth()>=2) {
                        subFolder = new FolderNode();
                        subFolder.setFromFolderList(true);
                        ++itemCount;
                    }
                    else if (file!=null) {
                        if (tagName.equalsIgnoreCase("link")) {
                            // mimeType and width come from namespaced attributes, while rel and
                            // href are unqualified.
                            String linkMimeType = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "mimeType");
                            String link_rel = parser.getAttributeValue(null, "rel");
                            String link_href = parser.getAttributeValue(null, "href");
                            String link_width =  parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            // When href is absent, the element text is used instead; nextText
                            // moves the parser on to the link's closing tag.
                            if (link_href==null) {
                                link_href = parser.nextText();
                            }
                            if ("file".equals(link_rel)) {
                                file.setFileLink(link_href);
                            } else if ("folder".equals(link_rel)) {
                                // Finding "?path=" adds its length 6 to the index, and a miss
                                // gives -1 + 6 = 5, so the check needs the marker found after
                                // position 0. Example: "/list?path=%2FPhotos%2Fa.jpg" gives 5 + 6
                                // = 11. If decoding yields "/Photos/a.jpg", cutting at the last
                                // slash leaves "/Photos" as the file's parent path.
                                int index = link_href.indexOf("?path=") + "?path=".length();
                                if (index>"?path=".length()) {
                                    String newPath = link_href.substring(index);
                                    newPath = converter.decodeUrl(newPath);
                                    int index2 = newPath.lastIndexOf("/");
                                    if (index2>=0) {
                                        newPath = newPath.substring(0, index2);
                                        file.setParentPath(converter.toPath(newPath));
                                    }
                                }
                            }
                            // Every link is recorded in the shared list whatever its rel, and the
                            // closing file tag hands that list over.
                            Link tmp = new Link(link_href, link_rel, linkMimeType, link_width);
                            links.add(tmp);
                        }
                        // Each tag name matches at most one of these separate checks. A parentPath
                        // element overrides a path taken from an earlier folder link, and a later
                        // folder link overrides the parentPath element.
                        if (tagName.equalsIgnoreCase("name")) {
                            file.setName(parser.nextText());
                        }
                        if (tagName.equalsIgnoreCase("parentPath")) {
                            file.setParentPath(converter.toPath(parser.nextText()));
                        }
                        // A size that fails to parse is printed and skipped, leaving the
                        // FileNode's size unchanged.
                        if (tagName.equalsIgnoreCase("size")) {
                            try {
                                file.setSize(converter.parseSize(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // versionCreated fills the date only when none is set, while lastModified
                        // always overwrites it, so lastModified wins in either order. A
                        // lastModified that fails to parse still sets the current time, which
                        // blocks a later versionCreated.
                        if (tagName.equalsIgnoreCase("versionCreated")) {
                            if (file.getDate()==null) {
                                try {
                                    file.setDate(converter.parseDate(parser.nextText()));
                                } catch ( ParseException pe) {
                                }
                            }
                        }
                        if (tagName.equalsIgnoreCase("lastModified")) {
                            try {
                                file.setDate(converter.parseDate(parser.nextText()));
                            } catch ( ParseException pe) {
                                file.setDate(new Date());
                            }
                        }
                        // The name attribute picks the setter. An unknown name is passed over, and
                        // its text is left to the parser's following events.
                        if (tagName.equalsIgnoreCase("systemAttribute")) {
                            SystemAttributeValue = parser.getAttributeValue(null, "name");
                            if (SystemAttributeValue.equalsIgnoreCase("Timeline-Date")) {
                                try {
                                    file.setTimelineDate(converter.parseDate(parser.nextText()));
                                } catch ( ParseException pe) { }
                            } else if (SystemAttributeValue.equalsIgnoreCase("Mime-Type")) {
                                file.setMimeType(parser.nextText());
                            } else if (SystemAttributeValue.equalsIgnoreCase("Album")) {
                                file.setAlbum(parser.nextText());
                            } else if (SystemAttributeValue.equalsIgnoreCase("Artist")) {
                                file.setArtist(parser.nextText());
                            } else if (SystemAttributeValue.equalsIgnoreCase("Duration")) {
                                file.setDuration(parser.nextText());
                            } else if (SystemAttributeValue.equalsIgnoreCase("Genre")) {
                                file.setGenre(parser.nextText());
                            } else if (SystemAttributeValue.equalsIgnoreCase("Width")) {
                                file.setWidth(parser.nextText());
                            } else if (SystemAttributeValue.equalsIgnoreCase("Height")) {
                                file.setHeight(parser.nextText());
                            } else if (SystemAttributeValue.equalsIgnoreCase("Title")) {
                                file.setMediaTitle(parser.nextText());
                            } else if (SystemAttributeValue.equalsIgnoreCase("Track")) {
                                file.setTrack(parser.nextText());
                            }
                        }
                        // Width and Height can arrive as either a systemAttribute or a
                        // fileAttribute, and whichever comes later inside the file sets the value.
                        if (tagName.equalsIgnoreCase("fileAttribute")) {
                            value = parser.getAttributeValue(null, "name");
                            if (value.equalsIgnoreCase("ContentPermissions")) {
                                file.setContentPermission(parser.nextText());
                            } else if (value.equalsIgnoreCase("ContentPermissionsDetail")) {
                                file.setContentPermissionDetail(parser.nextText());
                            } else if (value.equalsIgnoreCase("Width")) {
                                file.setWidth(parser.nextText());
                            } else if (value.equalsIgnoreCase("Height")) {
                                file.setHeight(parser.nextText());
                            }
                        }
                        // Unlike most tags here, contentAccessible and uri are matched
                        // case-sensitively. Boolean.valueOf gives true only for "true" in any
                        // letter case, so any other text sets false.
                        if (tagName.equals("contentAccessible")) {
                            file.setContentAccessible(Boolean.valueOf(parser.nextText()).booleanValue());
                        }
                        if (tagName.equals("uri")) {
                            file.setUri(parser.nextText());
                        }
                        if (tagName.equalsIgnoreCase("checksum")) {
                            file.setChecksum(parser.nextText());
                        }
                        if (tagName.equalsIgnoreCase("contentToken")){
                            file.setContentToken(parser.nextText());
                        }
                        if (tagName.equalsIgnoreCase("extension")) {
                            file.setExtension(parser.nextText());
                        }
                        if (tagName.equalsIgnoreCase("repository")) {
                            file.setRepository(parser.nextText());
                        }
                    } else if (subFolder!=null) {
                        if (tagName.equalsIgnoreCase("link")) {
                            String linkMimeType = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "mimeType");
                            String link_rel = parser.getAttributeValue(null, "rel");
                            String link_href = parser.getAttributeValue(null, "href");
                            String link_width =  parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            if (link_href==null) {
                                link_href = parser.nextText();
                            }
                            // This is the same path cut as for files, except the trailing slash is
                            // kept. If decoding yields "/Photos/Trip", the last slash is at 7 and
                            // the parent path becomes "/Photos/".
                            if ("folder".equals(link_rel)) {
                                int index = link_href.indexOf("?path=") + "?path=".length();
                                if (index>"?path=".length()) {
                                    String newPath = link_href.substring(index);
                                    newPath = converter.decodeUrl(newPath);
                                    int index2 = newPath.lastIndexOf("/");
                                    if (index2>=0) {
                                        newPath = newPath.substring(0, index2+1);
                                        subFolder.setParentPath(converter.toPath(newPath));
                                    }
                                }
                            }
                            Link tmp = new Link(link_href, link_rel, linkMimeType, link_width);
                            links.add(tmp);
                        }
                        if (tagName.equalsIgnoreCase("name")) {
                            subFolder.setName(parser.nextText());
                        }
                        if (tagName.equalsIgnoreCase("parentPath")) {
                            subFolder.setParentPath(converter.toPath(parser.nextText()));
                        }
                        if (tagName.equalsIgnoreCase("size")) {
                            try {
                                subFolder.setSize(converter.parseSize(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        if (tagName.equalsIgnoreCase("versionCreated")) {
                            if (subFolder.getDate()==null) {
                                try {
                                    subFolder.setDate(converter.parseDate(parser.nextText()));
                                } catch ( ParseException pe) {
                                }
                            }
                        }
                        if (tagName.equalsIgnoreCase("lastModified")) {
                            try {
                                subFolder.setDate(converter.parseDate(parser.nextText()));
                            } catch ( ParseException pe) {
                                subFolder.setDate(new Date());
                            }
                        }

                        if (tagName.equalsIgnoreCase("repository")) {
                            subFolder.setRepository(parser.nextText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    // A closing file tag, when a file is open, gives it the shared links and adds
                    // it to the files. The list is then replaced so the next item starts empty.
                    if (tagName.equalsIgnoreCase("file")) {
                        if (file!=null) {
                            if (file!=null) {
                                file.setLinks(links);
                                links = new ArrayList<Link>();
                            }
                            files.add(file);
                            file = null;
                        }
                    } else if (tagName.equalsIgnoreCase("folder")) {
                        if (subFolder!=null) {
                            if (subFolder!=null) {
                                subFolder.setLinks(links);
                                links = new ArrayList<Link>();
                            }
                            folders.add(subFolder);
                            subFolder = null;
                        }
                    }
                    break;
            }
            // tagName still holds the name from the event just handled; for events that are not
            // tags it is null.
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                // The root collects the results only if the last handled event was a closing
                // nodeCollection tag; any other root element leaves the returned node without
                // children. Putting the literal first keeps a null tagName from throwing.
                if (("nodeCollection".equalsIgnoreCase(tagName))) {
                    root13SubFolderNode.setLinks(links);
                    links = new ArrayList<Link>();
                    root13SubFolderNode.setFiles(files);
                    root13SubFolderNode.setSubFolders(folders);
                }
            }
        }
        // Closes the stream held by BaseParser; this runs only when the loop ends without an
        // exception.
        closeStream();

        // When the response gives no nonzero totalCount, the count of file and subfolder start
        // tags is used instead: 3 files and 2 subfolders give 5.
        if(totalCount==0) {
            totalCount = itemCount;
        }
        return root13SubFolderNode;
    }

   	/**
   	 * Return the total count of parsed media items.
   	 * @return - total number of media items.
   	 */
   	public static int getTotalCount() {
   		// The field is static, so this returns the value from the most recent parser to write it.
   		return totalCount;
   	}
}
