/*
 * Handles the choice from the content-type menu by opening a picker on the fragment's current
 * activity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v4.app.FragmentActivity;

import com.bridato.syncdrive.android.ui.gui.activities.PickerDocumentsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;

    class ShareMetaDataFragment$9 implements SelectionDialog$OnItemSelectionListener {
        final ShareMetaDataFragment fragment;

        ShareMetaDataFragment$9(ShareMetaDataFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onItemSelected(int position) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                // Positions map to pictures (0), movies (1) and documents (2); any other position,
                // or a fragment without an activity, opens nothing. Each picker gets the same null
                // and true arguments.
                if (position == 0) {
                    PickerGridActivity.startPicturePicker(activity, null, true);
                } else if (position == 1) {
                    PickerGridActivity.startMoviePicker(activity, null, true);
                } else if (position == 2) {
                    PickerDocumentsActivity.startDocumentPicker(activity, null, true);
                }
            }
        }

        @Override
        public final void onSelectionCancelled() {
        }
    }
