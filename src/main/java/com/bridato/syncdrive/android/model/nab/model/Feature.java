/*
 * Moves one plan between Android components as a Parcelable. writeToParcel writes the six fields
 * in a fixed order, with the boolean as an int 1 or 0, and CREATOR reads them back in that same
 * order straight into the constructor. The two must always change together, or every later field
 * would be read into the wrong slot.
 */
package com.bridato.syncdrive.android.model.nab.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A storage plan the contacts service offers: its code, name, quota, charge and how often it is
 * charged, and whether it is the default plan.
 */
public class Feature implements Parcelable {

    public String name;

    public String featureCode;

    public long quota;

    public String charge;

    public String chargeFrequency;

    public boolean isDefault;

    public Feature(String name, String featureCode, long quota, String charge, String chargeFrequency,
            boolean isDefault) {
        this.name = name;
        this.featureCode = featureCode;
        this.quota = quota;
        this.charge = charge;
        this.chargeFrequency = chargeFrequency;
        this.isDefault = isDefault;
    }

    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel source) {
            // The argument order matches writeToParcel: name, featureCode, quota, charge,
            // chargeFrequency, then isDefault. Java evaluates arguments left to right, so each
            // read gets its own value; any int other than 1 reads as false.
            return new Feature(source.readString(), source.readString(), source.readLong(), source.readString(),
                    source.readString(), source.readInt() == 1);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(featureCode);
        dest.writeLong(quota);
        dest.writeString(charge);
        dest.writeString(chargeFrequency);
        dest.writeInt(isDefault ? 1 : 0);
    }
}
