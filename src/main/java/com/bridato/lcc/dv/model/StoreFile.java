/*
 * Holds a stored file's metadata (size, version date, system and client attributes, checksum,
 * content token, author, comment data and uri) as named properties. It uses the same addValue,
 * getValue, putProperty and getChildNames scheme as the Linkable classes, but Command is the
 * parent that receives the names not handled here. Typed getters and two setters give direct
 * access to some fields. They read and write the same fields as the named calls, so each path sees
 * the other's changes. All overrides are final.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

public class StoreFile extends Command {
    /**
     * Lists "path" last, but no branch here handles it, so addValue, getValue and putProperty pass
     * it to Command. Unlike the Linkable classes, this list has no "link".
     */
    private static final String[] propertyNames = { "size",
            "versionCreated",
            "systemAttribute",
            "clientAttribute",
            "checksum",
            "contentToken",
            "author",
            "commentCount",
            "commentsUpdated",
            "uri",
            "path" };
    /**
     * Scalar fields start null, and each addValue call for their name replaces the value.
     */
    protected Long size;
    protected Date versionCreated;
    /**
     * Both vectors start empty and grow by one element per matching addValue call.
     */
    protected Vector systemAttributes = new Vector();
    protected Vector clientAttributes = new Vector();
    protected String checksum;
    protected String contentToken;
    protected UserDetails author;
    protected Integer commentCount;
    protected Date commentsUpdated;
    protected String uri;

    /**
     * Runs after the superclass constructor, so these values replace any path and kind it set.
     */
    public StoreFile() {
        this.path = "StoreFile";
        this.kind = "http://dv.bridato.com/ns/1.0";
    }

    public final Long getSize() {
        return this.size;
    }

    /**
     * Writes the same field as addValue("size", ...), so whichever call comes later wins.
     */
    public final void setSize( Long l ) {
        size = l;
    }

    public final Date getVersionCreated() {
        return this.versionCreated;
    }

    public final void setVersionCreated( Date date ) {
        versionCreated = date;
    }

    /**
     * Returns the internal Vector, so elements added through it also show up in
     * getValue("systemAttribute").
     */
    public final Vector getSystemAttributes() {
        return this.systemAttributes;
    }

    public final Vector getClientAttributes() {
        return this.clientAttributes;
    }

    public final String getChecksum() {
        return this.checksum;
    }

    public final String getContentToken() {
        return this.contentToken;
    }

    /**
     * Example: addValue("clientAttribute", a) then addValue("clientAttribute", b) leaves
     * getClientAttributes() holding a then b, while two "checksum" calls keep only the second. A
     * value of the wrong type, such as a String for "commentCount", throws ClassCastException.
     */
    @Override
    public final void addValue( final String propName,
                                final Object propValue ) {
        if( "size".equals( propName ) ) {
            this.size = (Long) propValue;
        } else if( "versionCreated".equals( propName ) ) {
            this.versionCreated = (Date) propValue;
        } else if( "systemAttribute".equals( propName ) ) {
            this.systemAttributes.addElement( propValue );
        } else if( "clientAttribute".equals( propName ) ) {
            this.clientAttributes.addElement( propValue );
        } else if( "checksum".equals( propName ) ) {
            this.checksum = (String) propValue;
        } else if( "contentToken".equals( propName ) ) {
            this.contentToken = (String) propValue;
        } else if( "author".equals( propName ) ) {
            this.author = (UserDetails) propValue;
        } else if( "commentCount".equals( propName ) ) {
            this.commentCount = (Integer) propValue;
        } else if( "commentsUpdated".equals( propName ) ) {
            this.commentsUpdated = (Date) propValue;
        } else if( "uri".equals( propName ) ) {
            this.uri = (String) propValue;
        } else {
            super.addValue( propName, propValue );
        }
    }

    /**
     * Returns null for scalars never set and the live Vector for the two list properties; other
     * names go to Command.
     */
    @Override
    public final Object getValue( final String propName ) {
        Object propValue;
        if( "size".equals( propName ) ) {
            propValue = this.size;
        } else if( "versionCreated".equals( propName ) ) {
            propValue = this.versionCreated;
        } else if( "systemAttribute".equals( propName ) ) {
            propValue = this.systemAttributes;
        } else if( "clientAttribute".equals( propName ) ) {
            propValue = this.clientAttributes;
        } else if( "checksum".equals( propName ) ) {
            propValue = this.checksum;
        } else if( "contentToken".equals( propName ) ) {
            propValue = this.contentToken;
        } else if( "author".equals( propName ) ) {
            propValue = this.author;
        } else if( "commentCount".equals( propName ) ) {
            propValue = this.commentCount;
        } else if( "commentsUpdated".equals( propName ) ) {
            propValue = this.commentsUpdated;
        } else if( "uri".equals( propName ) ) {
            propValue = this.uri;
        } else {
            propValue = super.getValue( propName );
        }
        return propValue;
    }

    /**
     * Sets label and namespace to StoreFile's values before matching. A name passed to Command,
     * such as "path", gets whatever Command's putProperty writes on top.
     */
    @Override
    public final void putProperty( final String propName,
                                   final PropertyInfo propInfo ) {
        propInfo.label = "com.bridato.lcc.dv.model.StoreFile";
        propInfo.namespace = "http://dv.bridato.com/ns/1.0";
        if( "size".equals( propName ) ) {
            propInfo.name = "size";
            propInfo.type = "java.lang.Long";
            propInfo.flags = 8;
        } else if( "versionCreated".equals( propName ) ) {
            propInfo.name = "versionCreated";
            propInfo.type = "java.util.Date";
            propInfo.flags = 8;
        } else if( "systemAttribute".equals( propName ) ) {
            // List properties keep type as Vector and put the element class, Attribute, in
            // typeOverride.
            propInfo.name = "systemAttribute";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.Attribute";
            propInfo.flags = 8;
        } else if( "clientAttribute".equals( propName ) ) {
            propInfo.name = "clientAttribute";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.Attribute";
            propInfo.flags = 8;
        } else if( "checksum".equals( propName ) ) {
            propInfo.name = "checksum";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "contentToken".equals( propName ) ) {
            propInfo.name = "contentToken";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "author".equals( propName ) ) {
            propInfo.name = "author";
            propInfo.type = "com.bridato.lcc.dv.model.UserDetails";
            propInfo.flags = 8;
        } else if( "commentCount".equals( propName ) ) {
            propInfo.name = "commentCount";
            propInfo.type = "java.lang.Integer";
            propInfo.flags = 8;
        } else if( "commentsUpdated".equals( propName ) ) {
            propInfo.name = "commentsUpdated";
            propInfo.type = "java.util.Date";
            propInfo.flags = 8;
        } else if( "uri".equals( propName ) ) {
            propInfo.name = "uri";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else {
            super.putProperty( propName,
                               propInfo );
        }
    }

    /**
     * Shared static array, returned without copying.
     */
    @Override
    public final String[] getChildNames() {
        return StoreFile.propertyNames;
    }
}
