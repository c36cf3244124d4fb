package com.bridato.syncdrive.android.ui.adapters;

/**
 * Receives notice that a page load has ended, whether it succeeded or failed.
 */
public interface CursorDescriptionItemAdapter$OnLoadingListener {

        /**
         * Called when loading data finished
         */
        void onLoadingFinished();
    }
