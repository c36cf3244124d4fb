package com.bridato.syncdrive.android.model.cs.dto;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

/**
 * Common view of a resource bucket by type, subtype, count and sample; CsDtoBuilder's predicates
 * classify it by the type and subtype strings.
 */
public interface ResourceGroup {
    public String getType();

    public String getSubType();

    public int getCount();

    public ShareResourceDescriptionItem getSample();
}
