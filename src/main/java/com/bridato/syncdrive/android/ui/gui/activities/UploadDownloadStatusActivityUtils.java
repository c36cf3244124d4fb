/*
 * Keeps the state of an upload or download status screen and pushes it to the views of whichever
 * activity is attached. Progress calls first store their texts and percentage in savedValues
 * through updateSavedContentValues. Then, if an activity and its views are set, they post a
 * runnable that copies the stored values into the views on the UI thread, so a screen attached
 * later can be filled from the same map. The activity and its views arrive through the package
 * setters and may be null, which most methods check before touching them. Subclasses supply the
 * pause-reason text and battery format, and the attached activity's intent action decides whether
 * the upload or download queue is read.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.SessionTransferData;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Abstract because the pause-reason text, the battery format resource, and where updateProgress
 * and getRemainingText route are left to each subclass.
 */
public abstract class UploadDownloadStatusActivityUtils implements Constants {
   final Log log;

   private final Context context;

   private final BaseActivityUtils baseActivityUtils;

   /**
    * The screen currently attached through setActivity; null while none is shown, and then updates
    * only change the saved values.
    */
   Activity activity;

   final DownloadQueue downloadQueue;

   final UploadQueue uploadQueue;

   final ApiConfigManager apiConfigManager;

   protected final DownloadDescriptionItemHolder downloadItemHolder;

   protected final Resources resources;

   private Bundle savedState;

   TextView progressText;

   TextView additionalText;

   TextView fileContentText;

   ProgressBar progressBar;

   TextView remainingTimeText;

   /**
    * Holds the last shown values under fixed keys: "file content progress value", "progress text"
    * and "remaining_time" as strings, and "progress value" as an Integer. The UI runnables cast on
    * read, so other types under these keys would fail there.
    */
   volatile HashMap<String, Object> savedValues;

   /**
    * Set by getPauseReasonDescription just before getPauseReasonText runs, and that method reads
    * both fields.
    */
   protected int pauseReasonCode;

   protected boolean reasonFlag;

   /**
    * Prefix of the MB line built by updateProgress; set through setFileContent and cleared by
    * reset.
    */
   private String fileContent;

   final IntentStrings intentStrings;

   private int pauseFlags;

   /**
    * Set true by showMessage and back to false by the upload and restore progress updates, in each
    * case only when a screen with its views is attached.
    */
   private boolean operationFinished;

   Button cancelButton;

   private RelativeLayout containerLayout;

   final String logTag = this.toString();

   /**
    * Session data of the last queue asked for its remaining time; null until
    * getUploadRemainingTime or getDownloadRemainingTime runs. updateSavedContentValues reads it to
    * decide whether a remaining time stays saved.
    */
   private SessionTransferData transferData;

   public UploadDownloadStatusActivityUtils(Log logP, Context contextP, BaseActivityUtils baseActivityUtilsP,
                                            UploadQueue uploadQueueP, DownloadQueue downloadQueueP,
                                            ApiConfigManager apiConfigManagerP,
                                            Resources resourcesP, DownloadDescriptionItemHolder downloadItemHolderP,
                                            IntentStrings intentStringsP) {
      savedValues = new HashMap<String, Object>();
      savedState = null;
      pauseReasonCode = 0x0;
      reasonFlag = false;
      fileContent = "";
      operationFinished = false;
      additionalText = null;
      this.log = logP;
      this.context = contextP;
      this.baseActivityUtils = baseActivityUtilsP;
      this.uploadQueue = uploadQueueP;
      this.downloadQueue = downloadQueueP;
      this.apiConfigManager = apiConfigManagerP;
      this.resources = resourcesP;
      this.downloadItemHolder = downloadItemHolderP;
      this.intentStrings = intentStringsP;
   }

   protected abstract String getPauseReasonText();

   protected abstract int getBatteryFormatResId();

   /**
    * Merges new display values into savedValues: a null or blank string, or a progress of -1,
    * leaves the earlier value in place, so callers can change only part of the display. With force
    * the remaining time is stored, or removed if blank. Without force it is stored only while
    * transferData is active, and any saved one is dropped once transferData is null or inactive.
    * For example, a non-forced call with "2 min" made before either remaining-time getter has run
    * removes the key.
    */
   private void updateSavedContentValues(String sMessage, String sProgressText, int iProgressBar,
                                         String sRemainingTimeText, boolean force) {
      log.debug(logTag, "updateSavedContentValues, fileContent: %s, progressText: %s, progressValue: %d", sMessage,
               sProgressText, iProgressBar);

      if (sMessage != null && sMessage.trim().length() > 0) {
         savedValues.put("file content progress value", sMessage);
      }

      if (sProgressText != null && sProgressText.trim().length() > 0) {
         savedValues.put("progress text", sProgressText);
      }

      if (force == true){
         if (sRemainingTimeText != null && sRemainingTimeText.trim().length() > 0) {
            savedValues.put("remaining_time", sRemainingTimeText);
         } else {
            savedValues.remove("remaining_time");
         }
      } else {
         if (transferData != null && transferData.isActive()) {
            if (sRemainingTimeText != null && sRemainingTimeText.trim().length() > 0) {
               savedValues.put("remaining_time", sRemainingTimeText);
            }
         } else {
            savedValues.remove("remaining_time");
         }
      }

      if (iProgressBar != -1) {
         savedValues.put("progress value", iProgressBar);
      }
   }

   /**
    * Compares in this order so that an intent without an action gives false rather than failing.
    */
   static boolean isAction(String sAction, Intent intent) {
      return sAction.equals(intent.getAction());
   }

   /**
    * Turns byte counts into the percentage, the "x MB of y MB" line prefixed with fileContent, and
    * the remaining time, saves them, then shows them. For example, progress 5242880 of 10485760
    * gives 50, "5 MB" and "10 MB", since 1048576 bytes make one MB and "#.#" drops a zero
    * fraction.
    */
   public final void updateProgress(long progress, long sum, String remainingTime) {
      log.verbose(logTag, "updateProgress()");

      // A sum of zero skips the saving step, which would otherwise divide by zero; the display
      // step below still runs with whatever was saved before.
      if (context != null && sum != 0) {
         int progressPercent = (int) (progress * 100 / sum);
         DecimalFormat df = new DecimalFormat("#.#");
         double uploadedInMiB = 1.0 * progress / 1048576;
         double totalInMiB = 1.0 * sum / 1048576;

         String progressParcel = fileContent + " " + df.format(uploadedInMiB) + " MB "
                  + context.getString(R.string.of) + " " + df.format(totalInMiB) + " MB";

         String textProgressPercent = progressPercent + "%";

         updateSavedContentValues(progressParcel, textProgressPercent, progressPercent, remainingTime, false);
      }

      if (activity != null && progressText != null && progressBar != null && fileContentText != null
               && remainingTimeText != null) {
         // The runnable reads savedValues when it runs, not when it is posted, so it shows the
         // latest saved values, which may already include a later call's.
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               progressText.setText((CharSequence) savedValues.get("progress text"));
               fileContentText.setText((CharSequence) savedValues.get("file content progress value"));
               remainingTimeText.setText((CharSequence) savedValues.get("remaining_time"));
               // the progress value may not have been saved yet
               Integer progressBarValue = (Integer) savedValues.get("progress value");
               if (progressBarValue != null) {
                  progressBar.setProgress(progressBarValue);
               }
            }
         });
      }
   }

   /**
    * Same as updateProgress but with a ready percentage and content line; the percentage serves as
    * both the bar value and its text, e.g. 40 gives "40%".
    */
   public final void updatePercentProgress(int progress, String content, String remainingTime) {
      log.verbose(logTag, "updateProgress()");
      if (context != null) {
         updateSavedContentValues(content, progress + "%", progress, remainingTime, false);
      }

      if (activity != null && progressText != null && progressBar != null && fileContentText != null
               && remainingTimeText != null) {
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               progressText.setText((CharSequence) savedValues.get("progress text"));
               fileContentText.setText((CharSequence) savedValues.get("file content progress value"));
               remainingTimeText.setText((CharSequence) savedValues.get("remaining_time"));
               // the progress value may not have been saved yet
               Integer progressBarValue = (Integer) savedValues.get("progress value");
               if (progressBarValue != null) {
                  progressBar.setProgress(progressBarValue);
               }
            }
         });
      }
   }
           
   /**
    * Besides the texts and the bar, this manages the cancel button. At 100 with no pause reason on
    * the relevant queue, it hides the cancel controls and lets finishActivityIfDone close the
    * screen. synchronized orders the call itself with the other synchronized methods here, but the
    * posted runnable runs later on the UI thread.
    */
   public final synchronized void updateUploadProgress(int progress, String content, String remainingTime) {
      log.debug(logTag, "updateUploadProgress()");
      if (context != null) {
         updateSavedContentValues(content, progress + "%", progress, remainingTime, false);
      }

      if (activity != null && progressText != null && progressBar != null && fileContentText != null
               && remainingTimeText != null) {
         operationFinished = false;
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               // The activity is checked again because it can be detached between posting and
               // running.
               if (activity != null) {
                  progressText.setText((CharSequence) savedValues.get("progress text"));
                  fileContentText.setText((CharSequence) savedValues.get("file content progress value"));
                  remainingTimeText.setText((CharSequence) savedValues.get("remaining_time"));
                  // the progress value may not have been saved yet
                  Integer progressBarValue = (Integer) savedValues.get("progress value");
                  if (progressBarValue != null) {
                     progressBar.setProgress(progressBarValue);
                  }
                  
                  // The attached screen's intent action picks the queue: the primary action means
                  // uploads, any other means downloads. Despite its name, queueEmpty is true only
                  // when that queue's pause reasons are 0.
                  boolean queueEmpty = isAction(intentStrings.getPrimaryIntentString(), activity.getIntent()) ? 
                           uploadQueue.getPauseReasons() == 0 : downloadQueue.getPauseReasons() == 0;
                  if (progressBarValue != null) {
                     // E.g. a bar at 100 with reasons 0 hides the controls; 100 with any reason
                     // set, or anything below 100, makes the button visible again.
                     if (progressBarValue >= 100 && queueEmpty) {
                        if (cancelButton.getVisibility() != View.GONE) {
                           cancelButton.setVisibility(View.GONE);
                        }
                        hideCancelButton();
                        finishActivityIfDone(activity);
                     } else {
                        if (cancelButton.getVisibility() != View.VISIBLE) {
                           cancelButton.setVisibility(View.VISIBLE);
                        }
                     }
                  }
                  
                  // Runs after the button's own visibility is set, because it bases the cancel
                  // layout on whether the button is visible.
                  updateCancelButtonVisibility();
               }
            }
         });
      }

   }
   
   /**
    * Restore progress saves with force, so the given remaining time replaces the saved one, or
    * removes it if blank, regardless of transferData. Unlike the other progress updates, it saves
    * even without a context.
    */
   public final synchronized void updateMmRestoreProgress(int progress, String content, String remainingTime) {
      log.debug(logTag, "updateMmRestoreProgress()");
      updateSavedContentValues(content, progress + "%", progress, remainingTime, true);

      if (activity != null && progressText != null && progressBar != null && fileContentText != null) {
         operationFinished = false;
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               progressText.setText((CharSequence) savedValues.get("progress text"));
               fileContentText.setText((CharSequence) savedValues.get("file content progress value"));
               remainingTimeText.setText((CharSequence) savedValues.get("remaining_time"));
               // the progress value may not have been saved yet
               Integer progressBarValue = (Integer) savedValues.get("progress value");
               if (progressBarValue != null) {
                  progressBar.setProgress(progressBarValue);
               }
            }
         });
      }
   }

   /**
    * A null or blank msg keeps the earlier saved text on the content line, while the view's tag
    * still receives msg itself.
    */
   public final void showMessage(final String msg, boolean forced) {
      updateSavedContentValues(msg, null, -1, null, false);

      if (activity != null && fileContentText != null) {
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               fileContentText.setText((CharSequence) savedValues.get("file content progress value"));
               fileContentText.setTag(msg);
            }
         });

         // Marked finished only when a screen was there to show the message.
         operationFinished = true;
      }

   }

   /**
    * Like showMessage but without marking the operation finished.
    */
   public final void updateProgressText(final String msg) {
      log.debug(logTag, "updateProgressText, message: %s", msg);
      updateSavedContentValues(msg, null, -1, null, false);

      if (activity != null && fileContentText != null) {
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               fileContentText.setText((CharSequence) savedValues.get("file content progress value"));
               fileContentText.setTag(msg);
            }
         });
      }
   }

   /**
    * Whether to close is decided by baseActivityUtils, not by this class.
    */
   final void finishActivityIfDone(Activity activityToFinish) {
      if (baseActivityUtils.shouldFinishActivity() == true) {
         activityToFinish.finish();
      }
   }

   public final boolean hasActivity() {
      return activity != null;
   }

   public final void finishActivityIfRunning() {
      log.debug(logTag, "finishIfActivityRunning()");
      if (activity != null) {
         activity.finish();
      }
   }

   final Button getCancelButton() {
      return cancelButton;
   }

   /**
    * Swaps the progress area for the result area: mainLayout becomes visible with the two texts
    * and operationLayout goes away. Any of these views missing from the current layout is skipped.
    */
   public final void displayOperationFinished(final CharSequence mainMessage, final String dateMessage) {
      log.debug(logTag, "displayOperationFinishedLayout.called");
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               if (activity != null) {
                  // main layout
                  View mainLayout = activity.findViewById(R.id.mainLayout);
                  if (mainLayout != null) {
                     mainLayout.setVisibility(View.VISIBLE);

                     // main msg
                     TextView textView = (TextView) mainLayout.findViewById(R.id.main_text);
                     if (textView != null) {
                        textView.setText(mainMessage);
                     }
                     // date msg
                     textView = (TextView) mainLayout.findViewById(R.id.date_text);
                     if (textView != null) {
                        textView.setText(dateMessage);
                     }
                  }
                  // operation
                  View operationLayout = activity.findViewById(R.id.operationLayout);
                  if (operationLayout != null) {
                     operationLayout.setVisibility(View.GONE);
                  }
               }
            }
         });
      }
   }

   public final void changeCancelButtonVisibility(boolean enabled) {
      log.debug(logTag, "changeCancelButtonVisibility(%b)", false);
      if (cancelButton != null && cancelButton.getVisibility() != View.GONE && activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               cancelButton.setVisibility(View.GONE);
            }
         });
      }
   }

   /**
    * Fills the additional text with the subclass's battery format, using the minimum battery level
    * as a whole percentage; a level of 0.15 becomes "15".
    */
   final void setAdditionalTextBattery() {
      log.verbose(logTag, "setAdditionalTextBattery()");
      if (activity != null) {
         log.verbose(logTag, "setAdditionalTextBattery::mActivity");
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               if (activity != null) {
                  // Looked up on each run rather than taken from the field, so it matches the
                  // layout of the activity attached now.
                  additionalText = (TextView) activity.findViewById(R.id.operation_additional_text);
                  if (additionalText != null) {
                     log.verbose(logTag, "setAdditionalTextBattery::mAdditionalText");
                     String scalePercent = Integer.toString(Math.round(apiConfigManager.getMinBatteryLevel() * 100));
                     String mess = String.format(resources.getString(getBatteryFormatResId()), scalePercent);
                     additionalText.setText(mess);
                  }
               }
            }
         });
      }  else
         log.verbose(logTag, "setAdditionalTextBattery::mActivity is NULL");
   }

   /**
    * Stores the code and flag in the fields first, because getPauseReasonText reads them there. A
    * code of 0 also clears the additional text line, which a battery pause may have filled.
    */
   public final String getPauseReasonDescription(int pauseReasonCodeP, boolean reasonFlagP) {
      pauseReasonCode = pauseReasonCodeP;
      reasonFlag = reasonFlagP;
      String text = getPauseReasonText();

      if (pauseReasonCode == 0x0) {
         if (activity != null) {
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (activity != null) {
                     additionalText = (TextView) activity.findViewById(R.id.operation_additional_text);
                     if (additionalText != null) {
                        additionalText.setText("");
                     }
                  }
               }
            });
         }
      }
      log.debug(logTag, "getPauseReasonDescription(0x%x): text: %s", pauseReasonCode, text);
      return text;
   }

   /**
    * Converts the configured KB value to MB, rounded to the nearest: 1536 KB gives 1.5 and rounds
    * to 2.
    */
   final int getFreeSpaceMb() {
      return Math.round(apiConfigManager.getConfirmAfterMobileUploadSizeKb()/ ((float) 0x400));
   }

   protected final void updateCancelButtonVisibility() {
      if (activity != null) {
         int visibility;
         if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE) {
            int servicePauseReason;
            if (isAction(intentStrings.getPrimaryIntentString(), activity.getIntent())) {
               servicePauseReason = uploadQueue.getPauseReasons();
            } else {
               servicePauseReason = downloadQueue.getPauseReasons();
            }
            // E.g. reasons 0x4 give 0x4 & ~0xb84 == 0 and keep the layout visible; 0x2 survives
            // the mask and hides it; 0 hides it too.
            if (servicePauseReason == 0 || (servicePauseReason & ~0xb84) != 0) {
               // cancel is offered only while every pause reason is one of the bits in 0xb84
               visibility = View.GONE;
            } else {
               visibility = View.VISIBLE;
            }
         } else {
            visibility = View.GONE;
         }

         View cancelLayout = activity.findViewById(R.id.operation_cancel_layout);
         cancelLayout.setVisibility(visibility);
      }
   }

   /**
    * Hides the whole cancel layout, not only the button. It touches the view directly, so it
    * belongs on the UI thread, where updateUploadProgress runs it.
    */
   final void hideCancelButton() {
      if (activity != null) {
         View cancelButtonLayout = activity.findViewById(R.id.operation_cancel_layout);
         cancelButtonLayout.setVisibility(View.GONE);
      }
   }

   /**
    * INVISIBLE keeps the remaining-time line's space in the layout, while GONE removes the button
    * from it.
    */
   final void hideCancelButtonAndRemainingTime() {
      log.debug(logTag, "hideCancelButtonAndRemainingTime.called, mCancelButton: %s", cancelButton);
      if (activity != null) {
         if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
         }
         if (remainingTimeText != null) {
            remainingTimeText.setVisibility(View.INVISIBLE);
         }
      }
   }

   /**
    * With shouldShowRemainingTime the line is first refilled from the saved value, which may be
    * null and then shows empty.
    */
   final void showCancelButtonAndRemainingTime(boolean shouldShowRemainingTime) {
      if (activity != null) {
         if (cancelButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
         }
         if (remainingTimeText != null) {
            if (shouldShowRemainingTime) {
               remainingTimeText.setText((CharSequence) savedValues.get("remaining_time"));
            }
            remainingTimeText.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Reports whether the download holder is restoring, not the size of the download queue.
    */
   public final boolean hasDownloadItems() {
      return downloadItemHolder.isRestoring();
   }

   /**
    * With a single queued item, it gives that item's transcoded path after the last '/': a path
    * without '/' stays whole and a null path gives "". Otherwise it gives the completed count with
    * its label, and an empty queue gives "".
    */
   public final synchronized String getUploadStatusText() {
      String retString = "";
      if (!uploadQueue.getDescriptionItems().isEmpty()) {
         if (uploadQueue.isSingleItemQueued()) {
            String filePath = uploadQueue.getDescriptionItems().get(0).getTranscodedPath();
            if (filePath != null) {
               retString = filePath.substring(filePath.lastIndexOf("/") + 1);
            }
            
         } else {
            retString = String.valueOf(uploadQueue.getCompletedCount()) + " "
                     + context.getString(R.string.file_upload_status_objects);
         }
      }
      return retString;
   }

   /**
    * Gives null for negative values and for values at or past the last limit. Below an hour it
    * shows minutes and seconds, below a day hours and minutes, and beyond that days, hours and
    * minutes. For example, 3725 gives 1 hour and 2 minutes, with the 5 seconds dropped.
    */
   private String formatRemainingTime(long remainingTimeSeconds) {
      Resources myResources = context.getResources();
      String formattedTime = null;
      if (remainingTimeSeconds >= 0) {
         if (remainingTimeSeconds < 3600L) {
            int minutes = (int) (remainingTimeSeconds / 60);
            int seconds = (int) (remainingTimeSeconds % 60);

            formattedTime = myResources.getString(R.string.transfer_time_format_minutes,
                     myResources.getQuantityString(R.plurals.minute_plural, minutes, minutes),
                     myResources.getQuantityString(R.plurals.second_plural, seconds, seconds));

         } else if (remainingTimeSeconds < 86400L) {
            int hours = (int) (remainingTimeSeconds / 3600);
            int minutes = (int) (remainingTimeSeconds % 3600 / 60);

            formattedTime = myResources.getString(R.string.transfer_time_format_hours,
                     myResources.getQuantityString(R.plurals.hour_plural, hours, hours),
                     myResources.getQuantityString(R.plurals.minute_plural, minutes, minutes));
         } else if (remainingTimeSeconds < 31536000000L) {
            int days = (int) (remainingTimeSeconds / 86400);
            int hours = (int) (remainingTimeSeconds % 86400 / 3600);
            int minutes = (int) (remainingTimeSeconds % 3600 / 60);

            formattedTime = myResources.getString(R.string.transfer_time_format_days,
                     myResources.getQuantityString(R.plurals.day_plural, days, days),
                     myResources.getQuantityString(R.plurals.hour_plural, hours, hours),
                     myResources.getQuantityString(R.plurals.minute_plural, minutes, minutes));

         }
      }
      return formattedTime;
   }

   /**
    * Rounds to the nearest single unit, with halves going up: 89 s gives 1 minute, 90 s gives 2,
    * 5400 s gives 2 hours and 129600 s gives 2 days. Just under a limit the count can reach the
    * next unit's size, e.g. 3599 s gives 60 minutes. Negative or too large values give null.
    */
   public final String formatTimeLeft(long remainingSeconds){
      String returnedString = null;
      if (remainingSeconds >= 0) {

         if (remainingSeconds < 60) {
            returnedString = String.format(context.getString(R.string.time_left_second), remainingSeconds);
         } else if (remainingSeconds < 3600L) {
            remainingSeconds = remainingSeconds % 60 < 30 ? remainingSeconds / 60 : remainingSeconds / 60 + 1;
            returnedString = String.format(context.getString(R.string.time_left_minute), remainingSeconds);
         } else if (remainingSeconds < 86400L) {
            remainingSeconds = remainingSeconds % 3600 < 30 * 60 ? remainingSeconds / 3600 : remainingSeconds
                     / 3600 + 1;
            returnedString = String.format(context.getString(R.string.time_left_hour), remainingSeconds);
         } else if (remainingSeconds < 31536000000L) {
            int days = (int) (remainingSeconds / 86400);
            if (remainingSeconds % 86400 >= 43200){ 
               days++;
            }
            returnedString = String.format(context.getString(R.string.time_left_day), days);
         }
      }
      return returnedString;
   }

   /**
    * Also stores the upload session in transferData, so later non-forced saves keep remaining
    * times only while that session is active. Returns null when the session has no estimate.
    */
   public final synchronized String getUploadRemainingTime() {
      String remaingTimeString = null;
      transferData = uploadQueue.getSessionTransferData();
      if (transferData.hasEstimate()) {
         remaingTimeString = formatRemainingTime(transferData.getRemainingTime());
      }
      return remaingTimeString;
   }

   /**
    * Replaces transferData with the download session, so whichever of the two getters ran last
    * decides which session later saves follow.
    */
   public final synchronized String getDownloadRemainingTime() {
      String remaingTimeString = null;
      transferData = downloadQueue.getSessionTransferData();
      if (transferData.hasEstimate()) {
         remaingTimeString = formatRemainingTime(transferData.getRemainingTime());
      }
      return remaingTimeString;

   }

   public final synchronized String getDownloadStatusText() {
      String retString = "";
      // This reads the download queue. It shows the count of items queued but not yet completed.
      long queuedCount = downloadQueue.getQueueSize();
      if (queuedCount > 0) {
         retString = String.valueOf(queuedCount) + " "
                  + context.getString(R.string.file_upload_status_objects);
      }
      return retString;
   }

   final void setSavedState(Bundle savedStateP) {
      savedState = savedStateP;
   }

   /**
    * Passing null detaches the screen; progress calls keep saving into savedValues, from which a
    * screen set later can be filled.
    */
   final void setActivity(Activity activityP) {
      log.debug(logTag, "setActivity(%s), action=%s", activityP, activityP != null && activityP.getIntent() != null?activityP.getIntent().getAction():null);
      activity = activityP;
   }

   final void setProgressText(TextView progressTextP) {
      progressText = progressTextP;
   }

   final void setFileContentText(TextView fileContentTextP) {
      fileContentText = fileContentTextP;
   }

   final void setProgressBar(ProgressBar progressBarP) {
      progressBar = progressBarP;
   }

   final void setRemainingTimeText(TextView remainingTimeTextP) {
      remainingTimeText = remainingTimeTextP;
   }

   /**
    * Zero or negative values clear the line instead of showing a number.
    */
   public final void setAdditionalTextValue(final int value) {
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               additionalText = (TextView) activity.findViewById(R.id.operation_additional_text);

               if (additionalText != null) {
                  if (value > 0) {
                     additionalText.setText(String.valueOf(value));
                  } else {
                     additionalText.setText("");
                  }
               }
            }
         });

      }
   }

   final void setContainerLayout(RelativeLayout containerLayoutP) {
      containerLayout = containerLayoutP;
   }

   /**
    * @return the container layout
    */
   public final View getContainerLayout() {
      return containerLayout;
   }

   final void setCancelButton(Button cancelButtonP) {
      cancelButton = cancelButtonP;
   }

   final void setAdditionalText(TextView additionalTextP) {
      additionalText = additionalTextP;
   }

   final int getPauseReasonCode() {
      return pauseReasonCode;
   }

   final Bundle getSavedState() {
      return savedState;
   }

   final TextView getAdditionalText() {
      return fileContentText;
   }

   final ProgressBar getProgressBar() {
      return progressBar;
   }

   final TextView getProgressText() {
      return progressText;
   }

   /**
    * Returns the live map itself, so the caller's changes affect what the runnables show.
    */
   final HashMap<String, Object> getSavedValues() {
      return savedValues;
   }

   final void setPauseFlags(int pauseFlagsP) {
      pauseFlags = pauseFlagsP;
   }

   final void setFileContent(String fileContentP) {
      fileContent = fileContentP;
   }

   final int getPauseFlags() {
      return pauseFlags;
   }

   final boolean isOperationFinished() {
      return operationFinished;
   }

   public final Activity getActivity() {
      return activity;
   }

   // ---- the forms the file actions and notification handlers use -------------------------------

   /** False once the operation ended (finished, failed or canceled). */
   private volatile boolean inProgress = true;

   /**
    * The progress of the operation as a percentage, with the text and remaining time that go with
    * it; each flavour routes it to its own progress update.
    */
   public abstract void updateProgress(int progress, String content, String remainingTime);

   /** The remaining time of the running transfer, formatted, or null without an estimate. */
   public abstract String getRemainingText();

   /** Shows the text as the status line of the screen (kept for a screen attached later). */
   public final void setStatusText(String text) {
      updateProgressText(text);
   }

   /** Same as {@link #setStatusText(String)}. */
   public final void showStatus(String text) {
      updateProgressText(text);
   }

   /** Shows a message once the operation ended. */
   public final void showMessage(String msg) {
      showMessage(msg, false);
   }

   /**
    * Shows the end of the operation: the main message with its detail line (for example the
    * time it finished) in place of the progress.
    */
   public final void showMessage(CharSequence mainMessage, String detail) {
      // A null mainMessage saves nothing new, so the content line keeps its earlier text, while
      // the result area still receives the null.
      showMessage(mainMessage != null ? mainMessage.toString() : null, false);
      displayOperationFinished(mainMessage, detail);
   }

   /**
    * Shows a completed operation: its message with the detail line, without the cancel button and
    * remaining time.
    */
   public final void showCompleted(CharSequence mainMessage, String detail) {
      // The message goes first; setInProgress(false) then posts the hiding of the cancel button
      // and the remaining time.
      showMessage(mainMessage, detail);
      setInProgress(false);
   }

   /** Shows a canceled operation: its message, without the cancel button and remaining time. */
   public final void showCanceled(String msg, boolean forced) {
      showMessage(msg, forced);
      setInProgress(false);
   }

   /**
    * visibility is one of the View constants. The view is checked again in the runnable because it
    * can be replaced before the runnable runs.
    */
   public final void setRemainingVisibility(final int visibility) {
      if (activity != null && remainingTimeText != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (remainingTimeText != null) {
                  remainingTimeText.setVisibility(visibility);
               }
            }
         });
      }
   }

   /**
    * While the operation runs the cancel button and the remaining time show; once it ended they
    * go away.
    */
   public final void setInProgress(final boolean inProgressP) {
      // The field is written before posting and read when the runnable runs, so after two quick
      // calls the later value decides what both runnables show.
      inProgress = inProgressP;
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (inProgress) {
                  showCancelButtonAndRemainingTime(true);
               } else {
                  hideCancelButtonAndRemainingTime();
               }
            }
         });
      }
   }

   public final boolean isInProgress() {
      return inProgress;
   }

   /** True while the status screen is shown. */
   public final boolean isStatusVisible() {
      return activity != null;
   }

   /** Closes the status screen, if shown. */
   public final void hideStatus() {
      finishActivityIfRunning();
   }

   /** The text for the queue's pause reasons (flag: the long form). */
   public final String getPauseReasonMessage(int pauseReasonCodeP, boolean reasonFlagP) {
      return getPauseReasonDescription(pauseReasonCodeP, reasonFlagP);
   }

   /**
    * While paused there is no remaining time to show, and the cancel option follows the pause
    * reason.
    */
   public final void setPauseIndicatorVisibility(final int visibility) {
      // The argument is the pause indicator's visibility and is inverted for the remaining time:
      // VISIBLE makes it INVISIBLE, and anything else makes it VISIBLE.
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (remainingTimeText != null) {
                  remainingTimeText.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
               }
               // The cancel update runs only when the current layout contains the cancel area.
               if (activity != null && activity.findViewById(R.id.operation_cancel_layout) != null) {
                  updateCancelButtonVisibility();
               }
            }
         });
      }
   }

   /** Forgets the last operation's texts, for a new one. */
   public final void reset() {
      // Leaves the views, the attached activity, transferData and pauseFlags as they are; only the
      // saved values and the flags go back to their starting values.
      savedValues.clear();
      fileContent = "";
      operationFinished = false;
      inProgress = true;
      pauseReasonCode = 0;
      reasonFlag = false;
   }

   /** How many items wait in the paused queue (uploads on the upload screen, else downloads). */
   public final int getPausedItemCount() {
      if (activity != null && activity.getIntent() != null
               && isAction(intentStrings.getPrimaryIntentString(), activity.getIntent())) {
         // Waiting uploads are the total queued minus those completed, floored at 0, so 3 queued
         // with 5 completed gives 0 rather than -2. Without an activity or intent, the download
         // count is returned.
         return Math.max(0, uploadQueue.getTotalQueuedCount() - uploadQueue.getCompletedCount());
      }
      return (int) downloadQueue.getQueuedCount();
   }
}
