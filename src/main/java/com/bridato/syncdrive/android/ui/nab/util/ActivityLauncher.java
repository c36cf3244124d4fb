/*
 * Builds explicit intents for the app's screens and starts them from the caller's activity, or
 * from a plain context for the terms. Screens reached from the splash get the launching intent's
 * action, data and extras through forward, and the splash finishes on the way home so it leaves
 * the back stack. Every sign-up screen gets the same SignUpObject extra from signUpIntent. The
 * steps started for a result use the request codes below, which come back with the result in the
 * caller's onActivityResult, so the codes must stay distinct.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.gui.activities.AddToGroupActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GroupsContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SplashConnectingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.StandAloneMainMenuActivity;
import com.bridato.syncdrive.android.ui.nab.CameraSplashActivity;
import com.bridato.syncdrive.android.ui.nab.NabTabletSplashActivity;
import com.bridato.syncdrive.android.ui.nab.QuotaManagement;
import com.bridato.syncdrive.android.ui.nab.SelectGoogleAccountActivity;
import com.bridato.syncdrive.android.ui.nab.SettingsGoogleAccountActivity;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowEmail;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;
import com.bridato.syncdrive.android.ui.nab.TabletSignUpFlowDataClasses;
import com.bridato.syncdrive.android.ui.nab.TermsOfService;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.p2p.activities.ModeSelectionActivity;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the screens of the contacts (NAB) flows: home after the splash, sign-up and sign-in steps,
 * terms, quota management, contacts groups and content transfer. Sign-up steps are started for a
 * result so that each step hears when the following one is done.
 */
@Singleton
public class ActivityLauncher {

    /** The sign-in screen; its result comes back to the splash. */
    public static final int REQUEST_WIFI_LOGIN = 1;
    /** The sign-up flow; the splash shows its progress again when the flow ends. */
    public static final int REQUEST_SIGN_UP = 2;
    /** The sign-up step that takes the email address. */
    public static final int REQUEST_SIGN_UP_EMAIL = 3;
    /** The sign-up step that picks the Google accounts whose contacts are backed up. */
    public static final int REQUEST_GOOGLE_ACCOUNT = 4;

    /**
     * The injected context, held for the life of the singleton; only launchNabTermsAndConditions
     * uses it, so the terms can be opened without an activity at hand.
     */
    private final Context context;

    @Inject
    public ActivityLauncher(Context context) {
        this.context = context;
    }

    /**
     * Goes on from the splash to the home screen through the connecting screen, which signs in and
     * opens the screen of the action the app was started with. The splash finishes.
     */
    public void launchMainActivity(Activity activity, Intent intent) {
        // Finishing after the start removes the splash from the back stack, so pressing back on
        // the connecting or home screen does not return to it.
        activity.startActivity(forward(activity, SplashConnectingActivity.class, intent));
        activity.finish();
    }

    /** The home screen of the stand-alone (contacts only) mode. The splash finishes. */
    public void launchStandAloneMainActivity(Activity activity, Intent intent) {
        activity.startActivity(forward(activity, StandAloneMainMenuActivity.class, intent));
        activity.finish();
    }

    /** The splash of the tablet flow, which signs in with a user name. */
    public void launchTabletLogin(Activity activity, Intent intent) {
        // Unlike the two launches above, the calling screen is not finished here, so back returns
        // to it.
        activity.startActivity(forward(activity, NabTabletSplashActivity.class, intent));
    }

    /** The splash of a camera, which has no phone number and signs in with a user name. */
    public void launchCameraSplash(Activity activity, Intent intent) {
        activity.startActivity(forward(activity, CameraSplashActivity.class, intent));
    }

    /** Content transfer between phones: the user picks sending or receiving. */
    public void launchMCTFlow(Activity activity) {
        // Nothing from the launching intent is passed on; the mode screen starts with no extras.
        activity.startActivity(new Intent(activity, ModeSelectionActivity.class));
    }

    /** The first step of the phone sign-up: the data classes to back up. */
    public void launchNewSignUpFlow(Activity activity, SignUpObject signUpObject) {
        // The phone and tablet first steps share REQUEST_SIGN_UP, so the caller sees the end of
        // either flow under one code.
        activity.startActivityForResult(signUpIntent(activity, SignUpFlowStepDataClasses.class, signUpObject),
                REQUEST_SIGN_UP);
    }

    /** The first step of the tablet sign-up: the data classes to back up. */
    public void launchTabletSignupDataClasses(Activity activity, SignUpObject signUpObject) {
        activity.startActivityForResult(signUpIntent(activity, TabletSignUpFlowDataClasses.class, signUpObject),
                REQUEST_SIGN_UP);
    }

    /** The sign-up step that takes the email address and creates the account. */
    public void launchNewSignUpFlowEmailActivity(Activity activity, SignUpObject signUpObject) {
        // Started for a result, so the calling step learns under REQUEST_SIGN_UP_EMAIL when the
        // email step closes.
        activity.startActivityForResult(signUpIntent(activity, SignUpFlowEmail.class, signUpObject),
                REQUEST_SIGN_UP_EMAIL);
    }

    /** The sign-up step that picks the device's Google accounts whose contacts are backed up. */
    public void launchGoogleAccountActivity(Activity activity, SignUpObject signUpObject) {
        activity.startActivityForResult(signUpIntent(activity, SelectGoogleAccountActivity.class, signUpObject),
                REQUEST_GOOGLE_ACCOUNT);
    }

    /** The contact sources of the settings: which Google accounts' contacts are backed up. */
    public void launchSettingsGoogleAccountClass(ActionBarActivity activity, SignUpObject signUpObject) {
        // Gets the same SignUpObject extra as the sign-up steps but is started without a result.
        activity.startActivity(signUpIntent(activity, SettingsGoogleAccountActivity.class, signUpObject));
    }

    /** The sign-in screen for the phone number and password. */
    public void launchWifiLogin(Activity activity) {
        // No "vzt_wifi_login" extra is set here, unlike launchVZTWifiLogin; both share
        // REQUEST_WIFI_LOGIN, so their results arrive under one code.
        activity.startActivityForResult(new Intent(activity, WifiLogin.class), REQUEST_WIFI_LOGIN);
    }

    /**
     * The sign-in screen for a user name and password: mode 0 from the sign-up, mode 1 from the
     * tools and settings.
     */
    public void launchVZTWifiLogin(Activity activity, int mode) {
        Intent intent = new Intent(activity, WifiLogin.class);
        // The mode is stored as an int extra and passed through as given, with no check of its
        // value.
        intent.putExtra("vzt_wifi_login", mode);
        activity.startActivityForResult(intent, REQUEST_WIFI_LOGIN);
    }

    public void launchQuotaManagementActivity(Activity activity) {
        activity.startActivity(new Intent(activity, QuotaManagement.class));
    }

    /** The terms of service, from any context. */
    public void launchTermsOfService(Context context) {
        Intent intent = new Intent(context, TermsOfService.class);
        // The context may be an application or service context, and starting an activity from
        // outside an activity without FLAG_ACTIVITY_NEW_TASK throws, so the flag is always added.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The terms of service of the contacts backup, opened from the content transfer screens. */
    public void launchNabTermsAndConditions() {
        // Uses the injected context rather than a screen, which is why launchTermsOfService adds
        // the new-task flag.
        launchTermsOfService(context);
    }

    public void launchMergeAccountsLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MergeAccountsLoginActivity.class));
    }

    /** The groups to add the selected contacts (by guid) to. */
    public void launchAddToGroupActivity(Activity activity, List<String> guidList) {
        Intent intent = new Intent(activity, AddToGroupActivity.class);
        // putStringArrayListExtra takes only an ArrayList, so the list is copied into one; a null
        // list throws here, and an empty one still sends an empty extra.
        intent.putStringArrayListExtra("guid_list", new ArrayList<String>(guidList));
        activity.startActivity(intent);
    }

    /**
     * The contacts list for picking contacts to add to the group with this title; the selection is
     * added to the group when the picking ends.
     */
    public void launchContactGroupActivity(Activity activity, String groupTitle) {
        Intent intent = new Intent(activity, GroupsContactsListActivity.class);
        // The same title goes under both "group_name" and "title".
        intent.putExtra("group_name", groupTitle);
        intent.putExtra("title", groupTitle);
        intent.putExtra("contact_key", "");
        intent.putExtra("monitor_group_screen", "");
        activity.startActivity(intent);
    }

    /**
     * The launching intent's action (other than MAIN) and extras go on to the next screen, so that
     * the app still opens what it was started for.
     */
    private static Intent forward(Activity activity, Class<?> target, Intent intent) {
        // Example: a launcher start carries ACTION_MAIN and no data, so next gets no action and
        // only the extras; a start with ACTION_VIEW and a data URI keeps both. A null intent gives
        // a bare explicit intent to the target.
        Intent next = new Intent(activity, target);
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && !Intent.ACTION_MAIN.equals(action)) {
                next.setAction(action);
            }
            if (intent.getData() != null) {
                // Data and type are set together because Intent.setData clears the type and
                // setType clears the data; a null type is copied as null.
                next.setDataAndType(intent.getData(), intent.getType());
            }
            if (intent.getExtras() != null) {
                // Copies every extra of the launching intent into the new intent's extras.
                next.putExtras(intent.getExtras());
            }
        }
        return next;
    }

    private static Intent signUpIntent(Activity activity, Class<?> target, SignUpObject signUpObject) {
        Intent intent = new Intent(activity, target);
        // Every sign-up and settings screen launched here gets the object under this same key.
        intent.putExtra("sign_up_object_13_5", signUpObject);
        return intent;
    }
}
