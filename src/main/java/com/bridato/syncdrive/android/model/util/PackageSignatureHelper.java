/*
 * Reads the first signing certificate of the running package from PackageManager, caches its
 * bytes, and compares other byte arrays against it.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PackageSignatureHelper {

    private final Context context;

    private byte[] signature;

    @Inject
    public PackageSignatureHelper(Context context) {
        this.context = context;
    }

    public final byte[] getSignature() {
        // Only a successful read is cached; if the package lookup fails or finds no signatures,
        // null is returned and the lookup repeats on the next call.
        if (signature == null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (info != null && info.signatures != null && info.signatures.length > 0) {
                    signature = info.signatures[0].toByteArray();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return signature;
    }

    public final boolean matchesSignature(byte[] value) {
        boolean result = false;
        byte[] mySig = getSignature();
        // Null on either side or a length mismatch gives false. Otherwise the bytes are compared
        // in order, stopping at the first difference; for example, {1, 2} against {1, 3} fails at
        // index 1.
        if (value != null && mySig != null && mySig.length == value.length) {
            result = true;
            for (int index = 0; index < mySig.length; index++) {
                if (mySig[index] != value[index]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
