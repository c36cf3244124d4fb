package com.bridato.syncdrive.android.ui.nab.adapters;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one data class row of the sign-up list.
 */
class SelectDataViewHolder {
    ImageView mIcon;
    TextView mTitle;
    TextView mSize;
    TextView mCount;
    TextView mTime;
    CheckBox mSelected;
    CompoundButton mInstantUpload;
}
