/*
 * Reports identifying details of the device: an ID, a display name built from manufacturer and
 * model, and an MCC. The ID prefers the Android secure ID and falls back to Installation.id when
 * that is empty. The MCC comes from the fake.mcc debug property when it parses as an integer,
 * otherwise from the first three characters of the SIM operator, with -2 meaning no value.
 */
package com.bridato.syncdrive.android.model.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.Log;
import com.welmerix.appenrich.android.sdk.Installation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceDetails {


    private final static String DEBUG_EXTRA_MCC = "fake.mcc";

    private final Context context;

    private final Log log;

    private final DebugProperties debugProperties;

    @Inject
    public DeviceDetails(Context context, Log log, DebugProperties debugProperties) {
        this.context = context;
        this.log = log;
        this.debugProperties = debugProperties;
    }

    public final String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            log.d("DeviceDetails", "getId: android id is empty, generating installation id");
            id = Installation.id(context);
        }
        log.d("DeviceDetails", "getId: returning id %s", id);
        return id;
    }

    public final String getDeviceName() {
        String name;
        // Compared case-insensitively so the manufacturer is not repeated: manufacturer acme with
        // model ACME One gives ACME One, while acme with x1 gives Acme X1.
        if (Build.MODEL.toUpperCase().contains(Build.MANUFACTURER.toUpperCase())) {
            name = capitalize(Build.MODEL);
        } else {
            name = String.format("%s %s", capitalize(Build.MANUFACTURER), capitalize(Build.MODEL));
        }
        log.d("DeviceDetails", "name = %s", name);
        return name;
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input is
     * returned unchanged.
     */
    private static String capitalize(String s) {
        if (!TextUtils.isEmpty(s)) {
            char first = s.charAt(0);
            return Character.toUpperCase(first) + s.substring(1);
        } else {
            return s;
        }
    }

    private int getMockMcc() {
        // -2 is the no-mock value that getMcc checks for; a missing or non-numeric property leaves
        // it in place.
        int mockMcc = -2;
        String mcc = debugProperties.getRawProperty(DEBUG_EXTRA_MCC);
        if (!TextUtils.isEmpty(mcc)) {
            try {
                mockMcc = Integer.parseInt(mcc);
                log.d("DeviceDetails", "Using MOCK MCC: %d", mockMcc);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return mockMcc;
    }

    public final int getMcc() {
        int mcc;
        int realKey = -2;

        mcc = getMockMcc();
        // The real lookup runs only when no mock was set, so a debug value of -2 behaves as if the
        // property were absent.
        if (realKey == mcc) {
            TelephonyManager manag =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (manag != null) {
                String realKeyStr = manag.getSimOperator();

                // Operator strings shorter than three characters, or whose first three are not
                // digits, leave realKey at -2; for example 12345 yields 123.
                if ((!TextUtils.isEmpty(realKeyStr)) && (realKeyStr.length() >= 3)) {
                    realKeyStr = realKeyStr.substring(0, 3);
                    try {
                        realKey = Integer.valueOf(realKeyStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            log.d("DeviceDetails", "getMcc => %d", realKey);
            mcc = realKey;
        }
        return mcc;
    }
}
