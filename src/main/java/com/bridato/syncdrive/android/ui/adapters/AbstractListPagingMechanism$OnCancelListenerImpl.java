/*
 * Handles cancellation of the paging progress dialog by cancelling the mechanism's load. Unless it
 * was built with cancelOnly, it also refreshes a list, grid or all-files host whose mechanism
 * still reports a total of 0. The mechanism is held through a WeakReference, so a cancel that
 * arrives after the mechanism is collected does nothing.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.DialogInterface;

import com.bridato.syncdrive.android.ui.gui.activities.AllFilesActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;

import java.lang.ref.WeakReference;

public class AbstractListPagingMechanism$OnCancelListenerImpl implements DialogInterface.OnCancelListener
{
    private boolean cancelOnly;
    /**
     * Held weakly so that a dialog which outlives its screen does not keep the mechanism
     * reachable.
     */
    private WeakReference<AbstractListPagingMechanism<?>> mechanismRef;
    
    public AbstractListPagingMechanism$OnCancelListenerImpl(final boolean cancelOnly, final AbstractListPagingMechanism<?> mechanism) {
        this.cancelOnly = false;
        this.cancelOnly = cancelOnly;
        this.mechanismRef = new WeakReference<AbstractListPagingMechanism<?>>(mechanism);
    }
    
    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        final AbstractListPagingMechanism<?> mechanism = this.mechanismRef.get();
        if (mechanism != null) {
            if (this.cancelOnly) {
                mechanism.cancelLoad();
            }
            else {
                mechanism.cancelLoad();
                if ((mechanism.getPagingActivity() instanceof ListActivity || mechanism.getPagingActivity() instanceof GridActivity || mechanism.getPagingActivity() instanceof AllFilesActivity) && mechanism.getTotalNumber() == 0) {
                    mechanism.getPagingActivity().refresh();
                }
            }
        }
    }
}
