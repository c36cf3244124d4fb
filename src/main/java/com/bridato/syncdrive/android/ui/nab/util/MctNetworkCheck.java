/*
 * Decides whether the device lacks a working data connection. doInBackground first checks whether
 * the active network is a mobile one. Only if it is not does it test WiFi, which must be connected
 * or connecting, must not be on an SSID containing one of four carrier markers, and must reach a
 * web page with an accepted HTTP status. The result is true only when both checks fail, and
 * onPostExecute does nothing with it.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class MctNetworkCheck extends AsyncTask<Void, Void, Boolean> {
   // Reports true when neither a mobile connection nor a usable WiFi connection is available
    private static final String LOG_TAG = MctNetworkCheck.class.getSimpleName();
	private Log log;
	private Context context;

	/**
	 * The 2xx codes and the 301, 302 and 307 redirects count as reachable; any other code, such as
	 * 404 or 500, makes the WiFi check fail.
	 */
	private static final Integer[] statusCodes = {HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, 
		HttpURLConnection.HTTP_ACCEPTED, HttpURLConnection.HTTP_NOT_AUTHORITATIVE, HttpURLConnection.HTTP_NO_CONTENT,
		HttpURLConnection.HTTP_RESET, HttpURLConnection.HTTP_PARTIAL, HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP,
		307 
	};
	
	public MctNetworkCheck(Log log, Context context){
		super(log);
		this.log =log;
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... voids) {
		
		// The || short-circuits, so the WiFi probe and its network request run only when no mobile
		// network is active.
		return !(isNetworkAvailable() || isWifiUsable());
	}
	@Override
	protected void onPostExecute(Boolean result) {
		
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE || activeNetworkInfo.getType() == 5); //5 = TYPE_MOBILE_HIPRI
	}
	
	private boolean hasActiveInternetConnection() { 
	   boolean returnVal = false;
	   WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	   String ssid;
	   if(wifiInfo != null) {	 
		   // Upper-casing with a fixed locale lets the substring checks match whatever the case of
		   // the SSID and the device language.
		   ssid = wifiInfo.getSSID().toUpperCase(Locale.US);
	       if (ssid.contains("VZ_") || ssid.contains("MCT") || ssid.contains("DATA_") || ssid.contains("VZW")){
	    	   //return false for carrier-managed SSIDs
	    	   return returnVal;
	       }
	       try {
			HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
			   // Connecting gives up after five seconds; an IOException, including that timeout,
			   // is logged and leaves the result false.
			   urlc.setConnectTimeout(5000);
			   urlc.connect();
			   log.debug(LOG_TAG, " urlc.getResponseCode() :: " +urlc.getResponseCode());
			   // The int response code is boxed to Integer for the list lookup, so 204 gives true
			   // and 404 gives false.
			   returnVal = Arrays.asList(statusCodes).contains(urlc.getResponseCode());
		} catch (IOException e) {
			log.errorWithThrowable(LOG_TAG, "Error checking internet connection", e);
		}
	   }
	  return returnVal;
	}

	private boolean isWifiUsable() {
		// Connection state is checked first, so the HTTP probe is skipped when WiFi is not
		// connected.
		return isWifiConnected() && hasActiveInternetConnection();
	}

	private boolean isWifiConnected() {
		ConnectivityManager connectivityManager 
	      = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 // A network that is still connecting counts, so the probe may run before WiFi is fully up
		 // and then fail.
		 return info != null && info.isConnectedOrConnecting();
	}
}
