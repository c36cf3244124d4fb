/*
 * A singleton that delegates to the two stream collections, closing the output streams first and
 * then the input streams.
 */
package com.bridato.syncdrive.android.model.gui.sdcardclient;

import com.bridato.syncdrive.android.model.util.StreamInputCollection;
import com.bridato.syncdrive.android.model.util.StreamOutputCollection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Closes every stream the app has open on the storage, as registered in the output and input
 * stream collections. Used when the SD card goes away.
 */
@Singleton
public class CloseAllStreams {

    private final StreamOutputCollection outputStreams;
    private final StreamInputCollection inputStreams;

    @Inject
    public CloseAllStreams(StreamOutputCollection outputStreams, StreamInputCollection inputStreams) {
        this.outputStreams = outputStreams;
        this.inputStreams = inputStreams;
    }

    public final void closeAll() {
        // Outputs close before inputs, and an exception thrown here skips the input close.
        outputStreams.closeAll();
        inputStreams.closeAll();
    }
}
