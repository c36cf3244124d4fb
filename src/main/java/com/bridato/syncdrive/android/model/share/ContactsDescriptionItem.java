/*
 * Serializable data holder for one contact in the share flow. It extends DescriptionItem with a
 * name, picture URI, contact GUID, UID, WSG id and a favorite value, each read and written through
 * a plain getter and setter with no checks.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public class ContactsDescriptionItem extends DescriptionItem {

    private static final long serialVersionUID = 1442602743649521229L;

    String name;

    String pictureUri;

    String contactGuid;

    String UID;

    /**
     * Held as an int, not a boolean, so callers read and write the raw number; the setter accepts
     * any value.
     */
    int isFavorite;

    public String getUID() {
        return UID;
    }

    public void setUID(String uID) {
        UID = uID;
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    String wsgId;

    public String getWsgId() {
        return wsgId;
    }

    public void setWsgId(String wsgId) {
        this.wsgId = wsgId;
    }

    public String getPictureUri() {
        return pictureUri;
    }

    public String getContactGuid() {
        return contactGuid;
    }

    public void setContactGuid(String contactGuid) {
        this.contactGuid = contactGuid;
    }

    public void setPictureUri(String pictureUri) {
        this.pictureUri = pictureUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
