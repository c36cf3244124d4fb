/*
 * Observer registered on the contact groups URI; its onChange ignores every notification.
 */
package com.torsavio.android.sync.glue.database;

import android.database.ContentObserver;

class AndroidDatabase$MobileGroupContentObserver extends ContentObserver
{

AndroidDatabase$MobileGroupContentObserver() {
    
    super(null);
}

@Override
public synchronized void onChange( boolean selfChange){
    
}
}
