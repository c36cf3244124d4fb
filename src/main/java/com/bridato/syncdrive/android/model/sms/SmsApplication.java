/*
 * Asks the package manager which receivers handle the SMS deliver broadcast, then turns them into
 * one entry per package, labelled with the app's name. The result keeps the order the package
 * manager gave.
 */
package com.bridato.syncdrive.android.model.sms;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the installed apps that can be the default SMS app: those with a receiver for delivered
 * SMS.
 */
public final class SmsApplication {

    private SmsApplication() {
    }

    public static Collection<SmsApplication$SmsApplicationData> getSmsApplications(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(
                new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0);
        // A LinkedHashMap drops repeat packages when one app declares several such receivers, and
        // it keeps the first-seen order.
        Map<String, SmsApplication$SmsApplicationData> applications =
                new LinkedHashMap<String, SmsApplication$SmsApplicationData>();
        for (ResolveInfo info : receivers) {
            if (info.activityInfo == null) {
                continue;
            }
            String packageName = info.activityInfo.packageName;
            if (!applications.containsKey(packageName)) {
                // When no label loads, the package name is used as the name.
                CharSequence label = info.loadLabel(packageManager);
                applications.put(packageName, new SmsApplication$SmsApplicationData(
                        label != null ? label.toString() : packageName, packageName));
            }
        }
        // The values view of the map is returned directly; it is empty when no app qualifies.
        return applications.values();
    }
}
