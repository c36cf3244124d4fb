/*
 * Turns a playlist XML response into a PlaylistNode of PlaylistElements, and a playlists XML
 * response into PlaylistDefinitions, reading the InputStream held by BaseParser with an Android
 * pull parser. Each parse method walks the events once: the start tag of an element or definition
 * opens a new object, later child tags fill it, and its end tag hands over the per-item lists
 * gathered so far and starts fresh ones. Repository paths of the form repository:/path become
 * content URLs built from ApiConfigManager values and the user uid from AuthenticationManager.
 * Both methods read to the end of the document and then call closeStream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlPlaylistParser extends BaseParser {

    /**
     * Copied onto every PlaylistElement through setUrl; when it is null or empty and configuration
     * excludes alternates, the parser also drops all links.
     */
    private final String ownerId;

    /**
     * Copied onto every new PlaylistElement through setChecksum.
     */
    private final String clientId;

    /**
     * Copied onto every new PlaylistElement through setMediaType.
     */
    private final String sourceId;

    /**
     * Copied onto every new PlaylistElement through setRevision.
     */
    private final String deviceId;

    /**
     * Supplies the thumbnail size, the alternates-excluded flag and the URL pieces used to build
     * content URLs.
     */
    private final ApiConfigManager apiConfigManager;

    private final AuthenticationManager authenticationManager;

   

    /**
     * The factory passes playlistId, filesCount, playlistName and playlistState into ownerId,
     * clientId, sourceId and deviceId, in that order.
     */
    public XmlPlaylistParser(Converter converter, Log log, ApiConfigManager apiConfigManager,
            AuthenticationManager authenticationManager, InputStream is, String ownerId, String clientId, String sourceId,
            String deviceId) {
        super(converter, log, is);
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.ownerId = ownerId;
        this.clientId = clientId;
        this.sourceId = sourceId;
        this.deviceId = deviceId;
    }

    /**
     * method to parse and create a playlist items response for a given XML
     * response for the InputStream
     * 
     * @throws XmlPullParserException
     */
    public final PlaylistNode parsePlaylist() throws IOException, XmlPullParserException {
        // State carried across events: the element being filled, plus the links and extra
        // attributes gathered for it until its end tag.
        PlaylistNode playlistElementsNode = new PlaylistNode();
        List<Link> playlistRootLinks = new ArrayList<Link>();
        List<PlaylistElement> playlistElements = null;
        List<Link> playlistElementLinks = new ArrayList<Link>();
        PlaylistElement playlistElement = null;
        XmlPullParser playlistParser = Xml.newPullParser();
        Map<String, String> attributeList = new HashMap<String, String>();
        // A null encoding lets the pull parser work out the encoding from the document.
        playlistParser.setInput(inputStream, null);
        int eventType = playlistParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The first event after setInput is START_DOCUMENT, so the element list exists
                    // before any tag is handled.
                    playlistElements = new ArrayList<PlaylistElement>();
                    break;
                case XmlPullParser.START_TAG:
                    String name = playlistParser.getName();
                    // to fetch the root node links
                    if (playlistElement == null && name.equalsIgnoreCase("link")) {
                        // Only link tags seen before the first playlistElement start tag count as
                        // root links. playlistElement is never set back to null, so every later
                        // link goes to the element branch.
                        if (!shouldSkipLinks()) {
                            String type = playlistParser.getAttributeValue(null, "type");
                            String rel = playlistParser.getAttributeValue(null, "rel");
                            String href = playlistParser.getAttributeValue(null, "href");
                            String width = playlistParser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            // With no href attribute, the link's URL is taken from the tag's text.
                            if (href == null) {
                                href = playlistParser.nextText();
                            }
                            Link link = new Link(href, rel, type, width);
                            playlistRootLinks.add(link);
                        }
                    }
                    // getting the total count of the elements
                    if (name.equalsIgnoreCase("playlist")) {
                        String total = playlistParser.getAttributeValue(null, "totalCount");
                        try {
                            // The long is cast to int. A totalCount that Converter.parseLong
                            // rejects with ParseException gives 0.
                            playlistElementsNode.setTotalCount((int) Converter.parseLong(total));
                        } catch (ParseException e) {
                            playlistElementsNode.setTotalCount(0);
                        }
                    }
                    if (name.equalsIgnoreCase("playlistElement")) {
                        // A new element starts out holding the four constructor values; the child
                        // tags handled below fill its other fields.
                        playlistElement = new PlaylistElement();
                        playlistElement.setUrl(ownerId);
                        playlistElement.setMediaType(sourceId);
                        playlistElement.setChecksum(clientId);
                        playlistElement.setRevision(deviceId);
                    } else if (playlistElement != null) {
                        if (name.equalsIgnoreCase("link") && !shouldSkipLinks()) {
                            String linkHref = "";
                            String contentType = playlistParser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "mimeType");
                            String rel = playlistParser.getAttributeValue(null, "rel");
                            String width = playlistParser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            // Only JPEG links are checked against the configured thumbnail size;
                            // any other link uses its text as the href.
                            if ((contentType != null) && contentType.equalsIgnoreCase("image/jpeg")) {
                                String height = playlistParser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "height");
                                /*
                                 * an image link of the configured width and
                                 * height is not kept as a link; only its cid
                                 * reference is stored on the element
                                 */
                                if ((width != null) && (height != null)
                                        && width.equals(Integer.toString(apiConfigManager.getThumbnailWidth()))
                                        && height.equals(Integer.toString(apiConfigManager.getThumbnailHeight()))) {
                                    // Example: the text cid:abc stores abc as the modified date.
                                    // Text without the cid: prefix stores nothing, and because
                                    // linkHref stays empty no link is added either.
                                    String cidLink = playlistParser.nextText();
                                    if (cidLink.startsWith("cid:")) {
                                        String cid = cidLink.substring(4, cidLink.length());
                                        playlistElement.setModifiedDate(cid);
                                    }
                                } else {
                                    linkHref = playlistParser.nextText();
                                }
                            } else {
                                linkHref = playlistParser.nextText();
                            }
                            // The empty check drops thumbnail links, whose text went to the
                            // modified date, as well as links whose text is empty.
                            if ((linkHref != null) && (linkHref.length() > 0)) {
                                Link link = new Link(linkHref, rel, contentType, width);
                                playlistElementLinks.add(link);
                            }
                        }
                        // The text of each child tag goes to one setter, matched ignoring case
                        // except checksum, which must match exactly. For example, filename goes to
                        // setId, mimeType to setLabel, title to setHash and artist to setMimeType.
                        if (name.equalsIgnoreCase("filename")) {
                            playlistElement.setId(playlistParser.nextText());
                        }
                        if (name.equalsIgnoreCase("mimeType")) {
                            playlistElement.setLabel(playlistParser.nextText());
                        }
                        if (name.equalsIgnoreCase("fileAttribute")) {
                            // The name attribute picks the target. contentPermissions goes to the
                            // description, contentPermissionsDetail to the status and CI_COMPLETE
                            // to the owner id. Any other name goes into the attribute map, where a
                            // repeated name keeps its last value.
                            if (playlistParser.getAttributeValue(null, "name").equalsIgnoreCase("contentPermissions")) {
                                playlistElement.setDescription(playlistParser.nextText());
                            } else if (playlistParser.getAttributeValue(null, "name")
                                    .equalsIgnoreCase("contentPermissionsDetail")) {
                                playlistElement.setStatus(playlistParser.nextText());
                            } else if (playlistParser.getAttributeValue(null, "name").equalsIgnoreCase("CI_COMPLETE")) {
                                playlistElement.setOwnerId(playlistParser.nextText());
                            } else {
                                attributeList.put(playlistParser.getAttributeValue(null, "name"), playlistParser.nextText());
                            }

                        }
                        if (name.equalsIgnoreCase("contentToken")) {
                            playlistElement.setCreatedDate(playlistParser.nextText());
                        }
                        if ("uri".equalsIgnoreCase(name)) {
                            playlistElement.setVersionId(playlistParser.nextText());
                        }
                        if ("checksum".equals(name)) {
                            playlistElement.setUid(playlistParser.nextText());
                        }
                        if (name.equalsIgnoreCase("repositoryPath")) {
                            // a repository path has the form "<repository>:/<path>"
                            String repositoryPath = playlistParser.nextText();
                            String repoName = "";
                            String relPath = repositoryPath;
                            // Example: photos:/2020/a.jpg gives repoIndex 6, repoName photos and
                            // filePath /2020/a.jpg, which is encoded into the content URL. Without
                            // ":/", or with it at index 0, relPath stays the raw text and repoName
                            // stays empty.
                            int repoIndex = repositoryPath.indexOf(":/");
                            if (repoIndex > 0) {
                                repoName = repositoryPath.substring(0, repoIndex);
                                String filePath = repositoryPath.substring(repoIndex + 2);
                                // A leading slash is added unless the path already starts with
                                // one, plain or percent-encoded as %2F.
                                if (!filePath.startsWith("/") && !filePath.startsWith("%2F")) {
                                    filePath = "/" + filePath;
                                }
                                // The URL joins the server URL, user path, user uid, repository
                                // path, repository name, file URL prefix and content parameter,
                                // followed by a path query holding the encoded file path.
                                relPath = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath()
                                        + authenticationManager.getUserUid() + apiConfigManager.getRepositoryPath()
                                        + repoName + apiConfigManager.getFileUrlPrefix()
                                        + apiConfigManager.getContentParam() + "?path=" + converter.encodePath(filePath);
                            }
                            // The etag is the text from the colon up to the last slash:
                            // photos:/2020/a.jpg gives /2020. In photos:/a.jpg the last slash sits
                            // at repoIndex + 1, so the etag becomes /.
                            int eTagIndex = repositoryPath.lastIndexOf("/");
                            if (eTagIndex > 0 && eTagIndex > repoIndex + 1) {
                                String eTag = repositoryPath.substring(repoIndex + 1, eTagIndex);
                                playlistElement.setEtag(eTag);
                            } else {
                                playlistElement.setEtag("/");
                            }
                            // The summary holds the repository name, which is empty when the text
                            // has no ":/".
                            playlistElement.setSummary(repoName);
                            playlistElement.setPath(Converter.toPath(relPath));

                            // Only the first link already gathered for this element is rewritten
                            // to point at relPath. A link tag must therefore come before
                            // repositoryPath within the element to be affected.
                            if (playlistElementLinks.size() > 0) {
                                Link link = playlistElementLinks.get(0);
                                // relPath is empty only when the repositoryPath text is empty. The
                                // URL is then derived from the link's own path by swapping a
                                // playlist/<word>/content segment for repository/<repoName>/file
                                // and /dv/ext/user/ for /dv/api/user/.
                                if (relPath == null || relPath.length() <= 0) {
                                    String repoPath = link.getPath();
                                    String newRepoName = "repository/" + repoName + "/file";
                                    relPath = repoPath.replaceAll("(playlist/\\w+/content)", newRepoName).replace(
                                            "/dv/ext/user/", "/dv/api/user/");
                                }
                                Link updatedLink = new Link(relPath, link.getRel(), link.getContentType(), link.getWidth());
                                playlistElementLinks.set(0, updatedLink);
                            }
                        }
                        if (name.equalsIgnoreCase("size")) {
                            // Size text that is not a number throws NumberFormatException, which
                            // propagates out of parsePlaylist.
                            playlistElement.setSize(Long.parseLong(playlistParser.nextText()));
                        }
                        if (name.equalsIgnoreCase("order")) {
                            playlistElement.setPosition(Converter.parseOrder(playlistParser.nextText()));
                        }
                        if (name.equalsIgnoreCase("extension")) {

                            playlistElement.setOwner(playlistParser.nextText());
                        }
                        if (name.equalsIgnoreCase("title")) {
                            playlistElement.setHash(playlistParser.nextText());
                        }
                        if (name.equalsIgnoreCase("artist")) {
                            playlistElement.setMimeType(playlistParser.nextText());

                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // The end tag gives the element its gathered links and attributes and replaces
                    // both collections, so the next element starts empty. Links are handed over
                    // only when they are not skipped.
                    if (playlistParser.getName().equalsIgnoreCase("playlistElement")) {
                        if (playlistElement != null) {
                            if (!shouldSkipLinks()) {
                                playlistElement.setLinks(playlistElementLinks);
                                playlistElementLinks = new ArrayList<Link>();
                            }
                            playlistElement.setAttributes(attributeList);
                            attributeList = new HashMap<String, String>();
                            playlistElements.add(playlistElement);
                        }
                    }
                    break;

            }
            eventType = playlistParser.next();
        }

        // Root links are attached only when links are not skipped. The element list is set even
        // when it is empty.
        if (!shouldSkipLinks()) {
            playlistElementsNode.setLinks(playlistRootLinks);
        }
        playlistElementsNode.setElements(playlistElements);
        // Reached only when the loop finishes without an exception.
        closeStream();
        return playlistElementsNode;
    }

    /**
     * Links are skipped only when configuration excludes alternates and ownerId is null or empty;
     * TextUtils.isEmpty treats both alike.
     */
    private boolean shouldSkipLinks() {
        return (apiConfigManager.isAlternatesExcluded() && TextUtils.isEmpty(ownerId));
    }

    /**
     * method to parse and create a playlists response for a given XML response
     * for the InputStream
     * 
     * @throws XmlPullParserException
     */

    public final PlaylistDefinitions parsePlaylistDefinitions() throws IOException, XmlPullParserException {
        PlaylistDefinitions playlistDefinitionsNode = new PlaylistDefinitions();
        List<PlaylistDefinition> playlistDefinitionsList = null;
        // Per-definition lists. Each repositoryPath tag adds one entry to all four, so index i of
        // paths, tags, labels and keywords describes the same repository path.
        List<Path> pathList = new ArrayList<Path>();
        List<String> tagList = new ArrayList<String>();
        List<String> labelList = new ArrayList<String>();
        List<String> keyWordList = new ArrayList<String>();
        PlaylistDefinition playlistDefinition = null;
        XmlPullParser playlistParser = Xml.newPullParser();
        playlistParser.setInput(inputStream, null);
        int eventType = playlistParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    playlistDefinitionsList = new ArrayList<PlaylistDefinition>();
                    break;
                case XmlPullParser.START_TAG:
                    String name = playlistParser.getName();
                    if (name.equalsIgnoreCase("playlistDefinitions")) {
                        String total = playlistParser.getAttributeValue(null, "totalCount");
                        try {
                            // A totalCount that Converter.parseLong rejects gives 0.
                            playlistDefinitionsNode.setTotalCount((int) Converter.parseLong(total));
                        } catch (ParseException e) {
                            playlistDefinitionsNode.setTotalCount(0);
                        }
                    }
                    if (name.equalsIgnoreCase("playlistDefinition")) {
                        playlistDefinition = new PlaylistDefinition();
                    } else if (playlistDefinition != null) {
                        if (name.equalsIgnoreCase("uid")) {
                            playlistDefinition.setUid(playlistParser.nextText());
                        }
                        if (name.equalsIgnoreCase("name")) {
                            playlistDefinition.setName(playlistParser.nextText());
                        }
                        if (name.equalsIgnoreCase("type")) {
                            playlistDefinition.setSubtitle(playlistParser.nextText());
                        }
                        // Example: music:/rock stores the keyword music:/rock, the tag music, the
                        // label rock and a path built from the content URL for /rock. Text without
                        // ":/" stores the raw text as both keyword and path, with an empty tag and
                        // label.
                        if (name.equalsIgnoreCase("repositoryPath")) {

                            String repositoryPath = playlistParser.nextText();
                            keyWordList.add(repositoryPath);
                            int repoIndex = repositoryPath.indexOf(":/");
                            String repoName = "";
                            String relPath = "";
                            if (repoIndex > 0) {
                                repoName = repositoryPath.substring(0, repoIndex);
                                relPath = repositoryPath.substring(repoIndex + 2);
                                String filePath = !relPath.startsWith("/") && !relPath.startsWith("%2F") ? "/" + relPath
                                        : relPath;

                                repositoryPath = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath()
                                        + authenticationManager.getUserUid() + apiConfigManager.getRepositoryPath()
                                        + repoName + apiConfigManager.getFileUrlPrefix()
                                        + apiConfigManager.getContentParam() + "?path=" + converter.encodePath(filePath);
                            }
                            tagList.add(repoName);
                            pathList.add(Converter.toPath(repositoryPath));
                            labelList.add(relPath);
                        }
                        if (name.equalsIgnoreCase("email")) {
                            // An email tag also sets the uid, so whichever of uid and email comes
                            // later wins.
                            playlistDefinition.setUid(playlistParser.nextText());
                        }
                        if (name.equalsIgnoreCase("creationDate")) {
                            try {
                                // A creation date that cannot be parsed is replaced with the
                                // current time.
                                playlistDefinition.setDate(converter.parseDate(playlistParser.nextText()));
                            } catch (ParseException e) {
                                playlistDefinition.setDate(new Date());
                            }
                        }

                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (playlistParser.getName().equalsIgnoreCase("playlistDefinition")) {
                        if (playlistDefinition != null) {
                            // The gathered lists go to the definition and new lists are created,
                            // so no two definitions share a list.
                            playlistDefinition.setPaths(pathList);
                            playlistDefinition.setTags(tagList);
                            playlistDefinition.setLabels(labelList);
                            playlistDefinition.setKeywords(keyWordList);
                            pathList = new ArrayList<Path>();
                            tagList = new ArrayList<String>();
                            labelList = new ArrayList<String>();
                            keyWordList = new ArrayList<String>();
                            playlistDefinitionsList.add(playlistDefinition);
                        }
                    }
                    break;

            }
            eventType = playlistParser.next();
        }
        playlistDefinitionsNode.setDefinitions(playlistDefinitionsList);
        closeStream();
        return playlistDefinitionsNode;
    }
}
