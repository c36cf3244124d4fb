/*
 * A login failure subtype that performLogin rethrows unchanged when the recorded failure has this
 * type.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpExceptions$AtpAccountReadOnlyTerminated extends AtpExceptions$AtpLoginException {
    private static final long serialVersionUID = -1437785624174604322L;
}
