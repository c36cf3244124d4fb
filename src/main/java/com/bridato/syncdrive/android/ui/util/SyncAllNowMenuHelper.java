/*
 * Keeps a local syncInProgress flag that drives whether the "sync all now" or the "cancel all
 * sync" menu item is shown. The flag is set when a backup is started from the menu and cleared on
 * cancel. It is recomputed from three backup status preferences, where 1 means running, through
 * the preference listener or refreshSyncInProgress. Cancelling from an Activity first shows a
 * confirmation dialog whose button calls back into onClick; any other Context cancels at once.
 * registerPreferenceListener and unregisterPreferenceListener are meant to be paired.
 * setDialogCallback must be called before a NAB failure arrives.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import android.os.AsyncTask.Status;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import java.util.Map;

import javax.inject.Inject;

public class SyncAllNowMenuHelper implements DialogInterface.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, Constants, NabResultHandler {

	@Inject
	protected ApiConfigManager mApiConfigManager;
	/**
	 * Nothing here reassigns it, so cancelSync interrupts the backup task only while that task's
	 * status is RUNNING.
	 */
	private volatile Status lastSyncStatus = Status.RUNNING;
	private boolean syncInProgress;
	private final SyncState syncState;
	private final SyncUtils syncUtils;
	private final PreferencesEndPoint preferences;
	private OfflineModeManager offlineModeManager;
	private final DialogFactory dialogFactory;
	private ShowDialog dialogCallback;

	public final void setDialogCallback(ShowDialog dialogCallback) {
		this.dialogCallback = dialogCallback;
	}

	@Inject
	public SyncAllNowMenuHelper(SyncState syncState, SyncUtils syncUtils, PreferencesEndPoint preferences,
								OfflineModeManager offlineModeManager, DialogFactory factory) {
		super();
		this.syncState = syncState;
		this.syncUtils = syncUtils;
		this.preferences = preferences;
		this.offlineModeManager = offlineModeManager;
		this.dialogFactory = factory;
	}

	public final void registerPreferenceListener() {
		preferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	public final void unregisterPreferenceListener() {
		preferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public final void refreshSyncInProgress() {
		syncInProgress = isBackupInProgress();
	}

	public final void markSyncInProgress() {
		syncInProgress = true;
	}

	/**
	 * Returns true only for the two handled item ids. Starting a sync sets the flag first, so the
	 * next updateMenuItems already shows the cancel item.
	 */
	public final boolean onMenuItemSelected(Context context, MenuItem item) {
		boolean toRet = false;

		if (item.getItemId() == R.id.menu_sync_all_now) {
			syncInProgress = true;
			syncUtils.markBackupStopped();
			syncUtils.startBackup(context.getApplicationContext(), 1);
			toRet = true;
		} else if (item.getItemId() == R.id.menu_cancel_all_sync) {
			if (context instanceof Activity) {
				// The positive button is labelled with the cancel title and uses this as its
				// listener, so confirming calls onClick and then cancelSync. The negative button
				// has no listener.
				DialogDetails dialogDetails = new DialogDetails(
						(Activity) context,
						DialogDetails.MessageType.INFORMATION,
						context.getString(R.string.cancel_backup_title),
						context.getString(R.string.cancel_backup_message),
						context.getString(R.string.cancel_backup_title),
						this,
						context.getString(R.string.button_no),
						null);
				AlertDialog dialog = dialogFactory.createDialog(dialogDetails);
				dialog.setOwnerActivity((Activity) context);
				dialogFactory.showDialog((Activity) context, dialog);
			} else {
				cancelSync();
			}
			toRet = true;
		}

		return toRet;
	}

	/**
	 * The flag is cleared first. The task is cancelled with interruption only when it is running,
	 * and cancelBackup is called in every case.
	 */
	private void cancelSync() {
		syncInProgress = false;
		if (syncUtils.backupTask != null
				&& lastSyncStatus == syncUtils.backupTask.getStatus()) {
			syncUtils.backupTask.cancel(true);
		}
		syncUtils.cancelBackup();
	}

	/**
	 * The two base visibilities are exact complements. For example, if the flag is true but no
	 * preference equals 1 and syncState is inactive, "sync now" shows and "cancel" hides. In quiet
	 * offline mode, being offline can then hide both. The method always returns false.
	 */
	public final boolean updateMenuItems(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_sync_all_now);
		if (item != null) {
			item.setVisible(!syncInProgress || !isBackupInProgress());
		}
		item = menu.findItem(R.id.menu_cancel_all_sync);
		if (item != null) {
			item.setVisible(syncInProgress && isBackupInProgress());
		}

		if(offlineModeManager.isQuietOfflineMode()){
			boolean isOffline = offlineModeManager.isAppInOfflineMode();
			item = menu.findItem(R.id.menu_sync_all_now);
			if (item != null && item.isVisible()) {
				item.setVisible(!isOffline);
			}
			item = menu.findItem(R.id.menu_cancel_all_sync);
			if (item != null && item.isVisible()) {
				item.setVisible(!isOffline);
			}
		}

		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the three status keys trigger a recompute. Unlike isBackupInProgress, this path
		// ignores syncState.isActive().
		if ("backup_status".equals(key)
				|| "contacts_backup_status".equals(key)
				|| "mm_backup_status".equals(key)) {
			// a status value of 1 means the backup is running
			syncInProgress = sharedPreferences.getInt(
					"backup_status", 0) == 1
					|| sharedPreferences.getInt(
							"contacts_backup_status", 0) == 1
					|| sharedPreferences.getInt(
							"mm_backup_status", 0) == 1;
		}
	}

	/**
	 * True if any of the three status ints equals 1, or if syncState reports active. A missing key
	 * counts as 0.
	 */
	private boolean isBackupInProgress() {
		return preferences.getSharedPreferences().getInt(
				"backup_status", 0) == 1
				|| preferences.getSharedPreferences().getInt(
				"mm_backup_status", 0) == 1
				|| preferences.getSharedPreferences().getInt("contacts_backup_status", 0) == 1
				|| syncState.isActive();
	}

	@Override
	public void onNabCallSuccess(int requestId, Map<String, Object> resultMap) {
		// Nothing
	}

	/**
	 * dialogCallback is dereferenced without a check, so setDialogCallback must have been called.
	 * Progress is hidden for every failure, but the error is shown only for code 37.
	 */
	@Override
	public void onNabCallFail(NabException nabException) {
		dialogCallback.hideProgress();
		int resultCode = nabException.getErrorCode();
		if (resultCode == 37) {
			dialogCallback.showError();
		}
	}

	/**
	 * Every button wired to this listener cancels, whichever value it passes in which.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		cancelSync();
	}

	public interface ShowDialog {
		void hideProgress();

		void showError();
	}
}
