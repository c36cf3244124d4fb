/*
 * Represents one shared file or folder as a cursor list item and as a one-member resource group
 * whose sample is the item itself. Plain setters fill its links, identifiers, type, mime type,
 * location, size and date. Three getters derive values lazily and cache them in fields: the
 * extension from the name, a formatted date and a formatted size. When a share visitor walks the
 * list, the item hands itself to the visitor along with its holder cast to the resource holder
 * type.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ResourceViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.Link;
import com.bridato.syncdrive.android.model.cs.dto.ResourceGroup;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;

import java.util.Date;
import java.util.List;

public class ShareResourceDescriptionItem extends AbstractCursorDescriptionItem implements
        ResourceGroup {

    private static final long serialVersionUID = 1L;

    private List<Link> mLinks;
    private String mUid;
    private String mName;
    private String mType;
    private String mSubType;
    private String mMimeType;
    private String mResourceId;
    private String mLocation;
    private long mSize;
    private Date mLastModifiedDate;
    /**
     * These caches are filled on first request, so later changes to size, date or name do not
     * refresh them.
     */
    private String mFormattedSize;
    private String mFormattedLastModifiedDate;
    private String mExtension;

    public void setLinks(List<Link> links) {
        this.mLinks = links;
    }

    public List<Link> getLinks() {
        return mLinks;
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return this.mName;
    }

    /**
     * Computed once from the name and then cached; it stays null while the name is null. For
     * example, photo.jpg gives jpg and archive.tar.gz gives gz, while .hidden and README give an
     * empty string because the last dot must lie past index 0.
     */
    public String getExtension(){
        if(mExtension == null && mName != null){
            int indexOfDot = mName.lastIndexOf(".");
            mExtension = "";
            if(indexOfDot > 0){
                mExtension = mName.substring(indexOfDot + 1);
            }
        }
        return mExtension;
    }

    public void setType(String type) {
        this.mType = type;
    }

    @Override
    public String getType() {
        return mType;
    }

    public void setSubType(String subType) {
        this.mSubType = subType;
    }

    @Override
    public String getSubType() {
        return mSubType;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setResourceId(String resourceId) {
        this.mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public long getSize() {
        return mSize;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.mLastModifiedDate = lastModifiedDate;
    }

    @Override
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    /**
     * The converter runs whenever the cache is null or empty, so a converter that returns an empty
     * string is called again on every request.
     */
    public String getFormattedLastModifiedDate(Converter converter) {
        if(TextUtils.isEmpty(mFormattedLastModifiedDate)){
            mFormattedLastModifiedDate = converter
                    .formatDate(mLastModifiedDate);
        }
        return mFormattedLastModifiedDate;
    }

    /**
     * Formats through the static Converter.formatSize and caches the text after the first call, so
     * a later setSize does not change what this returns.
     */
    public String getFormattedSize(Converter converter) {
        if(mFormattedSize == null){
            mFormattedSize = Converter.formatSize(mSize)
                    .toString();
        }
        return mFormattedSize;
    }

    /**
     * Always 1 because the item stands as its own group.
     */
    @Deprecated
    @Override
    public int getCount() {
        return 1;
    }

    /**
     * Returns the item itself so group-oriented callers see the resource as its own sample.
     */
    @Override
    public ShareResourceDescriptionItem getSample() {
        return this;
    }

    @Override
    public String toString() {
        // The output includes the inherited content token but leaves out the cached extension and
        // formatted strings.
        return "ShareResourceDescriptionItem{" +
                "mLinks=" + mLinks +
                ", mUid='" + mUid + '\'' +
                ", mName='" + mName + '\'' +
                ", mType='" + mType + '\'' +
                ", mSubType='" + mSubType + '\'' +
                ", mMimeType='" + mMimeType + '\'' +
                ", mResourceId='" + mResourceId + '\'' +
                ", mLocation='" + mLocation + '\'' +
                ", mContentToken='" + mContentToken + '\'' +
                ", mSize=" + mSize +
                ", mLastModifiedDate=" + mLastModifiedDate +
                '}';
    }

    /**
     * The holder is cast to ResourceViewHolder, so a holder of any other type throws
     * ClassCastException before the visitor is called.
     */
    @Override
    public void acceptVisitor(ShareVisitor visitor, CursorViewHolder holder) {
        visitor.visit(this, ((ResourceViewHolder) holder));
    }

    /**
     * The resource uid serves as the list identity.
     */
    @Override
    public String getItemUid() {
        return getUid();
    }
}
