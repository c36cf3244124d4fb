/*
 * Builds its list in code: a multiple-choice ListView with the explanation text as a header that
 * cannot be selected. Listing and saving go through the static helpers of
 * SettingsGoogleAccountActivity, so both screens read and write the same stored choice. The header
 * shifts every account position by one, and those helpers allow for that. signUpObject comes from
 * the intent and is handed on to whichever step follows.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-up step that picks the device's Google accounts whose contacts are backed up too. Next
 * stores the choice; the phone flow goes on to the email step, the tablet flow creates the account.
 * The step ends with the result of what follows it.
 */
public class SelectGoogleAccountActivity extends BaseProvisioningActivity implements View.OnClickListener {

    private ListView mList;
    private List<String> mAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.nab_google_account);
            // Next is a custom action bar button whose clicks arrive at onClick.
            setActionBarCustomButton(R.string.actionbar_next, this);
        }
        mList = new ListView(this);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        TextView body = new TextView(this);
        body.setText(R.string.nab_google_contact_body);
        body.setPadding(20, 20, 20, 20);
        // The header cannot be selected, so only account rows can be checked.
        mList.addHeaderView(body, null, false);
        setContentView(mList);
    }

    @Override
    public void getActivityExtras() {
        // Read here so createAccount and the email step get it; it is null when the intent lacks
        // the extra.
        signUpObject = (SignUpObject) getIntent().getParcelableExtra("sign_up_object_13_5");
    }

    @Override
    public void initView() {
        // Copied once, so the order used to show the rows is the order used to save them.
        mAccounts = new ArrayList<String>(mNabUtil.getGoogleAccount());
        SettingsGoogleAccountActivity.showAccounts(this, mList, mAccounts);
    }

    @Override
    public void onClick(View v) {
        // The choice is stored before either branch, so it is kept whichever step follows.
        SettingsGoogleAccountActivity.saveSelection(this, mList, mAccounts);
        // On the tablet flow or a large screen the account is provisioned here; otherwise the
        // email step receives the sign-up object.
        if (mApiConfigManager.isTabletFlowEnabled() || mBaseActivityUtils.isLargeScreen()) {
            createAccount();
        } else {
            mActivityLauncher.launchNewSignUpFlowEmailActivity(this, signUpObject);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this step without storing the choice.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
