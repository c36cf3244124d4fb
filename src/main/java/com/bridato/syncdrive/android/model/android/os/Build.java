/*
 * Exposes the platform build version through an injectable singleton; getVersion copies the
 * platform's release and incremental strings into an immutable Version value, and only the release
 * has a getter.
 */
package com.bridato.syncdrive.android.model.android.os;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Build {
    @Inject
    public Build() {
    }

    /**
     * Wraps the platform's release and incremental build strings.
     */
    public static Build.Version getVersion() {
        return new Build.Version(android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL);
    }

    /**
     * Immutable pair of build strings; both fields are set once in the constructor and never
     * change.
     */
    public static class Version {
        private final String release;
        private final String incremental;

        public Version(String release, String incremental) {
            this.release = release;
            this.incremental = incremental;
        }

        public final String getRelease() {
            return release;
        }
    }
}
