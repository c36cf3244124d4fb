/*
 * Fragment for the tools screen. Its main list opens a restore on the first entry and a transfer
 * mode selection on the second, and an optional advanced-settings list is handled by
 * ToolsFragment$1. onCreateView registers the fragment as restore listener on the shared
 * DownloadDescriptionItemHolder and onDestroyView clears it; in between, the restore start and
 * finish callbacks post ToolsFragment$4 and $3 through runOnUiThread to show or hide statusView.
 * onResume shows a progress dialog when NabUiUtils reports a login started from tools, and onPause
 * clears that flag and dismisses the dialog. Both main entries are refused while a restore or
 * download runs, and a warning screen opens instead.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.SimpleDb.Treasure;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder$OnRestoreChangeListener;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.widget.TransparentProgressDialog;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.p2p.activities.ModeSelectionActivity;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class ToolsFragment extends AbstractBaseFragment implements AdapterView.OnItemClickListener, Constants, DownloadDescriptionItemHolder$OnRestoreChangeListener {

    @Inject
    protected ApiConfigManager mApiConfigManager;

    @Inject
    ActivityLauncher mActivityLauncher;
    @Inject
    Analytics mClientAnalytics;
    @Inject
    NabUiUtils mNabUiUtils;
    /**
     * Read by onCreateView to decide on the advanced section; ToolsAdapter reads the separately
     * injected authenticationStorage field instead.
     */
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    protected DialogFactory mDialogFactory;
    @Inject
    WarningFactory mWarningFactory;
    @Inject
    AuthenticationStorage authenticationStorage;
    @Inject
    NabUtil mNabUtil;
    @Inject
    ToastFactory mToastFactory;
    @Inject
    DownloadQueue mDownloadQueue;
	@Inject
	UploadQueue mUploadQueue;
	@Inject
	PackageSignatureHelper mPackageSignatureHelper;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    DownloadDescriptionItemHolder mDownloadDescriptionItemHolder;

    private ViewGroup container;
    private ListView listView;
    TransparentProgressDialog progressDialog;
    /**
     * Package-visible so ToolsFragment$3 and $4 can toggle it from the UI thread.
     */
    TextView statusView;
    public String packageName;

    private Dialog loginDialog;
    /**
     * Captured in onResume and read again in onPause, so the dialog dismissed there is the one
     * that resume showed.
     */
    private Boolean vztLoginFromTools;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup retVal = null;

        // Without a parent container nothing is inflated, no restore listener is registered and
        // null is returned.
        if (container != null) {
            View container_tmp;

            packageName = getActivity().getPackageName();
            progressDialog = new TransparentProgressDialog(getActivity());
            // Registers this fragment for restore start and finish callbacks until onDestroyView
            // removes it.
            mDownloadDescriptionItemHolder.setRestoreChangeListener(this);
            container_tmp = inflater.inflate(R.layout.tools_fragment_00f7, null);
			this.container = (ViewGroup) container_tmp;
            listView = (ListView) container_tmp
                    .findViewById(R.id.tools_main_list);
            statusView = (TextView) container_tmp
                    .findViewById(R.id.tools_restore_status);
            // Mode 1 adapter sized by the main items array, whose positions 0 and 1 match the
            // cases in onItemClick.
            listView.setAdapter(new ToolsFragment$ToolsAdapter(this, 1, getResources().getStringArray(R.array.tools_main_items).length));
            listView.setOnItemClickListener(this);
            // the advanced settings section is only shown for accounts that are not of type 103 while authentication is off
            if (mApiConfigManager.isNabFeatureEnabled() && (getAccountType() != 103) && !mAuthenticationStorage.isAuthEnabled()) {
                 LinearLayout layout = (LinearLayout) container_tmp
                    .findViewById(R.id.tools_advanced_settings_title);
                layout.setVisibility(View.VISIBLE);
                ListView vztList = (ListView) container_tmp
                    .findViewById(R.id.tools_advanced_settings_list);
                // The adapter chooses its label array by the same check, so the count passed here
                // matches the array that getView reads.
                if (!mNabUtil.isAuthorizationTypeVZT()) {
                    vztList.setAdapter(new ToolsFragment$ToolsAdapter(this, 2, getResources().getStringArray(R.array.tools_advanced_items_alt).length));
                } else {
                    vztList.setAdapter(new ToolsFragment$ToolsAdapter(this, 2, getResources().getStringArray(R.array.tools_advanced_items).length));
                }
                // The advanced list gets its own click listener, while main-list clicks go to this
                // fragment's onItemClick.
                vztList.setOnItemClickListener(new ToolsFragment$1(this));
            }
            retVal = this.container;
        }
        return retVal;
    }

    /* package */final int getAccountType() {
        // Returns the alert level of the stored account properties, or -1 when no properties or no
        // alert are stored; ToolsFragment$1 compares it with 102 and onCreateView compares it with
        // 103.
        int result = -1;
        Context context = getActivity().getApplicationContext();
        // Reads the account_properties object from the document store on every call, and needs an
        // attached activity for the application context.
        AccountProperties mAccountProperties = Treasure.getDocumentStore(context, null).getObject(
                "account_properties", AccountProperties.class);
        if (mAccountProperties != null) {
            if (null != mAccountProperties.getAlert()) {
                result = mAccountProperties.getAlert().getAlertLevel();
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the status line again for a restore that is still running when the view comes
        // back; the finish callback hides it.
        if (mDownloadDescriptionItemHolder.isRestoring()) {
            statusView.setVisibility(View.VISIBLE);
        }
        // NabUiUtils reports whether a login was started from the tools screen; if so, a progress
        // dialog is shown.
        vztLoginFromTools = mNabUiUtils.isVztLoginFromTools();
        if (vztLoginFromTools) {
            loginDialog = mDialogFactory.createProgressDialog(getActivity(), true, null, null);
            loginDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vztLoginFromTools) {
            // Clearing the shared flag here means the progress dialog is shown on one resume only.
            mNabUiUtils.setVztLoginFromTools(false);
            loginDialog.dismiss();
        }
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions follow tools_main_items; any other position does nothing.
        switch (position) {
            case 0: {
                boolean shouldWarn = false;
                // The checks run in order and the first match picks the warning, so a running
                // restore is reported ahead of an active download.
                if (mDownloadDescriptionItemHolder.isRestoring()) {
                    shouldWarn = true;
                    showWarning("cant_restore_restore_in_progress");
                } else if (mDownloadQueue.isActive()) {
                    shouldWarn = true;
                    showWarning("cant_restore_download_in_progress");
                }
                if (!shouldWarn) {
                    Intent intentRestoreActivity = new Intent(getActivity(),
                            RestoreActivity.class);
					// The package signature from PackageSignatureHelper is passed to
					// RestoreActivity as the cert_bytes extra.
					intentRestoreActivity.putExtra("cert_bytes", mPackageSignatureHelper.getSignature());
                    startActivity(intentRestoreActivity);
                }
            }
            break;
            case 1: {
                boolean shouldWarn = false;
                if (mDownloadDescriptionItemHolder.isRestoring()) {
                    shouldWarn = true;
                    showWarning("cant_transfer_restore_in_progress");
                } else if (mDownloadQueue.isActive()) {
                    shouldWarn = true;
                    showWarning("cant_transfer_download_in_progress");
                } else if (mUploadQueue.shouldCheckNetworks() ||
						mSyncUtils.isBackupInProgress()) {
					shouldWarn = true;
					showWarning("cant_transfer_backup_in_progress");
				}
                if (!shouldWarn) {
                    startActivity(new Intent(getActivity(), ModeSelectionActivity.class));
                }
            }
            break;
        }
    }

	/**
	 * Opens the warning screen for the given reason key, or does nothing when the fragment is
	 * detached; CLEAR_TOP closes any activities above an existing instance, and NO_HISTORY keeps
	 * the screen off the back stack once the user leaves it.
	 */
	private void showWarning(final String reason){
		final Activity activity = getActivity();
		if (null != activity) {
			final Intent i = mWarningFactory.getWarningIntent((Context) activity, reason);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
			activity.startActivity(i);
		}
	}

    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down, so later restore callbacks no longer reach
        // this fragment.
        mDownloadDescriptionItemHolder.setRestoreChangeListener((DownloadDescriptionItemHolder$OnRestoreChangeListener) null);
        super.onDestroyView();
    }

    @Override
    public final void onRestoreFinished() {
        // The activity is checked here and again inside the runnable, covering a fragment that
        // detaches before or after the post.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new ToolsFragment$3(this));
        }
    }

    @Override
    public final void onRestoreStarted() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new ToolsFragment$4(this));
        }
    }
}
