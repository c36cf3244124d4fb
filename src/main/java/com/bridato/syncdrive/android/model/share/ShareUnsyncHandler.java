/*
 * Turns share-out-of-sync signals into debounced listener notifications. handleUnsyncResponse, or
 * ShareTokenManager directly, calls scheduleUnsync, which sets the pending flag, stores the uid
 * and exception, and reposts UnsyncRunnable one second later on the main looper. When it runs,
 * notifyListeners rebuilds the shared structData flags from the live listeners' levels and
 * queries, then calls onNotify on each listener the repeat rule allows. Listeners are held by weak
 * references, so registration alone does not keep them alive.
 */
package com.bridato.syncdrive.android.model.share;

import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.cs.ShareErrorCode;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.bridato.syncdrive.android.model.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareUnsyncHandler {
	private static final String TAG = "ShareUnsyncHandler";

	/**
	 * Cleared references are skipped rather than removed; every access synchronizes on this list.
	 */
	final List<WeakReference<ShareUnsyncHandler$ShareUnsyncListener>> listeners = new ArrayList<>();
	/**
	 * One instance reused for every notification; each notifyListeners call overwrites it, so
	 * listeners see the latest flags.
	 */
	final ShareUnsyncHandler$ListenerStructData structData = new ShareUnsyncHandler$ListenerStructData();

	final AtomicBoolean pending = new AtomicBoolean(false);

	private final Handler handler;
	final Log log;
	final PreferencesEndPoint preferences;

	@Inject
	public ShareUnsyncHandler(Log log, PreferencesEndPoint preferences) {
		this.log = log;
		this.preferences = preferences;
		// Bound to the main looper, so the posted unsync and the listener callbacks it triggers
		// run on the main thread.
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Ignores null and a listener already registered, compared by identity against each referent.
	 */
	public final void addListener(ShareUnsyncHandler$ShareUnsyncListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				for (WeakReference<ShareUnsyncHandler$ShareUnsyncListener> weakListener : listeners) {
					if (weakListener.get() == listener) {
						return;
					}
				}
				listeners.add(new WeakReference<>(listener));
			}
		}
	}

	volatile Exception lastException;

	void notifyListeners(String shareUid) {
		log.debug(TAG, "notifyListeners.called");
		synchronized (listeners) {
			// Flags are rebuilt from scratch each time from live listeners only. Example: a ROOT
			// listener on SHARE_BY_ME plus an OFFSPRING listener with a share-with-me related
			// query yields shareByMeRoot and shareWithMeOffspring true, the rest false.
			structData.unviewed = false;
			structData.shareByMeOffspring = false;
			structData.shareByMeRoot = false;
			structData.shareWithMeOffspring = false;
			structData.shareWithMeRoot = false;
			for (WeakReference<ShareUnsyncHandler$ShareUnsyncListener> weakListener : listeners) {
				ShareUnsyncHandler$ShareUnsyncListener listener = weakListener.get();
				if (listener != null) {
					String query = listener.getQuery();
					if (listener.getLevel() == ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel.ROOT) {
						if ("SHARE_BY_ME".equals(query)) {
							structData.shareByMeRoot = true;
						} else if ("SHRE_WITH_ME".equals(query)) {
							structData.shareWithMeRoot = true;
						} else if ("SHARE_UNVIEWED".equals(query)) {
							structData.unviewed = true;
						} else {
							log.warning(TAG, "ROOT level with not root query, %s", query);
						}
					} else if (listener.getLevel() == ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel.OFFSPRING) {
						// The root query itself never counts as offspring; an unmatched query only
						// logs a warning.
						if (!"SHARE_BY_ME".equals(query) &&
								QueryDto.isShareByMeRelatedQuery(query)) {
							structData.shareByMeOffspring = true;
						} else if (!"SHRE_WITH_ME".equals(query) &&
								QueryDto.isShareWithMeRelatedQuery(query)) {
							structData.shareWithMeOffspring = true;
						} else {
							log.warning(TAG, "Offspring level, with not offspring query, %s", query);
						}
					}
				}
			}
			for (WeakReference<ShareUnsyncHandler$ShareUnsyncListener> weakListener : listeners) {
				if (weakListener.get() != null) {
					ShareUnsyncHandler$ShareUnsyncListener listener = weakListener.get();
					// With a share uid, a listener whose prevShareUid equals it is skipped unless it
					// accepts repeats. With a null uid every live listener is notified.
					if (shareUid != null) {
						if (listener.acceptRepeat() || !shareUid.equals(listener.getPrevShareUid())) {
							Exception lastError = lastException;
							listener.onNotify(shareUid, structData);
						} else {
							log.debug(TAG, "dispatchNotificationIfPossible, acceptRepeat: %b, shareUid: %s, prevShareUid: %s",
									listener.acceptRepeat(), shareUid, listener.getPrevShareUid());
						}
					} else {
						Exception lastError = lastException;
						listener.onNotify(shareUid, structData);
					}
				}
			}
		}
		lastException = null;
	}

	final private ShareUnsyncHandler$UnsyncRunnable unsyncRunnable = new ShareUnsyncHandler$UnsyncRunnable(this);

	/**
	 * Each call cancels the queued run and posts a new one 1000 ms later, so a burst yields one
	 * notification with the last uid and exception. Example: calls for A at 0 ms and B at 400 ms
	 * give one run near 1400 ms for B.
	 */
	public final void scheduleUnsync(String shareUid, Exception exception) {
		pending.set(true);
		unsyncRunnable.shareUid = shareUid;
		lastException = exception;
		handler.removeCallbacks(unsyncRunnable);
		handler.postDelayed(unsyncRunnable, 1000);
	}

	/**
	 * Only the first x-error-code header is checked, case-insensitively; an unparsable value
	 * becomes -1. A known share error code, or a reason phrase of Not Found in any case, schedules
	 * an unsync and throws err_share_not_found; other responses return normally.
	 */
	public final void handleUnsyncResponse(String shareUid, List<HttpElement> headers, String reasonPhrase)
			throws ModelException {
		log.debug(TAG, "handleShareUnsyncIfRequired.called, shareUid: %s, reasonPhrase: %s",
				shareUid, reasonPhrase);
		for (HttpElement header : headers) {
			if ("x-error-code".equalsIgnoreCase(header.getName())) {
				int errCode = -1;
				try {
					errCode = Integer.parseInt(header.getTrimmedValue());
				} catch (Exception e) {
				}
				if (ShareErrorCode.isKnownShareError(errCode)) {
					String message = "share data out of sync, errorCode: " + errCode;
					ModelException ex = new ModelException("err_share_not_found", message);
					scheduleUnsync(shareUid, ex);
					throw ex;
				}
				break;
			}
		}
		final String NOT_FOUND = "Not Found";
		if (NOT_FOUND.equalsIgnoreCase(reasonPhrase)) {
			String message = "share data out of sync, reasonPhrase: " + reasonPhrase;
			ModelException ex = new ModelException("err_share_not_found", message);
			scheduleUnsync(shareUid, ex);
			throw ex;
		}
	}

	/**
	 * Removes only the first entry whose referent is this listener and reports whether one was
	 * found.
	 */
	public final boolean removeListener(ShareUnsyncHandler$ShareUnsyncListener listener) {
		boolean result = false;
		if (listener != null) {
			synchronized (listeners) {
				for (int i = 0; i < listeners.size(); ++i) {
					if (listeners.get(i).get() == listener) {
						listeners.remove(i);
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
}
