/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.bridato.syncdrive.android.model.atp;

class AtpPlatform$1 {
}
