package com.bridato.syncdrive.android.ui.nab.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridato.syncdrive.android.ui.nab.util.UnitValuePair;

/**
 * A storage plan in the quota management list: feature code, name, price and its frequency
 * ("ANNUAL" or monthly), size in bytes, and whether it is selected or the account's current plan.
 */
public class DataPlan implements Parcelable {

    public String id;
    public String name;
    public String price;
    public long size;
    public boolean selected;
    public boolean current;
    public String frequency;

    public DataPlan(String id, String name, String price, long size, boolean selected, boolean current,
            String frequency) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.size = size;
        this.selected = selected;
        this.current = current;
        this.frequency = frequency;
    }

    DataPlan(Parcel source) {
        id = source.readString();
        name = source.readString();
        price = source.readString();
        size = source.readLong();
        selected = source.readInt() == 1;
        current = source.readInt() == 1;
        frequency = source.readString();
    }

    /** The plan size for display, without decimals, e.g. "5 GB". */
    public String getQuotaString() {
        UnitValuePair quota = UnitValuePair.truncateSize(size);
        quota.setForceNoDecimals(true);
        return quota.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeLong(size);
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(current ? 1 : 0);
        dest.writeString(frequency);
    }

    public static final Parcelable.Creator<DataPlan> CREATOR = new Parcelable.Creator<DataPlan>() {
        @Override
        public DataPlan createFromParcel(Parcel source) {
            return new DataPlan(source);
        }

        @Override
        public DataPlan[] newArray(int size) {
            return new DataPlan[size];
        }
    };
}
