package com.bridato.syncdrive.android.ui.nab.adapters;

import android.widget.CompoundButton;

import com.bridato.syncdrive.android.ui.nab.model.DataClass;

/**
 * The instant photo upload switch of the photos row: its state goes into the photos data class,
 * 1 when checked and 0 when not.
 */
class SelectDataClassesAdapter$InstantPhotoUploadListener implements CompoundButton.OnCheckedChangeListener {
    final SelectDataClassesAdapter adapter;

    private SelectDataClassesAdapter$InstantPhotoUploadListener(SelectDataClassesAdapter adapter) {
        this.adapter = adapter;
    }

    SelectDataClassesAdapter$InstantPhotoUploadListener(SelectDataClassesAdapter adapter, byte b) {
        this(adapter);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for (DataClass dataClass : adapter.data) {
            if ("photos.sync".equals(dataClass.type)) {
                dataClass.instantUpload = isChecked ? 1 : 0;
            }
        }
    }
}
