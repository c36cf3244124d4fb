package com.bridato.syncdrive.android.model.gui.dialogs.fileactions;

import android.os.Bundle;

/**
 * An action is described by its argument bundle and a numeric type, and run through execute.
 */
public interface FileAction {

    /**
     * @return Argument bundle.
     */
    Bundle getArguments();
    
    /**
     * Executes the action.
     * @param b Additional arguments
     * @param fileActionListener File action listener.
     * @return Action result.
     */
    boolean execute(final Bundle b, final FileActionListener fileActionListener);
    
    /**
     * @return Current action type.
     */
    int getActionType();
    
}
