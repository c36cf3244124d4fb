/*
 * Callback contract for swapping in a fragment described by a Bundle.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;

public abstract interface FragmentsReplaceableInterface
{
  public abstract void replaceFragment(Bundle paramBundle);
}
