/*
 * Hosts the data-class selection step of sign-up in one fragment placed in the content view and
 * hands it the sign-up object from the intent extras. The back key and Up first ask the fragment's
 * onBack, and only if it declines does the activity cancel or finish. The sign-up object is
 * written to saved instance state and read back on restore.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.nab.fragments.SignUpFlowSelectDataClassesFragment;
import com.bridato.syncdrive.android.ui.R;

public class SignUpFlowStepDataClasses extends NabBaseActivity implements Constants {
    private SignUpFlowSelectDataClassesFragment fragment;
    private SignUpObject signUpObject;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setSupportProgressBarIndeterminateVisibility(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.actionbar_vzlogo);
            actionBar.setTitle(R.string.signup);
        }
        // A fragment is created only when none sits in the content container, so a recreated
        // activity keeps the restored fragment instead of adding a second one. This path needs the
        // intent to carry extras with the sign-up object.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            Bundle extras = getIntent().getExtras();
            signUpObject = extras.getParcelable("sign_up_object_13_5");
            fragment = new SignUpFlowSelectDataClassesFragment();
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putParcelable("sign_up_object_13_5", signUpObject);
            fragment.setArguments(fragmentArgs);
            fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mClientAnalytics.trackState("SelectDataClassesView");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("sign_up_object_13_5", signUpObject);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        signUpObject = savedInstanceState.getParcelable("sign_up_object_13_5");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed when the fragment's onBack returns true; otherwise the result is set to
        // cancelled with 1 and the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragment != null && fragment.onBack()) {
                return true;
            } else {
                setResultData(Activity.RESULT_CANCELED, 1);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Up follows the same fragment-first rule but finishes without setting a result; the method
     * returns false unless the fragment consumed the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                if (fragment != null && fragment.onBack()) {
                    return true;
                } else {
                    finish();
                }
                break;
        }
        return false;
    }
    
    @Override
    public void initView() {
    }
}
