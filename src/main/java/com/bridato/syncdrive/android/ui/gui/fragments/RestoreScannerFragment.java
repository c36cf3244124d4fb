/*
 * Shows scan progress while two background tasks run side by side: a media scan that produces a
 * MediaRestoreScanState and a message count task that produces MessagesCounts. Both start when the
 * view is created. Each callback stores its result, sets its done flag and refreshes the counters.
 * When both flags are set and the fragment is still visible, the results go to
 * RestoreActivity.onScanFinished and the fragment removes itself. Errors are replaced by empty
 * results so the pair still completes, and onDestroy cancels the scan task.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.AllMediaScanTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.AllMediaScanTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity;
import com.bridato.syncdrive.android.ui.gui.widget.RestoreScannerView;

import javax.inject.Inject;

public class RestoreScannerFragment extends AbstractBaseFragment implements View.OnClickListener {
    /**
     * Set only by the count task's onSuccess, which its onError also calls. The hand-off needs
     * both this flag and scanDone.
     */
    boolean countsDone;
    private Button cancelButton;
    @Inject
    AllMediaScanTaskFactory mAllMediaScanTaskFactory;
    @Inject
    MessageCountTaskFactory mMessagesCountTaskFactory;
    /**
     * Null until the count task reports; updateUi shows zero messages and call logs until then.
     */
    MessagesCounts messagesCounts;
    RestoreScannerView scannerView;
    /**
     * Set only by the scan's onSuccess and cleared again by onResult, so partial progress never
     * counts as a finished scan.
     */
    boolean scanDone;
    /**
     * Updated by both partial and final scan results; null until the first one arrives, and
     * updateUi treats null as zero items.
     */
    MediaRestoreScanState scanState;
    /**
     * Kept only so onDestroy can cancel it.
     */
    private AllMediaScanTask scanTask;
    /**
     * 0 is View.VISIBLE and hideView sets 8, View.GONE. The value is applied only when
     * onCreateView builds the view.
     */
    private int visibility = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.visibility = getArguments().getInt("fragment_visibility", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is no view and neither task is started.
        if (container == null) {
            return null;
        }
        View result = inflater.inflate(R.layout.restore_scanner_fragment, null);
        this.scannerView = (RestoreScannerView) result.findViewById(R.id.restore_scanner_view);
        result.setVisibility(this.visibility);
        this.cancelButton = (Button) result.findViewById(R.id.cancel_button);
        this.cancelButton.setOnClickListener(this);
        // The first refresh shows zero counts before either task reports.
        updateUi();
        // Both tasks are created and started each time a view is created here.
        this.scanTask = this.mAllMediaScanTaskFactory.create(new AbstractGuiCallback() {
            @Override
            public final void onSuccess(Object result) {
                RestoreScannerFragment.this.scanState = (MediaRestoreScanState) result;
                RestoreScannerFragment.this.scanDone = true;
                RestoreScannerFragment.this.updateUi();
                // Removing the fragment is done on the UI thread and only while it is visible:
                // posted to the view, it waits until the view is attached to the window.
                // commitAllowingStateLoss avoids a crash if this runs after state is saved.
                if (RestoreScannerFragment.this.scanDone && RestoreScannerFragment.this.countsDone && RestoreScannerFragment.this.getActivity() != null) {
                    RestoreScannerFragment.this.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (RestoreScannerFragment.this.isVisible()) {
                                RestoreActivity.onScanFinished(RestoreScannerFragment.this.getActivity(), RestoreScannerFragment.this.scanState, RestoreScannerFragment.this.messagesCounts);
                                RestoreScannerFragment.this.getFragmentManager().beginTransaction().remove(RestoreScannerFragment.this).commitAllowingStateLoss();
                            }
                        }
                    });
                }
            }

            @Override
            public final void onResult(Object result) {
                if (result instanceof MediaRestoreScanState) {
                    RestoreScannerFragment.this.scanState = (MediaRestoreScanState) result;
                    RestoreScannerFragment.this.scanDone = false;
                    RestoreScannerFragment.this.updateUi();
                    if (RestoreScannerFragment.this.scanDone && RestoreScannerFragment.this.countsDone && RestoreScannerFragment.this.getActivity() != null) {
                        RestoreScannerFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RestoreScannerFragment.this.isVisible()) {
                                    RestoreActivity.onScanFinished(RestoreScannerFragment.this.getActivity(), RestoreScannerFragment.this.scanState, RestoreScannerFragment.this.messagesCounts);
                                    RestoreScannerFragment.this.getFragmentManager().beginTransaction().remove(RestoreScannerFragment.this).commitAllowingStateLoss();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public final boolean onError(Exception e) {
                // A failed scan counts as an empty result so the count task can still complete the
                // pair. It is handled like a successful scan, so the UI and removal check also run.
                onSuccess(new MediaRestoreScanState());
                return false;
            }
        });
        // The scan starts before the count task, but their completion order is not fixed. That is
        // why each onSuccess checks both flags, and whichever finishes second triggers the
        // hand-off.
        this.scanTask.execute(new Void[0]);
        // The count task is started without being stored.
        this.mMessagesCountTaskFactory.create(new AbstractGuiCallback() {
            @Override
            public final void onSuccess(Object result) {
                RestoreScannerFragment.this.messagesCounts = (MessagesCounts) result;
                RestoreScannerFragment.this.countsDone = true;
                RestoreScannerFragment.this.updateUi();
                if (RestoreScannerFragment.this.scanDone && RestoreScannerFragment.this.countsDone && RestoreScannerFragment.this.getActivity() != null) {
                    RestoreScannerFragment.this.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (RestoreScannerFragment.this.isVisible()) {
                                RestoreActivity.onScanFinished(RestoreScannerFragment.this.getActivity(), RestoreScannerFragment.this.scanState, RestoreScannerFragment.this.messagesCounts);
                                RestoreScannerFragment.this.getFragmentManager().beginTransaction().remove(RestoreScannerFragment.this).commitAllowingStateLoss();
                            }
                        }
                    });
                }
            }

            @Override
            public final boolean onError(Exception e) {
                // All four counts are set to 0 and passed through onSuccess, so countsDone is set,
                // the counters show zero, and the hand-off can still happen.
                MessagesCounts counts = new MessagesCounts();
                counts.setCallCount(Integer.valueOf(0));
                counts.setMmsCount(Integer.valueOf(0));
                counts.setSmsCount(Integer.valueOf(0));
                counts.setTotalCount(Integer.valueOf(0));
                onSuccess(counts);
                return false;
            }
        }).execute(new Void[0]);
        return result;
    }

    /**
     * Rebuilds every counter on the UI thread from whatever results exist so far; the activity is
     * checked again because it may detach before the runnable runs.
     */
    final void updateUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (RestoreScannerFragment.this.getActivity() != null) {
                        Resources r = RestoreScannerFragment.this.getActivity().getResources();
                        int count;
                        // The progress line appears only once at least one item has been scanned,
                        // showing the total and scanned counts.
                        if (RestoreScannerFragment.this.scanState != null && RestoreScannerFragment.this.scanState.getScannedCount() > 0) {
                            RestoreScannerFragment.this.scannerView.setFirstText(RestoreScannerFragment.this.getString(R.string.scanning_media, new Object[]{Integer.valueOf(RestoreScannerFragment.this.scanState.getTotalCount()), Integer.valueOf(RestoreScannerFragment.this.scanState.getScannedCount())}));
                        }
                        if (RestoreScannerFragment.this.scanState != null) {
                            count = RestoreScannerFragment.this.scanState.getFirstItems().size();
                        } else {
                            count = 0;
                        }
                        // The plural form is chosen from the same count it displays; a null scan
                        // state shows 0 for each media category.
                        RestoreScannerFragment.this.scannerView.setSecondText(r.getQuantityString(R.plurals.photos_found, count, new Object[]{Integer.valueOf(count)}));
                        if (RestoreScannerFragment.this.scanState != null) {
                            count = RestoreScannerFragment.this.scanState.getSecondItems().size();
                        } else {
                            count = 0;
                        }
                        RestoreScannerFragment.this.scannerView.setThirdText(r.getQuantityString(R.plurals.videos_found, count, new Object[]{Integer.valueOf(count)}));
                        if (RestoreScannerFragment.this.scanState != null) {
                            count = RestoreScannerFragment.this.scanState.getThirdItems().size();
                        } else {
                            count = 0;
                        }
                        RestoreScannerFragment.this.scannerView.setFourthText(r.getQuantityString(R.plurals.music_found, count, new Object[]{Integer.valueOf(count)}));
                        if (RestoreScannerFragment.this.scanState != null) {
                            count = RestoreScannerFragment.this.scanState.getFourthItems().size();
                        } else {
                            count = 0;
                        }
                        RestoreScannerFragment.this.scannerView.setFifthText(r.getQuantityString(R.plurals.audiobooks_found, count, new Object[]{Integer.valueOf(count)}));
                        int sms = 0;
                        int mms = 0;
                        int calls = 0;
                        // Each count is read separately and a null value becomes 0. The messages
                        // line shows SMS plus MMS, so 3 SMS and 2 MMS show 5.
                        if (RestoreScannerFragment.this.messagesCounts != null) {
                            mms = RestoreScannerFragment.this.messagesCounts.getMmsCount() != null ? RestoreScannerFragment.this.messagesCounts.getMmsCount().intValue() : 0;
                            sms = RestoreScannerFragment.this.messagesCounts.getSmsCount() != null ? RestoreScannerFragment.this.messagesCounts.getSmsCount().intValue() : 0;
                            calls = RestoreScannerFragment.this.messagesCounts.getCallCount() != null ? RestoreScannerFragment.this.messagesCounts.getCallCount().intValue() : 0;
                        }
                        RestoreScannerFragment.this.scannerView.setSixthText(r.getQuantityString(R.plurals.messages_found, mms + sms, new Object[]{Integer.valueOf(sms + mms)}));
                        RestoreScannerFragment.this.scannerView.setSeventhText(r.getQuantityString(R.plurals.calllogs_found, calls, new Object[]{Integer.valueOf(calls)}));
                    }
                }
            });
        }
    }

    /**
     * Stores GONE so a recreated view starts hidden, and hides layout_progress in the current
     * view; before onCreateView has run, only the field changes.
     */
    public final void hideView(int transitionTo) {
        this.visibility = 8;
        View view = getView();
        if (view != null) {
            View mainLayout = view.findViewById(R.id.layout_progress);
            if (mainLayout != null) {
                mainLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the host activity; nothing happens if the fragment is detached.
        if (v.getId() == R.id.cancel_button && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // The scan task is cancelled with interruption allowed and the reference dropped before
        // the superclass is destroyed.
        if (this.scanTask != null) {
            this.scanTask.cancel(true);
            this.scanTask = null;
        }
        super.onDestroy();
    }
}
