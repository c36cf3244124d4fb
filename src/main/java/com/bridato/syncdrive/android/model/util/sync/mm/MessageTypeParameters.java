/*
 * Bundles two stores and two integer providers that are injected together, so a consumer receives
 * them as one object with getters only.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import javax.inject.Inject;
import javax.inject.Provider;

public class MessageTypeParameters {

	private final ClientMessageStore clientMessageStore;
	private final MessageStateStore messageStateStore;
	/**
	 * Kept as providers, so callers read a value when they call get rather than one fixed at
	 * construction.
	 */
	private final Provider<Integer> firstIntProvider;
	private final Provider<Integer> secondIntProvider;

	@Inject
	public MessageTypeParameters(ClientMessageStore aClientMessageStore, MessageStateStore aMessageStateStore,
			Provider<Integer> aFrequecyStartTimeoutProvider, Provider<Integer> aServerPausedTimeoutProvider) {
		clientMessageStore = aClientMessageStore;
		messageStateStore = aMessageStateStore;
		// The first provider is the one passed as aFrequecyStartTimeoutProvider and the second the
		// one passed as aServerPausedTimeoutProvider; the getters return them by that position.
		firstIntProvider = aFrequecyStartTimeoutProvider;
		secondIntProvider = aServerPausedTimeoutProvider;
	}

	public final ClientMessageStore getClientMessageStore() {
		return clientMessageStore;
	}

	public final MessageStateStore getMessageStateStore() {
		return messageStateStore;
	}

	public final Provider<Integer> getFirstIntProvider() {
		return firstIntProvider;
	}

	public final Provider<Integer> getSecondIntProvider() {
		return secondIntProvider;
	}
}
