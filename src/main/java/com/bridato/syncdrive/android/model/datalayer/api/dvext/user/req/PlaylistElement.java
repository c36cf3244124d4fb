/*
 * Holds one playlist entry: name, description, summary, links, id, path, thumbnail, dates, status,
 * owner, size, hash, etag, mime type, url, media type, device id, checksum, revision, version and
 * uid, plus a free-form attribute map. The accessors only read or assign fields, and setters store
 * the given references as they are. Some fields are one-sided here: hidden and position can be set
 * but not read, thumbnail can be read but not set, and deviceId has neither.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.util.List;
import java.util.Map;

public class PlaylistElement {
    private String name;
    private String description;
    /**
     * Summary, thumbnail and both dates start as "" rather than null, so their getters return a
     * non-null string until a setter stores null.
     */
    private String summary = "";
    private List<Link> links;
    private String id;
    /**
     * The path starts as a Path built from "" rather than null.
     */
    private Path path = new Path("");
    private String thumbnail = "";
    private String createdDate = "";
    private String modifiedDate = "";
    /**
     * Status starts as the literal "NONE" until setStatus replaces it.
     */
    private String status = "NONE";
    /**
     * Protected rather than private, so subclasses and classes in this package can use the map
     * without the accessors. It is null until setAttributes is called.
     */
    protected Map<String, String> attributes;
    private String owner;
    private String ownerId = null;
    private int position;
    private boolean hidden = false;
    private String label;
    /**
     * Boxed Long, so getSize can return null, and unboxing that into a long throws
     * NullPointerException.
     */
    private Long size;
    private String hash;
    private String etag;
    private String mimeType;
    private String url = null;
    private String mediaType = null;
    private String deviceId = null;
    private String checksum = null;
    private String revision = null;
    private String versionId = null;
    private String uid = null;

    public final void setHidden(boolean hidden1) {
        hidden = hidden1;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name1) {
        name = name1;
    }

    public final List<Link> getLinks() {
        return links;
    }

    public final void setLinks(List<Link> links1) {
        links = links1;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id1) {
        id = id1;
    }

    public final void setLabel(String label1) {
        label = label1;
    }

    public final String getLabel() {
        return label;
    }

    public final void setDescription(String description1) {
        description = description1;
    }

    public final String getDescription() {
        return description;
    }

    public final void setOwner(String owner1) {
        owner = owner1;
    }

    public final Long getSize() {
        return size;
    }

    public final void setSize(Long size1) {
        size = size1;
    }

    public final void setPosition(int position1) {
        position = position1;
    }

    public final String getOwner() {
        return owner;
    }

    public final void setMimeType(String mimeType1) {
        mimeType = mimeType1;
    }

    public final String getHash() {
        return hash;
    }

    public final void setHash(String hash1) {
        hash = hash1;
    }

    public final void setSummary(String summary1) {
        summary = summary1;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final void setCreatedDate(String createdDate1) {
        createdDate = createdDate1;
    }

    public final String getSummary() {
        return summary;
    }

    public final void setModifiedDate(String modifiedDate1) {
        modifiedDate = modifiedDate1;
    }

    public final String getThumbnail() {
        return thumbnail;
    }

    public final void setStatus(String status1) {
        status = status1;
    }

    public final String getCreatedDate() {
        return createdDate;
    }

    public final void setOwnerId(String pOwnerId) {
        ownerId = pOwnerId;
    }

    public final String getModifiedDate() {
        return modifiedDate;
    }

    public final void setEtag(String etag1) {
        etag = etag1;
    }

    public final String getStatus() {
        return status;
    }

    public final void setUrl(String url1) {
        url = url1;
    }

    public final Map<String, String> getAttributes() {
        return attributes;
    }

    public final void setMediaType(String mediaType1) {
        mediaType = mediaType1;
    }

    public final String getOwnerId() {
        return ownerId;
    }

    public final void setChecksum(String checksum1) {
        checksum = checksum1;
    }

    public final String getEtag() {
        return etag;
    }

    public final void setRevision(String revision1) {
        revision = revision1;
    }

    public final String getUrl() {
        return url;
    }

    public final void setVersionId(String versionId1) {
        versionId = versionId1;
    }

    public final void setAttributes(Map<String, String> attributes1) {
        attributes = attributes1;
    }

    public final void setPath(Path path1) {
        path = path1;
    }

    /**
     * True only for a url that is neither null nor empty. The url field starts as null, so this is
     * false until setUrl stores a non-empty value.
     */
    public final boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public final void setUid(String pUid) {
        uid = pUid;
    }

    public final String getMediaType() {
        return mediaType;

    }

    public final String getChecksum() {
        return checksum;
    }

    public final String getRevision() {
        return revision;
    }

    public final String getVersionId() {
        return versionId;
    }

    public final String getUid() {
        return uid;
    }

}
