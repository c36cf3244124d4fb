/*
 * Shows a single text line whose visibility mirrors mSyncUtils.isWaitingForWifi. From onCreateView
 * until onDestroyView it listens for changes to the waiting_for_wifi preference key and re-checks
 * on each one. A tap cancels the wait and re-checks at once.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;

/**
 * A notice that the backup waits for Wi-Fi: shown while the app waits ("waiting_for_wifi"),
 * hidden otherwise. A tap stops the waiting.
 */
public class WaitingForWifiFragment extends AbstractBaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    @Inject
    SyncUtils mSyncUtils;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    private TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        messageView = new TextView(getActivity());
        messageView.setText(R.string.settings_backup_paused_wifi_only);
        messageView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        // Padding is a quarter of the platform's app icon size; for example, 12 px on every side
        // when that dimension is 48 px.
        final int padding = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 4;
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setOnClickListener(this);
        // Registered before the first check, so a change arriving after this point still triggers
        // a re-check.
        mPreferencesEndPoint.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateVisibility();
        return messageView;
    }

    @Override
    public void onDestroyView() {
        // messageView is cleared after unregistering, so a callback already posted to the UI
        // thread finds null and does nothing.
        mPreferencesEndPoint.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        messageView = null;
        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The preference acts only as a trigger; visibility is read from mSyncUtils, not from the
        // changed value.
        if ("waiting_for_wifi".equals(key)) {
            final Activity activity = getActivity();
            if (activity != null) {
                // Views may only be touched on the UI thread; a detached fragment has no activity
                // and skips the update.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateVisibility();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        mSyncUtils.cancelWaitingForWifi();
        // Re-checks right after cancelling, so the line can hide without waiting for a preference
        // callback.
        updateVisibility();
    }

    private void updateVisibility() {
        if (messageView != null) {
            messageView.setVisibility(mSyncUtils.isWaitingForWifi() ? View.VISIBLE : View.GONE);
        }
    }
}
