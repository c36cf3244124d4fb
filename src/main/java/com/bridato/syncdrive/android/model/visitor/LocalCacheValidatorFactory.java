/*
 * Its single method pairs a validator with the listener it reports to and that listener's numeric
 * id.
 */
package com.bridato.syncdrive.android.model.visitor;

/**
 * Creates a LocalCacheValidator reporting to the given listener under the given id.
 */
public interface LocalCacheValidatorFactory {
   LocalCacheValidator create(LocalCacheValidator$LocalCacheValidatorListener listener, int listenerId);
}
