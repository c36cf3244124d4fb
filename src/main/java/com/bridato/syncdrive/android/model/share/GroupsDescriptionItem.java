/*
 * A plain data holder that adds two string properties to DescriptionItem. Nothing here checks or
 * parses them.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

/**
 * Describes one contacts group for sharing: its name and the number of contacts in it, kept as
 * the text the lists show. The item URI holds the group's cloud guid.
 */
public class GroupsDescriptionItem extends DescriptionItem {

    /**
     * Kept fixed so that items serialized earlier can still be read.
     */
    private static final long serialVersionUID = 5130475815927212044L;

    String groupName;

    /**
     * Kept as text, so the count is never parsed or validated here.
     */
    String groupCount;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(String groupCount) {
        this.groupCount = groupCount;
    }
}
