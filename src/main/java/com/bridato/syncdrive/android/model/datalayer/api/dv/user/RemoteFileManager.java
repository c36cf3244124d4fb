/*
 * Declares the operations a remote file store offers: listing file nodes, fetching one node or its
 * content info, deleting, checking the cache and changing a flag. Callers get a Status object to
 * read byte totals and transferred bytes. Each data call except isFileCached and isAvailable
 * reports failure through ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;

import java.util.List;

public interface RemoteFileManager {

    /**
     * resume, pause and close form the lifecycle that callers drive around use of this manager.
     */
    public void resume();

    public void pause();
 
    public void close();

    /**
     * Combines the repository query, the request item, a media type string and a thumbnail size
     * string into one lookup, with the Status object supplied by the caller.
     */
    public List<FileNode> queryFileNodes(
            ItemRepositoryQuery repository,
            FileRequestItem requestItem,
            Status status,
            String mediaType, 
            String thumbnailSize) 
    throws ModelException;
    
    public List<FileNode> listFilesByStatus(
                Status status)
    throws ModelException;

    public FileNode getFileNode(ItemRepositoryQuery repository,
                                FileDetailQueryParameters fileQuery)
            throws ModelException;

    public void deleteFiles(ItemRepositoryQuery repository,
                            DeleteQueryParameters fileQuery)
            throws ModelException;

    /**
     * Declares no checked exception, so callers can test the cache by id without the
     * ModelException handling that getFileContentInfo needs.
     */
    public boolean isFileCached(long fileId);

    /**
     * Takes cache details and a job id alongside the query, so content lookup can be tied to a
     * running job.
     */
    public FileContentInfo getFileContentInfo(FileDetailQueryParameters fileContentQuery,
                                              FileCacheInfo fileCacheInfo,
                                              long jobId)
            throws ModelException;

    /**
     * The boxed Boolean return type allows null, unlike the primitive booleans elsewhere here, so
     * callers that unbox the result must handle that case.
     */
    public Boolean updateFileFlag(long id, boolean flagValue) throws ModelException;

    public boolean isAvailable();

    /**
     * Gives byte counts as longs, so progress can be computed as transferred divided by total.
     */
    public interface Status {
        public long getTotalBytes();

        public long getBytesTransferred();
    }

}
