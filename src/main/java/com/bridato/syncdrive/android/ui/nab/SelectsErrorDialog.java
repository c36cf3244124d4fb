/*
 * onCreate shows the selection error dialog through an error displayer made for this activity, and
 * leaves finishing to the listener of its button.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;

import javax.inject.Inject;

/**
 * Tells the user the program's eligibility could not be checked; its button closes the screen.
 */
public class SelectsErrorDialog extends NabBaseActivity {

    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mErrorDisplayFactory.newErrorDisplayer(this).showSelectErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The screen closes when this button is pressed; the dialog itself is built by the
                // displayer, not here.
                finish();
            }
        });
    }

    @Override
    public void initView() {
    }
}
