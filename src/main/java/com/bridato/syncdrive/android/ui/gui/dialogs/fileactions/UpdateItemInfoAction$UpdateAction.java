/*
 * Carries the outcome of an item update back to a listener: the mode, the item before and after,
 * and an optional extra object. All of these are fixed at construction and exposed through
 * getters. It implements FileAction only so it can travel through onActionAccepted. It has no
 * arguments, and its execute does no work.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;

/**
 * Encapsulates a final update state, that the requester receives in a {@link
 * FileActionListener#onActionAccepted(FileAction)}. This class enables the action to
 * propagate further data to its listener in typesafe manner.
 */
public class UpdateItemInfoAction$UpdateAction implements FileAction {

    /**
     * This is the caller's item, which onSuccess has already updated in place before it is
     * stored here.
     */
    private DescriptionItem oldItem;
    private DescriptionItem newItem;
    private int mode;

    /**
     * Untyped payload; a listener must cast it to whatever the producing action stored, and
     * nothing here rejects null.
     */
    private Object extra;

    public UpdateItemInfoAction$UpdateAction(int mode, DescriptionItem oldItem, DescriptionItem newItem,
            Object extra) {
        super();
        this.oldItem = oldItem;
        this.newItem = newItem;
        this.mode = mode;
        this.extra = extra;
    }

    public final Object getExtra() {
        return extra;
    }

    public final DescriptionItem getOldItem() {
        return oldItem;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Always null, so a listener must not expect a Bundle from this result object.
     */
    @Override
    public final Bundle getArguments() {
        return null;
    }

    /**
     * Always returns true and never calls the listener; both arguments are ignored.
     */
    @Override
    public final boolean execute(Bundle arguments, FileActionListener listener) {
        // Nothing to do here
        return true;
    }

    @Override
    public final int getActionType() {
        // Type 7 marks the result, unlike the type 8 of the action that produces it.
        return 7;
    }
}
