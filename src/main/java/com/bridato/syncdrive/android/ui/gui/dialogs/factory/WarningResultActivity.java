/*
 * Warning activity whose isDialogTheme override always returns true.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

public class WarningResultActivity extends WarningActivity {
    
    @Override
    protected final boolean isDialogTheme(){
        return true;
    }
}
