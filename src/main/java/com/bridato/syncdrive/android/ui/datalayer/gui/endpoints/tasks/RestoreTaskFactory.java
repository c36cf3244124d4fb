/*
 * Builds a restore task from per-run choices: media items, message counts, whether to restore
 * messages and call logs, and whether to replace existing data.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.List;

public interface RestoreTaskFactory {
    RestoreTask create(List<DescriptionItem> mediaItems,
            MessagesCounts messagesCounts, boolean restoreMessages, boolean restoreCallsLog,
            boolean replaceExisting);
}
