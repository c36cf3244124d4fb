/*
 * Receives repeat steps: elapsed milliseconds since the long press and a step count, -1 on
 * release.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.view.View;

public interface RepeatingImageButton$RepeatListener {
    
    public abstract void onRepeat(View view, long duration, int repeatcount);

}
