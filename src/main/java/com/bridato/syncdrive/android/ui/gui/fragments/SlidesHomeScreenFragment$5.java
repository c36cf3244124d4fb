/*
 * Runnable that applies one media change to the home slides. If visible is set, backup_status is
 * not 1 and the item is newer than lastBackupDate, it moves that date forward and redraws its
 * label. It then redraws the slide chosen by mediaType: "PICTURE", "MOVIE" and "SONG" go to views
 * 1, 2 and 3, each with a summary of count backed up and the scanner's first pending count.
 * "DOCUMENT" starts the documents task and leaves view 4 to SlidesHomeScreenFragment$5$1. Any
 * other mediaType gets only the date step.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader;
import com.bridato.syncdrive.android.ui.R;

class SlidesHomeScreenFragment$5 implements Runnable {
    final int count;
    final DescriptionItem item;
    final String mediaType;
    final SlidesHomeScreenFragment fragment;
    final boolean visible;

    SlidesHomeScreenFragment$5(SlidesHomeScreenFragment fragment, boolean visible, DescriptionItem descriptionItem, String mediaType, int count) {
        this.fragment = fragment;
        this.visible = visible;
        this.item = descriptionItem;
        this.mediaType = mediaType;
        this.count = count;
    }

    @Override
    public void run() {
        int disabledIcon = R.drawable.ic_00bd;
        if (this.fragment.getActivity() != null) {
            // Only a strictly later creation date moves lastBackupDate, so older or equal items
            // leave the label unchanged.
            if (this.visible && 1 != this.fragment.mPreferencesEndPoint.getInt("backup_status")
                    && this.fragment.lastBackupDate.before(this.item.getCreationDate())) {
                this.fragment.lastBackupDate = this.item.getCreationDate();
                this.fragment.updateLastBackupLabel();
            }
            // This status is the icon for each slide whose sync setting is on; a disabled setting
            // swaps in ic_00bd.
            int status = SlidesHomeScreenFragment.access$5500(this.fragment);
            if ("PICTURE".equals(this.mediaType)) {
                int icon = !this.fragment.mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync") ? R.drawable.ic_00bd : status;
                int[] viewCount = this.fragment.mLocalMediaScanner.getPendingCounts(LatestMediaLoader.MediaType.PICTURE);
                // Example: count 12, viewCount {3} and photos.sync on give buildCountSummary(true,
                // plural_000b, plural_0013, 12, 3).
                String summary = this.fragment.buildCountSummary(this.fragment.mSyncConfigurationPrefHelper
                        .isSettingEnabled("photos.sync"), R.plurals.plural_000b, R.plurals.plural_0013, this.count, viewCount[0]);
                this.fragment.snapshotViews[1].updateStatus(summary, icon, true, true);
            } else if ("MOVIE".equals(this.mediaType)) {
                int icon = !this.fragment.mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync") ? R.drawable.ic_00bd : status;
                int[] viewCount = this.fragment.mLocalMediaScanner.getPendingCounts(LatestMediaLoader.MediaType.VIDEO);
                String summary = this.fragment.buildCountSummary(this.fragment.mSyncConfigurationPrefHelper
                        .isSettingEnabled("videos.sync"), R.plurals.plural_000c, R.plurals.plural_0014, this.count, viewCount[0]);
                this.fragment.snapshotViews[2].updateStatus(summary, icon, true, true);
            } else if ("SONG".equals(this.mediaType)) {
                int icon = !this.fragment.mSyncConfigurationPrefHelper.isSettingEnabled("music.sync") ? R.drawable.ic_00bd : status;
                int[] viewCount = this.fragment.mLocalMediaScanner.getPendingCounts(LatestMediaLoader.MediaType.AUDIO);
                String summary = this.fragment.buildCountSummary(this.fragment.mSyncConfigurationPrefHelper
                        .isSettingEnabled("music.sync"), R.plurals.plural_000d, R.plurals.plural_0015, this.count, viewCount[0]);
                this.fragment.snapshotViews[3].updateStatus(summary, icon, true, true);
            } else if ("DOCUMENT".equals(this.mediaType)) {
                // The same icon choice, with the condition written the other way round;
                // disabledIcon holds ic_00bd.
                int icon = this.fragment.mSyncConfigurationPrefHelper.isSettingEnabled("document.sync") ? status : disabledIcon;
                this.fragment.mLocalDocumentsTaskFactory
                        .create(new SlidesHomeScreenFragment$5$1(this, this.fragment.mLog, icon)).execute(new Void[0]);
            }
        }
    }
}
