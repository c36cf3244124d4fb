/*
 * Shows two accounts side by side, each with an ID header, creation and last-access dates, storage
 * text and a usage bar, and lets the user pick one by tapping its panel before sending a link
 * request. onCreateView reads both AccountDetailObj values and the two IDs, fills the views, and
 * builds the NabCallback and its service handler. On tablets the merge button runs confirmMerge,
 * which maps selectedAccount to the request fields and opens showMergeDialog. Proceeding shows a
 * progress dialog and sends LINK_ACCOUNTS; the callback dismisses that dialog and then either
 * shows a follow-up dialog or opens MainMenuActivity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.AccountDetailObj;
import com.bridato.syncdrive.android.model.util.ByteUnit;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.UnitValuePair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Fragment implementation for the merge account detail screen.
 */
public class MergeAccountsDetailFragment extends AbstractBaseFragment implements View.OnClickListener
{
    /**
     * Read in onCreateView; its dvUsage and dvTotalSize must parse as longs and its date strings
     * must be accepted by formatDate, or view creation throws.
     */
    private AccountDetailObj firstAccountDetail;

    /**
     * Details for the second panel, with the same parsing requirements as firstAccountDetail.
     */
    private AccountDetailObj secondAccountDetail;

    /**
     * ID shown in the first panel header; confirmMerge makes it origVztUserId when panel 1 is
     * chosen and origLoginId when panel 2 is chosen.
     */
    private String mergeLoginAccId;

    /**
     * ID shown in the second panel header; confirmMerge swaps its role with mergeLoginAccId in the
     * same way.
     */
    private String provisionedAccId;

    /**
     * Assigned only on tablets; onConfigurationChanged reads it under the same isTablet check.
     */
    private LinearLayout buttonLayout;

    /**
     * Set only by the two panel click listeners; while it is 0, confirmMerge shows a toast instead
     * of a dialog.
     */
    int selectedAccount = 0; // 0: none selected, 1: first account, 2: second account
    
    @Inject
    protected ActivityLauncher mActivityLauncher;

    @Inject
    protected DialogFactory mDialogFactory;
    
    /**
     * Replaced on every failed call in onNabCallFail, then read by the Runnable posted to the UI
     * thread.
     */
    ErrorDisplayer errorDisplayer;

    @Inject
    ErrorDisplayFactory mErrorDisplayerFactory;
    
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    /**
     * Created at the end of onCreateView; the proceed action in showMergeDialog calls it, so a
     * merge can only be sent after the view has been built.
     */
    NabSyncServiceHandler syncServiceHandler;
    
    @Inject
    protected ToastFactory mToastFactory;
    
    /**
     * confirmMerge copies this from the unchosen account only when the chosen account's authType
     * is not CID; otherwise it stays at its previous value, initially null. The LINK_ACCOUNTS
     * success branch reads it to choose dialog action 3 for "business" and action 2 for anything
     * else, including null.
     */
    String lobIndicator;
    
    @Inject
    NabUiUtils mNabUiUtils;
    
    /**
     * Receives the results of makeServiceCall; on success only the LINK_ACCOUNTS request code is
     * handled, and every other code is ignored.
     */
    private NabCallback nabCallback;
    
    /**
     * Both callback methods dismiss this without a null check, so each request must be preceded by
     * showProgressDialog.
     */
    Dialog progressDialog;

    /**
     * When true, onStop sets mainMenuOnResume so that the next onResume opens MainMenuActivity.
     */
    private boolean redirectOnStop;
    
    /**
     * Once true, every onResume starts MainMenuActivity and finishes the host activity.
     */
    private boolean mainMenuOnResume;
    
    /**
     * Passed as both numeric arguments to setMergeAccountMessageInfo just before MainMenuActivity
     * is opened.
     */
    int mergeInfoCode = 102;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = null;
        // Without a container, null is returned, and no fields, listeners or callback are set up.
        if (container == null)
        {
            return rootView;
        }
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root view.
        rootView = inflater.inflate(R.layout.fragment_merge_details, null);
        
        // Tablets carry the data in fragment arguments and phones in the host activity's intent
        // extras; both sources must provide the same four keys.
        if(getResources().getBoolean(R.bool.isTablet))
        {
            firstAccountDetail = getArguments().getParcelable("firstAccountDetail");
            secondAccountDetail = getArguments().getParcelable("secondAccountDetail");
            mergeLoginAccId = getArguments().getString("merge_login_acc_id");
            provisionedAccId = getArguments().getString("provisioned_acc_id");
        }
        else
        {
            firstAccountDetail = getActivity().getIntent().getExtras().getParcelable("firstAccountDetail");
            secondAccountDetail = getActivity().getIntent().getExtras().getParcelable("secondAccountDetail");
            mergeLoginAccId = getActivity().getIntent().getExtras().getString("merge_login_acc_id");
            provisionedAccId = getActivity().getIntent().getExtras().getString("provisioned_acc_id");
        }

        TextView loginAccountId = (TextView)rootView.findViewById(R.id.account_id1);
        TextView loginAccountCreateDate = (TextView)rootView.findViewById(R.id.account_created_date1);
        TextView loginAccountLastModified = (TextView)rootView.findViewById(R.id.acc_last_modified1);
        TextView loginAccountStorage = (TextView)rootView.findViewById(R.id.account_storage1);
        // Default header; a CID account gets the labelled variant instead, and a null or
        // non-"business" lobIndicator gives the consumer label.
        String text= getString(R.string.create_account_vtx_header, mergeLoginAccId);
        if(firstAccountDetail.authType.equalsIgnoreCase("CID"))
        {
        	String lob=firstAccountDetail.lobIndicator;
        	if(lob!=null&&lob.equalsIgnoreCase("business"))
            {
        		String lobParam=getString( R.string.bz_business);
        		text=getString(R.string.create_account_vtx_header_with_lob,lobParam,mergeLoginAccId);
            }
            else
            {
            	String lobParam=getString( R.string.bz_consumer);
        	    text=getString(R.string.create_account_vtx_header_with_lob,lobParam,mergeLoginAccId);
            }
        }
        loginAccountId.setText(text);
        // The dv*Time strings go through formatDate, so they must be text that Date.parse accepts.
        loginAccountCreateDate.setText(getString(R.string.acc_creation_date) + formatDate(firstAccountDetail.dvCreationTime));
        loginAccountLastModified.setText(getString(R.string.acc_last_modified_date) + formatDate(firstAccountDetail.dvLastAccessedTime));

        // Usage and total size arrive as strings; Long.parseLong throws NumberFormatException if
        // either is null or not numeric.
        loginAccountStorage.setText(formatUsage(Long.parseLong(firstAccountDetail.dvUsage), Long.parseLong(firstAccountDetail.dvTotalSize)));
        ProgressBar firstProgressBar = (ProgressBar)rootView.findViewById(R.id.progress1);
        // setUsageProgress takes quota before usage, which is the reverse of the argument order in
        // formatUsage.
        setUsageProgress(Long.parseLong(firstAccountDetail.dvTotalSize), Long.parseLong(firstAccountDetail.dvUsage), firstProgressBar);
        
        TextView purchaseAccountId = (TextView)rootView.findViewById(R.id.account_id2);
        TextView purcaseAccountCreateDate = (TextView)rootView.findViewById(R.id.account_created_date2);
        TextView purcaseAccountLastModified = (TextView)rootView.findViewById(R.id.acc_last_modified2);
        TextView purcaseAccountStorage = (TextView)rootView.findViewById(R.id.account_storage2);
        // The second panel repeats the first panel's header logic, using provisionedAccId and
        // secondAccountDetail.
        String text1= getString(R.string.create_account_vtx_header, provisionedAccId);
        if(secondAccountDetail.authType.equalsIgnoreCase("CID"))
        {
        	String lob=secondAccountDetail.lobIndicator;
        	if(lob!=null&&lob.equalsIgnoreCase("business"))
            {
        		String lobParam=getString( R.string.bz_business);
        		text1=getString(R.string.create_account_vtx_header_with_lob,lobParam,provisionedAccId);
            }
            else
            {
            	String lobParam=getString( R.string.bz_consumer);
            	text1=getString(R.string.create_account_vtx_header_with_lob,lobParam,provisionedAccId);
            }
        }
        purchaseAccountId.setText(text1);
        purcaseAccountCreateDate.setText(getString(R.string.acc_creation_date) + formatDate(secondAccountDetail.dvCreationTime));
        purcaseAccountLastModified.setText(getString(R.string.acc_last_modified_date) + formatDate(secondAccountDetail.dvLastAccessedTime));

        purcaseAccountStorage.setText(formatUsage(Long.parseLong(secondAccountDetail.dvUsage), Long.parseLong(secondAccountDetail.dvTotalSize)));
        ProgressBar secondProgressBar = (ProgressBar)rootView.findViewById(R.id.progress2);
        setUsageProgress(Long.parseLong(secondAccountDetail.dvTotalSize), Long.parseLong(secondAccountDetail.dvUsage), secondProgressBar);

        RelativeLayout loginDetails = (RelativeLayout)rootView.findViewById(R.id.layoutAccount1);
        RelativeLayout purchaseDetails = (RelativeLayout)rootView.findViewById(R.id.layoutAccount2);
        
        // Both panels start in the highlight color; a tap turns the tapped panel gray and resets
        // the other, so after any tap exactly one panel is marked.
        loginDetails.setBackgroundColor(getResources().getColor(R.color.ui_high_light_color));
        
        loginDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loginDetails.setBackgroundColor(Color.GRAY);
                purchaseDetails.setBackgroundColor(getResources().getColor(R.color.ui_high_light_color));
                selectedAccount = 1;
            }
        });
        
        purchaseDetails.setBackgroundColor(getResources().getColor(R.color.ui_high_light_color));
        purchaseDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                purchaseDetails.setBackgroundColor(Color.GRAY);
                loginDetails.setBackgroundColor(getResources().getColor(R.color.ui_high_light_color));
                selectedAccount = 2;
            }
        });

        // Only tablets wire the merge button and keep buttonLayout; portrait stacks the buttons
        // vertically, and otherwise the layout's own orientation stays.
        if (getResources().getBoolean(R.bool.isTablet))
        {
            buttonLayout = (LinearLayout)rootView.findViewById(R.id.merge_details_byn);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                buttonLayout.setOrientation(LinearLayout.VERTICAL);//portrait
            }
            Button mergeButton = (Button)rootView.findViewById(R.id.merge_details_btn);
            mergeButton.setOnClickListener(this);
        }
        
        nabCallback = new NabCallback() {
            
            @Override
            public void onNabCallSuccess(int requestCode, Map<String,Object> responseData) {
                switch(requestCode)
                {
                    case NabActions.LINK_ACCOUNTS: // merge account request
                        progressDialog.dismiss();
                        // A null or empty response map ends the flow with only the progress dialog
                        // dismissed.
                        if(responseData != null && responseData.size() > 0) {
                            // The first entry of the link_account_info SparseArray decides the
                            // next step: "VZT", compared case-insensitively, shows a deactivation
                            // dialog, and any other value records the merge info and opens
                            // MainMenuActivity.
                            SparseArray<String> responseBody= (SparseArray<String>) responseData.get("link_account_info");
                            String accountLink = responseBody.get(0);
                            if (accountLink.equalsIgnoreCase("VZT")) {
                                // The constant is compared first, so a null lobIndicator safely
                                // gives action 2; for example, "Business" gives action 3 with
                                // deactivetion_error_msg and "consumer" gives action 2 with
                                // deactivetion_msg.
                                if( "business".equalsIgnoreCase(lobIndicator)) {
                                    showMergeDialog(null,null,null,null,accountLink,3); 
                                }
                                else {
                                    showMergeDialog(null,null,null,null,accountLink,2);
                                }
                            }else
                            {
                                mNabUiUtils.setMergeAccountMessageInfo(getActivity(),mergeInfoCode,mergeInfoCode);
                                startActivity(new Intent(getActivity(), MainMenuActivity.class));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onNabCallFail(final NabException exception) {
                // The error dialog is posted through runOnUiThread so it is shown on the UI thread
                // whichever thread delivers the callback.
                progressDialog.dismiss();
                errorDisplayer = mErrorDisplayerFactory.newErrorDisplayer(getActivity());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         errorDisplayer.showErrorDialog(exception);
                    }
                });
            }
        };
        // Binds the handler to this callback so that LINK_ACCOUNTS results come back to
        // nabCallback.
        syncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(nabCallback);
       
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Like the check in onCreateView, but landscape also resets the buttons to horizontal;
        // this depends on onCreateView having assigned buttonLayout.
        if (getResources().getBoolean(R.bool.isTablet))
        {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                buttonLayout.setOrientation(LinearLayout.VERTICAL);//portrait
            }
            else
            {
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);// landscape
            }
        }
        super.onConfigurationChanged(newConfig);

    }
    /**
     * Builds the link request from the chosen panel and opens the action 1 confirmation dialog, or
     * shows a toast if no panel is chosen.
     */
    public final void confirmMerge()
    {
        String origLoginId = null;
        String origVztUserId = null;
        String destLoginId = null;
        String destVztUserId = null;
        String deleteAccountType = null;
        // For a selection of 1 or 2 this ends as the unchosen account's authType: panel 2 keeps
        // the first account's type, and panel 1 replaces it with the second's.
        String accountType = firstAccountDetail.authType;

        if (selectedAccount == 1)
        {
            // If the chosen account's authType is CID, its userId becomes destVztUserId and the
            // other account's becomes destLoginId. Otherwise the roles swap and lobIndicator is
            // taken from the other account. For example, choosing a CID first panel gives
            // destVztUserId = first.userId and destLoginId = second.userId.
            if (firstAccountDetail.authType.equalsIgnoreCase("CID"))
            {
                destLoginId = secondAccountDetail.userId;
                destVztUserId = firstAccountDetail.userId;
            }
            else
            {
                destLoginId = firstAccountDetail.userId;
                destVztUserId = secondAccountDetail.userId;
                lobIndicator = secondAccountDetail.lobIndicator;
            }

            accountType = secondAccountDetail.authType;
            // The original IDs come from the panel headers: panel 1 gives origLoginId =
            // provisionedAccId and origVztUserId = mergeLoginAccId, and panel 2 reverses them.
            origLoginId = provisionedAccId;
            origVztUserId = mergeLoginAccId;

        }
        else if (selectedAccount == 2)
        {
            if (secondAccountDetail.authType.equalsIgnoreCase("CID"))
            {
                destLoginId = firstAccountDetail.userId;
                destVztUserId = secondAccountDetail.userId;

            }
            else
            {
                destLoginId = secondAccountDetail.userId;
                destVztUserId = firstAccountDetail.userId;
                lobIndicator = firstAccountDetail.lobIndicator;
            }

            origLoginId = mergeLoginAccId;
            origVztUserId = provisionedAccId;
        }
        
        // Delete account type
        if (accountType.equalsIgnoreCase("CID"))
        {
            // For example, choosing panel 1 when the second account's authType is "cid" gives
            // "VZT"; any non-CID type gives "VZW".
            deleteAccountType = "VZT";
        }
        else
        {
            deleteAccountType = "VZW";
        }
        // With nothing selected, the values computed above are discarded and only the selectone
        // toast appears.
        if (selectedAccount !=0) {
            showMergeDialog(destLoginId,destVztUserId,origLoginId,origVztUserId,deleteAccountType,1);
        }
        else
        {
            mToastFactory.makeToastFromText(getString(R.string.selectone), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * show merge dialog.
     */
    final void showMergeDialog(final String destLoginId,final String destVztUserId,final String origLoginId,final String origVztUserId,final String deleteAccountType,final int buttonAction )
    {
    	
    	// buttonAction chooses the content. Action 1 is the post-merge confirmation with Proceed
    	// and Cancel, and Proceed sends LINK_ACCOUNTS. Actions 2 and 3 are one-button deactivation
    	// notices, 3 with the error text, whose OK records merge info and opens MainMenuActivity.
    	String title= getString(R.string.post_merge);
    	
    	// The message is built before the action check; callers of actions 2 and 3 pass null IDs,
    	// and this text is then replaced.
    	String msg= getString(R.string.post_merge_message,origLoginId,origVztUserId,origLoginId);
    	if(buttonAction==2)
    	{
    		title=getString(R.string.deactivetion);
    	    msg=getString(R.string.deactivetion_msg);
    	}else if (buttonAction==3)
    	{
    		title=getString(R.string.deactivetion);
    	    msg=getString(R.string.deactivetion_error_msg);
    	}

        // Default single-OK dialog; action 1 replaces it with a two-button version whose second
        // button only dismisses.
        DialogDetails alertDetails = new DialogDetails(getActivity(), DialogDetails.MessageType.INFORMATION, title, msg,
                getString(R.string.ok),null);
        if(buttonAction==1){
            alertDetails = new DialogDetails(getActivity(), DialogDetails.MessageType.INFORMATION,
                    title, msg,
                    getString(R.string.proceed),null,
                    getString(R.string.cancel),null
                    );

            alertDetails.setSecondButtonListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    dialog.dismiss();
                }
            });
        }
        alertDetails.setFirstButtonListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (buttonAction == 1)
                {
                    // The progress dialog is shown before the call so the callback has a dialog to
                    // dismiss; the app ID comes from mApiConfigManager, which is not declared in
                    // this class.
                    showProgressDialog(); 

                    HashMap<String, Object> requestData = new HashMap<String, Object>();
                    requestData.put("mdn", destLoginId);
                    requestData.put("vztUserId", destVztUserId);
                    requestData.put("deactivateacctype", deleteAccountType);
                    requestData.put("X-SNCR-APP-ID", mApiConfigManager.getAppId());
                    syncServiceHandler.makeServiceCall(NabActions.LINK_ACCOUNTS,requestData);
                } else
                {
                    mNabUiUtils.setMergeAccountMessageInfo(getActivity(),mergeInfoCode,mergeInfoCode);                        
                    startActivity(new Intent(getActivity(), MainMenuActivity.class));
                }
            }
        });

        final CustomAlertDialog dialog = mDialogFactory.createCustomAlertDialog(alertDetails);
        // Not cancelable, so the dialog closes only through its buttons.
        dialog.setCancelable(false);
        dialog.setOwnerActivity(getActivity());
        dialog.show();
    }

    @Override
    public void onClick(View v)
    {
        // Only merge_details_btn is handled; other clicks do nothing.
        switch (v.getId())
        {
            case R.id.merge_details_btn:
                confirmMerge();
                break;
        }
    }
    
    /**
     * Open the {@link ToolsActivity}.
     */
    public final void openToolsActivity() {
        Intent intent = new Intent(getActivity(), ToolsActivity.class);
        // CLEAR_TOP brings an existing ToolsActivity instance forward by closing the activities
        // above it; the host activity is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }
    
    @Override
    public void onResume() {
        // The redirect runs before super.onResume and depends on onStop having set the flag
        // earlier.
        if( mainMenuOnResume){
            Intent launchIntent = new Intent(getActivity(), MainMenuActivity.class) ;
            startActivity(launchIntent);
            getActivity().finish();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Defers the MainMenuActivity launch to the next onResume rather than starting it while
        // stopped.
        if (redirectOnStop) {
            mainMenuOnResume = true;
        }
        super.onStop();
    }

    /**
     * Render a date string as MM/dd/yyyy.
     * 
     * @param date the date string to parse
     * 
     * @return Date in human readable form
     */
    private static String formatDate(String date)
    {
        // A new formatter is made on each call, using the default locale and time zone. Date.parse
        // returns epoch milliseconds, which format accepts as a Number, and it throws
        // IllegalArgumentException for text it cannot parse.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        return format.format(Date.parse(date));
    }

    /**
     * Format usage and quota.
     * 
     * @param usage usage in bytes
     * @param quota quota in bytes
     * 
     * @return Usage and quota as a pretty string
     */
    private String formatUsage(long usage, long quota)
    {
        UnitValuePair usageUnitValuePair = UnitValuePair.truncateSize(Math.round((double) usage));
        UnitValuePair quotaUnitValuePair = UnitValuePair.truncateSize(Math.round((double) quota));

        // Usage above quota is clamped to quota for both the label and the percentage, so the
        // displayed usage never exceeds the displayed quota.
        if (Math.round((double) usage) > Math.round((double) quota))
        {
            usageUnitValuePair = UnitValuePair.truncateSize(Math.round((double) quota));
            usage = quota;
        }

        // Decimals are always suppressed on quota, and on usage unless its unit is GIGA_BYTES.
        quotaUnitValuePair.setForceNoDecimals(true);
        if (!usageUnitValuePair.getUnit().equals(ByteUnit.GIGA_BYTES))
        {
            usageUnitValuePair.setForceNoDecimals(true);
        }

        usageUnitValuePair.setForceNoBytesOrKBytes(true);

        long percentUse = 0;
        // The percentage is only computed when both truncated values are positive, so a zero quota
        // leaves 0 rather than dividing by zero. For example, usage 2,500,000,000 and quota
        // 5,000,000,000 give round(50.0) = 50.
        if (usageUnitValuePair.getValue() > 0 && quotaUnitValuePair.getValue() > 0)
        {
            percentUse = Math.round(100.00 * usage / quota);
            if (percentUse > 100)
            {
                percentUse = 100;
            }
        }

        return getString(R.string.storage_pretty, usageUnitValuePair.toString(), quotaUnitValuePair.toString(), String.valueOf(percentUse) + "%");
    }

    /**
     * Set the percent used on the progress
     * 
     * @param quota the account quota in bytes
     * @param usage the account usage in bytes
     * @param progressBar the progress bar to set percent on
     */
    private static void setUsageProgress(long quota, long usage, ProgressBar progressBar)
    {
        // Both values are divided by 1024 before the int cast. For example, quota 5,368,709,120
        // gives max 5,242,880, and usage 1,073,741,824 gives progress 1,048,576.
        progressBar.setMax((int)(quota / 1024));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        { 
            progressBar.setProgress(0);
        }
        progressBar.setProgress((int)(usage / 1024));
    }

    public final void showProgressDialog() {
        // Each call replaces the stored reference, and the NabCallback dismisses whichever dialog
        // was stored last, on both success and failure.
        progressDialog = mDialogFactory.createProgressDialog(getActivity(), true, null, null);
        progressDialog.show();
    }
}
