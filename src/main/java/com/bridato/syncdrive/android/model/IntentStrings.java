/*
 * Implementers supply three strings named primary, secondary and tertiary.
 */
package com.bridato.syncdrive.android.model;

public interface IntentStrings {

    String getPrimaryIntentString();
    String getSecondaryIntentString();
    String getTertiaryIntentString();

}
