/*
 * Shows the cloud contacts layout and switches it to a dark gradient background when the fragment
 * arguments set show_history_view. onCreate reads that flag before onCreateView uses it.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.bridato.syncdrive.android.ui.R;

public class ContactsFragment extends AbstractBaseFragment {
    
    /**
     * Stays false when there are no arguments or the key is missing.
     */
    protected boolean showHistoryView = false;

    public ContactsFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (this.getArguments() != null) {
            showHistoryView = this.getArguments().getBoolean("show_history_view", showHistoryView);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView,
            Bundle sis) {
        View view = null;
        if (containerView != null) {
            view = inflater.inflate(R.layout.cloud_contacts, null);
            
            // Both modes use the same layout and differ only in this background.
            if (showHistoryView){
                view.setBackgroundResource(R.drawable.background_gradient_dark);
            }
        }
        
        return view;
    }
}
