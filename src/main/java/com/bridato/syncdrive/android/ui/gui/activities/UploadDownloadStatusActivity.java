/*
 * Shows the progress of an upload, a download or a restore in one screen, choosing the mode from
 * the intent action. onCreate picks the matching injected utils object (upload or download),
 * checks the caller's certificate bytes, binds the views into that object and copies saved
 * progress into it. onResume then rebuilds the progress display from the live upload or download
 * queue. onClick cancels the work, closes the screen or resolves a pause, and onActivityResult
 * passes the roaming screen's answer back into that pause handling. The utils object is injected
 * and holds this activity's views and saved values, so onDestroy clears those references.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.CancelAllUploadTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreTaskListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;

import javax.inject.Inject;
import javax.inject.Provider;
import com.bridato.syncdrive.android.ui.R;

/**
 * Acts as a PagingActivity only nominally: most of those methods return null or constants, and
 * refresh simply closes the screen.
 */
public class UploadDownloadStatusActivity extends BaseActivity implements View.OnClickListener, Constants, PagingActivity {
    private static final String LOG_TAG = "gui.activities.UploadDownloadStatusActivity";

    @Inject
    Provider<CancelAllDownloadTask> mCancelAllDownloadTaskProvider;
    @Inject
    PackageSignatureHelper mPackageSignatureHelper;

    @Inject
    AuthenticationManager mAuthenticationManager;
    
    @Inject
    Provider<CancelAllUploadTask> mCancelAllUploadTaskProvider;
    
    @Inject
    ToastFactory mToastFactory;    
    
    @Inject
    DownloadQueue mDownloadQueue;
    
    @Inject
    UploadQueue mUploadQueue;
    
    @Inject
    DownloadHelper mDownloadHelper;
    
    @Inject
    Converter mConverter;
    
    @Inject
    DownloadDescriptionItemHolder mDownloadDescriptionItemHolder;
    
    /**
     * Assigned in onCreate from one of the two injected utils objects; it stays null when the
     * intent action matches none of the three configured action strings.
     */
    private UploadDownloadStatusActivityUtils activityUtils;
    
    @Inject
    UploadStatusActivityUtils mUploadStatusActivityUtils;
    
    @Inject
    DownloadStatusActivityUtils mDownloadStatusActivityUtils;
    
    @Inject
    IntentStrings mIntentStrngs;

    @Inject
    RestoreTask$RestoreTaskListener mRestoreTaskListener;

    @Inject
    MessageLooperThread mMessageLooperThread;
    
    @Inject
    UploadStatusUiUpdater mUploadStatusUiUpdater;
    
    /**
     * Set by onActivityResult and read and cleared once in onResume, so the queue-based progress
     * refresh is skipped on the first resume after returning from the roaming screen.
     */
    private boolean resultReceived = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Chosen before any early return, because onResume, onSaveInstanceState and onDestroy
        // dereference activityUtils without a null check.
        if (isCalledFromUpload()) {
            activityUtils = mUploadStatusActivityUtils;
        } else if (isCalledFromDownload() || isCalledFromMmRestore()){
            activityUtils = mDownloadStatusActivityUtils;
        }
        
        // Returning here leaves activityUtils chosen but binds no views and no activity into it.
        if (getExited()) {
            return;
        }
        
        // The "cert_bytes" extra must match the helper's signature check; otherwise the screen
        // closes before any saved state is stored or any view is bound.
        byte[] fileBytes = getIntent().getByteArrayExtra("cert_bytes");
        if (!mPackageSignatureHelper.matchesSignature(fileBytes)) {
        	mLog.debug(LOG_TAG, "not valid signature, finishing");
        	finish();
        	return;
        }
        
        // Saved state is handed over before the dialog check, so it is stored even when the views
        // are not bound on this pass.
        activityUtils.setSavedState(savedInstanceState);
        
        // While the network-switching dialog shows, only a background layout is set and the utils'
        // activity is cleared to null; onResume and onSaveInstanceState check that reference and
        // skip their work.
        if (mNetworkSwitchingDialogs.showDialogIfNeeded(this)) {
            setContentView(R.layout.dialog_background);
            activityUtils.setActivity(null);
            return;
        }

        boolean isUploading = mUploadQueue.isUploading();
        boolean isDownloading = mDownloadQueue.isActive();
        boolean isPausedForRoaming = mUploadQueue.isPausedForRoaming();

        // For example, a call from upload while the queue is not uploading but is paused for
        // roaming still continues, and a restore call always continues.
        boolean shouldContinue = 
            (isCalledFromDownload() && isDownloading)
            || (isCalledFromUpload() && (isUploading || isPausedForRoaming))
            || isCalledFromMmRestore();

        if (!shouldContinue) {
            mLog.debug(LOG_TAG, "invalid state, finishing");
            finish();
        }

        mLog.debug(LOG_TAG, ".called");

        activityUtils.setActivity(this);
        setContentView(R.layout.page_with_progress_progress_screen);

        // A ColorDrawable with colour 0 is fully transparent, so whatever lies behind this
        // activity shows through around the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x0));

        ((TextView) findViewById(R.id.header)).setText(R.string.application_title);
        ((TextView) findViewById(R.id.subHeader)).setText(R.string.progress_header);

        // The views are stored in the utils object, and every later method reads them back through
        // its getters rather than from fields of this class.
        activityUtils.setProgressText((TextView) findViewById(R.id.page_progress));
        activityUtils.setFileContentText((TextView) findViewById(R.id.page_progress_progress_item));
        activityUtils.setProgressBar((ProgressBar) findViewById(R.id.progress_bar));
        activityUtils.setContainerLayout((RelativeLayout) findViewById(R.id.progress_container));
        activityUtils.setRemainingTimeText((TextView) findViewById(R.id.remaining_time_text));

        activityUtils.getContainerLayout().setOnClickListener(this);

        activityUtils.setCancelButton((Button) findViewById(R.id.cancel_button));
        activityUtils.getCancelButton().setOnClickListener(this);
        // At this point getActivity() returns this activity, which was set just above.
        activityUtils.getActivity().findViewById(R.id.roamingButton).setOnClickListener(this);
        activityUtils.setAdditionalText((TextView) findViewById(R.id.progressText));
        
        // Compared by exact equality, so a pause code holding 256 together with any other bit does
        // not switch to the battery text.
        if (activityUtils.getPauseReasonCode() == 256) {
            activityUtils.setAdditionalTextBattery();
        }

        // The saved values are written straight to the views and then copied into savedValues.
        // Only non-blank text and a progress value other than the default -1 are copied. For
        // example, saved progress text of "  " trims to empty and is not stored, so any earlier
        // entry under that key stays in the map.
        if (activityUtils.getSavedState() != null) {
            activityUtils.getAdditionalText().setText(
                    activityUtils.getSavedState().getCharSequence("file content progress value"));
            // Bundle.getInt without a default returns 0 when the key is missing, so the bar is
            // reset to 0 in that case.
            activityUtils.getProgressBar().setProgress(activityUtils.getSavedState().getInt("progress value"));

            activityUtils.getProgressText().setText(activityUtils.getSavedState().getCharSequence("progress text"));

            CharSequence fileContentText = activityUtils.getSavedState().getCharSequence("file content progress value");
            if (fileContentText != null && fileContentText.toString().trim().length() > 0) {
                activityUtils.getSavedValues().put("file content progress value", fileContentText);
            }

            CharSequence progressText = activityUtils.getSavedState().getCharSequence("progress text");
            if (progressText != null && progressText.toString().trim().length() > 0) {
                activityUtils.getSavedValues().put("progress text", progressText);
            }

            int progressValue = activityUtils.getSavedState().getInt("progress value", -1);
            if (progressValue != -1) {
                activityUtils.getSavedValues().put("progress value", progressValue);
            }
        }

        restoreViewContents();
    }

    /**
     * Restores the view contents from the values kept in savedValues, skipping values that are null.
     */
    private void restoreViewContents() {

        // Each key is looked up separately, and a null entry leaves the view as it is. The casts
        // rely on onCreate having stored CharSequence values for the texts and an Integer for the
        // progress.
        if (activityUtils.getSavedValues().get("file content progress value") != null) {
            activityUtils.getAdditionalText().setText(
                    (CharSequence) activityUtils.getSavedValues().get("file content progress value"));
        }

        if (activityUtils.getSavedValues().get("progress text") != null) {
            activityUtils.getProgressText().setText((CharSequence) activityUtils.getSavedValues().get("progress text"));
        }

        if (activityUtils.getSavedValues().get("progress value") != null) {
            activityUtils.getProgressBar().setProgress((Integer) activityUtils.getSavedValues().get("progress value"));
        }
        // Logs the values actually shown after the restore, not the values held in the map.
        mLog.debug(LOG_TAG, "updateViewContentsFromSavedContent, fileContent: %s, progressText: %s, progressValue: %s",
                (Object) activityUtils.getAdditionalText().getText(), (Object) activityUtils.getProgressText().getText(),
                activityUtils.getProgressBar().getProgress());
    }
    

    /**
     * Each mode test compares the intent action with one configured string, calling equals on that
     * string, so an intent without an action matches none of the modes.
     */
    private boolean isCalledFromDownload() {
        return isActionMatch(mIntentStrngs.getSecondaryIntentString(), getIntent());
    }

    private boolean isCalledFromUpload() {
        return isActionMatch(mIntentStrngs.getPrimaryIntentString(), getIntent());
    }

    private boolean isCalledFromMmRestore() {
        return isActionMatch(mIntentStrngs.getTertiaryIntentString(), getIntent());
    }

    private static boolean isActionMatch(String action, Intent intent) {
        return action.equals(intent.getAction());
    }

    @Override
    protected void onResume() {
        mLog.debug(LOG_TAG, "> onResume()");
        // The flag is captured and reset before super.onResume, so it affects only this single
        // resume.
        boolean returnedFromSubActivity = resultReceived;
        resultReceived = false;

        super.onResume();
        // A null activity means the views were never bound (dialog path or early exit) or were
        // released in onDestroy, so nothing is drawn.
        if (activityUtils.getActivity() != null) {
            final boolean calledFromDownload = isCalledFromDownload();
            final boolean calledFromUpload = isCalledFromUpload();
            final boolean calledFromMmRestore = isCalledFromMmRestore();
            mLog.debug(LOG_TAG, "onResume calledFromUpload: %b, calledFromDownload: %b, calledFromMmRestore: %b",
                    calledFromUpload, calledFromDownload, calledFromMmRestore);
            // The cancel button and remaining time are hidden first; each branch below shows them
            // again only when work is pending.
            activityUtils.hideCancelButtonAndRemainingTime();

            if (calledFromUpload) {
                mLog.debug(LOG_TAG, "onResume calledFromUpload");
                final UploadQueue queue = mUploadQueue;

                // Pause flags 3 marks the upload mode; onClick later compares against it and also
                // uses the same number as the notification id to cancel.
                if (hasPendingUploads()) {
                    activityUtils.showCancelButtonAndRemainingTime(false);  
                    activityUtils.getCancelButton().setText(R.string.page_progress_af_cancelAll);

                    activityUtils.setPauseFlags(3);
                }

                // Update progress values only if uploads are not paused.
                if (queue.getPauseReasons() == 0 && !returnedFromSubActivity && hasPendingUploads() && !mUploadStatusUiUpdater.isCancelled()) {
                // A total upload size of 0 leaves the progress views as they are.
                if (queue.getTotalUploadSize() != 0) {
                    // With several items, the overall uploaded-size percentage and the updater's
                    // status text are shown. With one item, that file's own progress and the
                    // utils' upload title are shown.
                    boolean isInSingleFileMode = queue.isSingleItemQueued();
                    mLog.debug(LOG_TAG, "onCreate, UploadQueue.isInSingleFileMode = %b", isInSingleFileMode);
                    if (!isInSingleFileMode) {
                        int overallProgress = queue.getUploadedSizeProgress();
                        String progressString = mUploadStatusUiUpdater.getStatusText(this);
                        mLog.debug(LOG_TAG, "onCreate: updating progress with: overallProgress = %d, progressString = %s", overallProgress, progressString);
                        activityUtils.updateUploadProgress(overallProgress, progressString, activityUtils.getUploadRemainingTime());
                    } else {
                        int currentProgress = queue.getCurrentFileProgress();
                        String progressString = activityUtils.getUploadStatusText();
                        mLog.debug(LOG_TAG, "onCreate: updating progress with: currentProgress = %d, uploadTitle = %s", currentProgress, progressString);
                        activityUtils.updateUploadProgress(currentProgress, progressString, activityUtils.getUploadRemainingTime());
					}
                    }
                }
                activityUtils.updateCancelButtonVisibility();
            } else if (calledFromDownload) {
            	mLog.debug(LOG_TAG, "onResume calledFromDownload");
                final DownloadQueue queue = mDownloadQueue;
                // All download progress is drawn only while the queue is active; otherwise the
                // button stays hidden from the reset above.
                boolean isDownloading = queue.isActive();
                
                if (isDownloading) {
                    activityUtils.showCancelButtonAndRemainingTime(false);                    
                    activityUtils.getCancelButton().setText(R.string.page_progress_again_cancel);
                    
                    activityUtils.setFileContent(getString(
                                mDownloadDescriptionItemHolder.isRestoring() ? R.string.restoring_in_progress : R.string.downloading_in_progress));
                    
                    // Pause flags 2 marks the download mode for onClick and for the notification
                    // cancel.
                    activityUtils.setPauseFlags(2);

                    // The queue must also have no pause reasons, and this must not be the resume
                    // right after the roaming screen returned.
                    if (mDownloadQueue.isActive() && queue.getPauseReasons() == 0 && !returnedFromSubActivity) {
			            if (queue.getTotalQueuedBytes() != 0) {
				            // One queued item passes raw byte counts to updateProgress. Several
				            // items pass a percentage instead, and a queued count of 0 draws
				            // nothing.
				            if (queue.getQueuedCount() == 1) {
				                activityUtils.updateProgress(queue.getDownloadedBytes(), queue.getTotalQueuedBytes(), activityUtils.getDownloadRemainingTime());
				            } else if (queue.getQueuedCount() > 1) {
				                // The float casts avoid integer division, and the zero-total check
				                // above rules out division by zero. For example, 30 MB downloaded
				                // of 120 MB gives round(100 * 30 / 120) = 25.
				                int overallProgress = Math.round(100 * (float) queue.getDownloadedBytes() / (float)queue.getTotalQueuedBytes());
								String progressString = getString(
                                    mDownloadDescriptionItemHolder.isRestoring() ? R.string.multi_download_progress_second_half : R.string.multi_download_progress);
								// The item position is queuedCount minus the items still queued
								// plus one. For example, 5 queued with 3 still in the queue shows
								// item 3 of 5.
								progressString = String.format(progressString,
                                        String.valueOf( queue.getQueuedCount() - queue.getQueueSize() + 1), 
                                        String.valueOf(queue.getQueuedCount()),
                                        mConverter.formatSize(queue.getDownloadedBytes()).toString(),
                                        mConverter.formatSize(queue.getTotalQueuedBytes()));
                                mLog.debug(LOG_TAG, "onCreate: updating progress with: overallProgress = %d, progressString = %s", overallProgress, progressString);
                                activityUtils.updatePercentProgress(overallProgress, progressString, activityUtils.getDownloadRemainingTime());
					        }
					    } else {
					        mLog.debug(LOG_TAG, "DownloadQueue.getTotalSize(): 0");
					    }
			        }
                }
                activityUtils.updateCancelButtonVisibility();
            } else if (calledFromMmRestore) {
                // In restore mode the cancel button is always hidden at the end of this branch,
                // whatever the listener reports.
                if (mRestoreTaskListener.isRestoreCancelled()) {
                    activityUtils.showCancelButtonAndRemainingTime(true);          
                    activityUtils.getCancelButton().setText(R.string.page_progress_again_cancel);
                    activityUtils.setPauseFlags(2);
                }
                activityUtils.hideCancelButton();
 
            }

            // This runs after the queue-based update, so any values kept in savedValues overwrite
            // what was just drawn.
            if (activityUtils.getAdditionalText() != null) {
                restoreViewContents();
            }
        }
        mLog.debug(LOG_TAG, "< onResume()");
    }


    /**
     * The pause mask is read only when the chosen queue says networks should be checked; otherwise
     * it stays 0 and nothing happens. If bit 4 is set, getAuthToken runs on a new background
     * thread so the UI thread does not wait on it. A ModelException is only printed there and is
     * not reported back to this screen.
     */
    private void doReauthIfNecessary(boolean bCalledFromUpload, boolean bCalledFromDownload) {
        mLog.debug(LOG_TAG, "doReauthIfNecessary(isCalledFromUpload=%b, isCalledFromDownload=%b)",
                bCalledFromUpload, bCalledFromDownload);
        int pauseBitMask = 0;
        if (bCalledFromUpload) {
            if (mUploadQueue.shouldCheckNetworks()) {
                pauseBitMask = mUploadQueue.getPauseReasons();
            }
        } else if (bCalledFromDownload) {
            if (mDownloadQueue.shouldCheckNetworks()) {
                pauseBitMask = mDownloadQueue.getPauseReasons();
            }
        }
        boolean isPausedDueToSignIn = (pauseBitMask & 4) != 0;
        if (isPausedDueToSignIn) {
            mLog.debug(LOG_TAG, "doReauthIfNecessary: isPausedDueToSignIn==true => do reauth");
            Thread reauthThread = new Thread(new Runnable() {
                public void run() {
                    try {
						mAuthenticationManager.getAuthToken();                        
                    } catch (ModelException e) {
                        e.printStackTrace();
                    }
                }
            });
            reauthThread.start();
        } else {
            mLog.debug(LOG_TAG, "doReauthIfNecessary: isPausedDueToSignIn==false => do nothing");
        }
    }

    @Override
    protected void onDestroy() {
        mLog.debug(LOG_TAG, "onDestroy()");

        // The utils object is injected and can outlive this instance, so its activity and view
        // references are cleared before the activity goes away.
        activityUtils.setActivity(null);

        activityUtils.setCancelButton(null);
        activityUtils.setAdditionalText(null);
        activityUtils.setFileContentText(null);
        activityUtils.setProgressBar(null);
        activityUtils.setContainerLayout(null);
        activityUtils.setProgressText(null);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only writes state when views are bound. The keys match those read back in onCreate.
        if (activityUtils.getActivity() != null) {
            mLog.debug(LOG_TAG, "onSaveInstanceState()");
            outState.putCharSequence("file content progress value", activityUtils.getAdditionalText().getText());
            outState.putInt("progress value", activityUtils.getProgressBar().getProgress());
            outState.putCharSequence("progress text", activityUtils.getProgressText().getText());
        } else {
            mLog.debug(LOG_TAG, "onSaveInstanceState(): default");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        mLog.debug(LOG_TAG, "onClick()");
        // Tapping the progress area closes the screen only in upload mode, and only when the queue
        // for the current pause flags is empty and not cancelled. It first cancels the
        // notification whose id equals those flags (3 or 2).
        if (view.getId() == R.id.progress_container) {
            if (isCalledFromUpload()) {
                if ((activityUtils.getPauseFlags() == 3 && !mUploadStatusUiUpdater.isCancelled() && mUploadQueue
                        .isQueueEmpty())
                        || (activityUtils.getPauseFlags() == 2 && !activityUtils.isOperationFinished() && mDownloadQueue
                                .isQueueEmpty())) {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(activityUtils.getPauseFlags());
                    finish();
                }
            }
        } else if (view.getId() == R.id.cancel_button) {
            if (isCalledFromUpload()) {
                // Both upload branches set the cancel-all flag on the queue and run a
                // CancelAllUploadTask obtained from the provider at click time. The single-item
                // branch also requires that the updater is not already cancelled.
                final boolean hasPendingUploads = hasPendingUploads();
                if (hasPendingUploads && !mUploadStatusUiUpdater.isCancelled() && mUploadQueue.isSingleItemQueued()) {
                    mUploadQueue.setCancelAllPressed(true);
                    mCancelAllUploadTaskProvider.get().execute();

                    activityUtils.hideCancelButtonAndRemainingTime(); 
                    activityUtils.hideCancelButton();
                } else if (hasPendingUploads && !mUploadQueue.isSingleItemQueued()) {
                    activityUtils.hideCancelButtonAndRemainingTime(); 
                    activityUtils.hideCancelButton();
                    mUploadQueue.setCancelAllPressed(true);
                    mCancelAllUploadTaskProvider.get().execute();
                }
            } else if (isCalledFromDownload()) {
                // The restore toast depends only on the "is_restore" extra, so it is shown even
                // when the download queue is no longer active.
                if (getIntent().getBooleanExtra("is_restore", false)) {
                    mToastFactory.makeToastFromText(getString(R.string.restoring_cancelled,
                            getString(R.string.application_title_name)), Toast.LENGTH_LONG).show();
                } 
                
                // The download is stopped and the stopped message shown only when the queue is
                // still active.
                if (mDownloadQueue.isActive()) {
                    mCancelAllDownloadTaskProvider.get().execute();

                    
                    activityUtils.showMessage(getString(R.string.page_progress_download_process_stopped), true);
                    activityUtils.hideCancelButtonAndRemainingTime();
                    activityUtils.hideCancelButton();
                }
            } else if (isCalledFromMmRestore()) {
                // Restore mode cancels all downloads through the helper and posts empty message 3
                // to the looper thread's handler.
                mDownloadHelper.cancelAllDownloads();
                mMessageLooperThread.getHandler().sendEmptyMessage(3);
                activityUtils.hideCancelButtonAndRemainingTime();
            }
            // Runs after every cancel branch, letting the utils decide whether the screen can
            // close.
            activityUtils.finishActivityIfDone(this);
        } else if (view.getId() == R.id.roamingButton) {
            if (isCalledFromUpload()) {
                handleUploadRoaming(false);
            } else if (isCalledFromDownload()) {
                handleDownloadRoaming(false);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void refresh() {
        // Refreshing this screen closes it instead of reloading anything.
        finish();
    }

    public final String getPageTitle() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isLoading() {
        // Always reports loading, whatever the queue state.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final Activity getActivity2() {
        // Returns the activity stored in the utils object, which is null before views are bound
        // and after onDestroy.
        return activityUtils.getActivity();
    }

    /** {@inheritDoc} */
    @Override
    public final void showProgress() {
    }

    /** {@inheritDoc} */
    @Override
    public final String getUrl() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public final void setRefreshing(boolean refreshing) {
    }

    /**
     * Pending means actively uploading or holding any pause bit. For example, a queue that is not
     * uploading but has mask 0x200 counts as pending.
     */
    private boolean hasPendingUploads() {
        final UploadQueue queue = mUploadQueue;
        int pauseBitMask = queue.getPauseReasons();
        return queue.isUploading() || (pauseBitMask != 0);
    }

    /**
     * Pause handling runs only while the roaming button is visible on a bound activity. The same
     * check guards both the button click and the result of the roaming screen.
     */
    private void handleUploadRoaming(boolean automaticPeek) {
        if (activityUtils.getActivity() != null && activityUtils.getActivity().findViewById(R.id.roamingButton).getVisibility() == View.VISIBLE) {
            resolveUploadPause(automaticPeek);
        }
    }

    /**
     * Resolves the upload queue's current pause mask. A zero mask does nothing, and any bit
     * outside the handled set only hides the cancel button.
     */
    private void resolveUploadPause(boolean automaticPeek) {
        UploadQueue queue = mUploadQueue;
        int pauseBitMask = queue.getPauseReasons();
        if (pauseBitMask == 0) {
            return;
        }
        // true when every pause reason is one this screen can handle
        boolean isStayOnRoamingGranted = (pauseBitMask & ~0xb84) == 0;
        if (!isStayOnRoamingGranted) {
            activityUtils.hideCancelButton();
            return;
        }
        // Resumes directly when the roaming screen returned OK (automaticPeek) or when only bit
        // 0x100 is set. For example, mask 0x100 resumes at once, while mask 0x104 goes on to
        // reauthentication because bit 4 is set.
        if (automaticPeek || (pauseBitMask & ~0x100) == 0) {
            queue.resumeFor(pauseBitMask);
            activityUtils.hideCancelButton();
        } else {
            if ((pauseBitMask & 4) != 0) {
                doReauthIfNecessary(true, false);
            } else {
                // NO_HISTORY keeps the roaming screen off the back stack. The custom texts are
                // added only when bit 0x80 is clear, and 0x200 is tested before 0x800, so a mask
                // holding both shows the 0x200 text.
                Intent roaming = new Intent(UploadDownloadStatusActivity.this, RoamingActivity.class);
                roaming.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if ((pauseBitMask & 0x80) == 0) {
                    if((pauseBitMask & 0x200 )!= 0){
                        roaming.putExtra("CUSTOM_TITLE", getString(R.string.roaming_warning_title));
                        roaming.putExtra("CUSTOM_TEXT", getString(R.string.roaming_network_changed_paused, activityUtils.getPausedItemCount()));
                    }else if((pauseBitMask & 0x800) != 0){
                        roaming.putExtra("CUSTOM_TITLE", getString(R.string.ROBIN_OPTION_POPUP_TITLE));
                        roaming.putExtra("CUSTOM_TEXT", getString(R.string.ROBIN_OPTION_POPUP_TEXT));
                    }
                }
                // 49182 is the request code that onActivityResult matches to feed the answer back
                // into handleUploadRoaming or handleDownloadRoaming.
                startActivityForResult(roaming, 49182);
            }
        }
    }

    private void handleDownloadRoaming(boolean automaticPeek) {
        if (activityUtils.getActivity() != null && activityUtils.getActivity().findViewById(R.id.roamingButton).getVisibility() == View.VISIBLE) {
            resolveDownloadPause(automaticPeek);
        }
    }

    /**
     * Follows the same rules as the upload version, except that only bit 0x800 adds custom texts,
     * and those depend on whether a restore is running.
     */
    private void resolveDownloadPause(boolean automaticPeek) {
        DownloadQueue queue = mDownloadQueue;
        int pauseBitMask = queue.getPauseReasons();
        if (pauseBitMask == 0) {
            return;
        }
        // true when every pause reason is one this screen can handle
        boolean isStayOnRoamingGranted = (pauseBitMask & ~0xb84) == 0;
        if (!isStayOnRoamingGranted) {
            activityUtils.hideCancelButton();
            return;
        }
        if (automaticPeek || (pauseBitMask & ~0x100) == 0) {
            queue.resumeFor(pauseBitMask);
            activityUtils.hideCancelButton();
        } else {
            if ((pauseBitMask & 4) != 0) {
                doReauthIfNecessary(false, true);
            } else {
                Intent roaming = new Intent(UploadDownloadStatusActivity.this, RoamingActivity.class);
                roaming.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if ((pauseBitMask & 0x80) == 0) {
                    if((pauseBitMask & 0x800 )!= 0){
                        roaming.putExtra("CUSTOM_TITLE", getString(R.string.download_paused_title));
                        roaming.putExtra("CUSTOM_TEXT", getString(mDownloadDescriptionItemHolder.isRestoring() ? R.string.restore_connection_lost_paused : R.string.download_connection_lost_paused));
                    }
                }
                startActivityForResult(roaming, 49182);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultReceived is set for any request, but only an OK result with request code 49182
        // triggers a resume of the whole current pause mask, and only if the roaming button is
        // still visible.
        resultReceived = true;
        if (requestCode == 49182 && resultCode == RESULT_OK) {
            if (isCalledFromUpload()) {
                handleUploadRoaming(true);
            } else if (isCalledFromDownload()) {
                handleDownloadRoaming(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
        
	/** {@inheritDoc} */
	@Override
	public final QueryDto createQuery(String where) {
		return null;
	}
	
	@Override
    protected boolean isApplicationStateValidForActivity(ApplicationState appState) {
        // Every application state except CRASHED is accepted for this screen.
        if (appState != ApplicationState.CRASHED)
            return true;
        return false;
    }
}
