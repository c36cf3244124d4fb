/*
 * Holds one share's lock state; idle marks it ready for pruning.
 */
package com.bridato.syncdrive.android.model.share;

class ShareTokenManager$LockObject {
    volatile boolean idle = false;
}
