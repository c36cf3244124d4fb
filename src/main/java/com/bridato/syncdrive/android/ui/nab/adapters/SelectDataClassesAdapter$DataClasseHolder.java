/*
 * Holds the views of one SelectDataClassesAdapter row so a recycled row can be rebound without
 * searching the layout again.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class SelectDataClassesAdapter$DataClasseHolder {
	public CheckBox cbxSelected;
	public ImageView googleImag;
	public TextView txtContactSources;
	public TextView txtTitle;
	TextView txtSize;
}
