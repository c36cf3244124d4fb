/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bridato.syncdrive.android.model.share;

class ShareUnsyncHandler$1 {}
