/*
 * Creates Android Toast messages from text or from a string resource ID.
 */
package com.bridato.syncdrive.android.model.util;

import android.widget.Toast;

public interface ToastFactory {

    public abstract Toast makeToastFromText(CharSequence text, int duration);

    public abstract Toast makeToastFromResId(int resId, int duration);
}
