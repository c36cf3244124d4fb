/*
 * An abstract MovementMethod with no members, so subclasses must implement every method of the
 * interface.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.text.method.MovementMethod;

public abstract class SingleLinkClickMovementMethod implements MovementMethod {
}
