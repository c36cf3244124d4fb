/*
 * Contract for objects that hand themselves back to a pool on recycle.
 */
package com.bridato.syncdrive.android.model.thumbnails;

public interface Poolable {

    public void recycle();

}
