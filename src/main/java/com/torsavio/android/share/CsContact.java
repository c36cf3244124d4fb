/*
 * Holds the first name, last name, phone number and email of one person as plain text fields that
 * can be set freely. Nothing is checked, so any field may be null or empty. Being Serializable
 * with a fixed serialVersionUID, an instance can be written into a serialized argument map and
 * read back.
 */
package com.torsavio.android.share;

import java.io.Serializable;

/**
 * The person who shared content, as handed to the sync service to be saved among the device
 * contacts. Serializable, so it can travel in an operation's argument map.
 */
public class CsContact implements Serializable {

    /**
     * Kept fixed, so this value, not a computed one, is matched when an instance is read back;
     * changing it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String email;

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(final String email) {
        this.email = email;
    }
}
