package com.bridato.syncdrive.android.model.gui.description.dto.query;

import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareDefinitionParameters;

/**
 * Represents the query for getting shares
 */
public class ShareQueryDto extends ListQueryDto {

    /**
     * No fields are added to equality here, so two share queries with different share parameters
     * can still compare equal via the parent rules.
     */
    private static final long serialVersionUID = 1L;

    private ShareDefinitionParameters mShareDefinitionParameters;

    public ShareQueryDto() {
        super();
    }

    /**
     * Copies only what the ListQueryDto copy constructor copies; share parameters start null.
     */
    public ShareQueryDto(ListQueryDto listQueryDto) {
        super(listQueryDto);
    }

    /**
     * Set the ShareDefinitionParameters object which contains the attributes of the shares
     * to be retrieved
     * @param shareDefParams
     */
    public void setShareDefinitionParameters(ShareDefinitionParameters shareDefParams) {
        mShareDefinitionParameters = shareDefParams;
    }

    /**
     * Get the ShareDefinitionParameters object which contains the attributes of the shares
     * to be retrieved
     * @return ShareDefinitionParameters with share attributes
     */
    public ShareDefinitionParameters getShareDefinitionParameters() {
        return mShareDefinitionParameters;
    }

}
