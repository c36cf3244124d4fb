package com.bridato.syncdrive.android.ui.nab.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one plan row.
 */
class QuotaManagementAdapter$DataPlanHolder {
    TextView txtTitle;
    TextView txtPrice;
    TextView txtWarning;
    ImageView imgIcon;
}
