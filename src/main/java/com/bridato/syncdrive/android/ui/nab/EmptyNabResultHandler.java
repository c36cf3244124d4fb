/*
 * Suits callers that must supply a handler but need to act on neither a result map nor a
 * NabException.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;

import java.util.Map;

/**
 * Empty implementation of {@link NabResultHandler} that ignores all replies.
 */
public class EmptyNabResultHandler implements NabResultHandler {

	@Override
	public void onNabCallSuccess(int requestId, Map<String, Object> resultData) { 
		
	}

	/**
	 * Failures are dropped without any logging.
	 */
	@Override
	public void onNabCallFail(NabException ex) {

	}

}
