package com.bridato.syncdrive.android.ui.gui.activities;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import android.net.ConnectivityManager;
import java.util.List;
import android.text.TextUtils;
import android.support.v7.app.ActionBarActivity;
import android.content.pm.ResolveInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.CopyRightActionType;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

/**
 * Holds application-wide helpers for activities; as a singleton, the active and suppressed flags
 * are shared by every caller.
 */
@Singleton
public class BaseActivityUtils {
	
	private final Context context;
	private final Resources resources;
	private final Log log;
	private final Provider<WarningFactory> warningFactoryProvider;
	// Through Providers: the configuration, downloads and network state are only looked at when
	// a screen asks.
	private final Provider<ApiConfigManager> apiConfigManagerProvider;
	private final Provider<DownloadHelper> downloadHelperProvider;
	private final Provider<WifiStatusProvider> wifiStatusProvider;
	private boolean active;
	private boolean suppressed = false;

    private String lastItemName = null;
	
	/**
	 * The warning factory comes through a Provider, so a WarningFactory is only obtained when a
	 * warning is actually shown.
	 */
	@Inject
	public BaseActivityUtils(Context context, Resources resources, Log log, Provider<WarningFactory> warningFactoryProvider,
			Provider<ApiConfigManager> apiConfigManagerProvider, Provider<DownloadHelper> downloadHelperProvider,
			Provider<WifiStatusProvider> wifiStatusProvider){
		this.context = context;
		this.resources = resources;
		this.log = log;
		this.apiConfigManagerProvider = apiConfigManagerProvider;
		this.downloadHelperProvider = downloadHelperProvider;
		this.wifiStatusProvider = wifiStatusProvider;
		this.warningFactoryProvider = warningFactoryProvider;
	}
	
	public final void setSuppressed(boolean suppressed){
		this.suppressed = suppressed;
	}

    public final void resetItemName(String itemName) {
        lastItemName = null;
    }

	public final boolean getActive() {
		return active;
	}

	// Helpers

	public static  ViewParent findContentParent(final View view, int retId){
		ViewParent parent = view.getParent();
		while(parent!=null){
			if( parent instanceof ViewGroup){
				final ViewGroup cParent = (ViewGroup)parent;
				if( cParent.getId() == R.id.activity_content_container){
					return parent;
				}
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	
	/**
	 * The new params take width, height and margins from woLayout, and their class follows alayout
	 * so the parent layout accepts them; woLayout must not be null.
	 */
	public static ViewGroup.LayoutParams copyLayoutParams(ViewGroup.LayoutParams alayout,int gravity, ViewGroup.MarginLayoutParams woLayout ) {
        ViewGroup.LayoutParams nLayout = null;
		if(alayout!= null){

			// The Frame, Linear and Relative branches always centre the view.
			if( alayout instanceof FrameLayout.LayoutParams ){
				nLayout = new FrameLayout.LayoutParams( 
					woLayout.width , woLayout.height );
					((FrameLayout.LayoutParams)nLayout).gravity = Gravity.CENTER;
			}else if( alayout instanceof LinearLayout.LayoutParams ){
				nLayout = new LinearLayout.LayoutParams( 
					woLayout.width , woLayout.height );
					((LinearLayout.LayoutParams)nLayout).gravity = Gravity.CENTER;
			}else if( alayout instanceof RelativeLayout.LayoutParams ){
				nLayout = new RelativeLayout.LayoutParams(
						woLayout.width , woLayout.height  );
					((RelativeLayout.LayoutParams)nLayout).addRule(RelativeLayout.CENTER_IN_PARENT);
			}else{
				nLayout = new ViewGroup.LayoutParams(woLayout.width, woLayout.height);
			}

			// Only the margin-capable subclasses get woLayout's margins; the plain
			// ViewGroup.LayoutParams fallback has none.
			if( nLayout instanceof ViewGroup.MarginLayoutParams){
					((ViewGroup.MarginLayoutParams)nLayout)
						.setMargins(woLayout.leftMargin, woLayout.topMargin, 
									woLayout.rightMargin, woLayout.bottomMargin);
			}
		}else{
			nLayout = new ViewGroup.LayoutParams(woLayout.width , woLayout.height  );
		}
		return nLayout;
	}


	
	/**
	 * Builds params whose class matches alayout, with gravity applied where that class supports
	 * it; a null alayout gives plain params with no gravity.
	 */
	public static ViewGroup.LayoutParams createLayoutParams(ViewGroup.LayoutParams alayout,final int width, final int height, int gravity ) {
        ViewGroup.LayoutParams nLayout = null;
		if(alayout!= null){

			if( alayout instanceof FrameLayout.LayoutParams ){
				nLayout = new FrameLayout.LayoutParams( width, height );
				((FrameLayout.LayoutParams)nLayout).gravity = gravity;			
			}else if( alayout instanceof LinearLayout.LayoutParams ){
				nLayout = new LinearLayout.LayoutParams( width, height );
				((LinearLayout.LayoutParams)nLayout).gravity = gravity;			
			}else if( alayout instanceof RelativeLayout.LayoutParams ){
					nLayout = new RelativeLayout.LayoutParams(width,height);
				// RelativeLayout has no gravity field, so only the three centring gravities become
				// rules; any other value leaves the view without positioning rules.
				switch (gravity){
					case Gravity.CENTER:
					((RelativeLayout.LayoutParams)nLayout)
						.addRule(RelativeLayout.CENTER_IN_PARENT);
					break;
					case Gravity.CENTER_HORIZONTAL:
					((RelativeLayout.LayoutParams)nLayout)
						.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
					case Gravity.CENTER_VERTICAL:
					((RelativeLayout.LayoutParams)nLayout)
						.addRule(RelativeLayout.CENTER_VERTICAL);
					break;

				}
			}else{
				nLayout = new ViewGroup.LayoutParams(width, height);
			}
		}else{
			nLayout = new ViewGroup.LayoutParams(width, height);
		}
		return nLayout;
	}
	
	public final void startCopyRightActivity(Activity activity,final Constants.CopyRightActionType actionType) {
		activity.startActivity(createCopyRightIntent(actionType));
	}

	/**
	 * Only SEND and SHARE are supported; any other action type throws, so a new type needs its own
	 * HEAD string here first.
	 */
	public final Intent createCopyRightIntent(Constants.CopyRightActionType actionType) {
		Intent intent = null;
		Bundle bundle = new Bundle();
			// TITLE, HEAD and BODY carry string resource ids, not text, for WarningActivity to
			// resolve.
			bundle.putInt("TITLE",
					R.string.copyright_warning_dialog_title);
			switch (actionType) {
			case SEND:
				bundle.putInt("HEAD", R.string.copyright_warning_dialog_head_send);
				break;
			case SHARE:
				bundle.putInt("HEAD", R.string.copyright_warning_dialog_head_share);
				break;
			default:
				throw new RuntimeException("Shouldn't reach here! fileCopyRightDialog(), actionType: " + actionType.toString() );
			}
			bundle.putInt("BODY",
					R.string.copyright_warning_dialog_body);
			intent = new Intent(context, WarningActivity.class);
			intent.putExtras(bundle);
		return intent;
	}


	public final void startWarningActivity(Activity activity) {
		Bundle bundle = new Bundle();
		bundle.putInt("TITLE", R.string.virus_warning_title);
		bundle.putInt("BODY", R.string.virus_warning_body);
		Intent warningIntent = new Intent(context, WarningActivity.class);
		warningIntent.putExtras(bundle);
		activity.startActivity(warningIntent);
	}

    public final void showTranscodeMissingWarning(DescriptionItem item) {
        String ciComplete = item.getCiComplete();
        String errorCode;

        // Compares against "true", so a null or any other ciComplete is treated as still
        // processing.
        if (String.valueOf(true).equals(ciComplete)) {
            errorCode = "err_file_not_found_transcoded_failed";
        } else {
            errorCode = "err_file_not_found_transcoded_processing";
        }

        log.debug("gui.activities.BaseActivity",
                "Transcoded version is missing. ciComplete=%s, errorCode=%s", ciComplete,
                errorCode);

        Intent warningIntent = warningFactoryProvider.get().getWarningIntent(context.getApplicationContext(), errorCode);
        // NEW_TASK is required because the warning is started from the application context, not
        // from an activity.
        warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(warningIntent);
    }

    public final void showSongTooLargeWarning(DescriptionItem item) {
        // The file name is passed so the song-too-large message can name the item.
        Intent warningIntent = warningFactoryProvider.get().getSongTooLargeIntent(context.getApplicationContext(),
                "err_song_too_large", item.getFileName());
        warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(warningIntent);
    }

	public final boolean isLargeScreen() {
		return resources.getBoolean(R.bool.large_screen);
	}

    public final void setActive(boolean active) {
        this.active = active;
    }

    /** A search dialog the user opened from a list is showing. */
    private volatile boolean searchInProgress;

    public final void setSearchInProgress(boolean searchInProgress) {
        this.searchInProgress = searchInProgress;
    }

    public final boolean isSearchInProgress() {
        return searchInProgress;
    }

    /**
     * Whether a transfer status screen closes itself once the transfer is done: it does unless
     * closing was suppressed.
     */
    public final boolean shouldFinishActivity() {
        return !suppressed;
    }

    /**
     * Tells a screen of a change: 3, its list mechanism was attached, so its options menu (which
     * follows the list's state) is built again.
     */
    public final void sendMessage(Activity activity, int message) {
        if (message == 3) {
            invalidateOptionsMenu(activity);
        }
    }

    /** Rebuilds the activity's options menu (the support action bar's when it has one). */
    public final void invalidateOptionsMenu(Activity activity) {
        if (activity instanceof ActionBarActivity) {
            ((ActionBarActivity) activity).supportInvalidateOptionsMenu();
        } else if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * The settings action is replaced by the one the configuration names (string 2131297226)
     * when an activity of this app answers that action.
     */
    public final boolean isSettingsActionOverridden() {
        String action = context.getString(R.string.settings_override_action);
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 0);
        return handlers != null && !handlers.isEmpty();
    }

    /** A phone or a tablet build of the layouts. */
    public final boolean isTablet() {
        return resources.getBoolean(R.bool.is_tablet);
    }

    /** The tablet arrangement of the home screen. */
    public final boolean isTabletLayout() {
        return resources.getBoolean(R.bool.tablet_layout);
    }

    /**
     * Secondary screens (upgrade, quota) show as dialogs over the current screen on large screens.
     */
    public final boolean shouldUseDialogTheme() {
        return isLargeScreen();
    }

    /** The app runs in its restricted mode (fewer features, set by the configuration). */
    public final boolean isRestrictedMode() {
        return apiConfigManagerProvider.get().isRestricted();
    }

    /**
     * The sign-in does not compare the MDN of the settings with the device's: the configuration
     * takes the provisioned MDN instead.
     */
    public final boolean isMdnCheckDisabled() {
        return apiConfigManagerProvider.get().useProvisionedMdn();
    }

    /**
     * After a logout the Wi-Fi login opens instead of the network sign-in: when the configuration
     * allows it and the device is not on the mobile network, which the network sign-in needs.
     */
    public final boolean shouldLaunchWifiLogin() {
        return apiConfigManagerProvider.get().isWifiLoginEnabled()
                && wifiStatusProvider.get().getActiveNetworkType() != ConnectivityManager.TYPE_MOBILE;
    }

    /** Downloads the item to the device (a folder with its files), over any network. */
    public final void downloadItem(DescriptionItem item) {
        downloadHelperProvider.get().downloadItem(item, false, false);
    }

    /**
     * Downloads an item at or above the configuration's batch size: such files travel over Wi-Fi
     * only.
     */
    public final void downloadInBatches(DescriptionItem item) {
        downloadHelperProvider.get().downloadItem(item, false, true);
    }
}
