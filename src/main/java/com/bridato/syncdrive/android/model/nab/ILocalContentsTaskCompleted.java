/*
 * A single-method callback that takes the counts of local contents.
 */
package com.bridato.syncdrive.android.model.nab;

import java.util.HashMap;

/**
 * Receives the counts of local contents found on the device, keyed by content type.
 */
public interface ILocalContentsTaskCompleted {

    void onTaskCompleted(HashMap<String, Long> localContents);
}
