/*
 * Contract for an application object that injects dependencies into any object passed to it.
 */
package com.bridato.syncdrive.android.model.application;

public interface InjectedApplication {
    void inject(Object obj);
}
