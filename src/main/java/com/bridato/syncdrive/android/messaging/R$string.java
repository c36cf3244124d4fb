/*
 * Empty final class; it declares no fields, methods or nested types.
 */
package com.bridato.syncdrive.android.messaging;

public final class R$string {
}
