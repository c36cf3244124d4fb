/*
 * Holds no state and has no methods; the injector makes one shared instance through the empty
 * constructor.
 */
package com.bridato.syncdrive.android.ui.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handed by the settings and sign-up screens to the data-class lists (DataClass.getDataClasses);
 * nothing there asks it anything yet.
 */
@Singleton
public class BaInstalledHelper {

    @Inject
    public BaInstalledHelper() {
    }
}
