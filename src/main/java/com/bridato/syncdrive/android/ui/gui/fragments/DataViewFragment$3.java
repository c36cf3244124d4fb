/*
 * A data set observer that keeps the fragment's views in step with its adapter whenever the data
 * changes, unless nonHandsetRootFolder is set. It updates the search count for search queries and
 * reports the item count. It then hides the empty view, shows it, or finishes the activity for an
 * empty timeline. Finally it rebinds the upload header on whichever of the list or grid view is
 * visible.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.database.DataSetObserver;

import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;

class DataViewFragment$3 extends DataSetObserver {
    final DataViewFragment fragment;

    DataViewFragment$3(DataViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        if (!this.fragment.nonHandsetRootFolder) {
            if (this.fragment.listQuery instanceof SearchQueryDto) {
                this.fragment.updateSearchCount(this.fragment.getAdapterCount());
            }
            this.fragment.notifyItemCount(this.fragment.getAdapterCount());
            // The empty view stays hidden while paging is active, so a list that is empty only
            // until its next page loads shows no empty text.
            if (this.fragment.descriptionAdapter == null || this.fragment.descriptionAdapter.isPagingActive() || this.fragment.getAdapterCount() != 0) {
                this.fragment.hideEmptyView();
            } else if (this.fragment.listQuery == null || (!"PICTURES_WITH_SPECIFIC_TIMELINE".equals(this.fragment.listQuery.getTypeOfItem()) && !"MOVIES_WITH_SPECIFIC_TIMELINE".equals(this.fragment.listQuery.getTypeOfItem()))) {
                this.fragment.showEmptyView(this.fragment.descriptionAdapter.getEmptyText());
            } else if (this.fragment.getActivity() != null) {
                // A timeline view with nothing left to show is closed
                this.fragment.getActivity().finish();
            }
            if (this.fragment.showUploadView) {
                // Visibility 0 is View.VISIBLE, and the list view is checked before the grid view.
                if (this.fragment.listView != null && this.fragment.listView.getVisibility() == 0) {
                    this.fragment.bindHeaderView(this.fragment.listView);
                } else if (this.fragment.gridView != null && this.fragment.gridView.getVisibility() == 0) {
                    this.fragment.bindHeaderView(this.fragment.gridView);
                }
            }
        }
    }
}
