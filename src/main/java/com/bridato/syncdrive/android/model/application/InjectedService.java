/*
 * Service base that casts its application to InjectedApplication and injects itself in onCreate,
 * right after the platform onCreate.
 */
package com.bridato.syncdrive.android.model.application;

import android.app.Service;

public abstract class InjectedService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        InjectedApplication injectedApplication = (InjectedApplication) getApplication();
        injectedApplication.inject(this);
    }

}
