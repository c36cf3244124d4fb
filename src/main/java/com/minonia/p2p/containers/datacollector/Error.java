/*
 * Represents one error code with how many times it occurred, tagged with a session id and opco;
 * Errors.toErrorList creates these.
 */
package com.minonia.p2p.containers.datacollector;

public class Error extends Base
{
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("error_code", DcColumnTypes.INTEGER, true), 
		new DcColumnInfo("error_count", DcColumnTypes.INTEGER, true),
		
		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
	};
	
	/**
	 * Both numbers are stored as decimal text through putInt.
	 */
	public Error(String sessionId, String opco, int errorCode, int errorCount)
	{
		this.setSessionId(sessionId);
		this.setOpco(opco);
		this.putInt("error_code", errorCode);
		this.putInt("error_count", errorCount);
	}
}
