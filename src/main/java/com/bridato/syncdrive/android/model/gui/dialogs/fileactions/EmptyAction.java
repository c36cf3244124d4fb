package com.bridato.syncdrive.android.model.gui.dialogs.fileactions;

import android.os.Bundle;

public class EmptyAction implements FileAction {

    private final Bundle arguments;
    private final int actionType;

    public EmptyAction(Bundle arguments, int actionType) {
        this.arguments = arguments;
        // The actionType argument is ignored; every instance reports type 5 whatever the caller
        // passes.
        this.actionType = 5;
    }

    @Override
    public final int getActionType() {
        return actionType;
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }

    @Override
    public final boolean execute(final Bundle b, final FileActionListener listener) {
        return true;
    }
}
