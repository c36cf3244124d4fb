/*
 * Turns an account summary map into plan choices. fillFeatures builds Feature objects from the
 * summary's plan table, and getFeatureCode picks the account's plan: the existing code first, then
 * the plan marked default, then the plan with the smallest quota. The summary is read by fixed
 * keys, a missing key reads as null, and a null summary throws.
 */
package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.nab.model.Feature;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the storage plans and the account's plan out of an account summary of the contacts
 * service.
 */
public final class AccountSummaryUtils {

    private AccountSummaryUtils() {
    }

    /**
     * Adds a Feature for each entry of the summary's plan table. Each entry maps a feature code to
     * [is default, name, quota, charge, charge frequency].
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fillFeatures(List<Feature> features, Hashtable featureTable) {
        // A null table leaves the list unchanged, so getFeatureCode then finds neither a default
        // nor a smallest plan and returns null.
        if (featureTable == null) {
            return;
        }
        // The table is cast unchecked, and each Vector must hold five strings. A shorter vector,
        // or a quota that is not a whole number, throws. Only "true", in any letter case, marks a
        // plan as default. Entries are added in the Hashtable's iteration order, which is
        // unspecified.
        for (Map.Entry<String, Vector> entry : ((Hashtable<String, Vector>) featureTable).entrySet()) {
            Vector value = entry.getValue();
            features.add(new Feature((String) value.get(1), entry.getKey(), Long.parseLong((String) value.get(2)),
                    (String) value.get(3), (String) value.get(4), Boolean.parseBoolean((String) value.get(0))));
        }
    }

    /** Code of the default plan, or null when none is marked default. */
    public static String getDefaultFeatureCode(List<Feature> features) {
        for (Feature feature : features) {
            // When several plans are marked default, the first one in the list's order wins.
            if (feature.isDefault) {
                return feature.featureCode;
            }
        }
        return null;
    }

    /** The given code when it is one of the plans, otherwise the plan with the smallest quota. */
    public static String resolveFeatureCode(List<Feature> features, String featureCode) {
        Feature smallest = null;
        for (Feature feature : features) {
            // An exact match returns at once. A null code never matches, so the smallest plan is
            // returned. Example: plans A with quota 5000 and B with quota 2000, asked for "X",
            // give B. Ties keep the earlier plan, and an empty list gives null.
            if (feature.featureCode != null && feature.featureCode.equals(featureCode)) {
                return featureCode;
            }
            if (smallest == null || feature.quota < smallest.quota) {
                smallest = feature;
            }
        }
        return smallest != null ? smallest.featureCode : null;
    }

    public static String getExistingFeatureCode(Map<String, Object> summary) {
        return (String) summary.get("existing_feature_code");
    }

    /** The account's plan: the existing one, else the default, else the smallest. */
    public static String getFeatureCode(Map<String, Object> summary) {
        String featureCode = getExistingFeatureCode(summary);
        if (featureCode == null) {
            List<Feature> features = new java.util.ArrayList<Feature>();
            fillFeatures(features, (Hashtable) summary.get("available_feature_codes"));
            featureCode = getDefaultFeatureCode(features);
            if (featureCode == null) {
                featureCode = resolveFeatureCode(features, null);
            }
        }
        return featureCode;
    }

    public static String getAccountNumber(Map<String, Object> summary) {
        return (String) summary.get("accountNumber");
    }
}
