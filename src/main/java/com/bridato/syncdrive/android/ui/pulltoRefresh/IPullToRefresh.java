/*
 * Declares a generic interface with no members, bounded to View types.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh;

import android.view.View;

public interface IPullToRefresh<T extends View> {
}
