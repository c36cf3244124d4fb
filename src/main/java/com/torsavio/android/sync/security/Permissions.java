/*
 * Static permission checks for callers coming in through Binder. One throws when neither the
 * calling process nor this process holds a permission. The other reports whether the caller holds
 * it and also runs under a UID that owns this app's package name.
 */
package com.torsavio.android.sync.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

public final class Permissions
{

    private Permissions()
    {
    }

    /**
     * Works as a guard: it returns normally when the permission is granted and otherwise throws
     * SecurityException naming the permission, so callers put it at the top of a method.
     */
    public static void checkPermission(Context context, String permission)
    {
        int result = context.checkCallingOrSelfPermission(permission);
        if(result != PackageManager.PERMISSION_GRANTED)
        {
            throw new SecurityException(String.format("Permission denial: writing to secure settings requires %1$s", new Object[] {
                permission
            }));
        } else
        {
            return;
        }
    }

    /**
     * Returns true only when the permission result is not DENIED and one of the packages for the
     * calling UID equals this context's package name. A null or empty package list leaves it
     * false.
     */
    public static boolean checkSignedAndSelfCall(Context context, String permission)
    {
        boolean bDidCheckPass = false;
        int nCheckResult = context.checkCallingOrSelfPermission(permission);
        if(nCheckResult!=PackageManager.PERMISSION_DENIED) {
            String packageName = context.getPackageName();
            PackageManager packageManger = context.getPackageManager();
            // Binder.getCallingUid() is the remote caller's UID only while a Binder transaction is
            // being handled; outside one it is this process's own UID.
            String[] packagesForThisUid = packageManger.getPackagesForUid(Binder.getCallingUid());
            if(packagesForThisUid!=null && packagesForThisUid.length!=0) {
                for(String pkg : packagesForThisUid) {
                    if(packageName.equals(pkg)) {
                        bDidCheckPass = true;
                        break;
                    }
                }
            }
        }
        return bDidCheckPass;
    }

    public static final String READ_WRITE_PROVIDERS = "com.vcast.mediamanager.CLOUD_PERMISSION";
    public static final String RECEIVE_NOTIFICATIONS = "com.minonia.android.sync.permission.RECEIVE_NOTIFICATIONS";

}
