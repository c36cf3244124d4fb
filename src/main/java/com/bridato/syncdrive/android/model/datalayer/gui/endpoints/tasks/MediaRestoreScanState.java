/*
 * Holds the mutable progress of a media restore scan as four item lists and two counters. The
 * lists are created empty in the constructor and returned by reference from their getters, so
 * additions made through a returned list show up in this state. The scanned and total counts start
 * at 0 and change only through their setters.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.ArrayList;
import java.util.List;

public class MediaRestoreScanState {

    private List<DescriptionItem> firstItems;
    private List<DescriptionItem> secondItems;
    private List<DescriptionItem> thirdItems;
    private List<DescriptionItem> fourthItems;
    private int scannedCount;
    private int totalCount;

    /**
     * Creating all four lists up front means every getter returns a non-null list, even before any
     * item is added.
     */
    public MediaRestoreScanState() {
        firstItems = new ArrayList<DescriptionItem>();
        secondItems = new ArrayList<DescriptionItem>();
        thirdItems = new ArrayList<DescriptionItem>();
        fourthItems = new ArrayList<DescriptionItem>();
    }

    public final List<DescriptionItem> getFirstItems() {
        return firstItems;
    }

    public final List<DescriptionItem> getSecondItems() {
        return secondItems;
    }

    public final List<DescriptionItem> getThirdItems() {
        return thirdItems;
    }

    public final List<DescriptionItem> getFourthItems() {
        return fourthItems;
    }

    public final int getScannedCount() {
        return scannedCount;
    }

    public final void setScannedCount(int scannedCount) {
        this.scannedCount = scannedCount;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

}
