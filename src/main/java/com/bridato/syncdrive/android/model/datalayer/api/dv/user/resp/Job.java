/*
 * Mutable holder of a DV job answer, filled through setters: uid, status, link and the file nodes
 * the job produced, all null until set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;

import java.util.ArrayList;

/**
 * A DV job (such as the metadata job of an upload): its uid, status, link and the file nodes it
 * produced.
 */
public class Job {

    private String uid;
    private String status;
    private String link;
    private ArrayList<FileNode> fileNodes;

    public final String getUid() {
        return uid;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final ArrayList<FileNode> getFileNodes() {
        return fileNodes;
    }

    /**
     * Stores the list reference as given; the job exposes that same list through getFileNodes.
     */
    public final void setFileNodes(ArrayList<FileNode> fileNodes) {
        this.fileNodes = fileNodes;
    }
}
