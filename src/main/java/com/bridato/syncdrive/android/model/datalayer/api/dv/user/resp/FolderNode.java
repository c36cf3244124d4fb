/*
 * Holds one folder of a repository tree as a FileNode that can contain further FolderNodes and
 * FileNodes, so folders nest recursively. It reuses the inherited links, title and path fields and
 * adds child lists and a count.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.util.List;

public class FolderNode extends FileNode {
    private List<FolderNode> subFolders;

    private List<FileNode> files;

    /**
     * Stored exactly as set; nothing here derives it from the sizes of subFolders or files, so
     * whoever fills the node keeps these values consistent.
     */
    private int itemCount;

    /**
     * These overrides read and write the fields inherited from FileNode directly, and being final
     * they fix that behaviour for any subclass.
     */
    @Override
    public final List<Link> getLinks () {
        return links;
    }

    @Override
    public final void setLinks (List<Link> links) {
        this.links = links;
    }

    @Override
    public final String getTitle () {
        return title;
    }

    @Override
    public final void setTitle (String title) {
        this.title = title;
    }

    @Override
    public final Path getPath () {
        return path;
    }

    @Override
    public final void setPath (Path path) {
        this.path = path;
    }

    public final List<FolderNode> getSubFolders () {
        return subFolders;
    }

    public final void setSubFolders (List<FolderNode> subFolders) {
        this.subFolders = subFolders;
    }

    public final List<FileNode> getFiles () {
        return files;
    }

    public final void setFiles (List<FileNode> files) {
        this.files = files;
    }

    public final int getItemCount () {
        return itemCount;
    }

    public final void setItemCount (int itemCount) {
        this.itemCount = itemCount;
    }
}
