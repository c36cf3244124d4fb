/*
 * Holds a device's make, model, number, ICCID, IMEI, operating system and OS version, plus an int
 * qrDisplayed value, and converts them to and from a JSONObject under the key constants declared
 * here. The seven string fields are fixed at construction. Only qrDisplayed can change afterwards,
 * through its setter. asJson writes every key that the JSON constructor reads, so an object passed
 * through asJson and back yields the same values.
 */
package com.minonia.p2p.events;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements Serializable
{
	public static final String MAKE = "make";
	public static final String MODEL = "model";
	public static final String NUMBER = "number";
	public static final String ICCID = "iccid";
	public static final String IMEI = "imei";
	public static final String OS = "os";
	public static final String OS_VERSION = "osVersion";
    public static final String QR_DISPLAYED = "qrDisplayed";
    
	private final String make;
	private final String model;
	private final String number;
	private final String iccid;
	private final String imei;
	private final String os;
	private final String osVersion;
    /**
     * Package-visible and not final, unlike the other fields; it stays 0 when the seven-argument
     * constructor is used.
     */
    int qrDisplayed = 0;

    public DeviceInfo(String pMake, String pModel, String pNumber, String pIccid, String pImei, String pOs, String pOsVersion)
    {
    	this.make = pMake;
    	this.model = pModel;
    	this.number = pNumber;
    	this.iccid = pIccid;
    	this.imei = pImei;
    	this.os = pOs;
    	this.osVersion = pOsVersion;
    }
    
	/**
	 * Every key is required: getString and getInt throw JSONException when a key is absent. That
	 * includes qrDisplayed, so JSON lacking it is rejected even though the other constructor lets
	 * it default to 0.
	 */
	public DeviceInfo(JSONObject pJson) throws JSONException
	{
		this.make = pJson.getString(MAKE);
		this.model = pJson.getString(MODEL);
		this.number = pJson.getString(NUMBER);
		this.iccid = pJson.getString(ICCID);
		this.imei = pJson.getString(IMEI);
		this.os = pJson.getString(OS);
		this.osVersion = pJson.getString(OS_VERSION);
        this.qrDisplayed = pJson.getInt(QR_DISPLAYED);
	}

	
	public JSONObject asJson() throws JSONException
	{
		JSONObject lJson = new JSONObject();
		lJson.put(MAKE, this.make);
		lJson.put(MODEL, this.model);
		lJson.put(NUMBER, this.number);
		lJson.put(ICCID, this.iccid);
		lJson.put(IMEI, this.imei);
		lJson.put(OS, this.os);
		lJson.put(OS_VERSION, this.osVersion);
        lJson.put(QR_DISPLAYED, this.qrDisplayed);		
		return lJson;
	}
	
	public String getMake()
	{
		return make;
	}

	public String getModel()
	{
		return model;
	}

	public String getNumber()
	{
		return number;
	}

	public String getIccid()
	{
		return iccid;
	}

	public String getImei()
	{
		return imei;
	}

	public String getOs()
	{
		return os;
	}

	public String getOsVersion()
	{
		return osVersion;
	}
    
    public void setQrDisplayed(int qrDisplayed)
    {
        this.qrDisplayed = qrDisplayed;
    }
    
    public int getQrDisplayed()
    {
        return qrDisplayed;
    }
}
