package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import com.bridato.syncdrive.android.model.util.ObjectArray;

import java.util.Date;
import java.util.List;

/**
 * Mutable record for one remote file. Every field starts unset apart from visible, which starts as
 * true, and sharedLink, which is explicitly null.
 */
public class FileNode {
    private boolean deleted;
    protected long size;
    protected Date dateCreated;
    protected String checksum;
    protected String contentToken;
    protected String extension;
    private String revision;
    private String versionTag;
    protected List<Link> links;
    protected String title;
    protected Path path;
    private String repository;
    private Date lastUpdated;
    private String mimeType;
    private String width;
    private String height;
    private String artist;
    private String mediaTitle;
    private String genre;
    private String track;
    private String duration;
    private String label;
    private boolean favorite;
    private String webUrl;
    private String parentUrl;
    private boolean visible = true;
    private String ownerName;
    private String sharedLink = null;
    protected Date dateModified;
    private String folderName;
    private String deviceId;
    private String userId;
    private boolean fromFolderList;

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * @return Size of the node
     */
    public final long getSize() {
        return size;
    }

    /**
     * Sets size
     *
     * @param size Size of node
     *
     */
    public final void setSize(long size) {
        this.size = size;
    }

    /**
     * @return checksum of the node
     */
    public final String getChecksum() {
        return checksum;
    }

    /**
     * Sets checksum
     *
     * @param checksum checksum string
     *
     */
    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * @return content token
     */
    public final String getContentToken() {
        return contentToken;
    }

    /**
     * Sets a content token
     *
     * @param contentToken content token
     *
     */
    public final void setContentToken(String contentToken) {
        this.contentToken = contentToken;
    }

    /**
     * Gets extension from file
     *
     * @return file extension
     **/
    public final String getExtension() {
        // The extension is derived from the title on first use and cached, including an empty
        // result. A later title change does not update it unless setExtension is called. Throws if
        // title is still null at that point.
        if (extension == null) {
            int lastPointPositon = title.lastIndexOf(".");
            extension = "";
            // A dot at index 0 gives no extension, so ".profile" yields "" and "a.tar.gz" yields
            // "gz".
            if (lastPointPositon > 0) {
                extension = title.substring(lastPointPositon + 1);
            }
        }
        return extension;
    }

    /**
     * Sets extension
     *
     * @param extension File extension
     *
     */
    public final void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Sets file revision
     *
     * @param revision File Revision
     *
     */
    public final void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * @return revision string
     */
    public final String getRevision() {
        return revision;
    }

    /**
     * Sets version tag on file
     *
     * @param versionTag File version tag
     *
     */
    public final void setVersionTag(String versionTag) {
        this.versionTag = versionTag;
    }

    /**
     * Gets version tag on file
     *
     * @return versionTag File version tag
     *
     */
    public final String getVersionTag() {
        return versionTag;
    }

    /**
     * Sets Label
     *
     * @param label File Label
     *
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return label string
     */
    public final String getLabel() {
        return label;
    }

    /**
     * @return dateCreated time
     */
    public final Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Sets dateCreated on the file
     *
     * @param dateCreated file dateCreated
     *
     */
    public final void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * @return dateModified time
     */
    public final Date getDateModified() {
        return dateModified;
    }

    /**
     * Sets repository
     *
     * @param repository repository
     *
     */
    public final void setRepository(String repository) {
        this.repository = repository;
    }

    /**
     * @return repository
     */
    public final String getRepository() {
        return repository;
    }

    /**
     * Sets last time the node was updated
     *
     * @param lastUpdated time stamp of last update
     *
     */
    public final void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Sets media title
     *
     * @param mediaTitle media title
     */
    public final void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }

    /**
     * @return mime type
     */
    public final String getMimeType() {
        return mimeType;
    }

    /**
     * @return duration
     */
    public final String getDuration() {
        return duration;
    }

    /**
     * @return width
     */
    public final String getWidth() {
        return width;
    }

    /**
     * @return height
     */
    public final String getHeight() {
        return height;
    }

    /**
     * @return artist
     */
    public final String getArtist() {
        return artist;
    }

    /**
     * @return media title
     */
    public final String getMediaTitle() {
        return mediaTitle;
    }

    /**
     * @return genre
     */
    public final String getGenre() {
        return genre;
    }

    /**
     * @return last updated time stamp
     */
    public final Date getLastUpdated() {
        return lastUpdated;
    }

    public final void setFavorite(boolean isFavorite) {
        favorite = isFavorite;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    /**
     * @return true if file has been deleted
     */
    public final boolean isDeleted() {
        return deleted;
    }

    /**
     * Marks the node as deleted or not.
     *
     * @param deleted true if the file has been deleted
     */
    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public final String getWebUrl() {
        return webUrl;
    }

    public final void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public final String getParentUrl() {
        return parentUrl;
    }

    public final void setParentUrl(String parentUrl) {
        this.parentUrl = parentUrl;
    }

    public final void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setOwnerName(String name) {
        this.ownerName = name;
    }

    public final String getOwnerName() {
        return ownerName;
    }

    public final void setSharedLink(String link) {
        this.sharedLink = link;
    }

    public final String getSharedLink() {
        return sharedLink;
    }

    /**
     * Sets folder name
     *
     * @param folderName folder name
     *
     */
    public final void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public final String getFolderName() {
        return folderName;
    }

    // The folder listings and the vault cache name the same values as the file parser does
    // (name is the title, ...): they share its fields.

    public final Date getDate() {
        return dateCreated;
    }

    public final void setDate(Date date) {
        this.dateCreated = date;
    }

    public final void setName(String name) {
        this.title = name;
    }

    public final void setParentPath(Path parentPath) {
        this.path = parentPath;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final void setAlbum(String album) {
        this.label = album;
    }

    public final void setArtist(String artist) {
        this.artist = artist;
    }

    public final void setGenre(String genre) {
        this.genre = genre;
    }

    public final String getTrack() {
        return track;
    }

    public final void setTrack(String track) {
        this.track = track;
    }

    public final void setDuration(String duration) {
        this.duration = duration;
    }

    public final void setWidth(String width) {
        this.width = width;
    }

    public final void setHeight(String height) {
        this.height = height;
    }

    public final void setTimelineDate(Date timelineDate) {
        this.lastUpdated = timelineDate;
    }

    public final void setVersionCreated(Date versionCreated) {
        this.dateCreated = versionCreated;
    }

    public final void setContentPermission(String contentPermission) {
        this.webUrl = contentPermission;
    }

    public final void setContentPermissionDetail(String contentPermissionDetail) {
        this.parentUrl = contentPermissionDetail;
    }

    public final void setFileLink(String fileLink) {
        this.revision = fileLink;
    }

    public final void setUri(String uri) {
        this.ownerName = uri;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setFromFolderList(boolean fromFolderList) {
        this.fromFolderList = fromFolderList;
    }

    public final void setContentAccessible(boolean contentAccessible) {
        this.visible = contentAccessible;
    }

    @Override
    public String toString() {
        // Prints only repository, content token and links. links may be null here.
        return String.format("mRepository=%s, mContentToken=%s, links=%s", repository,
                contentToken, new ObjectArray(links));
    }
}
