/*
 * Declares the file-level operations of the model layer: free-space checks on the device and on
 * the remote side, file detail lookup, single and batch deletion that return the paths deleted,
 * list queries answered both directly and through a GUI callback, sending a media file, and
 * releasing held resources. Operations that reach the remote side report failure by throwing
 * ModelException.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.sng.community.req.FileQueryDetail;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import java.util.List;

public interface FileController {

    /**
     * In FileControllerImpl the argument is treated as a minimum size, and null is returned if the
     * check throws.
     */
    Boolean checkLocalFileSize(long fileSize);

    Boolean checkRemoteAvailableSize(long fileSize, boolean was508) throws ModelException;

    /**
     * In FileControllerImpl the result is null when the query carries no branches.
     */
    Boolean checkRemoteAvailability(FileDetailQueryParameters query, boolean was508) throws ModelException;

    DetailDescriptionItem getFileDetail(ItemQueryDto itemQueryDto) throws ModelException;

    Path deleteFile(ItemQueryDto itemQueryDto) throws ModelException;

    /**
     * The same call both returns a container and takes a callback; FileControllerImpl passes both
     * to whichever query controller it picks.
     */
    DescriptionContainer< DescriptionItem > listItems( ListQueryDto dto, ListGuiCallback< DescriptionContainer< DescriptionItem > > resultCallback );

    FileQueryDetail sendMediaFile(FileQueryDetail queryDetail) throws ModelException;

    List< Path > deleteFiles(List< ItemQueryDto > itemQueryDtos) throws ModelException;

    void releaseResources();
}
