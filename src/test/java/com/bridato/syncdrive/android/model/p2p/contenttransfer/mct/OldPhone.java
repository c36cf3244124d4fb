/*
 * Replaces a transfer's Result with one whose context returns the real cache folder's old-phone
 * subfolder, so the sending side's files don't collide with the receiver's.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.Context;
import android.content.ContextWrapper;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.messaging.Result;

import java.io.File;

/**
 * Both phones run in one app here, and each keeps its exported and its received messages and
 * call logs under the same names in its cache folder. This gives the sending side a cache folder
 * of its own, as on a second phone.
 */
public final class OldPhone {

    private OldPhone() {
    }

    /**
     * The cast throws unless the transfer is a MobileContentTransferServiceWrapper; mkdirs runs on
     * every getCacheDir call.
     */
    public static void keepExportsApart(MobileContentTransfer transfer, final Context context) {
        ((MobileContentTransferServiceWrapper) transfer).result = new Result(new ContextWrapper(context) {
            @Override
            public File getCacheDir() {
                File folder = new File(context.getCacheDir(), "old-phone");
                folder.mkdirs();
                return folder;
            }
        });
    }
}
