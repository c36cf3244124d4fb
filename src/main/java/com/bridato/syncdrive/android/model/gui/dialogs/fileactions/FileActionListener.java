package com.bridato.syncdrive.android.model.gui.dialogs.fileactions;

/**
 * Callbacks an action uses to report whether it was accepted or rejected.
 */
public interface FileActionListener {

    boolean onActionAccepted(final FileAction fileAction);
    boolean onActionRejected(final FileAction fileAction);
    
}
