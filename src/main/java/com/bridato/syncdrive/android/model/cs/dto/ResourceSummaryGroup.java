/*
 * Serializable ResourceGroup for one type and subtype bucket of a share's resources: how many
 * there are, plus one sample resource. CsDtoBuilder fills it through the setters. It leaves the
 * count at 0 when the source has none and the sample null when absent.
 */
package com.bridato.syncdrive.android.model.cs.dto;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

import java.io.Serializable;

public class ResourceSummaryGroup
implements ResourceGroup,
Serializable {
    private static final long serialVersionUID = 1L;
    private int mCount;
    private ShareResourceDescriptionItem mSample;
    private String mSubType;
    private String mType;

    public ResourceSummaryGroup() {
    }

    /**
     * This constructor leaves the subtype null; call setSubType if the group must match a
     * subtype-based predicate.
     */
    public ResourceSummaryGroup(String type, int count, ShareResourceDescriptionItem sample) {
        this.mType = type;
        this.mCount = count;
        this.mSample = sample;
    }

    @Override
    public String getType() {
        return this.mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    @Override
    public String getSubType() {
        return this.mSubType;
    }

    public void setSubType(String subType) {
        this.mSubType = subType;
    }

    @Override
    public int getCount() {
        return this.mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public void setSample(ShareResourceDescriptionItem sample) {
        this.mSample = sample;
    }

    @Override
    public ShareResourceDescriptionItem getSample() {
        return this.mSample;
    }
}
