/*
 * An injectable type with no fields or methods; its annotated empty constructor lets the injector
 * create it.
 */
package com.bridato.syncdrive.android.ui.nab;

import javax.inject.Inject;

/**
 * Named in the application module's injects list only; no screen or service uses it, so it holds
 * nothing beyond what the module needs to inject it.
 */
public class CheckQuota {

    @Inject
    public CheckQuota() {
    }
}
