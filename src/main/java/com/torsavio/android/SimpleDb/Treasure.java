/*
 * Returns the shared document store, passing a null name, so a store first created here uses the
 * default file name.
 */
package com.torsavio.android.SimpleDb;

import android.content.Context;

public class Treasure {

  public static SharedPreferenceDocumentStore getDocumentStore(Context context, String prefernceDocumentKey){
    return  SharedPreferenceDocumentStore.getInstance(context, null);
  }



}
