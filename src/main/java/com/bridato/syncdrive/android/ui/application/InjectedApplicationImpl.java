/*
 * Builds a Dagger ObjectGraph from the subclass's modules when the application is created and
 * injects the application itself. Afterwards, inject serves other objects from that same graph.
 */
package com.bridato.syncdrive.android.ui.application;

import android.app.Application;

import com.bridato.syncdrive.android.model.application.InjectedApplication;

import dagger.ObjectGraph;

public abstract class InjectedApplicationImpl extends Application implements InjectedApplication {

    private ObjectGraph objectGraph;

    @Override
    public void onCreate() {
        objectGraph = ObjectGraph.create(getModules());
        objectGraph.inject(this);
    }

    /**
     * Read once, in onCreate; these modules define everything inject can provide.
     */
    protected abstract Object[] getModules();

    @Override
    public final void inject(Object o) {
        objectGraph.inject(o);
    }

}
