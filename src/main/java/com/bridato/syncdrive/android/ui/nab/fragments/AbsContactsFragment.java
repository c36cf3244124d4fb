package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;

/**
 * Base of the cloud contacts and groups lists: the hosting activity, when it follows the list's
 * selection mode, is told when the action mode starts and ends.
 */
public abstract class AbsContactsFragment extends AbstractBaseFragment {

    protected FragmentStatusListener mFragmentStatusListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentStatusListener) {
            mFragmentStatusListener = (FragmentStatusListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentStatusListener = null;
    }
}
