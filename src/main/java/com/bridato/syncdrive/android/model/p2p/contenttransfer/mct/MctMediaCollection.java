/*
 * Scans the phone for readable media and document files and records each one as a pending Item in
 * an ItemCollection under a category key. scanMedia queries the MediaStore for photos, videos and
 * music, newest first, and then lists documents through a LocalFileBrowser. Every path goes
 * through processFile, which checks readability and the filename blacklist, reports per-file
 * progress and adds the Item. Counters for scanned and blacklisted files are reset on each scan
 * and reported once at the end through IOProgress.onProgress. cancel() sets the stopped flag that
 * skips or ends the music and document steps, and reset() clears it and starts a new
 * ItemCollection.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowser;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FilenameUtils;

@Singleton
public class MctMediaCollection implements Constants{

    /**
     * Item ids come from this counter; reset() does not zero it, so ids keep rising across scans
     * on the same singleton.
     */
    private int itemCounter = 0;
    final private LocalFileBrowserFactory browserFactory;
    private ContentResolver contentResolver;
    private int blacklistedVideoCount;
    private int blacklistedMusicCount;
    private int scannedCount;
    private ItemCollection items;
    private boolean stopped;
    /**
     * Kept apart from stopped: scanMedia and processFile read only stopped, while this flag is
     * only set and read through its synchronized accessors.
     */
    private boolean cancelled;
    
    @Inject
    public MctMediaCollection(LocalFileBrowserFactory browserFactory) {
    	this.browserFactory = browserFactory;
    	items = new ItemCollection();
    }
    
    public final ItemCollection getItems() {
		return items;
	}
    
    /**
     * Call before a new scan that follows cancel(); otherwise stopped stays true and the music and
     * document steps are skipped again.
     */
    public final void reset() {
    	this.stopped = false;
    	this.items = new ItemCollection();    	
    }
    
    public final void cancel() {
    	this.stopped = true;
    }
    
    public final synchronized void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
    
    public final synchronized boolean isCancelled() {
    	return this.cancelled;
    }
    
    public final void setCategoryCount(String name, int total) {
        items.setCount(name, total);
    }
    /**
     * blacklistFilenames must be non-null. It is lowercased and split on commas, and each entry is
     * compared whole against lowercased file names, e.g. "Clip.MP4,a.mp3" filters clip.mp4 and
     * a.mp3.
     */
    public final void scanMedia(Context context, String blacklistFilenames, IOProgress iop) {
        blacklistedVideoCount = 0;
        blacklistedMusicCount = 0;
        scannedCount = 0;
        contentResolver = context.getContentResolver();
        List<String> blacklist = null;
 
        blacklist = Arrays.asList(blacklistFilenames.toLowerCase().split(","));
       
        // Photos pass a null blacklist, so no photo is ever filtered. The photo and video queries
        // run in full even after cancel(), since queryMediaStore's loop stops early only for
        // music.
        queryMediaStore("photos.sync", MediaStore.MediaColumns.DATA, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATE_MODIFIED + " DESC", 0, null, iop);
        queryMediaStore("videos.sync", MediaStore.MediaColumns.DATA, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATE_MODIFIED + " DESC", 0, blacklist, iop);
        if (!stopped) {
        	queryMediaStore("music.sync", MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATE_MODIFIED + " DESC", 0, blacklist, iop);
        }
        if (!stopped) {
	        // This handler never reports cancellation, so stopping the document step relies on the
	        // stopped check in the loop below.
	        LocalFileBrowser lfb = this.browserFactory.create(new CancelHandler() {
	            @Override  
	            public boolean isCancelled() {  
	               return false;
	            }  
	        }, true);
	        
	        try {
	        	lfb.getFiles();
	            List<DescriptionItem> items = lfb.getDescriptionItems();
				int total = items.size();
				int index = 0;
				for (DescriptionItem item : items) {
					if (stopped) {
						break;
					}
					// Documents get a null blacklist. total counts every listed item, so when some
					// files are unreadable the last reported index stays below total.
					index = processFile("document.sync", iop, index, total, item.getLocalFilePath(),null);
				}
	        } catch (ModelException e) {
	            e.printStackTrace();			
	        }
        }
        // When stopped, the music blacklist count is left out of the second value, e.g. 3 video
        // and 2 music matches report 3 instead of 5. scannedCount counts every readable file,
        // blacklisted ones included.
        iop.onProgress(scannedCount, stopped ? blacklistedVideoCount: blacklistedVideoCount + blacklistedMusicCount);
    }
    
    /**
     * A path is readable if a FileInputStream can be opened on it; any exception, including the
     * one thrown for a null path, yields false.
     */
    private static boolean isReadable(String filePath){
        try{
            new FileInputStream(filePath).close();
        }catch(Exception e){
            return false;
        }
        return true;
    }
    /**
     * The total argument is overwritten by the cursor's row count, and a null cursor adds nothing.
     */
    private void queryMediaStore(String name, String field, Uri uri, String sort, int total, List<String> blacklist, IOProgress iop){
    	
		Cursor cursor = contentResolver.query(uri, new String[]{ field }, null, null, sort);
		if (null != cursor) {
			total = cursor.getCount();
			int index = 0;
            // Music scanning stops once the collection is stopped
            while (cursor.moveToNext() && (!stopped || !"music.sync".equals(name))) {
                index = processFile(name, iop, index, total, cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)), blacklist);
            }
			cursor.close();
		}
	}
    /**
     * Compares only the lowercased file name against the list; a null list, an empty name or any
     * exception gives false.
     */
    private static boolean isBlacklisted(String filePath, List<String> blacklisted){
        boolean result = false;
        try {
            if (blacklisted != null) {
                String filename = FilenameUtils.getName(filePath.toLowerCase());
                result = (filename != null && filename.length() > 0 ? blacklisted.contains(filename.toLowerCase()) : false);
            }
            if (result) {
                Log.i(MctMediaCollection.class.getSimpleName(), "file is in the blacklist and will be filtered :" + filePath);
            }
        } catch (Exception e) {
            Log.e(MctMediaCollection.class.getSimpleName(), "isInBlackList", e);
        }
        return result;
    }

    /**
     * index advances only for readable files that pass the blacklist, and it is returned so the
     * caller passes it to the next call; e.g. files ok, blacklisted, ok report progress 1 and then
     * 2. mimeType is null when MimeTypeMap knows no type for the extension.
     */
    private int processFile(String key, IOProgress iop, int index, int total, String path, List<String> blacklist){
			if (isReadable(path)) {
	            scannedCount++;
	            if (isBlacklisted(path,blacklist)) {
                    if ("videos.sync".equals(key)) {
                        blacklistedVideoCount++;
                    }else if ("music.sync".equals(key)) {
                        blacklistedMusicCount++;
                    }
	            }else{ 
	                iop.onFileProgress(key, ++index, total);
	                final File file = new File(path);
	                final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
	        		MimeTypeMap mime = MimeTypeMap.getSingleton();
	        		final String mimeType = mime.getMimeTypeFromExtension(extension);
	        		final Date lastModified = new Date(file.lastModified());
	        		itemCounter++;
	                Item item = new Item(String.valueOf(itemCounter), path, mimeType, "pending", file.length(), lastModified);
	                items.addItem(item, key);
                }
			}else{
                Log.i(MctMediaCollection.class.getSimpleName(), path!=null?path+" is not readable":"path is null");
            }
		return index;
	}
    public interface IOProgress {
        void onProgress(int current, int total);
        void onFileProgress(String type, int current, int total);
    }
}
