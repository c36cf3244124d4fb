/*
 * Upload flavour of the status helper, created once through injection. It turns the queue's
 * pause-reason bits into upload wording, routes the generic progress and remaining-time calls to
 * their upload forms, and reports the current file's name and the count of uploaded files.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UploadStatusActivityUtils extends UploadDownloadStatusActivityUtils {
   @Inject
   public UploadStatusActivityUtils(Log logP, Context contextP, BaseActivityUtils baseActivityUtilsP,
                                    UploadQueue uploadQueueP, DownloadQueue downloadQueueP, ApiConfigManager apiConfigManagerP,
                                    Resources resourcesP, DownloadDescriptionItemHolder downloadItemHolderP,
                                    IntentStrings intentStringsP) {
      super(logP, contextP, baseActivityUtilsP, uploadQueueP, downloadQueueP, apiConfigManagerP,
               resourcesP, downloadItemHolderP, intentStringsP);
   }

   @Override
   protected final String getPauseReasonText() {
      String text = null;
      // Bits are tested in this order and the first match alone decides the text, so 0x6 reads as
      // a network issue, not a server error. 0x11 matches when either of its bits is set.
      // reasonFlag picks the long lead-in and, where one exists, the long message.
      if ((pauseReasonCode & 0x11) != 0x0) {
         // OTG
         text = resources.getString(reasonFlag ? R.string.upload_network_issue_option1
                                              : R.string.upload_paused_abbrev);
         text += resources.getString(reasonFlag ? R.string.otg_msg
                                               : R.string.otg_msg_short);
      } else if ((pauseReasonCode & 0x800) != 0x0) {
         // visitor mode
         text = resources.getString(reasonFlag ? R.string.upload_network_issue_option1
                                               : R.string.upload_paused_abbrev);
         text += resources.getString(R.string.visitor_mode_msg);
      } else if ((pauseReasonCode & 0x2) != 0x0) {
         // network issue
         text = resources.getString(reasonFlag ? R.string.upload_network_issue_option1
                                              : R.string.upload_paused_abbrev);
         text += resources.getString(reasonFlag ? R.string.upload_network_issue_msg
                                               : R.string.upload_network_issue_msg_short);
      } else if ((pauseReasonCode & 0x4) != 0x0) {
         // server error
         text = resources.getString(R.string.upload_paused_abbrev) + resources.getString(R.string.upload_server_error_msg);
      } else if ((pauseReasonCode & 0x100) != 0x0) {
         // low battery
         text = resources.getString(reasonFlag ? R.string.upload_network_issue_option1
                                              : R.string.upload_paused_abbrev);
         text += resources.getString(R.string.upload_low_battery_msg);
         // A battery pause also fills the additional text line with the minimum battery level.
         setAdditionalTextBattery();
      } else if ((pauseReasonCode & 0x80) != 0x0) {
         text = resources.getString(reasonFlag ? R.string.upload_network_issue_option1
                                              : R.string.upload_paused_abbrev);
         text += resources.getString(R.string.upload_paused_roaming_msg);
      } else if ((pauseReasonCode & 0x200) != 0x0) {
         // low storage
         text = resources.getString(reasonFlag ? R.string.upload_network_issue_option1
                                              : R.string.upload_paused_abbrev);
         int freeSpace = getFreeSpaceMb();
         // The message is filled with getFreeSpaceMb, the configured KB value converted to MB.
         text += resources.getString(R.string.upload_low_storage_msg, freeSpace);
      } else if ((pauseReasonCode & 0x400) != 0x0) {
         // external storage unmounted
         text = resources.getString(reasonFlag ? R.string.upload_network_issue_option1
                                              : R.string.upload_paused_abbrev)
                + resources.getString(R.string.external_storage_unmounted);
      } else if (pauseReasonCode == 0x0) {
         // no pause reason
         text = resources.getString(R.string.upload_progress_singular);
      }
      // Stays null for a nonzero code with none of the tested bits, such as 0x8; only a code of
      // exactly 0 gives the progress text.
      return text;
   }

   @Override
   protected final int getBatteryFormatResId() {
      return R.string.upload_paused_battery_format;
   }

   @Override
   public final void updateProgress(int progress, String content, String remainingTime) {
      // Generic progress gets the upload handling here, including the cancel button logic and
      // closing at 100.
      updateUploadProgress(progress, content, remainingTime);
   }

   @Override
   public final String getRemainingText() {
      // Also makes the upload session the one that transferData follows.
      return getUploadRemainingTime();
   }

   /**
    * The name of the file being uploaded: the first queued item's, or "" with none queued.
    */
   public final synchronized String getCurrentItemName() {
      if (uploadQueue.getDescriptionItems().isEmpty()) {
         return "";
      }
      DescriptionItem item = uploadQueue.getDescriptionItems().get(0);
      // The name comes from the transcoded path, then the local path, then the item's file name,
      // and is "" if all are null.
      String path = item.getTranscodedPath();
      if (path == null) {
         path = item.getLocalFilePath();
      }
      if (path != null) {
         return path.substring(path.lastIndexOf('/') + 1);
      }
      return item.getFileName() != null ? item.getFileName() : "";
   }

   /**
    * How many files were uploaded, as "N files".
    */
   public final synchronized String getProcessedSummary() {
      // Counts completed uploads even when none are queued, e.g. "3" followed by the label.
      return uploadQueue.getCompletedCount() + " " + resources.getString(R.string.file_upload_status_objects);
   }
}
