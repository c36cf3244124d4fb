/*
 * Queued PAUSE_RESUME action that holds two flag sets exactly as given; the constructor neither
 * checks nor masks them.
 */
package com.bridato.syncdrive.android.model.transport;

/**
 * Queued action that adds pause reasons and clears resume reasons; merged with its neighbours.
 */
class UploadQueue$ActionPauseResume extends UploadQueue$ActionBase {
    /**
     * Both flag fields are public and not final, so they can be read and changed after the action
     * is built.
     */
    public int pauseFlags;
    public int resumeFlags;

    public UploadQueue$ActionPauseResume(final UploadQueue queue, final int pauseFlags, final int resumeFlags) {
        super(queue, (byte) 0);
        super.request = UploadQueue$ActionRequest.PAUSE_RESUME;
        this.pauseFlags = pauseFlags;
        this.resumeFlags = resumeFlags;
    }
}
