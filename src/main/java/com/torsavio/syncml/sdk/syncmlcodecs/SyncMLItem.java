/*
 * Carries one data item of a command: the payload bytes, source and target addresses, meta text,
 * size, content type, parent addresses and flags for fragments, more data and field-level content.
 * The element name starts as "Item" and is what getCommandName reports, so setElementName changes
 * which element the object reports itself as. equals and hashCode compare data, fragment,
 * moreData, elementName, targetUri, meta, size and sourceUri; both ignore type, sourceParent,
 * targetParent and fieldLevel.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.utils.ArrayTools;

public class SyncMLItem extends SyncMLCommand {
    private boolean fragment;
    private boolean moreData;
    private String meta;
    private String sourceUri;
    private byte[] data;
    private String targetUri;
    private String elementName;
    private int size;
    private String type;
    private String sourceParent;
    private String targetParent;
    private boolean fieldLevel;

    public SyncMLItem() {
        super();
        // Set here so that getCommandName never returns null unless setElementName(null) is called
        // later.
        this.elementName = "Item";
    }

    public final int getSize() {
        return this.size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final boolean isMoreData() {
        return this.moreData;
    }

    public final void setMoreData(boolean moreData) {
        this.moreData = moreData;
    }

    public final String getSourceUri() {
        return this.sourceUri;
    }

    public final void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public final String getTargetUri() {
        return this.targetUri;
    }

    public final void setTargetUri(String targetUri) {
        this.targetUri = targetUri;
    }

    public final String getMeta() {
        return this.meta;
    }

    public final void setMeta(String meta) {
        this.meta = meta;
    }

    /**
     * Content type of the data, such as text/x-vcard.
     */
    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getSourceParent() {
        return this.sourceParent;
    }

    public final void setSourceParent(String sourceParent) {
        this.sourceParent = sourceParent;
    }

    public final String getTargetParent() {
        return this.targetParent;
    }

    public final void setTargetParent(String targetParent) {
        this.targetParent = targetParent;
    }

    /**
     * True when the data holds only the changed fields of the item.
     */
    public final boolean isFieldLevel() {
        return this.fieldLevel;
    }

    public final void setFieldLevel(boolean fieldLevel) {
        this.fieldLevel = fieldLevel;
    }

    public final void setFragment(boolean fragment) {
        this.fragment = fragment;
    }

    public final boolean isFragment() {
        return this.fragment;
    }

    @Override
    public final String getCommandName() {
        return this.elementName;
    }

    /**
     * Changes both the name that getCommandName returns and the name that equals and hashCode use.
     */
    public final void setElementName(String elementName) {
        this.elementName = elementName;
    }

    /**
     * Returns the array stored in the field, and setData stores the caller's array without
     * copying, so later changes to it by either side show in this item.
     */
    public final byte[] getData() {
        return this.data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Uses a times-31 chain over the same fields as equals. The data array goes through
     * ArrayTools.arrayHash, and the booleans use the Boolean.hashCode values, 1231 for true and
     * 1237 for false.
     */
    @Override
    public int hashCode() {
        int fieldHash;
        int result = super.hashCode();
        int prime = 31;
        result = (result * prime + ArrayTools.arrayHash(this.data)) * prime;
        int trueHash = 1231;
        fieldHash = this.fragment ? trueHash : 1237;
        // The fragment value is added without a multiply before the moreData step. Example: with
        // fragment true and moreData false, the chain adds 1231, then multiplies by 31 and adds
        // 1237.
        result = result + fieldHash;
        int moreDataHash = this.moreData ? trueHash : 1237;
        result = (result * prime + moreDataHash) * prime;
        if(this.elementName == null) {
            fieldHash = 0;
        }
        else {
            fieldHash = this.elementName.hashCode();
        }

        result = (result + fieldHash) * prime;
        if(this.targetUri == null) {
            fieldHash = 0;
        }
        else {
            fieldHash = this.targetUri.hashCode();
        }

        result = (result + fieldHash) * prime;
        if(this.meta == null) {
            fieldHash = 0;
        }
        else {
            fieldHash = this.meta.hashCode();
        }

        // Adds the hash of meta, then size, each followed by a multiply by 31; the hash of
        // sourceUri is added last with no multiply.
        result = ((result + fieldHash) * prime + this.size) * prime;
        if(this.sourceUri == null) {
            fieldHash = 0;
        }
        else {
            fieldHash = this.sourceUri.hashCode();
        }

        return result + fieldHash;
    }

    /**
     * Passes only if SyncMLCommand's equals agrees and the runtime classes match. The data arrays
     * are compared through ArrayTools.arrayEquals before any other field, and a null string field
     * equals only null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if(this != obj) {
            if(!super.equals(obj)) {
                result = false;
            }
            else if(this.getClass() != obj.getClass()) {
                result = false;
            }
            else {
                SyncMLItem other = (SyncMLItem) obj;
                if(!ArrayTools.arrayEquals(this.data, other.data)) {
                    result = false;
                }
                else if(this.fragment != other.fragment) {
                    result = false;
                }
                else if(this.moreData != other.moreData) {
                    result = false;
                }
                else {
                    if(this.elementName == null) {
                        if(other.elementName != null) {
                            return false;
                        }
                    }
                    else if(!this.elementName.equals(other.elementName)) {
                        return false;
                    }

                    if(this.targetUri == null) {
                        if(other.targetUri != null) {
                            return false;
                        }
                    }
                    else if(!this.targetUri.equals(other.targetUri)) {
                        return false;
                    }

                    if(this.meta == null) {
                        if(other.meta != null) {
                            return false;
                        }
                    }
                    else if(!this.meta.equals(other.meta)) {
                        return false;
                    }

                    // The last checks only set result: a size mismatch is still reported as false,
                    // and in that case the sourceUri check is skipped.
                    if(this.size != other.size) {
                        result = false;
                    }
                    else if(this.sourceUri == null) {
                        if(other.sourceUri != null) {
                            result = false;
                        }
                    }
                    else if(!this.sourceUri.equals(other.sourceUri)) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }
}
