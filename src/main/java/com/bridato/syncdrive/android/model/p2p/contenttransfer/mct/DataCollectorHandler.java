/*
 * Fills a target DataCollection with the per-content counts and error counts of a restore, fetches
 * the source-side DataCollection over the P2P client when none was given, and then merges, reports
 * and stores both sides. prepareDataCollection is the entry point and always ends in
 * buildMergedCollection. That method repairs the target's transfer start and end dates and stamps
 * both sides with the client id and one shared session id. It then syncs them in a
 * MergedCollection, renames three content types, sends every event to analytics, writes each side
 * to a text file in outputDir, and finally clears the merged collection and the restore result.
 * fillDeviceInfo and fillAccountInfo are standalone static helpers that fill Device and Account
 * containers from the running phone.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.util.Log;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.datacollector.Account;
import com.minonia.p2p.containers.datacollector.Application;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Device;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.containers.datacollector.NPValue;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.helpers.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DataCollectorHandler {
	protected final String clientId;
	final RestoreResult restoreResult;
	final DataCollection targetCollection;
	/**
	 * Not final because it may arrive as null and is then set by the data-collection callback, or
	 * replaced by an empty DataCollection in buildMergedCollection.
	 */
	DataCollection sourceCollection;
	final Client client;
	final Context context;
	final int requestTimeout;
	final String outputDir;
	final static String TAG = DataCollectorHandler.class.getSimpleName();
	final Analytics analytics;
	private final Log log;
	
	
	public DataCollectorHandler(String clientId, RestoreResult restoreResult, DataCollection targetCollection, DataCollection sourceCollection, Client client, Context context, String outputDir, int requestTimeout, Analytics analytics, Log log) {
        this.clientId = clientId;
	    this.restoreResult = restoreResult;
	    this.targetCollection = targetCollection;
	    this.sourceCollection = sourceCollection;
	    this.client = client;
	    this.context = context;
	    this.requestTimeout = 40000;
	    this.outputDir = outputDir;
	    this.analytics = analytics;
        this.log = log;
	    android.util.Log.i(TAG, "DataCollectorHandler initialised");
	}
	
	/**
	 * Reads restoreResult, so the caller must have filled it first; buildMergedCollection clears
	 * restoreResult at the end of this same call. Target contents with no entry of the same name
	 * in restoreResult keep their own values.
	 */
	public final void prepareDataCollection() {
		// Copy the number of files from the restoreResult into the target containers 
        for (Content content : this.targetCollection.getContents().getContents()) {
        	if (this.restoreResult.getContents().containsKey(content.getName())) {
        		Content resultContent = this.restoreResult.getContents().get(content.getName());
        		// Math.abs stores magnitudes only, e.g. a transferred count of -5 in the result
        		// becomes 5 in the target.
        		content.setTransferredItems(Math.abs(resultContent.getTransferredItems()));
        		content.setFailedItems(Math.abs(resultContent.getFailedItems()));
        		content.setTransferredBytes(Math.abs(resultContent.getTransferredBytes()));
        		content.setFailedBytes(Math.abs(resultContent.getFailedBytes()));
        	}
        }
        // same for error container
        this.targetCollection.getErrors().getErrorMap().clear();
        this.targetCollection.getErrors().getErrorMap().putAll(this.restoreResult.getErrorCounts());
        
        if (this.sourceCollection == null) {
            // if not retrieved yet - let's do it
            try {
            	android.util.Log.i(TAG, "Attempting to retrieve data collection from source");
				// The result is read right after this call returns, so a source that arrives later
				// through the callback does not count for this run. onError and onUnauthorized leave
				// sourceCollection null.
				this.client.getDataCollection(requestTimeout, new IGetDataCollectorCallback() {
				    @Override
				    public void onDataCollected(DataCollection dataCollection) {
				        sourceCollection = dataCollection;
				        android.util.Log.i(TAG, "Data collection retrieved successfully");
				    }
				    @Override
				    public void onError(P2PException e)  {
				    	android.util.Log.e(TAG, "error", e);
				    }
				    
				    @Override
				    public void onUnauthorized() {
				    	android.util.Log.e(TAG, "unauthorized");
				    }
				    
				});
			} catch (Exception e) {
				android.util.Log.e(TAG, "Generic exception", e);
			}
            
            if (this.sourceCollection == null) {
            	// No source collection: record error code 998 on the target
            	this.targetCollection.getErrors().addError(998);
            } else {
            	this.sourceCollection.setOpco(clientId);
            }
        }
        
        // Runs whether or not a source was obtained, because buildMergedCollection substitutes an
        // empty collection for a null source.
        buildMergedCollection();
	}
	
	/**
	 * Synchronized on this handler, so two threads calling prepareDataCollection on the same
	 * instance build and clear the merged collection one after the other instead of interleaving.
	 */
	private synchronized void buildMergedCollection(){
        if(sourceCollection == null){
        	// Ensures MergedCollection always receives a non-null source when the fetch above
        	// failed.
        	sourceCollection = new DataCollection();
        	android.util.Log.d(TAG,"Source cannot be retrieved");
        }
        
        // Set client id
        sourceCollection.setOpco(clientId);
        targetCollection.setOpco(clientId);
  
        Application app  = targetCollection.getApplication();
        Map<String,String> values = app.getValues();
        Date transferStart = getDateFromData(values,"transfer_start");
        Date transferEnd = getDateFromData(values,"transfer_end");
        //Fix invalid values
        if(isInvalidDate(transferStart)){
        	android.util.Log.d(TAG,"Invalid start date: "+formatDate(transferStart)+"; Resetting to new Date()");
            transferStart = new Date();
            app.setTransferStart(transferStart);
        }
        // The end is also reset when it precedes the start, e.g. start 10:05 and end 10:00 gives
        // end = now. If the start was just reset to now, a valid end earlier than that moment is
        // reset too. Only app is updated here; the local transferEnd is not read again.
        if(isInvalidDate(transferEnd) || transferStart.getTime() > transferEnd.getTime()){
        	android.util.Log.d(TAG,"Invalid end date: "+formatDate(transferEnd)+"; Resetting to new Date()");
            app.setTransferEnd(new Date());
        }

        MergedCollection mc = new MergedCollection(sourceCollection, targetCollection);
        // We can generate sessionId here, after Source DCollection downloaded, but before syncing:
        String sessionId = UUID.randomUUID().toString();
        mc.getSource().setSessionId(sessionId);
        mc.getTarget().setSessionId(sessionId);

        // sync sourceCollection and targetCollection
        mc.sync();

        // normalize contents
        normalizeContentNames(mc.getTarget().getContents().getContents());

        // Logged after sync and name normalisation, so the debug output shows the values that are
        // then reported and written to file.
        log.debug(TAG, "source: " + mc.getSource().getAccount().toString());
        log.debug(TAG, "source: " + mc.getSource().getApplication().toString());
        log.debug(TAG, "source: " + mc.getSource().getContents().toString());
        log.debug(TAG, "source: " + mc.getSource().getDevice().toString());
        log.debug(TAG, "source: " + mc.getSource().getErrors().toString());
        log.debug(TAG, "source: " + mc.getSource().getNetworking().toString());
        log.debug(TAG, "source: " + mc.getSource().getNpValues().toString());
        log.debug(TAG, "source: " + mc.getSource().getPages().toString());
        log.debug(TAG, "target: " + mc.getTarget().getAccount().toString());
        log.debug(TAG, "target: " + mc.getTarget().getApplication().toString());
        log.debug(TAG, "target: " + mc.getTarget().getContents().toString());
        log.debug(TAG, "target: " + mc.getTarget().getDevice().toString());
        log.debug(TAG, "target: " + mc.getTarget().getErrors().toString());
        log.debug(TAG, "target: " + mc.getTarget().getNetworking().toString());
        log.debug(TAG, "target: " + mc.getTarget().getNpValues().toString());
        log.debug(TAG, "target: " + mc.getTarget().getPages().toString());
        log.debug(TAG, "merged: " + mc.getNetworkings().toString());
        log.debug(TAG, "merged: " + mc.getPages().toString());

        // Analytics and both files are produced before mc.clear() and restoreResult.clear(), which
        // must stay last because both objects are read above.
        sendToAnalytics(mc);
        // Each run overwrites dc_source.txt and dc_target.txt in outputDir, since FileOutputStream
        // truncates an existing file.
        writeCollectionToFile("dc_source.txt", mc.getSource());
        writeCollectionToFile("dc_target.txt", mc.getTarget());

        mc.clear();

		restoreResult.clear();

	}
	
	private static String formatDate(Date date){
		return date == null ? "null" : date.toString();
	}
	
	/**
	 * Null, epoch zero and any time after the current millisecond count as invalid; a time equal
	 * to now is still valid.
	 */
	private static boolean isInvalidDate(Date date){
		return date==null || date.getTime()==0 || date.getTime()>System.currentTimeMillis(); 
	}
	
	/**
	 * Returns null when the key is absent or empty, when Utils.parseDate throws, or when it
	 * returns null; callers treat each such null as an invalid date.
	 */
	private static Date getDateFromData(Map<String,String> values, String key){
		String val = values.get(key);
        Date date = null;
        if(!TextUtils.isEmpty(val)){
            try{
                date = Utils.parseDate(val);
                if(date!=null){
                	android.util.Log.d(TAG,"getDateFromData: Date retrieved for key: "+key+"; date="+date.toString());	
                }else{
                	android.util.Log.d(TAG,"getDateFromData: Null date parsed for key: "+key);
                }
            }catch(Exception e){
            	android.util.Log.d(TAG,"getDateFromData: Invalid value for key: "+key);
                e.printStackTrace();
            }
        }else{
        	android.util.Log.d(TAG,"getDateFromData: Empty value for key: "+key);
        }
        return date;
	}
	/**
	 * Creates outputDir with any missing parents first and writes dc.toString() in the platform
	 * default charset; an IOException is only printed, so a failed write does not stop the caller.
	 */
	private void writeCollectionToFile(String filename,DataCollection dc){
		
		File filesPath = new File(outputDir);
        if(!filesPath.exists()) {
        	filesPath.mkdirs();
        }
        try {
			FileOutputStream fOut = new FileOutputStream(new File(filesPath, filename));
			OutputStreamWriter out = new OutputStreamWriter(fOut);
			out.write(dc.toString());
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    /**
     * Each parameter map becomes one trackAction call under its event name. Example: toMap gives
     * {A:[m1,m2]} and the NPValues hold two source and one target value, so five calls are made,
     * two for A and three for MCTAdditional. A key MCTAdditional already in toMap's result is
     * replaced by putAll.
     */
    private void sendToAnalytics(MergedCollection mc){
    	Map<String, List<java.util.Map<String,String>>> eventsMap = mc.toMap();
    	Map<String, List<java.util.Map<String,String>>> additionalMap = new HashMap<String, List<java.util.Map<String,String>>>();
        additionalMap.put("MCTAdditional",mergeAdditionalValues(mc.getSource().getNpValues(),mc.getTarget().getNpValues()));
    	eventsMap.putAll(additionalMap);
        for(Map.Entry<String, List<java.util.Map<String,String>>> event : eventsMap.entrySet()){
        	for(java.util.Map<String,String> parameters: event.getValue()){

                analytics.trackAction(event.getKey(), parameters);
                log.debug(TAG, "MCT analytics: " + event.getKey() + " -> " + parameters);
        	}
        }
    }
    /**
     * Concatenates the value maps of the source first, then the target; a null value list on
     * either side is skipped, so the result may be empty but is never null.
     */
    private static List<Map<String,String>> mergeAdditionalValues(NPValues source, NPValues target){
    	List<Map<String,String>> values = new ArrayList<Map<String,String>>();
		List<NPValue> values2 = source.getValueList();
		if(values2!=null){
			for(int i=0;i<values2.size();i++){
				values.add(values2.get(i).getValues());
			}
		}
    	values2 = target.getValueList();
		if(values2!=null){
			for(int i=0;i<values2.size();i++){
				values.add(values2.get(i).getValues());
			}
		}
		return values;
    }
    /**
     * Only the target's contents are renamed. Matching ignores case, so Photos.sync also becomes
     * images; any other name, such as music.sync or document.sync, is left unchanged.
     */
    private static void normalizeContentNames(List<Content> contentList){
    	for(Content c : contentList){
    		String contentName = c.getName().toLowerCase();
    		if(contentName.equals("photos.sync")){
    			c.setName("images");
    		}else if(contentName.equals("videos.sync")){
    			c.setName("videos");
    		}else if(contentName.equals("contacts.sync")){
    			c.setName("contacts");
    		}
    	}
    }
    /**
     * Sets the OS to the fixed string android plus the Build release, manufacturer and model of
     * the running phone.
     */
    public static void fillDeviceInfo(Device device){
		device.setOs("android");
		device.setOsVersion(android.os.Build.VERSION.RELEASE);
		device.setManufacturer(android.os.Build.MANUFACTURER);
		device.setModel(android.os.Build.MODEL);
	}
	/**
	 * Fills IMEI, phone number, ICCID and IMSI from TelephonyManager. alternativeMsisdn is used
	 * only when the SIM reports no line number and the alternative itself is non-empty; otherwise
	 * the SIM value is kept, even when it is empty.
	 */
	public static void fillAccountInfo(Context context, Account account, String alternativeMsisdn){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		account.setImei(tm.getDeviceId());
        String msisdn = tm.getLine1Number();
        if(TextUtils.isEmpty(msisdn) && !TextUtils.isEmpty(alternativeMsisdn)){
            msisdn = alternativeMsisdn;
        }
		account.setMsisdn(msisdn);
		account.setIccid(tm.getSimSerialNumber());
	    account.setImsi(tm.getSubscriberId());
	}

}
