/*
 * One search page: the files of this page and a totalCount for all matches, which can exceed the
 * size of the page.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;

import java.util.ArrayList;

/**
 * One page of a search: its files and how many match in all.
 */
public class SearchResult {

    private ArrayList<FileNode> files;
    private int totalCount;

    public final ArrayList<FileNode> getFiles() {
        return files;
    }

    public final void setFiles(ArrayList<FileNode> files) {
        this.files = files;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
