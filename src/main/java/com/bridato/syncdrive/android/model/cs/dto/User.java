/*
 * Serializable copy of a share's owner or sharer, with a display name that is built lazily and
 * cached. getDisplayedName composes the name and stores it. Every name, phone and email setter
 * clears the cache, so the next call rebuilds it from current values; setUid leaves it alone
 * because the uid plays no part in the name.
 */
package com.bridato.syncdrive.android.model.cs.dto;

import android.text.TextUtils;

import java.io.Serializable;

public class User
implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Empty means not yet computed; after getDisplayedName returns it is never empty.
     */
    private String mDisplayedName = "";
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    private String mPhoneNumber;
    private String mUid;

    public String getUid() {
        return this.mUid;
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }

    /**
     * Prefers first and last name. If both are empty, it formats the phone and email with the
     * given format strings and joins them with a comma; with nothing at all it falls back to
     * "Unknown". Example: first name F and no last name gives "F " with a trailing space. With
     * only a phone and an email, the result is the formatted phone, then ", ", then the formatted
     * email.
     */
    public String getDisplayedName(String phoneDisplayString, String emailDisplayString) {
        if (TextUtils.isEmpty(this.mDisplayedName)) {
            if (!TextUtils.isEmpty(this.mFirstName)) {
                this.mDisplayedName = this.mFirstName + " ";
            }
            if (!TextUtils.isEmpty(this.mLastName)) {
                this.mDisplayedName = this.mDisplayedName + this.mLastName;
            }
            if (TextUtils.isEmpty(this.mDisplayedName)) {
                if (!TextUtils.isEmpty(this.mPhoneNumber)) {
                    this.mDisplayedName = String.format(phoneDisplayString, this.mPhoneNumber);
                }
                // The separator is added only when a phone part was written and an email follows,
                // so an email alone gets no leading comma.
                if (!(TextUtils.isEmpty(this.mDisplayedName) || TextUtils.isEmpty(this.mEmail))) {
                    this.mDisplayedName = this.mDisplayedName + ", ";
                }
                if (!TextUtils.isEmpty(this.mEmail)) {
                    this.mDisplayedName = this.mDisplayedName + String.format(emailDisplayString, this.mEmail);
                }
            }
            if (TextUtils.isEmpty(this.mDisplayedName)) {
                this.mDisplayedName = "Unknown";
            }
        }
        return this.mDisplayedName;
    }

    public String getFirstName() {
        return this.mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
        this.mDisplayedName = "";
    }

    public String getLastName() {
        return this.mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
        this.mDisplayedName = "";
    }

    public String getPhoneNumber() {
        return this.mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
        this.mDisplayedName = "";
    }

    public String getEmail() {
        return this.mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
        this.mDisplayedName = "";
    }

    @Override
    public String toString() {
        // Lists the raw fields and leaves out the cached display name.
        return "User{mUid='" + this.mUid + '\'' + ", mFirstName='" + this.mFirstName + '\'' + ", mLastName='" + this.mLastName + '\'' + ", mPhoneNumber='" + this.mPhoneNumber + '\'' + ", mEmail='" + this.mEmail + '\'' + '}';
    }
}
