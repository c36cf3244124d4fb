/*
 * Models one transaction with a String id, start and end Dates and a growing list of event
 * entries, all read and written by wire name through the MMObject overrides. addValue for "event"
 * appends rather than replaces, so a run of calls builds the list in arrival order. putProperty
 * describes each of the four names in a PropertyInfo, getChildNames lists the same names, and any
 * other name goes to the superclass.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

public class Transaction extends MMObject {

    protected String transactionId;
    protected Date startDate;
    protected Date endDate;
    protected Vector events;

    public Transaction() {
        // The vector is created here so that addValue("event", ...) can append without a null
        // check; it starts empty.
        events = new Vector();
        this.path = "Transaction";
        this.kind = "http://mm.bridato.com/ns/1.0";
    }

    @Override
    public final void addValue(String name, Object value) {
        if ("id".equals(name)) {
            transactionId =  (String) value;
        } else if ("start".equals(name)) {
            startDate =  (Date) value;
        } else if ("end".equals(name)) {
            endDate =  (Date) value;
        } else if ("event".equals(name)) {
            // Appends with no type or duplicate check. Adding the same event twice leaves two
            // entries, and unlike the other names a null value is stored as an element.
            events.addElement(value);
        } else {
            super.addValue(name, value);
        }
    }

    @Override
    public final Object getValue(String name) {
        if ("id".equals(name)) {
            return transactionId;
        } else if ("start".equals(name)) {
            return startDate;
        } else if ("end".equals(name)) {
            return endDate;
        } else if ("event".equals(name)) {
            // Returns the live vector rather than a copy, so changes the caller makes to it show
            // up in this object.
            return events;
        } else {
            return super.getValue(name);
        }
    }

    @Override
    public final void putProperty(String name, PropertyInfo p) {
        p.label = "com.bridato.lcc.mm.model.Transaction";
        p.namespace = "http://mm.bridato.com/ns/1.0";
        if ("id".equals(name)) {
            p.name = "id";
            p.type = "java.lang.String";
            p.flags = 8;
        } else if ("start".equals(name)) {
            p.name = "start";
            p.type = "java.util.Date";
            p.flags = 8;
        } else if ("end".equals(name)) {
            p.name = "end";
            p.type = "java.util.Date";
            p.flags = 8;
        } else if ("event".equals(name)) {
            p.name = "event";
            p.type = "java.util.Vector";
            // type names the Vector container, while typeOverride names the class of its entries.
            p.typeOverride = "com.bridato.lcc.mm.model.TransactionEvent";
            p.flags = 8;
        } else {
            super.putProperty(name, p);
        }
    }

    private static final String[] propertyNames = {
            "id",
            "start",
            "end",
            "event",
    };

    @Override
    public final String[] getChildNames() {
        return propertyNames;
    }
}
