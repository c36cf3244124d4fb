package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.os.ResultReceiver;

/**
 * Builds the sign-out task; the receiver, if any, hears when it is done.
 */
public interface LogOutTaskFactory {

    /** A full sign-out, that also resets the contacts (NAB) state. */
    LogOutTask createLogOutTask(Context context, boolean clearHashTable, ResultReceiver resultReceiver);

    /** A sign-out that leaves the contacts (NAB) state in place. */
    LogOutTask createLogOutTaskWithoutExit(Context context, boolean clearHashTable, ResultReceiver resultReceiver,
            boolean resetNab);
}
