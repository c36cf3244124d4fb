/*
 * Represents a repository's name, usage total, last-modified date, type and client attributes as
 * named properties. It uses the same dispatch as the other model classes: addValue writes,
 * getValue reads, putProperty describes, getChildNames orders, and unknown names go to Linkable.
 * Its overrides are final. Only name has a plain getter; the other fields are reached through
 * getValue.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

public class Repository extends Linkable {
    private static final String[] propertyNames = { "name",
            "totalUsage",
            "lastModified",
            "type",
            "clientAttribute",
            "link" };
    protected String name;
    /**
     * A boxed Long, so it stays null until a "totalUsage" value is added.
     */
    protected Long totalUsage;
    protected Date lastModified;
    protected String type;
    /**
     * Starts empty; each "clientAttribute" value appends one element.
     */
    protected Vector clientAttributes = new Vector();

    public Repository() {
        this.path = "Repository";
        this.kind = "http://dv.bridato.com/ns/1.0";
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Scalar properties overwrite and clientAttribute appends, so the order of calls sets the list
     * order and the last value wins for scalars. A value of the wrong type throws
     * ClassCastException.
     */
    @Override
    public final void addValue( final String propName,
                                final Object propValue ) {
        if( "name".equals( propName ) ) {
            this.name = (String) propValue;
        } else if( "totalUsage".equals( propName ) ) {
            this.totalUsage = (Long) propValue;
        } else if( "lastModified".equals( propName ) ) {
            this.lastModified = (Date) propValue;
        } else if( "type".equals( propName ) ) {
            this.type = (String) propValue;
        } else if( "clientAttribute".equals( propName ) ) {
            this.clientAttributes.addElement( propValue );
        } else {
            super.addValue( propName, propValue );
        }
    }

    /**
     * clientAttribute returns the live Vector, so changes made to it change this object.
     */
    @Override
    public final Object getValue( final String propName ) {
        Object propValue;
        if( "name".equals( propName ) ) {
            propValue = this.name;
        } else if( "totalUsage".equals( propName ) ) {
            propValue = this.totalUsage;
        } else if( "lastModified".equals( propName ) ) {
            propValue = this.lastModified;
        } else if( "type".equals( propName ) ) {
            propValue = this.type;
        } else if( "clientAttribute".equals( propName ) ) {
            propValue = this.clientAttributes;
        } else {
            propValue = super.getValue( propName );
        }
        return propValue;
    }

    /**
     * For clientAttribute the element class goes in typeOverride while type stays Vector. A name
     * not matched here leaves Linkable's label after the super call.
     */
    @Override
    public final void putProperty( final String propName,
                                   final PropertyInfo propInfo ) {
        propInfo.label = "com.bridato.lcc.dv.model.Repository";
        propInfo.namespace = "http://dv.bridato.com/ns/1.0";
        if( "name".equals( propName ) ) {
            propInfo.name = "name";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "totalUsage".equals( propName ) ) {
            propInfo.name = "totalUsage";
            propInfo.type = "java.lang.Long";
            propInfo.flags = 8;
        } else if( "lastModified".equals( propName ) ) {
            propInfo.name = "lastModified";
            propInfo.type = "java.util.Date";
            propInfo.flags = 8;
        } else if( "type".equals( propName ) ) {
            propInfo.name = "type";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "clientAttribute".equals( propName ) ) {
            propInfo.name = "clientAttribute";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.Attribute";
            propInfo.flags = 8;
        } else {
            super.putProperty( propName,
                               propInfo );
        }
    }

    /**
     * Shared static array; "link" is listed last though Linkable handles it.
     */
    @Override
    public final String[] getChildNames() {
        return Repository.propertyNames;
    }
}
