/*
 * Holds the sign-up and plan-selection state for an account: the current feature code, the list of
 * available features with their quotas, and flags for whether there is content to restore.
 * parseSignUpGetAccountSummaryResponse builds one from a server response map, filling the features
 * and picking a feature code. The lookups find features relative to the current code or to a
 * quota, sorting the list in place by ascending quota on first use. Parcel support writes and
 * reads the fields in a fixed shared order, but not the sorted flag.
 */
package com.bridato.syncdrive.android.model.nab.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SignUpObject implements Parcelable {

    public SignUpObject() {

    }

    /**
     * Only these four fields are set, and the given list is used as it is, not copied. The other
     * fields keep their declared defaults.
     */
    public SignUpObject(String lcid, boolean needProvision,
            String featureCode, List<Feature> features) {
        super();
        this.needProvision = needProvision;
        this.featureCode = featureCode;
        this.features = features;
        this.lcid = lcid;
    }

    public long sizeSelected;

    public boolean needProvision;

    public String featureCode;
    public String syncType;

    /** The primary email address of the account. */
    public String email;

    /** 
     *  A flag showing whether the feature specified by featureCode can be changed.
     **/
    public boolean allowFeatureChange = true;

    /** 
     * Which mobile network type to de-activate.
     **/
    public String deactivateCloudType;

    /**
     * The Parcel constructor appends into this list through readTypedList, so it must be non-null
     * before that read.
     */
    public List<Feature> features = new ArrayList<Feature>();

    public String lcid;
    
    public boolean hasCalls = false;
    public boolean hasMessages = false;
    public boolean hasContacts = false;

    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new SignUpObject(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new SignUpObject[size];
        }
    };

    /**
     * Booleans travel as ints, where 1 means true and anything else false. The read order must
     * match writeToParcel field for field.
     */
    public SignUpObject(Parcel source) {
        needProvision = source.readInt() == 1;
        featureCode= source.readString();
        lcid = source.readString();
        source.readTypedList(features, Feature.CREATOR);
        syncType = source.readString();
        email = source.readString();
        allowFeatureChange = source.readInt() == 1;
        deactivateCloudType = source.readString();
        sizeSelected = source.readLong();
        hasCalls = source.readInt() ==1;
        hasMessages = source.readInt() ==1;
        hasContacts =source.readInt() ==1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(needProvision?1:0);
        dest.writeString(featureCode);
        dest.writeString(lcid);
        dest.writeTypedList(features);
        dest.writeString(syncType);
        dest.writeString(email);
        dest.writeInt(allowFeatureChange?1:0);
        dest.writeString(deactivateCloudType);
        dest.writeLong(sizeSelected);
        dest.writeInt(hasCalls?1:0);
        dest.writeInt(hasMessages?1:0);
        dest.writeInt(hasContacts?1:0);
    }

    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel sorts again on its first lookup.
     * Nothing ever resets it, so changes to features after the first sort are not re-sorted by the
     * lookups.
     */
    private boolean sorted = false;

    /**
     * Walks the sorted list and returns the feature just after the one whose code matches
     * featureCode. With quotas 5, 25, 50 and the current code on 25, it returns 50. It returns
     * null when the current code is last or not present.
     */
    public Feature getNextAvailableFeature() {
        if (!sorted) {
            getSortedFeatures();
        }
        boolean found = false;
        for (Feature f : features) {
            if (found) {
                return f;
            } else if (f.featureCode.equals(featureCode)) {
                found = true;
            }
        }
        return null;
    }

    /**
     * Returns the smallest-quota feature that is at least the requested quota. With quotas 5, 25,
     * 50, a request of 20 gives 25, a request of 50 gives 50, and a request of 60 gives null.
     */
    public Feature getNextAvailableFeature(long quota) {
        if (!sorted) {
            getSortedFeatures();
        }
        for (Feature f : features) {
            if (f.quota >= quota) {
                return f;
            }
        }
        return null;
    }

    /**
     * No sorting happens here, so the first match in the list's current order wins. Returns null
     * when neither a matching code nor a default feature exists.
     */
    public Feature getExistingFeature() {
        Feature existingFeature = null;
        for (Feature f : features) {
            if (f.featureCode.equals(featureCode)) {
                existingFeature = f;
                break;
            }
        }
        
        // If the featureCode is not found in sign-up object, then find default feature
        if (existingFeature == null) {
            for (Feature f : features) {
                if (f.isDefault) {
                    existingFeature = f;
                    break;
                }
            }
        }
        
        return existingFeature;
    }

    public List<Feature> getSortedFeatures() {
        // Collections.sort is stable, so features with equal quotas keep their relative order. The
        // list is sorted in place, and that same list is returned.
        Collections.sort(features, new Comparator<Feature>() {

            @Override
            public int compare(Feature lhs, Feature rhs) {
                // Quotas are compared directly, so very large quotas keep their order.
                return lhs.quota < rhs.quota ? -1 : (lhs.quota == rhs.quota ? 0 : 1);
            }
        });
        sorted = true;
        return features;
    }

    /**
     * Only a String value under needProvision, existing_feature_code or email is expected; any
     * other type fails the cast. The email, when present, is also written to the settings table
     * under "email.address".
     */
    public static SignUpObject parseSignUpGetAccountSummaryResponse(final Context context, Map<String, Object> map) {
        ArrayList<Feature> features = new ArrayList<Feature>();
        String featureCode;

        if (map.containsKey("available_feature_codes")) {
            AccountSummaryUtils.fillFeatures(features, (Hashtable) map.get("available_feature_codes"));
        }

        if (map.containsKey("existing_feature_code")) {
            featureCode = (String) map.get("existing_feature_code");
        } else {
            // Runs only when the response has no existing code. If no default feature is found
            // either, resolveFeatureCode is called with a null code.
            featureCode = AccountSummaryUtils.getDefaultFeatureCode(features);
            if (featureCode == null) {
                featureCode = AccountSummaryUtils.resolveFeatureCode(features, featureCode);
            }
        }

        if (map.containsKey("email")) {
            String email = (String) map.get("email");
            ContentValues contentValues = new ContentValues();

            contentValues.put("name", "email.address");
            contentValues.put("value", email);
            Settings$SettingsTable.updateSettingByName(context
                    .getContentResolver(), "email.address", contentValues);
        }

        SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        // The result is null if no lcid has been stored in "ch_prefs".
        String lcid = prefs.getString("lcid", null);

        // parseBoolean gives true only for "true" in any case. A missing key passes null and so
        // gives false, as does "yes" or "1".
        SignUpObject signUpObj = new SignUpObject(lcid, Boolean.parseBoolean((String) map.get("needProvision")), featureCode, features);

        return signUpObj;
    }

    public static void determineIfUserHasContentToRestore(final ServerMessageStore serverMessageStore, final NabSyncServiceHandler serviceHandler,
            final SignUpObject mSignUpObj) {
        // Runs on an android.os.AsyncTask, so this method returns before the counts arrive.
        // mSignUpObj is updated later, and hasContacts is never set here.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MessagesCounts counts = serverMessageStore.getCounts();
                    mSignUpObj.hasCalls = counts.getCallCount() > 0;
                    // Counts SMS and MMS together. For example, 0 SMS and 3 MMS still sets
                    // hasMessages to true.
                    mSignUpObj.hasMessages = counts.getSmsCount() + counts.getMmsCount() > 0;

                } catch (MessageException e) {
                    // On a MessageException both flags keep their previous values.
                    e.printStackTrace();
                } finally {
                    // In the finally block, so the last sync time is requested whether or not the
                    // counts were read.
                    serviceHandler.makeServiceCall(NabActions.GET_LAST_SYNC_TIME, null);
                }
                return null;
            }
        }.execute();
    }
}
