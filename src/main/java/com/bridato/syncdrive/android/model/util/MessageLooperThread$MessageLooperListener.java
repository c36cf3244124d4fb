package com.bridato.syncdrive.android.model.util;

/**
 * Base of the listeners that the message looper thread calls back; the sub-interfaces say which
 * messages a listener takes.
 */
public interface MessageLooperThread$MessageLooperListener {
}
