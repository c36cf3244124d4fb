/*
 * Carries seven string fields describing an account, all public and unvalidated, and lets them
 * pass through an Android Parcel. The Parcel constructor reads the fields back in the same order
 * that writeToParcel writes them.
 */
package com.bridato.syncdrive.android.model.nab.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountDetailObj implements Parcelable {
    
    public String dvUsage;
    public String dvCreationTime;
    public String dvLastAccessedTime;
    public String authType;
    public String dvTotalSize;
    public String userId;
    public String lobIndicator;
    
    public AccountDetailObj(String dvUsage, String dvCreationTime,
            String dvLastAccessedTime, String authType, String dvTotalSize,
            String userId, String lobIndicator) {
        super();
        this.dvUsage = dvUsage;
        this.dvCreationTime = dvCreationTime;
        this.dvLastAccessedTime = dvLastAccessedTime;
        this.authType = authType;
        this.dvTotalSize = dvTotalSize;
        this.userId = userId;
        this.lobIndicator = lobIndicator;
    }

    /**
     * The reads must stay in exactly the order of writeToParcel. Adding, removing or reordering a
     * field on one side only would shift every later value.
     */
    public AccountDetailObj(Parcel source) {
        dvUsage = source.readString();
        dvCreationTime = source.readString();
        dvLastAccessedTime = source.readString();
        authType = source.readString();
        dvTotalSize= source.readString();
        userId = source.readString();
        lobIndicator = source.readString();
    }

    /**
     * A raw Creator, so createFromParcel and newArray are typed as Object and callers must cast.
     */
    public static final Creator CREATOR = new Creator() {
        public Object createFromParcel(Parcel in) {
            return new AccountDetailObj(in);
        }

        public Object[] newArray(int size) {
            return new AccountDetailObj[size];
        }
    };

    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dvUsage);
        dest.writeString(dvCreationTime);
        dest.writeString(dvLastAccessedTime);
        dest.writeString(authType);
        dest.writeString(dvTotalSize);
        dest.writeString(userId);
        dest.writeString(lobIndicator);

    }

}
