/*
 * Names the three kinds of content a restore handles, one constant each.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

/**
 * What a restore brings back, in the order RestoreTask runs them: messages, call logs, media.
 */
public enum RestoreTask$RestoreType {
    MSG, CALLLOGS, MEDIA
}
