/*
 * Bridges an asynchronous list result to the share screen: bind() stores the helper, activity and
 * message, and a later positive result hands them to ShareOptionsHelper.startShareActivity; errors
 * are only logged.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Hears when a mix of containers and files has gone into the selection
 * (ShareOptionsHelper.shareMixed), then opens the share screen for it.
 */
public class MixContainersCallback extends AbstractListGuiCallback<Boolean> {

    private final Log log;
    private ShareOptionsHelper helper;
    private Activity activity;
    private String shareMessage;

    public MixContainersCallback(Log log) {
        super(log);
        this.log = log;
    }

    /**
     * Must run before the result arrives; until then helper and activity are null and onResult
     * opens nothing.
     */
    final void bind(ShareOptionsHelper helper, Activity activity, String shareMessage) {
        this.helper = helper;
        this.activity = activity;
        this.shareMessage = shareMessage;
    }

    @Override
    public void onResult(Boolean added) {
        log.debug("MixContainersCallback", "onResult(%s)", added);
        // Null or FALSE, an unbound callback, or one cancelled meanwhile all skip the share
        // screen.
        if (Boolean.TRUE.equals(added) && helper != null && activity != null && !isCancelled()) {
            helper.startShareActivity(activity, shareMessage);
        }
    }

    @Override
    public void onError(Exception e) {
        log.debug("MixContainersCallback", "onError(%s)", e);
    }
}
