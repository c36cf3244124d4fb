/*
 * Receives the results of the fragment's account service calls and applies them to the fragment's
 * state, its views, the "ch_prefs" complex preferences and the settings table. Success and failure
 * both do nothing once the fragment is detached, and both first dismiss the fragment's progress
 * dialog. A success is dispatched on the call type: the account summary merges features, email and
 * flags into the stored sign-up object, an account update saves the new email, and a buddy
 * preference result sets buddy sync and then pushes or fetches the profile contact. A failure with
 * error code 37 sends the user to WifiLogin so the fragment can retry; other failures become an
 * error dialog on the UI thread.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.R;

class SettingsFragment$2 implements NabCallback
{

    /**
     * Runs only while the fragment has an activity; call types without a case here get nothing
     * beyond the dialog dismissal.
     */
    public void onNabCallSuccess(int callType, Map<String, Object> map)
    {
        if (fragment.getActivity() != null)
        {
            fragment.mDialogFactory.dismissDialog(fragment.getActivity(), fragment.progressDialog);
            // Same store the fragment reads in onResume and onCreateView, so whatever is written
            // under "sign_up_object_13_5" here is what the fragment shows next.
            ComplexPreferences comPreferences = ComplexPreferences.getComplexPreferences(fragment.getActivity().getApplicationContext(), "ch_prefs", Context.MODE_PRIVATE);
            // One ContentValues is shared by the cases; in the summary case
            // updateSettingsTableWithEmail fills it.
            ContentValues values = new ContentValues();
            switch (callType)
            {
            default:
                break;

            case NabActions.GET_ACCOUNT_SUMMARY:
                // A null or empty summary leaves the stored object and the list untouched.
                if (map != null && map.size() > 0)
                {
                    boolean isNewSignedUpObject = true;
                    ArrayList<Feature> features = new ArrayList<Feature>();
                    if (map.containsKey("available_feature_codes"))
                    {
                        Hashtable featuresTable = (Hashtable)map.get("available_feature_codes");
                        if (featuresTable != null && featuresTable.size() > 0)
                        {
                            AccountSummaryUtils.fillFeatures(features, featuresTable);
                        }
                    }
                    String featureCode = AccountSummaryUtils.getFeatureCode(map);
                    // A stored object keeps its other fields, such as email and sizeSelected, and
                    // only has features and feature code replaced; without one, a new object is
                    // built with the "lcid" language code, null when that preference is absent.
                    SignUpObject signUpObjectCH = comPreferences.getObject("sign_up_object_13_5", SignUpObject.class);
                    if (signUpObjectCH != null)
                    {
                        signUpObjectCH.features = features;
                        signUpObjectCH.featureCode = featureCode;
                        isNewSignedUpObject = false;
                    } else
                    {
                        SharedPreferences preferences = fragment.getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                        String languageCode = preferences.getString("lcid", null);
                        signUpObjectCH = new SignUpObject(languageCode, false, featureCode, features);
                    }
                    // Copies the server email, when the map has one, into the object and the
                    // settings table before the object is saved.
                    fragment.updateSettingsTableWithEmail(map, values, signUpObjectCH);
                    if (map.containsKey("allow_feature_change"))
                    {
                        signUpObjectCH.allowFeatureChange = ((Boolean)map.get("allow_feature_change")).booleanValue();
                    }
                    if (map.containsKey("deactivateCloudType"))
                    {
                        signUpObjectCH.deactivateCloudType = (String)map.get("deactivateCloudType");
                    }
                    comPreferences.putObject("sign_up_object_13_5", signUpObjectCH);
                    comPreferences.commit();
                    // Must be set before the quota checks below, which read fragment.signUpObject
                    // and also rewrite the upgrade prompt.
                    fragment.signUpObject = signUpObjectCH;
                    // Only a newly created object hands the usage refresh to the storage update
                    // runnable; a stored object, or a new one whose quota is hidden, gets the
                    // usage copied in directly below.
                    if (isNewSignedUpObject && fragment.isQuotaDisplayedIfFeatureIsNotThere())
                    {
                        fragment.getActivity().runOnUiThread(fragment.mStorageUpdateRunnable);
                    } else
                    {
                        // -1 means no usage is stored, and sizeSelected keeps its old value;
                        // otherwise, e.g. a stored 2147483648 bytes becomes sizeSelected and the
                        // object is saved again.
                        long totalQuotaUsed = fragment.mPep.getLong("onlineStorageUsed", -1L);
                        if (totalQuotaUsed != -1L)
                        {
                            fragment.signUpObject.sizeSelected = totalQuotaUsed;
                        }
                        comPreferences.putObject("sign_up_object_13_5", fragment.signUpObject);
                        comPreferences.commit();
                        if (fragment.isQuotaDisplayedIfFeatureIsNotThere())
                        {
                            // Text and bar are redrawn only when the quota is shown, which among
                            // other things needs a non-zero sizeSelected.
                            fragment.mTextCurrentUsage.setText(fragment.getCurrentQuotaUsageText());
                            fragment.setProgressBarQuota();
                        }
                        if (fragment.mTopBar != null)
                        {
                            fragment.mTopBar.setVisibility(View.VISIBLE);
                        }
                    }
                    // Redraws the list rows, whose email and feature values may have changed.
                    fragment.settingsAdapter.notifyDataSetChanged();
                }
                break;

            // Result of onEmailAdressUpdated; the address in emailAdr reaches the settings table
            // and the stored object only once the server has accepted it.
            case NabActions.UPDATEACCOUNT:
                values.put("name", "email.address");
                values.put("value", fragment.emailAdr);
                Settings$SettingsTable.updateSettingByName(fragment.getActivity().getContentResolver(), "email.address", values);
                fragment.settingsAdapter.notifyDataSetChanged();
                // Null when no sign-up object has been loaded; then only the settings table gets
                // the new address.
                if (fragment.signUpObject != null)
                {
                    fragment.signUpObject.email = fragment.emailAdr;
                    comPreferences.putObject("sign_up_object_13_5", fragment.signUpObject);
                    comPreferences.commit();
                }
                fragment.mToastFactory.makeToastFromText(fragment.getString(R.string.email_address_saved_toast), Toast.LENGTH_SHORT).show();
                break;

            case NabActions.BUDDY_GET_PREFERENCE:
                // Read without a null check on map, so this call type needs a result map.
                String status = (String)map.get("buddystatus");
                fragment.mLog.verbose(SettingsFragment.TAG, "BUDDY_GET_PREFERENCE: status %s", status);
                // Any non-empty status other than "on" (case ignored), e.g. "off", turns buddy
                // sync off; an empty or missing status skips both the update and the profile step.
                if (status != null && status.length() > 0)
                {
                    if (status.equalsIgnoreCase("on"))
                    {
                        fragment.mNabUtil.updateBuddySyncStatus(true);
                    } else
                    {
                        fragment.mNabUtil.updateBuddySyncStatus(false);
                    }
                    Cursor cursor = fragment.mNabUtil.getProfileDataExistWithDirtyFlag();
                    // A dirty local profile is uploaded; with none, the server profile is
                    // requested instead.
                    if (cursor != null && cursor.getCount() > 0)
                    {
                        fragment.sendProfileToServer(cursor);
                    } else
                    {
                        fragment.syncServiceHandler.makeServiceCall(NabActions.GET_PROFILE_CONTACT, null);
                    }
                }
                break;
            }
        }
    }

    /**
     * Ignored once detached; both branches dismiss the progress dialog first.
     */
    public void onNabCallFail(NabException exception)
    {
        Activity activity = fragment.getActivity();
        if (activity != null)
        {
            // Error code 37 equals the fragment's REQUEST_CREDENTIALS request code, so WifiLogin's
            // result comes back to onActivityResult, which repeats the call named by the
            // "service_call" extra.
            if (exception.getErrorCode() == 37)
            {
                fragment.mDialogFactory.dismissDialog(fragment.getActivity(), fragment.progressDialog);
                Intent intent = new Intent(activity, WifiLogin.class);
                // Carries the last call code recorded by the fragment, 3 from onCreateView or 5
                // from onEmailAdressUpdated.
                intent.putExtra("service_call", fragment.currentNabActions);
                fragment.startActivityForResult(intent, 37);
            } else
            {
                fragment.mDialogFactory.dismissDialog(fragment.getActivity(), fragment.progressDialog);
                // The displayer is created and the dialog shown on the UI thread by
                // SettingsFragment$2$1.
                activity.runOnUiThread(new SettingsFragment$2$1(this, activity, exception));
            }
        }
    }

    /**
     * Fragment whose package-private fields and helpers this callback reads and writes directly.
     */
    final SettingsFragment fragment;

    SettingsFragment$2(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }
}
