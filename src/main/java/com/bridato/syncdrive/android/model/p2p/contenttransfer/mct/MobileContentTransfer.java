package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import com.bridato.syncdrive.android.model.analytics.Analytics;

/**
 * The interface for recording a content-transfer session: a session id, counters, status records
 * and state checks.
 */
public interface MobileContentTransfer {
	
	public void setSessionId(String sessionId);
	
	public String getSessionId();
	
	public void finish();
	
	public void recordCount(String key, int count);
	
	public void recordSum(int status, double sum, int timestamp);
	
	public void recordSize(String key, long size);
	
	public void recordStatus(int status, String key, String message);
	
	public void recordResult(String key, String reason, int status);
	
	public void recordTransfer(String key, String name, long size, String type);

	public void recordDetails(int status, String ext, String provider, String type, String model, int length);
	
	public void recordDetailsText(int status, String ext, String provider, String type, String model, String description);

	public void clearPending();

	public void start3();

    public void setActive(boolean active);

	/**
	 * The meaning of the comparison depends on the implementation; it is not shown here.
	 */
	public boolean isInRange(int version,int minAllowed);

    public void stop();

	public void setTargetId(String targetUdid);

	public void retry();

	public void reset();

	public void setPaused(boolean paused);

	public int getProgress();

	public void setSending(boolean sending);

    public void reportResult(boolean isError, String type, String det1, String det2, String description, Analytics analytics);

    public boolean isValidState(int size, int length, boolean newRelease);

    public int getErrorCount();

    public int getTransferredCount();
}
