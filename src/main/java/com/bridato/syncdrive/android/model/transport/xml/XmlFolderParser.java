/*
 * Parses a folder or search-result XML response into a FolderNode. parseFolder walks pull-parser
 * events and fills the root folder's own fields from tags seen before its first child item opens.
 * It builds a FileNode or FolderNode for each nested item and adds it to a result list at its
 * closing tag. Links gather in one shared list handed to the item that closes, and
 * ApiConfigManager's isLinkParsingDisabled flag decides whether file links are read and whether
 * links are attached. The root gets the collected files and subfolders only when the last handled
 * tag is searchResults, folder or nodeCollection.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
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
 * Each instance reads one stream, and parseFolder closes it at the end.
 */
public class XmlFolderParser extends BaseParser implements SystemAttributeKeys {
    /**
     * Shared by every instance; a new parser's constructor resets it, so getTotalCount reflects
     * the latest parser. Unlike the folder-list parser, this one never falls back to the item
     * count.
     */
    private static int totalCount = 0;
    private final ApiConfigManager apiConfigManager;
    /**
     * Counts a root folder, files, and folders at depth 2 or more. The value 1 marks that only one
     * item has opened, and that value gates the branch that fills the root's own fields.
     */
    private int itemCount = 0;

    public XmlFolderParser(Converter converter, Log log, ApiConfigManager apiConfigManager, InputStream inputStream) {
        super(converter, log, inputStream);
        this.apiConfigManager = apiConfigManager;
        totalCount = converter.toInt("0");//default value
    }
    
    /**
     * Returns the root node, which is replaced by a fresh FolderNode when a depth-1 folder tag
     * opens. A read or syntax error throws before closeStream runs.
     */
    public final FolderNode parseFolder() throws IOException, XmlPullParserException {
        List<FileNode> files = null;
        List<FolderNode> folders = null;
        List<Link> links = new ArrayList<Link>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);
        FileNode file = null;
        FolderNode subFolder = null;
        // This node is kept as-is when the root element isn't a folder, such as searchResults or
        // nodeCollection.
        FolderNode root13SubFolderNode = new FolderNode();
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    files = new ArrayList<FileNode>();
                    folders = new ArrayList<FolderNode>();
                    break;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    // searchResults always overwrites the count. folder and nodeCollection tags
                    // re-read it only while the stored count is 0.
                    if (tagName.equalsIgnoreCase("searchResults") ||
                            ((tagName.equalsIgnoreCase("folder") || tagName.equalsIgnoreCase("nodeCollection")) &&totalCount==0)) {
                        totalCount = converter.toInt(parser.getAttributeValue(null, "totalCount"));
                    }
                    if (tagName.equalsIgnoreCase("file")) {
                        file = new FileNode();
                        ++itemCount;
                    } else if (tagName.equalsIgnoreCase("folder") && parser.getDepth()>=2) {
                        subFolder = new FolderNode();
                        ++itemCount;
                    }
                    else if (tagName.equalsIgnoreCase("folder") && parser.getDepth()==1) {
                        // Replacing the node loses no children, since files and subfolders are
                        // attached only at the end of the document.
                        root13SubFolderNode = new FolderNode();
                        ++itemCount;
                    }
                    else if (itemCount==1 && file==null && subFolder==null){
                        if (tagName.equalsIgnoreCase("name")) {
                            root13SubFolderNode.setName(parser.nextText());
                        }
                        // Root dates fall back to the current time on a parse failure and don't
                        // check for an existing date, so whichever of versionCreated and
                        // lastModified comes last wins.
                        if (tagName.equalsIgnoreCase("versionCreated")) {
                            try {
                                root13SubFolderNode.setDate(converter.parseDate(parser.nextText()));
                            } catch ( ParseException pe) {
                                root13SubFolderNode.setDate(new Date());
                            }
                        }
                        if (tagName.equalsIgnoreCase("parentPath")) {
                            root13SubFolderNode.setParentPath(converter.toPath(parser.nextText()));
                        }
                        if (tagName.equalsIgnoreCase("size")) {
                            try {
                                root13SubFolderNode.setSize(converter.parseSize(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        if (tagName.equalsIgnoreCase("lastModified")) {
                            try {
                                root13SubFolderNode.setDate(converter.parseDate(parser.nextText()));
                            } catch ( ParseException pe) {
                                root13SubFolderNode.setDate(new Date());
                            }
                        }
                    } else if (file!=null) {
                        // With link parsing disabled, file link tags are skipped entirely, so
                        // neither a file link nor a path from a folder link is set.
                        if (tagName.equalsIgnoreCase("link") && !apiConfigManager.isLinkParsingDisabled()) {
                            String linkMimeType = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "mimeType");
                            String link_rel = parser.getAttributeValue(null, "rel");
                            String link_href = parser.getAttributeValue(null, "href");
                            String link_width =  parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            if (link_href==null) {
                                link_href = parser.nextText();
                            }
                            if ("file".equals(link_rel)) {
                                file.setFileLink(link_href);
                            } else if ("folder".equals(link_rel)) {
                                // Example: "/list?path=%2FPhotos%2Fa.jpg" has "?path=" at 5,
                                // giving 11, while a miss gives 5 and fails the check. If decoding
                                // yields "/Photos/a.jpg", the parent path becomes "/Photos".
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
                            Link tmp = new Link(link_href, link_rel, linkMimeType, link_width);
                            links.add(tmp);
                        }
                        if (tagName.equalsIgnoreCase("name")) {
                            file.setName(parser.nextText());
                        }
                        if (tagName.equalsIgnoreCase("parentPath")) {
                            file.setParentPath(converter.toPath(parser.nextText()));
                        }
                        if (tagName.equalsIgnoreCase("size")) {
                            try {
                                file.setSize(converter.parseSize(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // lastModified always overwrites the date while versionCreated fills only
                        // an empty one, so lastModified wins in either order.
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
                        // Only the attribute names checked below set a field; unknown names are
                        // passed over.
                        if (tagName.equalsIgnoreCase("systemAttribute")) {
                            String value = parser.getAttributeValue(null, "name");
                            if (value.equalsIgnoreCase("Timeline-Date")) {
                                try {
                                    file.setTimelineDate(converter.parseDate(parser.nextText()));
                                } catch ( ParseException pe) { }
                            } else if (value.equalsIgnoreCase("Mime-Type")) {
                                file.setMimeType(parser.nextText());
                            } else if (value.equalsIgnoreCase("Album")) {
                                file.setAlbum(parser.nextText());
                            } else if (value.equalsIgnoreCase("Artist")) {
                                file.setArtist(parser.nextText());
                            } else if (value.equalsIgnoreCase("Duration")) {
                                file.setDuration(parser.nextText());
                            } else if (value.equalsIgnoreCase("Genre")) {
                                file.setGenre(parser.nextText());
                            } else if (value.equalsIgnoreCase("Width")) {
                                file.setWidth(parser.nextText());
                            } else if (value.equalsIgnoreCase("Height")) {
                                file.setHeight(parser.nextText());
                            } else if (value.equalsIgnoreCase("Title")) {
                                file.setMediaTitle(parser.nextText());
                            } else if (value.equalsIgnoreCase("Track")) {
                                file.setTrack(parser.nextText());
                            }
                        }
                        // This parser has no fileAttribute, contentAccessible or uri handling, so
                        // those child tags are ignored.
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
                        // Subfolder link tags are read into the shared list even when link parsing
                        // is disabled. The flag only controls whether that list is attached at the
                        // closing tag.
                        if (tagName.equalsIgnoreCase("link")) {
                            String linkMimeType = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "mimeType");
                            String link_rel = parser.getAttributeValue(null, "rel");
                            String link_href = parser.getAttributeValue(null, "href");
                            String link_width =  parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            if (link_href==null) {
                                link_href = parser.nextText();
                            }
                            if ("folder".equals(link_rel)) {
                                int index = link_href.indexOf("?path=") + "?path=".length();
                                if (index>"?path=".length()) {
                                    String newPath = link_href.substring(index);
                                    newPath = converter.decodeUrl(newPath);
                                    int index2 = newPath.lastIndexOf("/");
                                    if (index2>=0) {
                                        // The trailing slash is kept here: "/Photos/Trip" has its
                                        // last slash at 7 and yields "/Photos/" as the subfolder's
                                        // parent path.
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
                    if (tagName.equalsIgnoreCase("file")) {
                        if (file!=null) {
                            // When link parsing is disabled the shared list is neither attached
                            // nor replaced, so it keeps any subfolder links already gathered.
                            if (file!=null && !apiConfigManager.isLinkParsingDisabled()) {
                                file.setLinks(links);
                                links = new ArrayList<Link>();
                            }
                            files.add(file);
                            file = null;
                        }
                    } else if (tagName.equalsIgnoreCase("folder")) {
                        if (subFolder!=null) {
                            if (subFolder!=null && !apiConfigManager.isLinkParsingDisabled()) {
                                subFolder.setLinks(links);
                                links = new ArrayList<Link>();
                            }
                            folders.add(subFolder);
                            subFolder = null;
                        }
                    }
                    break;
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                // tagName comes from the event just handled. The root is filled only if that event
                // was a searchResults, folder or nodeCollection tag.
                if ((tagName.equalsIgnoreCase("searchResults") || tagName.equalsIgnoreCase("folder")
                        || "nodeCollection".equalsIgnoreCase(tagName))) {
                    // With link parsing disabled, the root's links are never set here.
                    if (!apiConfigManager.isLinkParsingDisabled()) {
                        root13SubFolderNode.setLinks(links);
                        links = new ArrayList<Link>();
                    }
                    root13SubFolderNode.setFiles(files);
                    root13SubFolderNode.setSubFolders(folders);
                }
            }
        }
        closeStream();

        // Unlike the folder-list parser, this one has no item-count fallback: getTotalCount
        // returns the response's value or the reset value.
        return root13SubFolderNode;
    }

	/**
	 * Return the total count of parsed media items.
	 * @return - total number of media items.
	 */
	public static int getTotalCount() {
		// The field is static, so this returns the value from whichever parser last wrote it.
		return totalCount;
	}
}
