/*
 * Delegates the null-or-empty check for a character sequence to the platform TextUtils, behind an
 * injectable singleton.
 */
package com.bridato.syncdrive.android.model.android.os;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TextUtils {
    @Inject
    public TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return android.text.TextUtils.isEmpty(text);
    }
}
