/*
 * Switches the password field between masked and visible text each time the show-password checkbox
 * changes.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.graphics.Typeface;
import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final WifiLogin activity;
    final EditText passwordField;

    PasswordVisibilityListener(WifiLogin activity, EditText passwordField) {
        this.activity = activity;
        this.passwordField = passwordField;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            // The class and variation constants use separate bits, so adding them gives the same
            // value as OR-ing them.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Changing a field to a password input type can give it a monospace face, so the default
        // face is set again to keep the font the same in both states, as initView does.
        passwordField.setTypeface(Typeface.DEFAULT);
    }
}
