/*
 * Wraps an object array, a long array or a list so that toString renders its elements.
 */
package com.bridato.syncdrive.android.model.util;

import java.util.Arrays;
import java.util.List;

public class ObjectArray<T> {
    private T[] objectArray;
    private long[] longArray;
    private int[] intArray;
    private List<T> list;

    private ObjectArray() {
    }

    public ObjectArray(T[] objectArray) {
        this();
        this.objectArray = objectArray;
    }

    public ObjectArray(long[] longArray) {
        this();
        this.longArray = longArray;
    }

    public ObjectArray(List<T> list) {
        this();
        this.list = list;
    }

    @Override
    public String toString() {
        if (objectArray != null) {
            return Arrays.toString(objectArray);
        } else if (longArray != null) {
            return Arrays.toString(longArray);
        } else if (intArray != null) {
            return Arrays.toString(intArray);
        } else if (list != null) {
            return Arrays.toString(list.toArray());
        } else {
            return null;
        }
    }
}
