/*
 * Holds a person's phone, email, first name and last name as named string properties, both on its
 * own and as the parent of User. Its overrides are not final, so User handles its own names first
 * and passes the rest here. Anything not matched here goes on to Linkable.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

public class UserDetails extends Linkable {
    private static final String[] propertyNames = { "phone",
            "email",
            "firstName",
            "lastName",
            "link" };
    /**
     * All four are plain strings, null until set, and each addValue call replaces the previous
     * value.
     */
    protected String phone;
    protected String email;
    protected String firstName;
    protected String lastName;

    public UserDetails() {
        this.path = "UserDetails";
        this.kind = "http://dv.bridato.com/ns/1.0";
    }

    /**
     * Every property here is a String, so a value of any other type throws ClassCastException at
     * the cast.
     */
    @Override
	public void addValue( final String propName,
                          final Object propValue ) {
        if( "phone".equals( propName ) ) {
            this.phone = (String) propValue;
        } else if( "email".equals( propName ) ) {
            this.email = (String) propValue;
        } else if( "firstName".equals( propName ) ) {
            this.firstName = (String) propValue;
        } else if( "lastName".equals( propName ) ) {
            this.lastName = (String) propValue;
        } else {
            super.addValue( propName, propValue );
        }
    }

    /**
     * Returns null for a name known here but never set, and passes other names to Linkable.
     */
    @Override
	public Object getValue( final String propName ) {
        Object propValue;
        if( "phone".equals( propName ) ) {
            propValue = this.phone;
        } else if( "email".equals( propName ) ) {
            propValue = this.email;
        } else if( "firstName".equals( propName ) ) {
            propValue = this.firstName;
        } else if( "lastName".equals( propName ) ) {
            propValue = this.lastName;
        } else {
            propValue = super.getValue( propName );
        }
        return propValue;
    }

    /**
     * When called from User's putProperty, this replaces User's label with UserDetails, so the
     * label reports which class handled the name.
     */
    @Override
	public void putProperty( final String propName,
                             final PropertyInfo propInfo ) {
        propInfo.label = "com.bridato.lcc.dv.model.UserDetails";
        propInfo.namespace = "http://dv.bridato.com/ns/1.0";
        if( "phone".equals( propName ) ) {
            propInfo.name = "phone";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "email".equals( propName ) ) {
            propInfo.name = "email";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "firstName".equals( propName ) ) {
            propInfo.name = "firstName";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "lastName".equals( propName ) ) {
            propInfo.name = "lastName";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else {
            super.putProperty( propName,
                               propInfo );
        }
    }

    /**
     * User returns its own longer array instead of this one.
     */
    @Override
	public String[] getChildNames() {
        return UserDetails.propertyNames;
    }
}
