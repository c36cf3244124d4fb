/*
 * Base for model objects that carry a list of links. It handles the single "link" property and
 * passes every other name to DVObject, so subclasses chain through it for any name they do not
 * handle.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class Linkable extends DVObject {
    private static final String[] propertyNames = { "link" };
    /**
     * Each "link" value is appended, never replaced; the list starts empty, so it is not null
     * before any link arrives.
     */
    protected Vector links = new Vector();

    public Linkable() {
        this.path = "Linkable";
        this.kind = "http://dv.bridato.com/ns/1.0";
    }

    @Override
	public void addValue( final String propName,
                          final Object propValue ) {
        if( "link".equals( propName ) ) {
            this.links.addElement( propValue );
        } else {
            super.addValue( propName, propValue );
        }
    }

    @Override
	public Object getValue( final String propName ) {

        // Returns the live Vector for "link", not a copy, and otherwise whatever DVObject returns.
        return "link".equals( propName ) ? this.links : super.getValue( propName );
    }

    @Override
	public void putProperty( final String propName,
                             final PropertyInfo propInfo ) {
        // Set before the match, so a "link" lookup reports Linkable as its label even when a
        // subclass made the call.
        propInfo.label = "com.bridato.lcc.dv.model.Linkable";
        propInfo.namespace = "http://dv.bridato.com/ns/1.0";
        if( "link".equals( propName ) ) {
            propInfo.name = "link";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.Link";
            propInfo.flags = 8;
        } else {
            super.putProperty( propName,
                               propInfo );
        }
    }

    @Override
	public String[] getChildNames() {
        return Linkable.propertyNames;
    }
}
