/*
 * Wraps a list of Transaction entries under the single wire name transaction. Each addValue with
 * that name appends, getValue returns the whole list, and putProperty describes it as a Vector
 * whose entries are Transaction. Every other name goes to the superclass.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class Transactions extends MMObject{

    /**
     * Although the field is named events, it holds the values added under the name transaction.
     */
    protected Vector events;

    public Transactions() {
        events = new Vector();
        this.path = "Transactions";
        this.kind = "http://mm.bridato.com/ns/1.0";
    }

    @Override
    public final void addValue(String name, Object value) {
        if ("transaction".equals(name)) {
            // Appends with no type check, so the list keeps call order and any duplicates.
            events.addElement(value);
        } else {
            super.addValue(name, value);
        }
    }

    @Override
    public final Object getValue(String name) {
        if ("transaction".equals(name)) {
            // Returns the live vector, so edits made by the caller change this object's list.
            return events;
        } else {
            return super.getValue(name);
        }
    }

    @Override
    public final void putProperty(String name, PropertyInfo p) {
        p.label = "com.bridato.lcc.mm.model.Transactions";
        p.namespace = "http://mm.bridato.com/ns/1.0";
        if ("transaction".equals(name)) {
            p.name = "transaction";
            p.type = "java.util.Vector";
            // typeOverride records Transaction as the entry class, while type names the Vector
            // container.
            p.typeOverride = "com.bridato.lcc.mm.model.Transaction";
            p.flags = 8;
        } else {
            super.putProperty(name, p);
        }
    }

    private static final String[] propertyNames = {
            "transaction",
    };

    @Override
    public final String[] getChildNames() {
        return propertyNames;
    }
}
