/*
 * Wraps a caller's Bundle as a request key for ad hoc downloads, compared by identity.
 */
package com.bridato.syncdrive.android.model.transport;

import android.os.Bundle;

/**
 * The caller's bundle as the parameters of an ad hoc download request. Two requests for the same
 * bundle are the same request, so a caller cancels with the bundle it queued.
 */
public class AdHocDownloader$AdHocDownloadBundle {
    final Bundle bundle;

    public AdHocDownloader$AdHocDownloadBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public final Bundle getBundle() {
        return bundle;
    }

    @Override
    public boolean equals(Object o) {
        // Compares identity, not contents: two different bundles with equal extras are different
        // requests, and two wrappers of null are equal.
        return o instanceof AdHocDownloader$AdHocDownloadBundle && ((AdHocDownloader$AdHocDownloadBundle) o).bundle == bundle;
    }

    @Override
    public int hashCode() {
        // The identity hash agrees with equals, so hashed collections find the queued request.
        return System.identityHashCode(bundle);
    }
}
