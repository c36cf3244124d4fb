/*
 * Holds the paths of one delete request and a purge flag.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.util.List;

/**
 * The files or folders one delete request removes. Deleted items go to the trash unless purge
 * is set.
 */
public class DeleteQueryParameters {

    /**
     * Null until setListOfBranches is called; unlike QueryParameters, no empty list is preset.
     */
    private List<Path> mListOfBranches;

    private boolean mPurge = false;

    public final List<Path> getListOfBranches() {
        return mListOfBranches;
    }

    public final void setListOfBranches(List<Path> listOfBranches) {
        this.mListOfBranches = listOfBranches;
    }

    public final boolean isPurge() {
        return mPurge;
    }
}
