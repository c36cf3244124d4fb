/*
 * Model base whose kind is "none" and whose putProperty discards every property it is given.
 */
package com.bridato.lcc.nm.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

public class NMObject
        extends LCCObject {
    public NMObject() {
        this.kind = "none";
    }

    @Override
    public final void putProperty(String name, PropertyInfo info) {
    }
}
