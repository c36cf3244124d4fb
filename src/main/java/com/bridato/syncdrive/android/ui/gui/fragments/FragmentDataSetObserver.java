/*
 * Callback contract for reporting a changed count of items of a named type.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

public  interface FragmentDataSetObserver
{
    public abstract void onDataChanged(String typeOfItem, int count) ;
}
