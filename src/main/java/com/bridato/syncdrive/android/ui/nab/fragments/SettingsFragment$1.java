/*
 * Dialog button listener for the fragment's information dialogs: any click only dismisses the
 * dialog that raised it, leaving the fragment untouched.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.content.DialogInterface;

class SettingsFragment$1 implements DialogInterface.OnClickListener
  {

      SettingsFragment$1(SettingsFragment fragment)
      {
          this.fragment = fragment;
      }

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
          dialog.dismiss();
      }

      final SettingsFragment fragment;
  }
