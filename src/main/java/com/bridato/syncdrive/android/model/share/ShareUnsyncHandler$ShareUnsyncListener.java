package com.bridato.syncdrive.android.model.share;

/**
 * Receives share unsync notices on the main thread. Implementations are held only weakly, so a
 * caller must keep its own reference.
 */
public interface ShareUnsyncHandler$ShareUnsyncListener {
	ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel getLevel();
	// gets uid of the share where share unsync was detected and ListenerStructData
	boolean onNotify(String shareUid, ShareUnsyncHandler$ListenerStructData lsd);
	boolean acceptRepeat();
	// share uid for which notifications are skipped; if this method returns null, then it reacts on all
	String getPrevShareUid();
	// query the listener shows, e.g. SHARE_BY_ME, SHRE_WITH_ME or a related query
	String getQuery();
}
