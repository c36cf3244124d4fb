package com.bridato.syncdrive.android.model.configuration;

import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MdnManager {
    private static final String TAG = "MdnChangeChecker";

    private final TelephonyManager telephonyManager;
    private final Log log;

    private String mdn;

    @Inject
    public MdnManager(Log log, TelephonyManager telephonyManager) {
        mdn = "";
        this.log = log;
        this.telephonyManager = telephonyManager;
        // getLine1Number can throw SecurityException without phone-state permission; the catch
        // keeps construction from failing.
        try {
            if (this.telephonyManager != null) {
                String line1Number = this.telephonyManager.getLine1Number();
                if (line1Number != null) {
                    // Example: 12345678901 is stored as 2345678901; any other length is kept as
                    // given.
                    if (line1Number.length() == 11) {
                    	mdn = line1Number.substring(1);
                    } else {
                    	mdn = line1Number;
                    }
                }
            }
            this.log.debug(TAG, "fetchPhoneNumber(): %s", mdn);
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    }

}
