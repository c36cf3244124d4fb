/*
 * Caches a settings row's title and subtitle views so rows can be rebound without repeated
 * lookups.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.widget.TextView;

class SettingsAdapter$SettingsRowHolder
{
    TextView subtitle;
    
    TextView title;
}
