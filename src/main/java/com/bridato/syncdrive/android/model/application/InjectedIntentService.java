/*
 * Intent service base that injects itself through its application in onCreate, after the platform
 * onCreate has run, so its injected fields are set before any intent is handled.
 */
package com.bridato.syncdrive.android.model.application;

import android.app.IntentService;

public abstract class InjectedIntentService extends IntentService {

    public InjectedIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        InjectedApplication injectedApplication = (InjectedApplication) getApplication();
        injectedApplication.inject(this);
    }

}
