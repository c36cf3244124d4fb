/*
 * Key and last access time of a remembered eviction candidate in BasicBitmapCache.
 */
package com.bridato.syncdrive.android.model.thumbnails;

class BasicBitmapCache$AccessParams {
    public String key;
    public long time;
    final BasicBitmapCache owner;

    BasicBitmapCache$AccessParams(BasicBitmapCache owner) {
        this.owner = owner;
    }
}
