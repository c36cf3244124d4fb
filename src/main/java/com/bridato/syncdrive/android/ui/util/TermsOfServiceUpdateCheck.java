/*
 * Checks whether the server still holds the user's terms-of-service acceptance and, when it does
 * not, takes the user back through acceptance. startUpdateCheck stores the collaborators and asks
 * the sync handler for the terms user event; the reply comes in through handleNabCallSuccess or
 * handleNabException. A stale local acceptance opens the TermsOfService screen, and its result
 * comes back through handleActivityResult. Acceptance there, or a user with no local acceptance,
 * leads to downloadTermsUrl, which reads version and date from the terms page and reports them
 * with USER_EVENT_TOS_UPDATE. startUpdateCheck must run first, because the other methods use the
 * log, activity and handler it stores.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.torsavio.android.wsgModel.WSGUserEvent;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.URLDownloaderTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.URLDownloaderTask$OnDownloadCompleteListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.TermsOfService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

@Singleton
public class TermsOfServiceUpdateCheck
{
    static final String logTag = TermsOfServiceUpdateCheck.class.getSimpleName();
    NabSyncServiceHandler nabSyncServiceHandler;
    Log log;
    /**
     * Parameters of the last acceptance event sent. They are read when that event succeeds, so the
     * saved version and date match what was reported, and dismissSplashDialog clears them.
     */
    HashMap<String, Object> updateParams = null;
    private Activity activity;
    private PreferenceManager preferenceManager;
    private DialogFactory dialogFactory;
    private Dialog dialog;
    /**
     * Set by showSplashDialog and cleared by dismissSplashDialog whether or not a dialog is
     * actually shown. Exposed through isUpdateInProgress.
     */
    private boolean updateInProgress = false;
    private boolean showSplash = false;
    /**
     * When true, showSplashDialog uses the factory progress dialog instead of the full-screen
     * splash layout.
     */
    private boolean useFactoryDialog = false;
    private URLDownloaderTask downloaderTask;
    private ApiConfigManager apiConfigManager;

    @Inject
    public TermsOfServiceUpdateCheck()
    {
    }

    /**
     * Every stored collaborator is replaced on each call, so later callbacks act on the newest
     * activity, handler and dialog factory.
     */
    public final void startUpdateCheck(Activity act, NabSyncServiceHandler nabSvcHandler, PreferenceManager prefMgr, Log aLog, final DialogFactory dialogFactory, ApiConfigManager aApiConfigManager,
        final boolean splashVisible)
    {
        if(updateInProgress)
        {
            aLog.debug(logTag, "Update check in progress");
        }

        this.activity = act;
        this.preferenceManager = prefMgr;
        this.nabSyncServiceHandler = nabSvcHandler;
        this.log = aLog;
        this.dialogFactory = dialogFactory;
        this.apiConfigManager = aApiConfigManager;
        this.showSplash = splashVisible;
        // Marks the check as running, and shows the splash when splashVisible, before the request
        // is sent.
        showSplashDialog();
        Map<String, Object> values = new HashMap<String, Object>(1);
        // The type filter asks only for the terms-and-conditions event, the same type that
        // handleNabCallSuccess searches for.
        values.put("type", "termsandconditions");
        log.verbose(logTag, "makeServiceCall GET_USER_EVENTS");
        nabSyncServiceHandler.makeServiceCall(NabActions.GET_USER_EVENTS, values);
    }

    public final void handleNabCallSuccess(final int nabAction, final Map<String, Object> values)
    {
        // A null result ends the check: the splash is dismissed and nothing is saved.
        if(values == null)
        {
            dismissSplashDialog();
            return;
        }
        log.verbose(logTag, "nabAction %d onNabCallSuccess -- values : %s", nabAction, values.toString());
        switch(nabAction)
        {
            case NabActions.GET_USER_EVENTS:
                // The result list is cast unchecked. Only the first event whose type is
                // termsandconditions is used; a missing list or a missing event leaves wts null.
                final List<WSGUserEvent> userEvents = (ArrayList<WSGUserEvent>) values.get("user_events");
                WSGUserEvent wts = null;
                if(userEvents != null)
                {
                    for(WSGUserEvent user : userEvents)
                    {
                        if(user.getType().equals("termsandconditions"))
                        {
                            wts = user;
                            break;
                        }
                    }
                }

                // Only a server event saying the terms are not accepted continues the flow. With
                // no such event, or with terms already accepted, the splash is dismissed and the
                // check ends.
                if(wts != null && !wts.isTosAccepted())
                {
                    // The device records acceptance but the server does not. The local record is
                    // overwritten with null version and date and not-accepted, then the terms
                    // screen opens with request code 38, which handleActivityResult matches.
                    if(preferenceManager.isTermsOfServiceAccepted())
                    {
                        String dumpTOSAcceptanceToPref = null;
                        preferenceManager.saveTermsOfService(dumpTOSAcceptanceToPref, dumpTOSAcceptanceToPref, wts.isTosAccepted());
                        Intent i = new Intent(activity, TermsOfService.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("terms_of_service_update", true);
                        activity.startActivityForResult(i, 38);
                    }
                    else
                    {
                        /*
                         * New user, restore flow or MDN change
                         */
                        log.verbose(logTag, "send TOS acceptance event for NEW USER or RESTORE FLOW or MDN change");
                        downloadTermsUrl();
                    }

                    // Returns without dismissing, so the splash stays up while the terms screen or
                    // the download runs.
                    return;
                }

                dismissSplashDialog();
                break;
            case NabActions.USER_EVENT_TOS_UPDATE:
                log.verbose(logTag, "USER_EVENT_TOS_UPDATE onNabCallSuccess -- values : " + updateParams);
                if(updateParams != null)
                {
                    // Saves the version, date and accepted flag sent in the event. If the page
                    // lacked a version or date, those entries are absent from the map and are
                    // saved as null.
                    preferenceManager.saveTermsOfService((String) updateParams.get("termsandconditionsversion"),
                        (String) updateParams.get("termsandconditionsdate"), (Boolean) updateParams.get("termsandconditionsaccepted"));
                }
                dismissSplashDialog();
                break;
            default:
                /* Ignore all other events. */
                break;
        }

    }

    /**
     * Downloads the terms page from the configured URL and turns it into an acceptance event; a
     * null page or a failed download dismisses the splash instead.
     */
    private void downloadTermsUrl()
    {
        showSplashDialog();
        downloaderTask = new URLDownloaderTask(log, activity, null, new URLDownloaderTask$OnDownloadCompleteListener()
        {
            @Override
            public final void onDownloadComplete(final String content)
            {
                HashMap<String, Object> parms = null;
                if(content != null)
                {
                    // Accepted is set to true for every downloaded page; version and date are
                    // added only when both labels are found.
                    parms = new HashMap<String, Object>(4);
                    parms.put("type", "termsandconditions");
                    parms.put("termsandconditionsaccepted", true);

                    int tosVerIdx = content.indexOf("Version");
                    int tosDateIdx = content.indexOf("Updated");

                    // Each value runs from its label to the next '<', so the label itself is kept.
                    // For "<b>Version 2</b>" the label starts at 3 and the next '<' is at 12,
                    // giving "Version 2". A label that is missing or at index 0 skips both values.
                    if(tosVerIdx > 0 && tosDateIdx > 0)
                    {
                        int tosVerSObIdx = content.indexOf("<", tosVerIdx);
                        int tosDateEnIdx = content.indexOf("<", tosDateIdx);
                        String tosVer = content.substring(tosVerIdx, tosVerSObIdx);
                        String tosDate = content.substring(tosDateIdx, tosDateEnIdx);
                        parms.put("termsandconditionsversion", tosVer);
                        parms.put("termsandconditionsdate", tosDate);
                    }
                    log.debug(logTag, "Terms of service update params: %s", parms);
                }

                // With null content no event is sent and the splash is dismissed.
                if(parms != null)
                {
                    // Stored before the call so that the USER_EVENT_TOS_UPDATE success branch can
                    // save exactly these values.
                    updateParams = parms;
                    log.debug(logTag, "send Event NabActions.USER_EVENT_TOS_UPDATE %s", parms);
                    nabSyncServiceHandler.makeServiceCall(NabActions.USER_EVENT_TOS_UPDATE, parms);
                }
                else
                {
                    dismissSplashDialog();
                }
            }
            @Override
            public final void onDownloadFailed(final String url, final Exception exception)
            {
                dismissSplashDialog();
                log.verbose(logTag, "URLDownloaderTask.onFailure: failed to download URL (%s) -- %s", url, exception.getMessage());
            }
        });
        downloaderTask.execute(this.apiConfigManager.getTermsOfServiceUrl());
    }

    /**
     * Any failed service call ends the check after logging its error code and the
     * terms_of_service_update extra of the operation result.
     */
    public final void handleNabException(NabException exception)
    {
        log.debug(logTag, "Nab Exception Code %d  Nab Call %s", exception.getErrorCode(),
            exception.getOperationResult().getExtras().get("terms_of_service_update"));
        dismissSplashDialog();
    }

    /**
     * Handles only request code 38 from the terms screen and returns true only when the user
     * accepted. The splash is dismissed first in every case; on acceptance the download shows it
     * again.
     */
    public final boolean handleActivityResult(Activity act, int requestCode, int resultCode, Intent data)
    {
        log.debug(logTag, "requestCode: %d resultCode: %d", requestCode, resultCode);
        dismissSplashDialog();
        boolean handled = false;
        switch (requestCode)
        {
            case 38:
                if(resultCode == Activity.RESULT_OK)
                {
                    downloadTermsUrl();
                    handled = true;
                }
                else if(resultCode == Activity.RESULT_CANCELED)
                {
                    // A cancel flagged activity_force_closed restarts the calling activity with
                    // its own intent; any other cancel just finishes it.
                    if(data != null && data.getBooleanExtra("activity_force_closed", false))
                    {
                        log.debug(logTag, "restartActivity");
                        Intent intent = act.getIntent();
                        act.finish();
                        act.startActivity(intent);
                    }
                    else
                    {
                        act.finish();
                    }
                }
            default: break;
        }

        return handled;
    }

    public final void enableFactoryDialog(final boolean status)
    {
        this.useFactoryDialog = true;
    }

    /**
     * Shows a dialog only when an activity is stored and the caller asked for the splash. Any
     * existing dialog is dismissed first, so only one dialog is tracked.
     */
    private void showSplashDialog()
    {
        updateInProgress = true;
        if(activity != null && showSplash)
        {
            if(dialog != null)
            {
                dialogFactory.dismissDialog(activity, dialog);
                dialog = null;
            }

            if(useFactoryDialog)
            {
                dialog = DialogFactory.createProgressDialog(activity, (DialogInterface.OnCancelListener) null);
            }
            else
            {
                dialog = new Dialog(activity, R.style.splash_dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.splash_screen_progressbar);
                // Full-screen splash layout, with its progress container made visible.
                dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                dialog.findViewById(R.id.splash_progress_bar_container).setVisibility(View.VISIBLE);
            }
            // Touches outside the dialog do not close it, and the owner activity is set before
            // showing.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOwnerActivity(activity);
            log.debug(logTag, "Show Splash Dialog");
            dialogFactory.showDialog(activity, dialog);
        }
    }

    public final boolean isUpdateInProgress()
    {
        return updateInProgress;
    }

    /**
     * Clears the in-progress flag, dismisses the dialog if it is showing and forgets pending
     * update parameters. With no activity stored, only the flag is reset.
     */
    final void dismissSplashDialog()
    {
        updateInProgress = false;
        if(activity != null)
        {
            if(null != dialog && dialog.isShowing())
            {
                dialogFactory.dismissDialog(activity, dialog);
                log.debug(logTag, "Dismiss Splash Dialog");
            }
            updateParams = null;
        }
    }
}
