/*
 * Rebuilds the contents list of a shared DataCollection from TIFF count entries and media
 * categories. The list is cleared first, so each populate call replaces the previous contents
 * rather than appending to them. SMS and MMS counts are summed into one "messages.sync" entry,
 * which is added after the other TIFF entries. Media categories follow, carrying their byte sizes,
 * and the final contents are logged at debug level.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer;

import com.bridato.syncdrive.android.model.util.Log;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class DataCollectionPopulator {

	final static String TAG = DataCollectionPopulator.class.getSimpleName();
	final DataCollection dataCollection;
	final Log log;
	
	public DataCollectionPopulator(DataCollection dataCollection, 
			                       Log log) {
		this.dataCollection = dataCollection;
		this.log = log;

	}

	public final void populate(ArrayList<MediaTransferableCategory> mediaCategories, Set<Map.Entry<String, Integer>> tiffEntrySet) {

		dataCollection.getContents().getContents().clear();
		/**
		 * First for TIFF data; sms and mms counts are merged into one messages entry
		 */
		int messageCount = 0;
		Content myContent = null;
		for (Map.Entry<String, Integer> mapEntry : tiffEntrySet) {
			// The match is exact and case sensitive, so a key such as "SMS" would get its own
			// entry.
			if (mapEntry.getKey().equals("sms") || mapEntry.getKey().equals("mms")) {
				// For example, sms 10 and mms 3 produce a single messages.sync entry of 13.
				messageCount += mapEntry.getValue();
			} else {

				// TIFF entries carry only a count; every other numeric field is 0.
				myContent = new Content(
						mapEntry.getKey(),
						mapEntry.getValue(),
						0,
						0,
						0,
						0,
						0
						);
				dataCollection.getContents().getContents().add(myContent);
			}
		}
		// When the merged count is zero, no messages entry is added at all.
		if (messageCount > 0) {
			myContent = new Content(
					"messages.sync",
					messageCount,
					0,
					0,
					0,
					0,
					0
					);
			dataCollection.getContents().getContents().add(myContent);
		}
		/**
		 * Now for the media categories
		 */
		for (MediaTransferableCategory category : mediaCategories) {
			// Media entries carry both the category count and its size in bytes.
			myContent = new Content(
					category.getName(),
					category.getCount(),
					category.getSizeInBytes(),
					0,
					0,
					0,
					0
					);
			dataCollection.getContents().getContents().add(myContent);
		}

		log.d(TAG, dataCollection.getContents().toString());
	}

}
