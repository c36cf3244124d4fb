/*
 * Shows the about screen by inflating the about_screen layout, but only when a container view is
 * passed; without one, null is returned and no view is built.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.bridato.syncdrive.android.ui.R;

public class AppVersionFragment extends AbstractBaseFragment {

    public AppVersionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView,
            Bundle sis) {
        View view = null;
        if (containerView != null) {
            // Inflated with no parent, so the container's layout parameters are not applied.
            view = inflater.inflate(R.layout.about_screen, null);
        }
        return view;
    }
}
