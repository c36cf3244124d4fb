/*
 * Rebuilds an OperationResult from a Parcel by creating an empty one and letting readFromParcel
 * read the fields in writeToParcel's order.
 */
package com.torsavio.android.sync.rpc;

import android.os.Parcel;
import android.os.Parcelable;

final class OperationResult$1 implements Parcelable.Creator {

        public final Object createFromParcel(Parcel in) {
            OperationResult result = new OperationResult();
            result.readFromParcel(in);
            return result;
        }

        public final Object[] newArray(int size) {
            return new OperationResult[size];
        }
        
}
