/*
 * Holds one folder entry's fields as a model object whose properties are read and written by name.
 * addValue fills a field from a named value, getValue reads it back, and putProperty fills a
 * PropertyInfo with the property name, Java type and, for list properties, the element type.
 * getChildNames gives the property names in order. Each method handles its own names and passes
 * any other name up to Linkable, so "link" and any names the parents know resolve through the same
 * calls.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

public class FolderItem extends Linkable {
    /**
     * Property names in the order getChildNames reports them; the trailing "link" is handled by
     * Linkable, not here. A name added to this array also needs matching branches in addValue,
     * getValue and putProperty, or those calls pass it to the superclass.
     */
    private static final String[] propertyNames = { "name",
            "parentPath",
            "author",
            "size",
            "versionCreated",
            "clientAttribute",
            "systemAttribute",
            "attachmentAttribute",
            "changes",
            "attributesChanged",
            "deleted",
            "viewUid",
            "repository",
            "uri",
            "shareAssociation",
            "commentCount",
            "link" };
    /**
     * Backs the "name" property, which setName also writes; the field name differs from the
     * property name, so map one to the other only through the branches below.
     */
    protected String itemName;
    protected String parentPath;
    protected UserDetails author;
    /**
     * Scalar fields are null until set, and getValue then returns null for them.
     */
    protected Long size;
    protected Date versionCreated;
    /**
     * The list-valued fields start as empty vectors, so getValue returns an empty Vector rather
     * than null before any value is added.
     */
    protected Vector clientAttributes = new Vector();
    protected Vector systemAttributes = new Vector();
    protected Vector attachmentAttributes = new Vector();
    protected Changes changes;
    protected Boolean attributesChanged;
    protected Boolean deleted;
    protected Vector viewUids = new Vector();
    protected String repository;
    protected String uri;
    protected Vector shareAssociations = new Vector();
    protected Integer commentCount;

    /**
     * The superclass constructors run first, so the path and kind set by Linkable are replaced
     * here with this class's values.
     */
    public FolderItem() {
        this.path = "FolderItem";
        this.kind = "http://dv.bridato.com/ns/1.0";
    }

    /**
     * Same effect as addValue("name", s), without the cast.
     */
    public final void setName( String s ) {
        itemName = s;
    }

    public final void setParentPath( String s ) {
        parentPath = s;
    }

    public final void setSize( Long l ) {
        size = l;
    }

    /**
     * Scalar properties are replaced on each call, while the five Vector properties
     * (clientAttribute, systemAttribute, attachmentAttribute, viewUid, shareAssociation) append.
     * Two calls with "viewUid" leave two elements, but two calls with "size" keep only the second.
     * A value of the wrong type, such as a String for "size", throws ClassCastException at the
     * cast. A null propName matches no branch and goes to the superclass.
     */
    @Override
    public void addValue( final String propName,
                          final Object propValue ) {
        if( "name".equals( propName ) ) {
            this.itemName = (String) propValue;
        } else if( "parentPath".equals( propName ) ) {
            this.parentPath = (String) propValue;
        } else if( "author".equals( propName ) ) {
            this.author = (UserDetails) propValue;
        } else if( "size".equals( propName ) ) {
            this.size = (Long) propValue;
        } else if( "versionCreated".equals( propName ) ) {
            this.versionCreated = (Date) propValue;
        } else if( "clientAttribute".equals( propName ) ) {
            // Appended without a cast, so the Vector accepts an object of any type here.
            this.clientAttributes.addElement( propValue );
        } else if( "systemAttribute".equals( propName ) ) {
            this.systemAttributes.addElement( propValue );
        } else if( "attachmentAttribute".equals( propName ) ) {
            this.attachmentAttributes.addElement( propValue );
        } else if( "changes".equals( propName ) ) {
            this.changes = (Changes) propValue;
        } else if( "attributesChanged".equals( propName ) ) {
            this.attributesChanged = (Boolean) propValue;
        } else if( "deleted".equals( propName ) ) {
            this.deleted = (Boolean) propValue;
        } else if( "viewUid".equals( propName ) ) {
            this.viewUids.addElement( propValue );
        } else if( "repository".equals( propName ) ) {
            this.repository = (String) propValue;
        } else if( "uri".equals( propName ) ) {
            this.uri = (String) propValue;
        } else if( "shareAssociation".equals( propName ) ) {
            this.shareAssociations.addElement( propValue );
        } else if( "commentCount".equals( propName ) ) {
            this.commentCount = (Integer) propValue;
        } else {
            // Names this class does not know, including "link", are handled by Linkable.
            super.addValue( propName, propValue );
        }
    }

    /**
     * Vector properties return the field itself, not a copy, so changes a caller makes to the
     * returned Vector change this object. Unknown names return whatever the superclass returns.
     */
    @Override
    public Object getValue( final String propName ) {
        Object propValue;
        if( "name".equals( propName ) ) {
            propValue = this.itemName;
        } else if( "parentPath".equals( propName ) ) {
            propValue = this.parentPath;
        } else if( "author".equals( propName ) ) {
            propValue = this.author;
        } else if( "size".equals( propName ) ) {
            propValue = this.size;
        } else if( "versionCreated".equals( propName ) ) {
            propValue = this.versionCreated;
        } else if( "clientAttribute".equals( propName ) ) {
            propValue = this.clientAttributes;
        } else if( "systemAttribute".equals( propName ) ) {
            propValue = this.systemAttributes;
        } else if( "attachmentAttribute".equals( propName ) ) {
            propValue = this.attachmentAttributes;
        } else if( "changes".equals( propName ) ) {
            propValue = this.changes;
        } else if( "attributesChanged".equals( propName ) ) {
            propValue = this.attributesChanged;
        } else if( "deleted".equals( propName ) ) {
            propValue = this.deleted;
        } else if( "viewUid".equals( propName ) ) {
            propValue = this.viewUids;
        } else if( "repository".equals( propName ) ) {
            propValue = this.repository;
        } else if( "uri".equals( propName ) ) {
            propValue = this.uri;
        } else if( "shareAssociation".equals( propName ) ) {
            propValue = this.shareAssociations;
        } else if( "commentCount".equals( propName ) ) {
            propValue = this.commentCount;
        } else {
            propValue = super.getValue( propName );
        }
        return propValue;
    }

    /**
     * Label and namespace are set before matching, so a name handled here reports this class as
     * its label. For other names the superclass call writes its own values over them; "link", for
     * example, ends with Linkable's label.
     */
    @Override
    public void putProperty( final String propName,
                             final PropertyInfo propInfo ) {
        propInfo.label = "com.bridato.lcc.dv.model.FolderItem";
        propInfo.namespace = "http://dv.bridato.com/ns/1.0";
        if( "name".equals( propName ) ) {
            propInfo.name = "name";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "parentPath".equals( propName ) ) {
            propInfo.name = "parentPath";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "author".equals( propName ) ) {
            propInfo.name = "author";
            propInfo.type = "com.bridato.lcc.dv.model.UserDetails";
            propInfo.flags = 8;
        } else if( "size".equals( propName ) ) {
            propInfo.name = "size";
            propInfo.type = "java.lang.Long";
            propInfo.flags = 8;
        } else if( "versionCreated".equals( propName ) ) {
            propInfo.name = "versionCreated";
            propInfo.type = "java.util.Date";
            propInfo.flags = 8;
        } else if( "clientAttribute".equals( propName ) ) {
            // For list properties, type stays Vector and typeOverride names the element class,
            // here Attribute.
            propInfo.name = "clientAttribute";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.Attribute";
            propInfo.flags = 8;
        } else if( "systemAttribute".equals( propName ) ) {
            propInfo.name = "systemAttribute";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.Attribute";
            propInfo.flags = 8;
        } else if( "attachmentAttribute".equals( propName ) ) {
            propInfo.name = "attachmentAttribute";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.AttachmentAttribute";
            propInfo.flags = 8;
        } else if( "changes".equals( propName ) ) {
            propInfo.name = "changes";
            propInfo.type = "com.bridato.lcc.dv.model.Changes";
            propInfo.flags = 8;
        } else if( "attributesChanged".equals( propName ) ) {
            propInfo.name = "attributesChanged";
            propInfo.type = "java.lang.Boolean";
            propInfo.flags = 8;
        } else if( "deleted".equals( propName ) ) {
            propInfo.name = "deleted";
            propInfo.type = "java.lang.Boolean";
            propInfo.flags = 8;
        } else if( "viewUid".equals( propName ) ) {
            // The element class for viewUid is ViewMember, though the property name says uid.
            propInfo.name = "viewUid";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.ViewMember";
            propInfo.flags = 8;
        } else if( "repository".equals( propName ) ) {
            propInfo.name = "repository";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "uri".equals( propName ) ) {
            propInfo.name = "uri";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "shareAssociation".equals( propName ) ) {
            propInfo.name = "shareAssociation";
            propInfo.type = "java.util.Vector";
            propInfo.typeOverride = "com.bridato.lcc.dv.model.ShareAssociation";
            propInfo.flags = 8;
        } else if( "commentCount".equals( propName ) ) {
            propInfo.name = "commentCount";
            propInfo.type = "java.lang.Integer";
            propInfo.flags = 8;
        } else {
            super.putProperty( propName,
                               propInfo );
        }
    }

    /**
     * Returns the shared static array itself, so a caller that changes an element changes it for
     * every FolderItem.
     */
    @Override
    public String[] getChildNames() {
        return FolderItem.propertyNames;
    }
}
