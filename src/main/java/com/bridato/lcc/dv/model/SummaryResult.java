/*
 * Holds one summary entry: a string value, a Long count and a list of system attributes, exposed
 * through the same named-property calls as the other Linkable subclasses. It has no typed
 * accessors, so its fields are reached only through getValue. Names other than its three go to
 * Linkable, which covers "link".
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class SummaryResult extends Linkable {
    private static final String[] propertyNames = { "value",
            "count",
            "systemAttribute",
            "link" };
    protected String value;
    protected Long count;
    /**
     * Starts empty, so getValue("systemAttribute") returns a Vector rather than null; each added
     * value appends one element.
     */
    protected Vector systemAttributes = new Vector();

    public SummaryResult() {
        this.path = "SummaryResult";
        this.kind = "http://dv.bridato.com/ns/1.0";
    }

    /**
     * count must arrive as a Long; an Integer value fails the cast with ClassCastException. value
     * and count are replaced on each call, while systemAttribute accumulates.
     */
    @Override
    public final void addValue( final String propName,
                                final Object propValue ) {
        if( "value".equals( propName ) ) {
            this.value = (String) propValue;
        } else if( "count".equals( propName ) ) {
            this.count = (Long) propValue;
        } else if( "systemAttribute".equals( propName ) ) {
            this.systemAttributes.addElement( propValue );
        } else {
            super.addValue( propName, propValue );
        }
    }

    @Override
    public final Object getValue( final String propName ) {
        Object propValue;
        if( "value".equals( propName ) ) {
            propValue = this.value;
        } else if( "count".equals( propName ) ) {
            propValue = this.count;
        } else if( "systemAttribute".equals( propName ) ) {
            propValue = this.systemAttributes;
        } else {
            propValue = super.getValue( propName );
        }
        return propValue;
    }

    /**
     * The label stays SummaryResult only for value, count and systemAttribute; "link" gets
     * Linkable's.
     */
    @Override
    public final void putProperty( final String propName,
                                   final PropertyInfo propInfo ) {
        propInfo.label = "com.bridato.lcc.dv.model.SummaryResult";
        propInfo.namespace = "http://dv.bridato.com/ns/1.0";
        if( "value".equals( propName ) ) {
            propInfo.name = "value";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "count".equals( propName ) ) {
            propInfo.name = "count";
            propInfo.type = "java.lang.Long";
            propInfo.flags = 8;
        } else if( "systemAttribute".equals( propName ) ) {
            propInfo.name = "systemAttribute";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.Attribute";
            propInfo.flags = 8;
        } else {
            super.putProperty( propName,
                               propInfo );
        }
    }

    /**
     * Order is value, count, systemAttribute, link.
     */
    @Override
    public final String[] getChildNames() {
        return SummaryResult.propertyNames;
    }
}
