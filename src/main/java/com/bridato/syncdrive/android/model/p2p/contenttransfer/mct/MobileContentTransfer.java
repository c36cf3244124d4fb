/*
 * Declares, with no state or logic of its own, the calls a content-transfer engine offers to the
 * app. These cover the downloads folder, server start, stop and port, pairing broadcast and
 * discovery, PIN generation and authentication, and the encryption key. They also cover switches
 * for contacts, call logs and messages, restore start, resume and cancel, content loading and
 * retrieval, and data-collection settings with an Analytics sink.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import com.bridato.syncdrive.android.model.analytics.Analytics;

/**
 * The content-transfer engine: the source side extracts and serves content, the target side pairs,
 * retrieves the item list and restores it into a folder.
 */
public interface MobileContentTransfer {
	
	public void setDownloadsFolder(String downloadsFolder);
	
	public String getDownloadsFolder();
	
	public void cancelRestore();
	
	public void connectToServer(String address, int port);
	
	public void testBandwidth(int iterations, double growthRate, int startBytes);
	
	/**
	 * Takes its own folder and status interval, separate from the downloads-folder setter and
	 * getter.
	 */
	public void beginRestore(String folder, long statusInterval);
	
	public void authenticate(int port, String authKeyHash, String action);
	
	public void generatePin(String address, String action, int index);
	
	public void loadContent(String path, String content, long downloadLimit, String messageIds);

	public void startPairingBroadcast(int serviceId, String serviceName, String serviceType, String localHostAddress, String broadcastAddress, int broadcastPort);
	
	public void startPairingDiscovery(int port, String filterName, String action, String localHostAddress, String broadcastAddress, String callbackAction);

	public void resumeMessageRestore();

	public void stopPairing();

    public void setContactsTransfer(boolean enabled);

	/**
	 * Returns whether the server runs, started now or before.
	 */
	public boolean startServer(int listeningPort, int serverTimeout);

    public void stopServer();

	public void applyEncryptionKey(String password);

	public void prepareTarget();

	public void prepareSource();

	public void setCallLogsTransfer(boolean enabled);

	public int getServerPort();

	public void setMessagesTransfer(boolean enabled);

    public void setDataCollectionDetails(boolean enable, String sessionId, String origin, String opco, String serial, Analytics analytics);

    public boolean retrieveContent(int conTimeout, int serverPort, boolean requestAsJson);

    public int getMessagesToRestoreCount();

    public int getNonTransferableContactsCount();
}
