/*
 * Holds the five flags notifyListeners computes about which share views live listeners show,
 * passed with each onNotify; toString lists the by-me pair before the with-me pair.
 */
package com.bridato.syncdrive.android.model.share;

public class ShareUnsyncHandler$ListenerStructData {
	boolean shareWithMeRoot;
	boolean shareWithMeOffspring;
	boolean shareByMeRoot;
	boolean shareByMeOffspring;
	boolean unviewed;
	public final boolean isShareWithMeOffspring() {
		return shareWithMeOffspring;
	}

	@Override
	public String toString() {
		return String.format("ShareByMe {R: %b, O: %b}, ShareByOthers {R: %b, O: %b}, unViewed: %b",
				shareByMeRoot, shareByMeOffspring,
				shareWithMeRoot, shareWithMeOffspring,
				unviewed);
	}
}
