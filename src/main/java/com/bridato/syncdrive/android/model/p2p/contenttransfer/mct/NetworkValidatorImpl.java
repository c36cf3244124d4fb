/*
 * Decides whether the device's current mobile network may be used. It compares the operator code
 * from TelephonyManager with an MCC string and an MNC list read from app resources. If either
 * setting is empty, the check passes. Otherwise the operator code is split into MCC and MNC, and
 * both parts must match. The caller's label only appears in debug logs.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkValidatorImpl implements NetworkValidator {

	private static final String TAG = "NetworkValidator";

	private final Log log;

	private final Resources resources;

	private final TelephonyManager telephonyManager;

	@Inject
	public NetworkValidatorImpl(Log log, Resources resources, TelephonyManager telephonyManager) {
		this.log = log;
        this.resources = resources;
        this.telephonyManager = telephonyManager;
    }

	@Override
	public final boolean isNetworkAllowed(String pCheckSource) {
	    boolean result = false;


			// Use the MCC setting from the resources
			String allowedMcc = resources.getString(R.string.mct_network_mcc);
			// Each entry is compared as an exact string against the parsed MNC, so a two-digit
			// form and a three-digit form of the same code do not match.
			String[] allowedMncs = resources.getStringArray(R.array.mct_allowed_mnc);

            // if no MCC or no MNC list is provided, no restriction applied
            if (!TextUtils.isEmpty(allowedMcc) && allowedMncs.length > 0) {
                log.debug(TAG, "isValid(%s): valid configuration found", pCheckSource);
                // Sorted here because Arrays.binarySearch below gives reliable results only on a
                // sorted array.
                Arrays.sort(allowedMncs);

                String currentMccMnc = telephonyManager.getNetworkOperator();
                log.debug(TAG, "isValid(%s): currentMccMnc=%s", pCheckSource, currentMccMnc);
                // An empty operator code, as when no network is registered, or one under five
                // characters, leaves result false.
                if (!TextUtils.isEmpty(currentMccMnc) && currentMccMnc.length() >= 5) {
                    String currentMcc = currentMccMnc.substring(0, 3);
                    // The first three characters are the MCC and the next two or three are the
                    // MNC: "310260" gives MCC "310" and MNC "260", while "26201" gives "262" and
                    // "01".
                    String currentMnc = currentMccMnc.length() >= 6 ? currentMccMnc.substring(3, 6)
                            : currentMccMnc.substring(3);
                    log.debug(TAG, "isValid(%s): mcc=%s, mnc=%s", pCheckSource, currentMcc, currentMnc);

                    result = allowedMcc.equals(currentMcc) && (Arrays.binarySearch(allowedMncs, currentMnc) >= 0);
                    if (!result) {
                        log.debug(TAG, "isValid(%s): The MCC does not match or the MNC could not be found in the whitelist", pCheckSource);
                    }
                } else {
                    log.debug(TAG, "isValid(%s): currentMccMnc=%s is too short (<5 chars)", pCheckSource, currentMccMnc);
                }
            } else {
                // no restriction applied
                log.debug(TAG, "isValid(%s): no valid configuration found, no restriction applied", pCheckSource);
                result = true;
            }
		log.debug(TAG, "isValid(%s): %b", pCheckSource, result);
		return result;
	}
}
