/*
 * Lets the user choose which scanned backup content to restore, then starts the restore.
 * setScanData hands in the media scan state and the message counts. updateUi then fills six rows
 * with counts, sizes and time estimates, disables empty rows, and totals the checked rows in a
 * seventh summary row. Row clicks and both buttons arrive in onClick. It shows a warning while a
 * restore or download is running, and otherwise goes through a mobile-data confirmation, a
 * no-network warning or, if needed, a request to become the default SMS app. Those confirmations
 * come back through onActivityResult, which creates and runs the restore task and finishes the
 * host activity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTaskFactory;
import com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreSetDefaultSmsAppQuestionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RoamingActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.widget.RestoreActionView;
import com.bridato.syncdrive.android.ui.messaging.NoConfirmationSendService;
import com.bridato.syncdrive.android.ui.messaging.PushReceiver;
import com.bridato.syncdrive.android.ui.messaging.SmsReceiver;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * The host activity is finished whenever a restore task is started and after a blocking warning.
 * It may implement RestoreActionListener to be notified.
 */
public class RestoreActionFragment extends AbstractBaseFragment implements View.OnClickListener, Constants {
    /** Implemented by the hosting activity to be told when a restore is about to start. */
    public interface RestoreActionListener {
        /**
         * onClick calls this before any network check, so it fires even when the restore then
         * waits on the mobile-data confirmation or is stopped by the no-network warning.
         */
        void onRestoreStarted();
    }
    private Button cancelButton;
    /**
     * Rows one to four hold the four media lists of the scan state, row five messages, row six
     * call logs, and row seven the total of the checked rows.
     */
    RestoreActionView restoreActionView;
    /**
     * Null until setScanData is called; getSelectedItems reads it whenever any of the first four
     * rows is checked, so it must be set before a restore with media selected.
     */
    MediaRestoreScanState scanState;
    /**
     * Null until setScanData is called; it is passed unchanged to every restore task this fragment
     * creates.
     */
    MessagesCounts messagesCounts;
    private Button restoreButton;
    @Inject
    Appenrich mAppenrich;
    @Inject
    Converter mConverter;
    @Inject
    DefaultSmsAppUtils mDefaultSmsAppUtils;
    @Inject
    DownloadDescriptionItemHolder mDownloadDescriptionItemHolder;
    @Inject
    DownloadQueue mDownloadQueue;
    @Inject
    DownloadStatusActivityUtils mDownloadStatusActivityUtils;
    @Inject
    PackageManager mPackageManager;
    @Inject
    RestoreTaskFactory mRestoreTaskFactory;
    @Inject
    WarningFactory mWarningFactory;
    @Inject
    WifiStatusProvider mWifiStatusProvider;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    /**
     * 0 is the value of View.VISIBLE. It is read from the "fragment_visibility" argument and
     * applied only when onCreateView builds the view, so later changes affect only a recreated
     * view.
     */
    private int visibility = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the view starts visible.
        if (getArguments() != null) {
            this.visibility = getArguments().getInt("fragment_visibility", 0);
        }
        this.mAppenrich.onActivityCreate(getActivity(), savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built, so restoreActionView and both buttons stay null.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.restore_action_fragment, null);
        this.restoreActionView = (RestoreActionView) view.findViewById(R.id.restore_action_field);
        // Clicks on the rows come back to onClick's default branch, which recomputes the totals
        // after a row is toggled.
        this.restoreActionView.setItemClickListeners(this);
        this.cancelButton = (Button) view.findViewById(R.id.cancel_button);
        this.cancelButton.setOnClickListener(this);
        this.restoreButton = (Button) view.findViewById(R.id.restore_button);
        this.restoreButton.setOnClickListener(this);
        view.setVisibility(this.visibility);
        return view;
    }

    /**
     * Sets the stored visibility to visible so a recreated view also starts visible, and shows
     * content_layout in the current view. Before onCreateView has run, only the field changes.
     */
    public final void showNoItemsView(int type) {
        this.visibility = 0;
        View view = getView();
        if (view != null) {
            View contentView = view.findViewById(R.id.content_layout);
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Either argument may be null; updateUi then skips the media rows or the message rows. The
     * view must already exist, since updateUi writes to restoreActionView.
     */
    public final void setScanData(MediaRestoreScanState scanState, MessagesCounts messagesCounts) {
        this.scanState = scanState;
        this.messagesCounts = messagesCounts;
        updateUi();
    }

    /**
     * The work is posted to the UI thread, so callers on any thread can use it. The activity is
     * checked again inside because the fragment may detach before the runnable runs.
     */
    private void updateUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (RestoreActionFragment.this.getActivity() != null) {
                        long selectedMediaSize = 0;
                        long selectedMessagesSize = 0;
                        // Each of the four media rows follows the same steps: the title shows the
                        // list's item count, the size is the sum of item sizes, and the subtitle
                        // shows time and size at the media restore speed.
                        if (RestoreActionFragment.this.scanState != null) {
                            RestoreActionFragment.this.restoreActionView.setFirstTitle(RestoreActionFragment.this.getString(R.string.restore_photos_title, new Object[]{Integer.valueOf(RestoreActionFragment.this.scanState.getFirstItems().size())}));
                            long totalSize = 0;
                            for (DescriptionItem item : RestoreActionFragment.this.scanState.getFirstItems()) {
                                totalSize += item.getSize();
                            }
                            // A list that is empty, or whose items all report size 0, gets its row
                            // unchecked and disabled, so it can never add to the selection below.
                            if (totalSize == 0) {
                                RestoreActionFragment.this.restoreActionView.uncheckFirst(false);
                                RestoreActionFragment.this.restoreActionView.disableFirst(false);
                            }
                            RestoreActionFragment.this.restoreActionView.setFirstSubtitle(RestoreActionFragment.this.formatSizeAndCount(RestoreActionFragment.this.mApiConfigManager.getMediaRestoreSpeed(), totalSize));
                            RestoreActionFragment.this.restoreActionView.setSecondTitle(RestoreActionFragment.this.getString(R.string.restore_videos_title, new Object[]{Integer.valueOf(RestoreActionFragment.this.scanState.getSecondItems().size())}));
                            long secondSize = 0;
                            for (DescriptionItem item : RestoreActionFragment.this.scanState.getSecondItems()) {
                                secondSize += item.getSize();
                            }
                            if (secondSize == 0) {
                                RestoreActionFragment.this.restoreActionView.uncheckSecond(false);
                                RestoreActionFragment.this.restoreActionView.disableSecond(false);
                            }
                            RestoreActionFragment.this.restoreActionView.setSecondSubtitle(RestoreActionFragment.this.formatSizeAndCount(RestoreActionFragment.this.mApiConfigManager.getMediaRestoreSpeed(), secondSize));
                            RestoreActionFragment.this.restoreActionView.setThirdTitle(RestoreActionFragment.this.getString(R.string.restore_music_title, new Object[]{Integer.valueOf(RestoreActionFragment.this.scanState.getThirdItems().size())}));
                            long thirdSize = 0;
                            for (DescriptionItem item : RestoreActionFragment.this.scanState.getThirdItems()) {
                                thirdSize += item.getSize();
                            }
                            if (thirdSize == 0) {
                                RestoreActionFragment.this.restoreActionView.uncheckThird(false);
                                RestoreActionFragment.this.restoreActionView.disableThird(false);
                            }
                            RestoreActionFragment.this.restoreActionView.setThirdSubtitle(RestoreActionFragment.this.formatSizeAndCount(RestoreActionFragment.this.mApiConfigManager.getMediaRestoreSpeed(), thirdSize));
                            RestoreActionFragment.this.restoreActionView.setFourthTitle(RestoreActionFragment.this.getString(R.string.restore_audiobook_title, new Object[]{Integer.valueOf(RestoreActionFragment.this.scanState.getFourthItems().size())}));
                            long fourthSize = 0;
                            for (DescriptionItem item : RestoreActionFragment.this.scanState.getFourthItems()) {
                                fourthSize += item.getSize();
                            }
                            if (fourthSize == 0) {
                                RestoreActionFragment.this.restoreActionView.uncheckFourth(false);
                                RestoreActionFragment.this.restoreActionView.disableFourth(false);
                            }
                            RestoreActionFragment.this.restoreActionView.setFourthSubtitle(RestoreActionFragment.this.formatSizeAndCount(RestoreActionFragment.this.mApiConfigManager.getMediaRestoreSpeed(), fourthSize));
                            // Only rows still checked after the disabling above are counted; for
                            // example, checked rows of 300 and 200 with the others unchecked give
                            // selectedMediaSize 500.
                            if (RestoreActionFragment.this.restoreActionView.isFirstChecked()) {
                                selectedMediaSize = 0 + totalSize;
                            }
                            if (RestoreActionFragment.this.restoreActionView.isSecondChecked()) {
                                selectedMediaSize += secondSize;
                            }
                            if (RestoreActionFragment.this.restoreActionView.isThirdChecked()) {
                                selectedMediaSize += thirdSize;
                            }
                            if (RestoreActionFragment.this.restoreActionView.isFourthChecked()) {
                                selectedMediaSize += fourthSize;
                            }
                        }
                        if (RestoreActionFragment.this.messagesCounts != null) {
                            // The messages row counts MMS and SMS together.
                            RestoreActionFragment.this.restoreActionView.setFifthTitle(RestoreActionFragment.this.getString(R.string.restore_messages_title, new Object[]{Integer.valueOf(RestoreActionFragment.this.messagesCounts.getMmsCount().intValue() + RestoreActionFragment.this.messagesCounts.getSmsCount().intValue())}));
                            // Message size is estimated from per-message sizes held by
                            // mApiConfigManager: 10 MMS at 50 plus 100 SMS at 2 gives 500 + 200 =
                            // 700.
                            long messagesSize = (RestoreActionFragment.this.mApiConfigManager.getMmsSize() * RestoreActionFragment.this.messagesCounts.getMmsCount().intValue()) + (RestoreActionFragment.this.mApiConfigManager.getSmsSize() * RestoreActionFragment.this.messagesCounts.getSmsCount().intValue());
                            if (messagesSize == 0) {
                                RestoreActionFragment.this.restoreActionView.uncheckFifth(false);
                                RestoreActionFragment.this.restoreActionView.disableFifth(false);
                            }
                            RestoreActionFragment.this.restoreActionView.setFifthSubtitle(RestoreActionFragment.this.formatSizeAndCount(RestoreActionFragment.this.mApiConfigManager.getMessagesRestoreSpeed(), messagesSize));
                            // The call-log estimate is the per-entry size times the call count,
                            // shown at the messages restore speed.
                            RestoreActionFragment.this.restoreActionView.setSixthTitle(RestoreActionFragment.this.getString(R.string.restore_calllogs_title, new Object[]{RestoreActionFragment.this.messagesCounts.getCallCount()}));
                            long callLogsSize = RestoreActionFragment.this.mApiConfigManager.getCallLogSize() * RestoreActionFragment.this.messagesCounts.getCallCount().intValue();
                            if (callLogsSize == 0) {
                                RestoreActionFragment.this.restoreActionView.uncheckSixth(false);
                                RestoreActionFragment.this.restoreActionView.disableSixth(false);
                            }
                            RestoreActionFragment.this.restoreActionView.setSixthSubtitle(RestoreActionFragment.this.formatSizeAndCount(RestoreActionFragment.this.mApiConfigManager.getMessagesRestoreSpeed(), callLogsSize));
                            if (RestoreActionFragment.this.restoreActionView.isFifthChecked()) {
                                selectedMessagesSize = 0 + messagesSize;
                            }
                            if (RestoreActionFragment.this.restoreActionView.isSixthChecked()) {
                                selectedMessagesSize += callLogsSize;
                            }
                        }
                        // The summary title is the formatted total of every checked row, media and
                        // messages together.
                        RestoreActionFragment.this.restoreActionView.setSeventhTitle(RestoreActionFragment.this.mConverter.formatSize(Math.round((double) (selectedMediaSize + selectedMessagesSize))).toString());
                        // Media and message times are computed separately with their own speeds,
                        // each truncated before adding: 1000 at speed 300 gives 3, 500 at speed
                        // 200 gives 2, so formatTimeLeft receives 5.
                        String timeString = RestoreActionFragment.this.mDownloadStatusActivityUtils.formatTimeLeft(((long) (((double) selectedMediaSize) / RestoreActionFragment.this.mApiConfigManager.getMediaRestoreSpeed())) + ((long) (((double) selectedMessagesSize) / RestoreActionFragment.this.mApiConfigManager.getMessagesRestoreSpeed())));
                        // The whole time string is underlined.
                        SpannableString spanned = new SpannableString(timeString);
                        spanned.setSpan(new UnderlineSpan(), 0, timeString.length(), 0);
                        RestoreActionFragment.this.restoreActionView.setSeventhSubtitle(spanned);
                    }
                }
            });
        }
    }

    /**
     * Returns "<time>, <size>". The time is the second argument divided by the speed and truncated
     * to a long. Every caller passes a size total as count: speed 250 and count 1000 give
     * formatTimeLeft(4) followed by formatSize(1000).
     */
    private CharSequence formatSizeAndCount(long speedKBperSecond, long count) {
        return this.mDownloadStatusActivityUtils.formatTimeLeft((long) (((double) count) / ((double) speedKBperSecond))) + ", " + this.mConverter.formatSize(Math.round((double) count)).toString();
    }

    /**
     * Handles three kinds of click: cancel, restore, and any row of the restore action view.
     */
    @Override
    public void onClick(View view) {
        this.mLog.debug("RestoreActionFragment", "onClick %s", view);
        switch (view.getId()) {
            // Cancel closes the host activity; nothing happens if the fragment is detached.
            case R.id.cancel_button:
                if (getActivity() != null) {
                    getActivity().finish();
                    return;
                }
                return;
            case R.id.restore_button:
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    Intent roamingIntent;
                    // While a restore is already running or the download queue is active, a
                    // warning is shown and control falls through to activity.finish() with no
                    // restore started.
                    if (this.mDownloadDescriptionItemHolder.isRestoring()) {
                        showWarning("cant_restore_restore_in_progress");
                    } else if (this.mDownloadQueue.isActive()) {
                        showWarning("cant_restore_download_in_progress");
                    } else {
                        if (activity instanceof RestoreActionListener) {
                            ((RestoreActionListener) activity).onRestoreStarted();
                        }
                        // "Roaming" here means only that Wi-Fi is not connected.
                        boolean isRoaming = !this.mWifiStatusProvider.isWifiConnected();
                        Bundle bundle;
                        // No Wi-Fi but mobile data is available: the user is asked to confirm, the
                        // activity stays open, and the restore continues in onActivityResult under
                        // request 49182.
                        if (isRoaming && this.mWifiStatusProvider.isMobileNetworkAvailable()) {
                            roamingIntent = new Intent(getActivity(), RoamingActivity.class);
                            roamingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            roamingIntent.putExtra("CUSTOM_TITLE", getString(R.string.restore_roaming_title));
                            roamingIntent.putExtra("CUSTOM_TEXT", getString(R.string.restore_roaming_detail));
                            startActivityForResult(roamingIntent, 49182);
                            return;
                        } else if (isRoaming) {
                            bundle = new Bundle();
                            bundle.putInt("TITLE", R.string.title_dlg_warning);
                            bundle.putInt("HEAD", R.string.registration_service_unavailable_header);
                            bundle.putInt("BODY", R.string.registration_service_unavailable_body);
                            roamingIntent = new Intent(getActivity().getApplicationContext(), WarningActivity.class);
                            roamingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            roamingIntent.putExtras(bundle);
                            startActivity(roamingIntent);
                            return;
                        } else if (this.restoreActionView.isFifthChecked()) {
                            if (!checkDefaultSmsApp()) {
                                return;
                            }
                            // The task gets the media items of the checked rows, the message
                            // counts, and the message and call-log row states as flags.
                            this.mRestoreTaskFactory.create(getSelectedItems(), this.messagesCounts, this.restoreActionView.isFifthChecked(), this.restoreActionView.isSixthChecked(), true).execute(new Void[0]);
                        } else {
                            this.mRestoreTaskFactory.create(getSelectedItems(), this.messagesCounts, this.restoreActionView.isFifthChecked(), this.restoreActionView.isSixthChecked(), true).execute(new Void[0]);
                        }
                    }
                    // Reached after a started restore and after either in-progress warning.
                    activity.finish();
                    return;
                }
                return;
            // Any other id is a row of the restore action view; its check state may have changed,
            // so the sizes and times are rebuilt.
            default:
                updateUi();
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 49182 is the roaming confirmation. Any result other than Activity.RESULT_OK
        // cancels the restore silently. Restores started here pass false as the last
        // argument, while those started from onClick pass true.
        if (requestCode == 49182) {
            if (resultCode == Activity.RESULT_OK) {
                // Messages selected after the mobile-data confirmation: the same default-SMS check
                // runs, and if it launches the question the activity stays open until the 49183
                // result arrives.
                if (this.restoreActionView.isFifthChecked()) {
                    if (checkDefaultSmsApp()) {
                        this.mRestoreTaskFactory.create(getSelectedItems(), this.messagesCounts, this.restoreActionView.isFifthChecked(), this.restoreActionView.isSixthChecked(), false).execute(new Void[0]);
                        getActivity().finish();
                    }
                } else {
                    this.mRestoreTaskFactory.create(getSelectedItems(), this.messagesCounts, this.restoreActionView.isFifthChecked(), this.restoreActionView.isSixthChecked(), false).execute(new Void[0]);
                    getActivity().finish();
                }
            }
        } else if (requestCode == 49183) {
            if (resultCode == Activity.RESULT_OK) {
                this.mRestoreTaskFactory.create(getSelectedItems(), this.messagesCounts, true, this.restoreActionView.isSixthChecked(), false).execute(new Void[0]);
                getActivity().finish();
            } else {
                this.mRestoreTaskFactory.create(getSelectedItems(), this.messagesCounts, false, this.restoreActionView.isSixthChecked(), false).execute(new Void[0]);
                getActivity().finish();
            }
        }
        // The superclass receives every result, whichever request code it carries.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The type string is a key that mWarningFactory turns into an intent. NO_HISTORY keeps the
     * warning out of the back stack. This needs an attached activity.
     */
    private void showWarning(String type) {
        Intent i = this.mWarningFactory.getWarningIntent(getActivity(), type);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(i);
    }

    /**
     * Concatenates the checked media lists in row order. Messages and call logs are never included
     * here; they reach the restore task as the two boolean flags.
     */
    private ArrayList<DescriptionItem> getSelectedItems() {
        ArrayList<DescriptionItem> result = new ArrayList<>();
        if (this.restoreActionView.isFirstChecked()) {
            result.addAll(this.scanState.getFirstItems());
        }
        if (this.restoreActionView.isSecondChecked()) {
            result.addAll(this.scanState.getSecondItems());
        }
        if (this.restoreActionView.isThirdChecked()) {
            result.addAll(this.scanState.getThirdItems());
        }
        if (this.restoreActionView.isFourthChecked()) {
            result.addAll(this.scanState.getFourthItems());
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private boolean checkDefaultSmsApp() {
        this.mLog.error("RestoreActionFragment", "> checkDefaultSmsApp");
        FragmentActivity activity = getActivity();
        boolean canRestoreSms = true;
        if (activity != null) {
            if (this.mDefaultSmsAppUtils.isDefaultSmsAppRequired()) {
                // The receivers, compose activity and send service are enabled before the default
                // package is compared, even when this app already is the default.
                setComponentEnabled(SmsReceiver.class);
                setComponentEnabled(PushReceiver.class);
                setComponentEnabled(ComposeSmsActivity.class);
                setComponentEnabled(NoConfirmationSendService.class);
                String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(activity);
                // A null default package also counts as different, and null is then what gets
                // stored. The current default is saved under "previousDefaultSmsApp" before the
                // user is asked.
                if (!activity.getPackageName().equals(defaultSmsPackage)) {
                    this.mPreferencesEndPoint.putString("previousDefaultSmsApp", defaultSmsPackage);
                    Intent intent = new Intent(getActivity(), RestoreSetDefaultSmsAppQuestionActivity.class);
                    intent.putExtra("CUSTOM_TITLE", getString(R.string.transfer_notif_default_sms_title));
                    intent.putExtra("CUSTOM_TEXT", getString(R.string.transfer_notif_default_sms_item1));
                    startActivityForResult(intent, 49183);
                    canRestoreSms = false;
                }
            }
        }
        this.mLog.error("RestoreActionFragment", "< checkDefaultSmsApp");
        return canRestoreSms;
    }

    private void setComponentEnabled(Class<?> componentClass) {
        // In PackageManager, 1 as the state is COMPONENT_ENABLED_STATE_ENABLED and 1 as the flag
        // is DONT_KILL_APP. The component is named with the application context's package.
        this.mPackageManager.setComponentEnabledSetting(new ComponentName(getActivity().getApplicationContext(), componentClass), 1, 1);
    }
}
