/*
 * Declares one check that maps a settings string to a yes-or-no answer on network use.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

public interface NetworkValidator {
	public boolean isNetworkAllowed(String settings);
}
