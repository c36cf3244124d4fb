/*
 * Shows online storage usage as a progress bar and a text line, and decides whether the meter
 * appears as a dismissable alert, a non-dismissable alert, a permanent meter or not at all. The
 * figures come from the stored onlineStorageUsed and onlineStorageAll preferences.
 * fillInOnlineStorageMeterBar reads them on start. The refresh runnable is posted to the UI thread
 * when those preferences change or when client config first loads. The alert state persists in
 * storage_meter_status, which the threshold checks and the close button share, so a user's
 * dismissal outlives refreshes. The upgrade control routes to quota management, an upgrade screen
 * or an explanatory dialog, depending on the stored sign-up object.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.ByteUnit;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.ui.gui.activities.UpgradeActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class StorageMeterFragment extends AbstractBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, OnAppModeChangedListener {
    private final String tag = "StorageMeterFragment";
    @Inject
    Converter mConverter;
    @Inject
    NabUiUtils mNabUiUtils;
    @Inject
    OfflineModeManager mOfflineModeManager;
    @Inject
    PreferencesEndPoint mPep;
    @Inject
    SpanTokensHelper mSpanTokensHelper;
    private TextView alertTitle;
    private TextView storageUsedText;
    private Button upgradeButton;
    /**
     * Total storage seen at the last fill, including -1 when it is missing; lets
     * onSharedPreferenceChanged skip a refresh when the total is rewritten unchanged.
     */
    private long lastAllStorage = 0;
    private Runnable refreshRunnable = new StorageMeterFragment$2(this);
    private ProgressBar mProgressBar;
    /**
     * ALERT shows a title and a close button; onCreate switches to PERMANENT unless the arguments
     * mark the meter dismissable.
     */
    private StorageMeterFragment$ViewStyle mViewStyle = StorageMeterFragment$ViewStyle.ALERT;
    private SignUpObject mSignUpObject;
    /**
     * Set only once, by the first onAppModeChanged that reports loaded client config, and never
     * reset.
     */
    private boolean mConfigLoadedAlreadyCalled = false;
    /**
     * While this is true and config has not loaded, the whole meter stays hidden.
     */
    private boolean mNeedsWaitConfig = false;
    private TextView upgradeText;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        boolean isDismissable = false;
        if (getArguments() != null) {
            isDismissable = getArguments().getBoolean("dismissable", false);
            this.mNeedsWaitConfig = getArguments().getBoolean("wait_for_config", false);
            // Waiting applies only if the arguments request it and the offline mode manager still
            // needs to wait for auth.
            this.mNeedsWaitConfig &= this.mOfflineModeManager.needsToWaitForAuth();
        }
        if (!isDismissable) {
            this.mViewStyle = StorageMeterFragment$ViewStyle.PERMANENT;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.storage_meter_fragment, null);
        View progressBarAndPercentage = v.findViewById(R.id.fragmentProgressContainer);
        progressBarAndPercentage.setOnClickListener(this);
        View alertIcon = v.findViewById(R.id.alertIcon);
        this.alertTitle = (TextView) v.findViewById(R.id.alertTitle);
        View alertClose = v.findViewById(R.id.alertCloseLayout);
        this.mProgressBar = (ProgressBar) progressBarAndPercentage.findViewById(R.id.fragmentProgressBar);
        View alertDetailsLayout;
        // ALERT style uses the alertDetails block with a visible title and close button; PERMANENT
        // shows the icon and uses alertDetailsDef. The text and upgrade views below are looked up
        // inside whichever block was chosen.
        if (this.mViewStyle == StorageMeterFragment$ViewStyle.ALERT) {
            this.alertTitle.setVisibility(View.VISIBLE);
            alertClose.setVisibility(View.VISIBLE);
            alertDetailsLayout = v.findViewById(R.id.alertDetails);
        } else {
            alertIcon.setVisibility(View.VISIBLE);
            alertDetailsLayout = v.findViewById(R.id.alertDetailsDef);
        }
        alertDetailsLayout.setVisibility(View.VISIBLE);
        this.storageUsedText = (TextView) alertDetailsLayout.findViewById(R.id.storageUsedText);
        this.upgradeText = (TextView) alertDetailsLayout.findViewById(R.id.upgradeText);
        this.upgradeButton = (Button) alertDetailsLayout.findViewById(R.id.upgradeButton);
        // The redesign flag picks a real button or an inline link. Both carry the same string,
        // with the part between ## tokens turned into a span, and only one of them is made
        // visible.
        if (getActivity().getResources().getBoolean(R.bool.is_redesign)) {
            this.upgradeButton.setText(SpanTokensHelper.applySpanBetweenTokens(getActivity().getString(R.string.quota_upgrade_now_btn), "##"));
            this.upgradeButton.setOnClickListener(this);
            this.upgradeButton.setVisibility(View.VISIBLE);
            this.upgradeText.setVisibility(View.GONE);
        } else {
            SpanTokensHelper.enableLinkMovement(this.upgradeText);
            this.upgradeText.setText(SpanTokensHelper.applySpanBetweenTokens(getActivity().getString(R.string.quota_upgrade_now_btn), "##", new ForegroundColorSpan(getResources().getColor(R.color.nab_red_color)), new UnderlineSpan(), new StorageMeterFragment$1(this)));
            this.upgradeText.setVisibility(View.VISIBLE);
            this.upgradeButton.setVisibility(View.GONE);
        }
        v.findViewById(R.id.alertClose).setOnClickListener(this);
        // Stays registered until onDestroy, so usage changes refresh the meter while the fragment
        // exists.
        this.mPep.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        if (this.mPep != null) {
            this.mPep.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws from the stored figures each time the fragment starts.
        fillInOnlineStorageMeterBar();
    }

    /**
     * Updates the bar, the text and the alert visibility, and persists the alert status; does
     * nothing while detached from an activity.
     */
    final void fillInOnlineStorageMeterBar() {
        this.mLog.debug("StorageMeterFragment", "fillInOnlineStorageMeterBar, mNeedsWaitConfig: %b, mConfigLoadedAlreadyCalled: %b", Boolean.valueOf(this.mNeedsWaitConfig), Boolean.valueOf(this.mConfigLoadedAlreadyCalled));
        if (getActivity() != null) {
            int currentStatus;
            long usedBytes;
            long allBytes;
            // Goes on unless we are waiting for config that has not yet arrived; in that case it
            // drops to the end and hides the whole view.
            if (!this.mNeedsWaitConfig || this.mConfigLoadedAlreadyCalled) {
                usedBytes = this.mPep.getLong("onlineStorageUsed", -1);
                allBytes = this.mPep.getLong("onlineStorageAll", -1);
                // -1 is the default for a figure that was never stored, so the meter is hidden.
                if (usedBytes == -1 || allBytes == -1) {
                    setContainerVisibility(8);
                } else {
                    View alertCloseLayout = null;
                    ApiConfigManager apcm = this.mApiConfigManager;
                    long basicPlanSize = apcm.getBasicPlanSize();
                    int basicPlanThreshold = apcm.getBasicPlanThreshold();
                    int closeHide = apcm.getNonDismissableThreshold();
                    // Clamping used to total keeps the percentage at or below 100.
                    if (usedBytes > allBytes) {
                        usedBytes = allBytes;
                    }
                    UnitValuePair usedPair = this.mConverter.toUnitValuePair(Math.round((double) usedBytes));
                    UnitValuePair allPair = this.mConverter.toUnitValuePair(Math.round((double) allBytes));
                    allPair.setShowUnit(true);
                    // The total always shows its unit; the used value shows it only when it is not
                    // in gigabytes.
                    if (!usedPair.getUnit().equals(ByteUnit.GIGA_BYTES)) {
                        usedPair.setShowUnit(true);
                    }
                    usedPair.setRoundValue(true);
                    allPair.setRoundValue(true);
                    long percentage = 0;
                    // Computed only when both converted values are positive, otherwise it stays 0.
                    // Example: 4,500,000,000 used of 5,000,000,000 bytes gives
                    // round(450,000,000,000 / 5,000,000,000) = 90.
                    if (usedPair.getValue() > 0.0d && allPair.getValue() > 0.0d) {
                        percentage = Math.round((((double) usedBytes) * 100.0d) / ((double) allBytes));
                    }
                    if (getView() != null) {
                        alertCloseLayout = getView().findViewById(R.id.alertCloseLayout);
                    }
                    // 0: no alert, 1: dismissable alert shown, 2: dismissed by the user, 3: non-dismissable alert shown
                    currentStatus = this.mPep.getInt("storage_meter_status", 0);
                    // Compares the formatted strings, so the choice of title depends on how the
                    // two values render, not on the raw byte counts.
                    if (usedPair.toString().equals(allPair.toString())) {
                        this.alertTitle.setText(R.string.quota_meter_all_used_warning);
                    } else {
                        this.alertTitle.setText(R.string.quota_meter_low_storage_warning);
                    }
                    this.mLog.debug("StorageMeterFragment", "fillInOnlineStorageMeterBar, basicPlanSize: %d, basicPlanTreshold: %d, allStorage: %d, percentage: %d, nonDismissableTreshold: %d", Long.valueOf(basicPlanSize), Integer.valueOf(basicPlanThreshold), Long.valueOf(allBytes), Long.valueOf(percentage), Integer.valueOf(closeHide));
                    // The dismissable band needs a total no larger than the basic plan size and a
                    // percentage from basicPlanThreshold up to, but not including, the
                    // non-dismissable threshold. With thresholds 80 and 95, 84% falls here; 96%
                    // takes the next branch whatever the plan size, and 60% takes the last branch.
                    if (allBytes <= basicPlanSize && percentage >= ((long) basicPlanThreshold) && percentage < ((long) closeHide)) {
                        // A previous dismissal is honoured; otherwise the alert is shown and the
                        // status becomes 1.
                        if (currentStatus != 2) {
                            setContainerVisibility(0);
                            if (this.mViewStyle == StorageMeterFragment$ViewStyle.ALERT && alertCloseLayout != null) {
                                alertCloseLayout.setVisibility(View.VISIBLE);
                            }
                            this.mPep.putInt("storage_meter_status", 1);
                            this.mLog.debug("StorageMeterFragment", "fillInOnlineStorageMeterBar, set visible dismissable alert");
                        } else if (currentStatus == 2) {
                            // After a dismissal, PERMANENT style leaves its current visibility as
                            // it is.
                            if (this.mViewStyle == StorageMeterFragment$ViewStyle.ALERT) {
                                setContainerVisibility(8);
                            }
                            this.mLog.debug("StorageMeterFragment", "fillInOnlineStorageMeterBar, set invisible dismissable alert");
                        }
                    } else if (percentage >= ((long) closeHide)) {
                        // At or above the non-dismissable threshold there is no close button, and
                        // this applies to both styles.
                        if (alertCloseLayout != null) {
                            alertCloseLayout.setVisibility(View.GONE);
                        }
                        setContainerVisibility(0);
                        this.mPep.putInt("storage_meter_status", 3);
                        this.mLog.debug("StorageMeterFragment", "fillInOnlineStorageMeterBar, set visible non dismissable alert");
                    } else {
                        // Below the bands the alert style is hidden, while the permanent meter
                        // keeps its current visibility.
                        if (this.mViewStyle == StorageMeterFragment$ViewStyle.ALERT) {
                            if (alertCloseLayout != null) {
                                alertCloseLayout.setVisibility(View.VISIBLE);
                            }
                            // Usage is below the thresholds, so an alert still showing (status 1
                            // or 3) is hidden too.
                            setContainerVisibility(8);
                            this.mLog.debug("StorageMeterFragment", "fillInOnlineStorageMeterBar, hide close button for settings screen");
                        }
                        // Resetting to 0 forgets any earlier dismissal, so crossing the threshold
                        // again shows the alert anew.
                        this.mPep.putInt("storage_meter_status", 0);
                    }
                    // A zero total shows a not-available text instead of the percentage line.
                    if (allBytes == 0) {
                        this.storageUsedText.setText(R.string.storage_meter_storage_not_available);
                    } else {
                        String usedString = usedPair.toString();
                        CharSequence allString = allPair.toString();
                        int percentInt = (int) percentage;
                        Activity act = getActivity();
                        if (act != null) {
                            // Fills the localized template with the used value, the total and the
                            // whole-number percentage.
                            this.storageUsedText.setText(act.getString(R.string.percent_used_of_total, new Object[]{usedString, allString, String.valueOf(percentInt)}));
                        }
                    }
                    int progress = (int) percentage;
                    this.mLog.debug("StorageMeterFragment", "setBarPercentage(%d)", Integer.valueOf(progress));
                    // The bar takes the same clamped percentage as the text.
                    this.mProgressBar.setProgress(progress);
                }
                // Recorded on both paths, including -1 when the figures are missing.
                this.lastAllStorage = allBytes;
                return;
            }
            this.mLog.debug("StorageMeterFragment", "fillInOnlineStorageMeterBar, wait for config loading, all gone");
            setContainerVisibility(8);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upgradeButton:
            case R.id.upgradeText:
                // Re-read on every click, so the latest stored sign-up state decides the route.
                this.mSignUpObject = ComplexPreferences.getComplexPreferences(getActivity().getApplicationContext(), "ch_prefs", 0).getObject("sign_up_object_13_5", SignUpObject.class);
                String allowManagePlans = getString(R.string.allow_managed_plan_new);
                // When plan changes are allowed, the allow_managed_plan_new string decides between
                // quota management and the upgrade screen. Boolean.parseBoolean is true only for
                // "true", in any case.
                if (this.mSignUpObject.allowFeatureChange) {
                    if (Boolean.parseBoolean(allowManagePlans)) {
                        this.mActivityLauncher.launchQuotaManagementActivity(getActivity());
                        return;
                    }
                    boolean b = this.mBaseActivityUtils.shouldUseDialogTheme();
                    Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                    intent.putExtra("use_dialog_theme", b);
                    // With the dialog theme, the upgrade activity is launched single-top.
                    if (b) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    startActivity(intent);
                    return;
                } else if (this.mSignUpObject.deactivateCloudType == null || !this.mSignUpObject.deactivateCloudType.equalsIgnoreCase("VZT")) {
                    showMessageDialog(getString(R.string.USER_PLAN_BARRED_TO_SYNC));
                    return;
                } else {
                    showMessageDialog(getString(R.string.user_plan_barred_details_verizon_mobile_num));
                    return;
                }
            case R.id.alertClose:
                // Hides the meter at once but persists the dismissal as status 2 only when the
                // stored total exactly equals the basic plan size; otherwise the next refresh can
                // show the alert again.
                setContainerVisibility(8);
                long basicPlanSize = this.mApiConfigManager.getBasicPlanSize();
                if (this.mPep.getLong("onlineStorageAll", -1) == basicPlanSize) {
                    this.mPep.putInt("storage_meter_status", 2);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Information dialog titled with the app name, with one close button whose listener does
     * nothing.
     */
    private void showMessageDialog(String msg) {
        this.mNabUiUtils.showAlertDialog(getActivity(), DialogDetails.MessageType.INFORMATION, getString(R.string.nab_app_name), msg, null, null, getString(R.string.close_button), new StorageMeterFragment$3(this));
    }

    /**
     * Callers pass 0 and 8, which are View.VISIBLE and View.GONE; nothing happens when the
     * fragment has no view.
     */
    private void setContainerVisibility(int visibility) {
        View v = getView();
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Activity act = getActivity();
        if (act != null) {
            // Any change to used storage refreshes the meter; a change to the total refreshes only
            // if it differs from the last total drawn. The runnable is posted through
            // runOnUiThread because it touches views.
            if ("onlineStorageUsed".equals(key)) {
                act.runOnUiThread(this.refreshRunnable);
            } else if ("onlineStorageAll".equals(key) && this.lastAllStorage != sp.getLong("onlineStorageAll", -1)) {
                act.runOnUiThread(this.refreshRunnable);
            }
        }
    }

    @Override
    public final void onAppModeChanged(Constants.AuthResponseStage authResponseStage, boolean clientConfigLoaded) {
        if (this.mLog != null) {
            this.mLog.debug("StorageMeterFragment", "onAppModeChanged, authReponseStage: %s, clientConfigLoaded: %b", authResponseStage, Boolean.valueOf(clientConfigLoaded));
        }
        // Only the first report of loaded config triggers a refresh, which releases a meter that
        // was hidden while waiting for config.
        if (!this.mConfigLoadedAlreadyCalled && clientConfigLoaded) {
            this.mConfigLoadedAlreadyCalled = true;
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(this.refreshRunnable);
            }
        }
    }
}
