/*
 * Extends the user-details model with account data (uid, account name, notification method,
 * status, service level, repository count, usage and contact email), handled by name through
 * addValue, getValue and putProperty. Names it does not handle pass to UserDetails and then to
 * Linkable, so one call chain also covers the contact fields and links. For that reason
 * getChildNames lists the parents' names as well as its own. The overrides are final.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

public class User extends UserDetails {
    /**
     * The first eight names belong to this class. phone, email, firstName and lastName are handled
     * by UserDetails and link by Linkable, so this list repeats theirs and must be kept in step
     * with them.
     */
    private static final String[] propertyNames = { "uid",
            "accountName",
            "notificationMethod",
            "accountStatus",
            "serviceLevel",
            "repositoryCount",
            "usage",
            "contactEmail",
            "phone",
            "email",
            "firstName",
            "lastName",
            "link" };
    protected String uid;
    protected String accountName;
    protected String notificationMethod;
    protected String accountStatus;
    protected String serviceLevel;
    /**
     * An Integer, not a Long: addValue("repositoryCount", 3L) throws ClassCastException.
     */
    protected Integer repositoryCount;
    protected Usage usage;
    /**
     * contactEmail is a separate property from the inherited email field; each name reaches only
     * its own field.
     */
    protected String contactEmail;

    /**
     * Runs after the UserDetails and Linkable constructors, so path ends as "User".
     */
    public User() {
        this.path = "User";
        this.kind = "http://dv.bridato.com/ns/1.0";
    }

    /**
     * Example: addValue("email", s) matches no branch here, goes to UserDetails and sets its email
     * field. addValue("link", l) passes through UserDetails to Linkable and is appended to links.
     */
    @Override
    public final void addValue( final String propName,
                                final Object propValue ) {
        if( "uid".equals( propName ) ) {
            this.uid = (String) propValue;
        } else if( "accountName".equals( propName ) ) {
            this.accountName = (String) propValue;
        } else if( "notificationMethod".equals( propName ) ) {
            this.notificationMethod = (String) propValue;
        } else if( "accountStatus".equals( propName ) ) {
            this.accountStatus = (String) propValue;
        } else if( "serviceLevel".equals( propName ) ) {
            this.serviceLevel = (String) propValue;
        } else if( "repositoryCount".equals( propName ) ) {
            this.repositoryCount = (Integer) propValue;
        } else if( "usage".equals( propName ) ) {
            this.usage = (Usage) propValue;
        } else if( "contactEmail".equals( propName ) ) {
            this.contactEmail = (String) propValue;
        } else {
            super.addValue( propName, propValue );
        }
    }

    /**
     * Lookup follows the same chain as addValue, so getValue("firstName") returns the UserDetails
     * field.
     */
    @Override
    public final Object getValue( final String propName ) {
        Object propValue;
        if( "uid".equals( propName ) ) {
            propValue = this.uid;
        } else if( "accountName".equals( propName ) ) {
            propValue = this.accountName;
        } else if( "notificationMethod".equals( propName ) ) {
            propValue = this.notificationMethod;
        } else if( "accountStatus".equals( propName ) ) {
            propValue = this.accountStatus;
        } else if( "serviceLevel".equals( propName ) ) {
            propValue = this.serviceLevel;
        } else if( "repositoryCount".equals( propName ) ) {
            propValue = this.repositoryCount;
        } else if( "usage".equals( propName ) ) {
            propValue = this.usage;
        } else if( "contactEmail".equals( propName ) ) {
            propValue = this.contactEmail;
        } else {
            propValue = super.getValue( propName );
        }
        return propValue;
    }

    /**
     * Each parent that handles the name writes its own label over this one, so "email" ends
     * labelled UserDetails and "link" Linkable; only this class's eight names keep User's label.
     */
    @Override
    public final void putProperty( final String propName,
                                   final PropertyInfo propInfo ) {
        propInfo.label = "com.bridato.lcc.dv.model.User";
        propInfo.namespace = "http://dv.bridato.com/ns/1.0";
        if( "uid".equals( propName ) ) {
            propInfo.name = "uid";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "accountName".equals( propName ) ) {
            propInfo.name = "accountName";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "notificationMethod".equals( propName ) ) {
            propInfo.name = "notificationMethod";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "accountStatus".equals( propName ) ) {
            propInfo.name = "accountStatus";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "serviceLevel".equals( propName ) ) {
            propInfo.name = "serviceLevel";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "repositoryCount".equals( propName ) ) {
            propInfo.name = "repositoryCount";
            propInfo.type = "java.lang.Integer";
            propInfo.flags = 8;
        } else if( "usage".equals( propName ) ) {
            propInfo.name = "usage";
            propInfo.type = "com.bridato.lcc.dv.model.Usage";
            propInfo.flags = 8;
        } else if( "contactEmail".equals( propName ) ) {
            propInfo.name = "contactEmail";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else {
            super.putProperty( propName,
                               propInfo );
        }
    }

    /**
     * Returns the shared array, inherited names included, in the order shown.
     */
    @Override
    public final String[] getChildNames() {
        return User.propertyNames;
    }
}
