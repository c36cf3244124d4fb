/*
 * Declares an empty package-private class with no members at all.
 */
package com.bridato.syncdrive.android.model.share;

class ShareTokenManager$1 {}
