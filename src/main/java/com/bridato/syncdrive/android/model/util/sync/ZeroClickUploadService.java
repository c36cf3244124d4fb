/*
 * Collects newly inserted local media reported by the LocalMediaScanner and, after a 5-second
 * quiet period, uploads it as one file action or falls back to a full backup. onListInserted and
 * onItemChanged add items to per-type lists under lock and re-post a single delayed runnable, so a
 * burst of events yields one attempt 5 s after the last one. The runnable checks instant-upload
 * settings, login, connectivity, the "is.wifi.on" setting and battery. It then keeps items whose
 * type is enabled and whose file still exists, and uploads them when the total is at most 50 MiB.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader.MediaType;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner.MediaModifiedState;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner.OnLocalMediaListener;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

public class ZeroClickUploadService extends InjectedService implements OnLocalMediaListener, FileActionListener {

	@Inject
	LocalMediaScanner mLocalMediaScanner;
	@Inject
	Log mLog;
	@Inject
	BatteryState mBatteryState;
	@Inject
	TelephonyState mTelephonyState;
	@Inject
	ConnectivityManager mConnectivityManager;
	@Inject
	ApiConfigManager mApiConfigManager;
	@Inject
	PreferenceManager mPreferenceManager;
	@Inject
	PreferencesEndPoint mPreferenceEndPoint;
	@Inject
	SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
	SyncUtils mSyncUtils;

	/**
	 * Recomputed by the upload runnable on each run.
	 */
	boolean wifiOn;
	boolean wifiConnected;
	boolean mobileConnected;
	/**
	 * Filled by the listener callbacks and emptied by the upload runnable.
	 */
	List<DescriptionItem> pictureItems = new ArrayList<DescriptionItem>();
	List<DescriptionItem> videoItems = new ArrayList<DescriptionItem>();
	List<DescriptionItem> audioItems = new ArrayList<DescriptionItem>();
	Object lock = new Object();

	/**
	 * Created lazily on the first event, bound to the looper of the thread delivering it, so the
	 * runnable runs on that thread.
	 */
	private Handler handler;

	/**
	 * 50 × 1024 × 1024 = 52,428,800 bytes.
	 */
	private static final long ZERO_CLICK_UPLOAD_MAX_ALLOWED_SIZE = 50L * 1024L * 1024L;

	/**
	 * 5000 ms debounce window between the last media event and the upload attempt.
	 */
	private static final long ZERO_CLICK_UPLOAD_DELAY_TIME = 1000L * 5L;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mLocalMediaScanner != null) {
			// Unregistering stops the scanner from calling back into a destroyed service.
			mLocalMediaScanner.removeOnLocalMediaListener(this);
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLog.d("ZeroClickUploadService", "onStartCommand.called");
		mLocalMediaScanner.addOnLocalMediaListener(this);
		return START_STICKY;
	}

	@Override
	public final void onCountsChanged(MediaType mediaType, int pendingCount, int totalCount) {
	}
	
	private boolean isRemindMeLater() {
		// Same window test as the sync task. Example: stamp saved 1 day ago, interval 2 days gives
		// 1 day below the limit, so events are dropped.
		final long pastTime = Math.abs(System.currentTimeMillis()
                - mPreferenceEndPoint.getLong("remind_me_later_time_stamp", 0L));

        if(pastTime < mApiConfigManager.getRemindMeLaterInterval()) {
            mLog.d("ZeroClickUploadService","still in silent mode for remind me later, do nothing, past day: %.2fdays",(double)pastTime / DateUtils.DAY_IN_MILLIS);
            return true;
        }

        return false;
	}

	private Runnable uploadRunnable = new Runnable() {

		private void clearLists() {
			pictureItems.clear();
			videoItems.clear();
			audioItems.clear();
		}
		@Override
		public void run() {
			// Video and music checks return false, so this gate depends only on the instant photo
			// setting.
			if(!isInstantPhotoUploadEnabled() &&
					!isInstantVideoUploadEnabled() &&
					!isInstantMusicUploadEnabled()) {
				clearLists();
				return;
			}
			mLog.d("ZeroClickUploadService", "run.called");
			// bool resource: NAB enabled
			if(getResources().getBoolean(R.bool.nab_enabled) && !mPreferenceManager.isNabAuthenticated()) {
				mLog.d("ZeroClickUploadService", "nab auth not finished yet, ignore");
				clearLists();
				return;
			}
			
			// Every early exit clears the lists, so rejected items are not retried by a later run.
			if(!mPreferenceManager.isUserLoggedIn()) {
				mLog.d("ZeroClickUploadService", "not login, ignore!");
				clearLists();
				return;
			}

			// This is the stored setting, not the radio state; it also picks the file action
			// below.
			wifiOn = mSyncConfigurationPrefHelper.isSettingEnabled("is.wifi.on");
			NetworkInfo[] info = mConnectivityManager.getAllNetworkInfo();
			boolean foundWifi = false;
			for (NetworkInfo networkInfo : info) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if (networkInfo.isConnected()) {
						foundWifi = true;
						break;
					}
				}
			}
			wifiConnected = foundWifi;
			// WiFi counts only when connected, while mobile counts when connected or merely
			// available. Example: WiFi off and mobile available but not connected gives
			// mobileConnected true.
			info = mConnectivityManager.getAllNetworkInfo();
			boolean foundMobile = false;
			for (NetworkInfo networkInfo : info) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					if (networkInfo.isConnected() || networkInfo.isAvailable()) {
						foundMobile = true;
						break;
					}
				}
			}
			mobileConnected = foundMobile;
			if (!wifiConnected && !mobileConnected) {
				mLog.e("ZeroClickUploadService", "Error! Can't make backup without WiFi or Mobile Network connected. Turn on WiFi or Mobile Network");
				clearLists();
				return;
			}
			// With the setting on but no WiFi connection, the direct upload is skipped and a
			// backup is started if none is running.
			if (wifiOn && !wifiConnected) {
				mLog.e("ZeroClickUploadService", "There is some connectivity, but it is not WiFi.");
                startBackupIfNotRunning();
				clearLists();
				return;
			}
			if (!mBatteryState.isBatteryOk()) {
				mLog.e("ZeroClickUploadService", "Error! Critical battery level");
				clearLists();
				return;
			}

			if(!wifiConnected) {
				mTelephonyState.isRoaming();
			}
			
			synchronized (lock) {
				List<DescriptionItem> itemsToUpload = new ArrayList<DescriptionItem>();
				if(pictureItems.size() > 0 || videoItems.size() > 0 || audioItems.size() > 0) {
					// Each list is copied only when its type's sync setting is enabled.
					if (mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync")) {
						itemsToUpload.addAll(pictureItems);
					}
					if (mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync")) {
						itemsToUpload.addAll(videoItems);
					}
					if (mSyncConfigurationPrefHelper.isSettingEnabled("music.sync")) {
						itemsToUpload.addAll(audioItems);
					}
					if(itemsToUpload.size() > 0) {
						long totalSize = 0;
						// Missing files are removed in place and i is stepped back so the element
						// shifted into slot i is not skipped. Example: [a, b missing, c] removes b
						// at i=1, i becomes 0, then 1 again, which now holds c.
						for (int i = 0; i < itemsToUpload.size(); i++) {
							DescriptionItem item = itemsToUpload.get(i);
							if(new File(item.getLocalFilePath()).exists()) {
								totalSize += item.getFileSize();
							} else {
								itemsToUpload.remove(i);
								i--;
								mLog.d("ZeroClickUploadService", "item: %s get deleted!", item.getLocalFilePath());
							}
						}
						// The limit is inclusive: exactly 52,428,800 bytes still uploads directly.
						boolean sizeAllowed = totalSize <= ZERO_CLICK_UPLOAD_MAX_ALLOWED_SIZE;
						if(!sizeAllowed) {
							mLog.d("ZeroClickUploadService", "exceeds max allowed zero click size, total: %d, allowed: %d", totalSize, ZERO_CLICK_UPLOAD_MAX_ALLOWED_SIZE);
						}
						if(sizeAllowed) {
							Bundle dataToPass = new Bundle();
							DescriptionContainer descriptionContainer = new DescriptionContainer<DescriptionItem>();
							descriptionContainer.setResultList(itemsToUpload);
							// Items are ordered ascending by size, smallest first.
							Collections.sort(itemsToUpload, new FileSizeComparator());
							mLog.d("ZeroClickUploadService", "itemsToUpload.size: %d", itemsToUpload.size());
							dataToPass.putSerializable("description_container", descriptionContainer);
							((SyncListener)getApplication()).getFileAction(wifiOn).execute(dataToPass, ZeroClickUploadService.this);
						} else {
							// Over the limit, the whole set is left to a full backup instead.
							startBackupIfNotRunning();
						}
					}
				}
				// Lists are cleared whether or not an upload ran, so the next run only sees newer
				// events.
				clearLists();
			}
		}
		
	};

    private void startBackupIfNotRunning() {
        mLog.d("ZeroClickUploadService", "startBackupIfNotRunning");
        if (!mSyncUtils.isBackupActive()) {
            mLog.d("ZeroClickUploadService", "startBackupIfNotRunning: Calling startBackup");
            // Called with a null context and flags 0.
            mSyncUtils.startBackup(null, 0);
        } else {
            mLog.d("ZeroClickUploadService", "startBackupIfNotRunning: Backup is already running");
        }
    }

	@Override
	public final void onItemChanged(MediaType mediaType, final DescriptionItem item, MediaModifiedState mediaModifiedState) {
		mLog.d("ZeroClickUploadService", "onItemChanged.called, mediaType: %s, mediaModifiedState : %s", mediaType, mediaModifiedState);
		// Only insertions are processed; updates and other states are ignored.
		if (mediaModifiedState != MediaModifiedState.MEDIA_INSERTED) {
			mLog.d("ZeroClickUploadService", "onItemChanged.called, not insert, ignore!");
			return;
		}
        if(isRemindMeLater()) {
            return;
        }
		
		if(item.isDeleted()) {
			mLog.d("ZeroClickUploadService", "delete operation, do nothing");
			return;
		}
		
		synchronized (lock) {
			// Video and audio branches do nothing, so single-item events queue only pictures, and
			// only with instant photo upload on; contains prevents queuing the same item twice.
			if(mediaType == MediaType.PICTURE && isInstantPhotoUploadEnabled()) {
				if(!pictureItems.contains(item)) {
					pictureItems.add(item);
				}
			} else if(mediaType == MediaType.VIDEO) {
			} else if(mediaType == MediaType.AUDIO) {
			}
		}
		
		if(handler == null) {
			handler = new Handler();
		}
		
		// Removing before posting restarts the 5 s timer. Example: events at 0 s and 3 s lead to
		// one run at 8 s.
		handler.removeCallbacks(uploadRunnable);
		handler.postDelayed(uploadRunnable, ZERO_CLICK_UPLOAD_DELAY_TIME);
	}
	
	@Override
	public final boolean onActionAccepted(FileAction action) {
		mLog.d("ZeroClickUploadService", "actionPerformed.called");
		// Both action results only log and return false.
		return false;
	}

	@Override
	public final boolean onActionRejected(FileAction action) {
		mLog.d("ZeroClickUploadService", "actionError.called");
		return false;
	}

	@Override
	public final void onListInserted(MediaType mediaType, List<DescriptionItem> items) {
		mLog.d("ZeroClickUploadService", "onListInserted.called");
        if(isRemindMeLater()) {
            return;
        }
		
		synchronized (lock) {
	        // Batch items are appended without a duplicate check, unlike onItemChanged.
	        if(mediaType == MediaType.PICTURE) {
                pictureItems.addAll(items);
            } else if(mediaType == MediaType.VIDEO) {
                videoItems.addAll(items);
            } else if(mediaType == MediaType.AUDIO) {
                audioItems.addAll(items);
            }
        }
        if(handler == null) {
            handler = new Handler();
        }

        handler.removeCallbacks(uploadRunnable);
        handler.postDelayed(uploadRunnable, ZERO_CLICK_UPLOAD_DELAY_TIME);
	}

	/**
	 * Null items count as size 0, and returning -1, 0 or 1 avoids squeezing a long difference into
	 * an int. Example: 10 MB vs 2 MB returns 1.
	 */
	private final class FileSizeComparator implements Comparator {

		@Override
		public final int compare(Object lhs, Object rhs) {
			DescriptionItem left = (DescriptionItem) lhs;
			DescriptionItem right = (DescriptionItem) rhs;
			long leftFileSize = left == null ? 0 : left.getFileSize();
			long rightFileSize = right == null ? 0 : right.getFileSize();
			
			return leftFileSize > rightFileSize ? 1 : (leftFileSize < rightFileSize ? -1 : 0);
		}
		
	}

	// Instant video upload is always off
	private boolean isInstantVideoUploadEnabled() {
		return false;
	}

	// Instant music upload is always off
	private boolean isInstantMusicUploadEnabled() {
		return false;
	}
	
	final boolean isInstantPhotoUploadEnabled() {
		// Read on every call, so a settings change applies to the next event or run.
		return mSyncConfigurationPrefHelper.isSettingEnabled("instant.photo.upload");
	}
}
