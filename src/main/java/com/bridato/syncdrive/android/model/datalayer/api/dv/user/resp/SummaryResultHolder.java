/*
 * Page holder for summary groups: the groups of this page and the total number of groups, which
 * can be larger than the page; the list is null until set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;

import java.util.ArrayList;

/**
 * One page of a summary query and the number of groups in all.
 */
public class SummaryResultHolder {

    private ArrayList<SummaryResult> summaryResults;
    private int totalCount;

    public final ArrayList<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    public final void setSummaryResults(ArrayList<SummaryResult> summaryResults) {
        this.summaryResults = summaryResults;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
