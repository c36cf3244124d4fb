/*
 * Makes the tariff radio buttons, which sit in separately inflated rows, act as one group by
 * remembering the selected button and unchecking it when another is clicked. Both the buttons and
 * their row layouts use it, and the activity reads getSelectedButton when buy is pressed.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.view.View;
import android.widget.RadioButton;

class TariffsActivity$RadioGroupListener implements View.OnClickListener {
    private RadioButton selectedButton;
    final TariffsActivity activity;

    TariffsActivity$RadioGroupListener(TariffsActivity tariffsActivity) {
        this.activity = tariffsActivity;
    }

    /**
     * Used for preselection without a click; the previous button, if any, is not unchecked here.
     */
    public final void select(RadioButton rb) {
        this.selectedButton = rb;
        this.selectedButton.setChecked(true);
    }

    public final RadioButton getSelectedButton() {
        return this.selectedButton;
    }

    @Override
    public void onClick(View v) {
        // A clicked RadioButton has already checked itself, so only the previous one needs
        // unchecking.
        if (this.selectedButton != null && this.selectedButton != v) {
            this.selectedButton.setChecked(false);
        }
        if (v instanceof RadioButton) {
            this.selectedButton = (RadioButton) v;
        } else if (v.getTag() instanceof RadioButton) {
            this.selectedButton = (RadioButton) v.getTag();
            this.selectedButton.setChecked(true);
        } else {
            this.selectedButton = null;
        }
    }
}
