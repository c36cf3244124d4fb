/*
 * Finds media newly added to the device's picture, video and audio collections and passes them to
 * an OnMediaInsertListener. Class-wide caches keep, per media type, the newest row id seen for
 * each content URI plus one row count. queryLatestId compares a fresh query against those caches
 * and returns the new id or a negative code. It also posts delayed work on the supplied Handler:
 * after a storage change, InitRunnable rescans the newest rows for pending items; for pictures, a
 * later check scans the newest rows against the ids that queryLatestItem collected in mPendingIds
 * and reports the rows that resolvePendingState leaves UNKNOWN.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper.ContentType;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto.QueryDensity;
import com.bridato.syncdrive.android.model.gui.description.local.MediaTableObserver.OnMediaInsertListener;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LatestMediaLoader {

	/**
	 * OTHER has no cache: the saved-id and count lookups return -1 for it, and saving ignores it.
	 */
	public enum MediaType {VIDEO, PICTURE, AUDIO, OTHER};

	/**
	 * Why a media row found by a scan is or is not treated as newly added; UNKNOWN means new.
	 */
	public enum ItemPendingState {
		UNKNOWN,
		OLDER_THAN_LAST_SESSION_OLDEST,
		OLDER_THAN_APP_LIVE_SESSION,
		ALREAY_IN_PENDING_DB,
		CONTAINED_IN_LAST_ID_ARRAY
	}
	
	/**
	 * All three caches are read and written under the LatestMediaLoader.class monitor, which
	 * getSavedIdAndCount and getSavedMaxId take explicitly and the static synchronized
	 * saveIdAndCount takes implicitly.
	 */
	private static IdAndCount sAudioCache = new IdAndCount();
	
	private static IdAndCount sVideoCache = new IdAndCount();
	
	/**
	 * Unlike the audio and video caches, this one is package visible; its count also serves as the
	 * insert position for pictures found by the delayed check.
	 */
	static IdAndCount sPictureCache = new IdAndCount();
	
	/**
	 * Taken once, when the class is loaded, and passed to resolvePendingState as the start of the
	 * app's live session.
	 */
	static final long APP_START_TIME = System.currentTimeMillis();
	
	/**
	 * Milliseconds InitRunnable waits after a storage change; reposting within this window
	 * replaces the queued run, so a burst of changes leads to one scan.
	 */
	private static final int REFRESH_DELAY = 200 ;
	
	/**
	 * The most cursor rows either runnable walks in one run, counting rows it skips.
	 */
	private static final int CACHE_SIZE = 30 ;
	
	/**
	 * Milliseconds before the picture check runs; each new picture query in queryLatestId pushes
	 * it back.
	 */
	private static final int CHECK_INTERVAL = 1000;
	
	/**
	 * Ids of the rows read by queryLatestItem since the last check, in the order read; the check
	 * takes its first element as mLastSessionOldestId and then clears the list.
	 */
	List<Long> mPendingIds = new ArrayList<Long>();
	
	/**
	 * Stays 0 until the first picture check has run.
	 */
	long mLastSessionOldestId = 0;

	final LocalDescriptionHelper descriptionHelper;
	
	private Handler mHandler;
	
	final Log log;
	
	LocalDescriptionFactory descriptionFactory;

	Context mContext;
	
	final ExcludePathsHelper excludePathsHelper;
	
	/**
	 * Receives the results of both runnables; when null, the items they find are dropped.
	 */
	OnMediaInsertListener insertListener;
	
	public LatestMediaLoader(Context context,
			Handler handler,
			LocalDescriptionFactory factory,
			ExcludePathsHelper helper,
			LocalDescriptionHelper descriptionHelper,
	        Log log, 
	        OnMediaInsertListener listener) {
		this.mContext = context;
		this.mHandler = handler;
		descriptionFactory = factory;
		excludePathsHelper = helper;
		this.descriptionHelper = descriptionHelper;
		this.log = log;
		this.insertListener = listener;
	}
	
	/**
	 * pairs starts null and is created on the first save; count is one value shared by every URI
	 * of the type and is -1 until the first save.
	 */
	private static class IdAndCount {
		ArrayList<MaxIdAndUriPair> pairs ;
		public long count = -1;
	}
	
	private static class MaxIdAndUriPair {
		public long maxId;
		public Uri uri;
		
		public MaxIdAndUriPair(long maxId, Uri uri) {
			this.maxId = maxId;
			this.uri = uri;
		}
	}
	
	/**
	 * Returns {maxId, count}, where maxId is the saved max for this exact content URI or -1, and
	 * count is the type's single count. Example: pictures saved as {URI A: 120} with count 50 give
	 * {120, 50} for A and {-1, 50} for any other URI; OTHER gives {-1, -1}.
	 */
	private static long[] getSavedIdAndCount(MediaType type, Uri contentUri) {
		synchronized (LatestMediaLoader.class) {
			if (type == MediaType.AUDIO) {
				long maxId = -1;
				long count = sAudioCache.count;
				if (sAudioCache.pairs != null) {
					Iterator<MaxIdAndUriPair> iterator = sAudioCache.pairs.iterator();
					while (iterator.hasNext()) {
						MaxIdAndUriPair idAndUri = iterator.next();
						if (idAndUri.uri.equals(contentUri)) {
							maxId = idAndUri.maxId;
							break;
						}
					}
				}
				return new long[] {maxId, count};
			} else if (type == MediaType.PICTURE) {
				long maxId = -1;
				long count = sPictureCache.count;
				if (sPictureCache.pairs != null) {
					Iterator<MaxIdAndUriPair> iterator = sPictureCache.pairs.iterator();
					while (iterator.hasNext()) {
						MaxIdAndUriPair idAndUri = iterator.next();
						if (idAndUri.uri.equals(contentUri)) {
							maxId = idAndUri.maxId;
							break;
						}
					}
				}
				return new long[] {maxId, count};
			} else if (type == MediaType.VIDEO) {
				long maxId = -1;
				long count = sVideoCache.count;
				if (sVideoCache.pairs != null) {
					Iterator<MaxIdAndUriPair> iterator = sVideoCache.pairs.iterator();
					while (iterator.hasNext()) {
						MaxIdAndUriPair idAndUri = iterator.next();
						if (idAndUri.uri.equals(contentUri)) {
							maxId = idAndUri.maxId;
							break;
						}
					}
				}
				return new long[] {maxId, count};
			} else {
				return new long[] {-1, -1};
			}
		}
		
	}
	
	/**
	 * The largest max id saved for the type over all its content URIs; -1 when none is saved.
	 */
	static long getSavedMaxId(MediaType type) {
		synchronized (LatestMediaLoader.class) {
			IdAndCount cache = null;
			if (type == MediaType.AUDIO) {
				cache = sAudioCache;
			} else if (type == MediaType.PICTURE) {
				cache = sPictureCache;
			} else if (type == MediaType.VIDEO) {
				cache = sVideoCache;
			}
			long maxId = -1;
			if (cache != null && cache.pairs != null) {
				for (MaxIdAndUriPair pair : cache.pairs) {
					maxId = Math.max(maxId, pair.maxId);
				}
			}
			return maxId;
		}
	}

	/**
	 * Overwrites the pair for this content URI or appends a new one, and replaces the type's count
	 * whichever URI is given; for OTHER nothing changes.
	 */
	private static synchronized void saveIdAndCount(MediaType type, long id, long count, Uri contentUri) {
		if (type == MediaType.AUDIO) {
			sAudioCache.count = count;
			if (sAudioCache.pairs != null) {
				boolean isUpdated = false;
				Iterator<MaxIdAndUriPair> iterator = sAudioCache.pairs.iterator();
				while (iterator.hasNext()) {
					MaxIdAndUriPair idAndUri = iterator.next();
					if (idAndUri.uri.equals(contentUri)) {
						idAndUri.maxId = id;
						isUpdated = true;
						break;
					}
				}
				if (!isUpdated) {
					sAudioCache.pairs.add(new MaxIdAndUriPair(id, contentUri));
				}
			} else {
				sAudioCache.pairs = new ArrayList<MaxIdAndUriPair>();
				sAudioCache.pairs.add(new MaxIdAndUriPair(id, contentUri));
			}
		} else if (type == MediaType.PICTURE) {
			sPictureCache.count = count;
			if (sPictureCache.pairs != null) {
				boolean isUpdated = false;
				Iterator<MaxIdAndUriPair> iterator = sPictureCache.pairs.iterator();
				while (iterator.hasNext()) {
					MaxIdAndUriPair idAndUri = iterator.next();
					if (idAndUri.uri.equals(contentUri)) {
						idAndUri.maxId = id;
						isUpdated = true;
						break;
					}
				}
				if (!isUpdated) {
					sPictureCache.pairs.add(new MaxIdAndUriPair(id, contentUri));
				}
			} else {
				sPictureCache.pairs = new ArrayList<MaxIdAndUriPair>();
				sPictureCache.pairs.add(new MaxIdAndUriPair(id, contentUri));
			}
		} else if (type == MediaType.VIDEO) {
			sVideoCache.count = count;
			if (sVideoCache.pairs != null) {
				boolean isUpdated = false;
				Iterator<MaxIdAndUriPair> iterator = sVideoCache.pairs.iterator();
				while (iterator.hasNext()) {
					MaxIdAndUriPair idAndUri = iterator.next();
					if (idAndUri.uri.equals(contentUri)) {
						idAndUri.maxId = id;
						isUpdated = true;
						break;
					}
				}
				if (!isUpdated) {
					sVideoCache.pairs.add(new MaxIdAndUriPair(id, contentUri));
				}
			} else {
				sVideoCache.pairs = new ArrayList<MaxIdAndUriPair>();
				sVideoCache.pairs.add(new MaxIdAndUriPair(id, contentUri));
			}
		}
	}
	
	/**
	 * Returns -1 when nothing exists at the path, else its length, which may be 0; callers treat
	 * -1 as a missing file and copy only a positive length into the item.
	 */
	private static long getFileLength(String path) {
		File file = new File(path);
		if (file.exists()) {
			return file.length();
		}
		return -1;
	}
	
	/**
	 * Returns the newest row id when it is above the id saved for that content URI and the item's
	 * size is not 0, saving the id and count first. Otherwise it returns -1 when the id did not
	 * grow but the count differs from a known saved count, or when no item could be read; -2 when
	 * the id did not grow and the count matches or was never saved; and -3 for a zero-size item
	 * above the saved id.
	 */
	public final long queryLatestId(MediaType type, boolean isOnStorageChanged) {
		final ListQueryDto dto = new ListQueryDto();
		if (type == MediaType.PICTURE) {
			dto.setTypeOfItem("PICTURE");
		} else if (type == MediaType.VIDEO) {
			dto.setTypeOfItem("MOVIE");
		} else if (type == MediaType.AUDIO) {
			dto.setTypeOfItem("SONG");
		}
		dto.setQueryDensity(ListQueryDto.QueryDensity.ID_QUERY);
		SortInfoDto sortInfoDto = new SortInfoDto();
		sortInfoDto.setField("_id");

        Cursor cursor = null;
		LatestItemsContainer container = null;
		try {
			// A ModelException leaves container null, so the method goes straight to the final
			// return of -1.
			container = descriptionFactory.getLatestItems(mContext, dto);
		} catch (ModelException e) {}
		try {
			if (container != null) {
				int cursorCount = container.getTotalCount();
				if (cursorCount > 0) {
					cursor = container.getLatestCursor();
					if (cursor != null) {

						final Uri contentUri = container.getLatestUri();
                        // Only the first row of the latest cursor is read.
                        cursor.moveToNext();
                        DescriptionItem item = descriptionFactory.createDescriptionItemFromCursor(cursor, dto, mContext, false);
                        if (item != null) {
                        	// Any queued InitRunnable is dropped and reposted with this type, so
                        	// when several types change within 200 ms, only the last type set is
                        	// rescanned.
                        	if (isOnStorageChanged) {
	                        	mHandler.removeCallbacks(mInitRunnable);
	                        	mInitRunnable.setMediaType(type);
	                        	mHandler.postDelayed(mInitRunnable, REFRESH_DELAY);
                        	}
	                    	long latestId = item.getId();
	                        long []savedIdAndCount = getSavedIdAndCount(type, contentUri);

	                        // Re-check recent pictures after a short delay
						    if (type == MediaType.PICTURE && !isOnStorageChanged) {
						    	// Removing before posting keeps at most one check queued.
						    	mHandler.removeCallbacks(mLatestCheckRunnable);
						    	mHandler.postDelayed(mLatestCheckRunnable, CHECK_INTERVAL);
						    }
	                        
	                        log.debug("LatestMediaLoader", "%s, cursorCount: %d, latestId: %d, savedMaxId: %d, savedCount: %d",
	                        		type, cursorCount, latestId, savedIdAndCount[0], savedIdAndCount[1]);
	                        // Example: saved {120, 50}; latest id 118 with 49 rows gives -1, and
	                        // latest id 120 with 50 rows gives -2. In both cases the current id
	                        // and count are saved, so later calls compare against them.
	                        if (latestId <= savedIdAndCount[0]) {
	                        	long retValue;
	                        	if (cursorCount != savedIdAndCount[1] && savedIdAndCount[1] != -1) {
	                        		retValue = -1;
	                        	} else {
	                        		retValue = -2;
	                        	}
	                        	log.debug("LatestMediaLoader", "%s, delete / update happens, retValue: %d", type, retValue);
	                        	saveIdAndCount(type, latestId, cursorCount, contentUri);
	                        	return retValue;
	                        }
	                		// Returns before saving, so the same zero-size item is compared again
	                		// on the next call.
	                		if (item.getFileSize() == 0) {
	                        	return -3;
	                		}
	                        saveIdAndCount(type, latestId, cursorCount, contentUri);
	                        return latestId;
	                    }
					}
				}
			}
		} finally {
	        // cursor is only ever taken from the container, so closing the container's cursors
	        // covers it.
	        if (container != null) {
	        	descriptionHelper.closeCursors(container.getCursors());
	        } else {
	        	descriptionHelper.closeCursor(cursor);
	        }
		}

		// Reached when the factory threw, the count was 0, or there was no cursor or item.
		return -1;
	}
	
	/**
	 * A single instance is reused: queryLatestId sets mediaType before each post, and run reads
	 * whatever type was set last.
	 */
	private static class InitRunnable implements Runnable {
		private MediaType mediaType;
		final LatestMediaLoader loader;
		
		private InitRunnable(LatestMediaLoader loader) {
			this.loader = loader;
		}
		
    	public final void setMediaType(MediaType mediaType) {
    		this.mediaType = mediaType;
    	}
    	
	    public void run() {
            Cursor cursor = null;
            final ListQueryDto dto = new ListQueryDto();
            // DOCUMENTS is the exclude-path category used for OTHER.
            ContentType contentType = ContentType.DOCUMENTS;
    		if (mediaType == MediaType.PICTURE) {
    			dto.setTypeOfItem("PICTURE");
    			contentType = ContentType.PICTURES;
    		} else if (mediaType == MediaType.VIDEO) {
    			dto.setTypeOfItem("MOVIE");
    			contentType = ContentType.VIDEOS;
    		} else if (mediaType == MediaType.AUDIO) {
    			dto.setTypeOfItem("SONG");
    			contentType = ContentType.MUSIC;
    		}        	
            dto.setQueryDensity(QueryDensity.FULL_QUERY);
            final SortInfoDto sortInfoDto = new SortInfoDto();
            sortInfoDto.setField("_id");
            sortInfoDto.setSortType("desc");
            dto.setSorting(sortInfoDto);
            
            try {
                // A ModelException leaves the cursor null, and the run then does nothing.
                cursor = loader.descriptionFactory.getListCursor(loader.mContext, dto);
            } catch (ModelException e) {
            } 
            try {
		        if (cursor != null && cursor.getCount() > 0) {
		        	final int cursorCount = cursor.getCount();
		        	loader.log.debug("LatestMediaLoader", "mInitRunnable.run, cursorCount: %d", cursorCount);
		            ArrayList<DescriptionItem> pendingItems = new ArrayList<DescriptionItem>();
		            int i = 0;
		            cursor.moveToNext();
		            while(!cursor.isAfterLast()) {
		            	// With _id sorted descending, this limits the scan to the 30 newest rows,
		            	// pending or not.
		            	if (i >= CACHE_SIZE) {
		            		break;
		            	}
		        		// The factory must be a LocalDescriptionFactoryImpl, because this cast
		        		// throws for any other implementation.
		        		if (((LocalDescriptionFactoryImpl) loader.descriptionFactory).isPendingItem(cursor, mediaType)) {
		        			final DescriptionItem item = loader.descriptionFactory.createDescriptionItemFromCursor(cursor, dto, loader.mContext, false);
			                if (item != null) {
			                	if (!loader.excludePathsHelper.isExcluded(item.getLocalFilePath(), contentType)) {
			                		final long fileLength = getFileLength(item.getLocalFilePath());
			                		// A missing file is skipped; an existing zero-length file is
			                		// kept, and the item's size is left as the factory set it.
			                		if (fileLength < 0) {
			                        	loader.log.debug("LatestMediaLoader", "mInitRunnable, file: %s doesn't exist, ignore", item.getLocalFilePath());
			                        } else {
			                    		if (fileLength > 0) {
			                    			item.getContentType().setSize(fileLength);
			                    		}
				                		pendingItems.add(item);
			                        }
			                    } else {
			                    	loader.log.debug("LatestMediaLoader", "mInitRunnable, item {%s} is in exclude list", item.getLocalFilePath());
			                    }
			                }
		        		}
		            	i ++;
		            	cursor.moveToNext();
		            }
		            loader.log.debug("LatestMediaLoader", "mInitRunnable, pending items count: %d, mediaType: %s", pendingItems.size(), mediaType);
		            // The listener gets one batch call per run, and no call when nothing
		            // qualified.
		            if (pendingItems.size() > 0 && loader.insertListener != null) {
		            	loader.insertListener.onMediaListInserted(mediaType, pendingItems);
		            }
		        }
            } finally {
            	loader.descriptionHelper.closeCursor(cursor);
            }
	    }
    }
	
	private InitRunnable mInitRunnable = new InitRunnable(this);
	
	/**
	 * Picture check posted by queryLatestId; it passes mPendingIds, mLastSessionOldestId and
	 * APP_START_TIME to resolvePendingState for each of the newest rows.
	 */
	private Runnable mLatestCheckRunnable = new Runnable() {
    	public void run() {
    		// This return sits outside the try, so the finally block below, which reads
    		// mPendingIds.get(0), runs only when the list is non-empty.
    		if (mPendingIds.size() == 0) {
    			log.debug("LatestMediaLoader", "no need for checking");
    			return;
    		}
        	Cursor cursor = null;
            final ListQueryDto dto = new ListQueryDto();
        	dto.setTypeOfItem("PICTURE");
            dto.setQueryDensity(QueryDensity.FULL_QUERY);
            final SortInfoDto sortInfoDto = new SortInfoDto();
            sortInfoDto.setField("_id");
            sortInfoDto.setSortType("desc");
            dto.setSorting(sortInfoDto);
        	
            LatestItemsContainer container = null;
            try {
                container = descriptionFactory.getLatestItems(mContext, dto);
            } catch (ModelException e) {} 
            try {
		        if (container != null && container.getTotalCount() > 0) {
		        	cursor = container.getLatestCursor();
		    		if (cursor != null) {
		    			final int cursorCount = cursor.getCount();
		    			long currentId;
						log.debug("LatestMediaLoader", "run, cursorCount: %d, lastSessionOldestId: %d", cursorCount, mLastSessionOldestId);
			            ArrayList<DescriptionItem> notDetectedItems = new ArrayList<DescriptionItem>();
						int i = 0;
						cursor.moveToNext();
		    			while (!cursor.isAfterLast()) {
		    				if (i >= CACHE_SIZE) {
		    					break;
		    				}
		    				// i grows before the state check, so skipped rows count toward the
		    				// 30-row limit.
		    				i ++;
		    				ItemPendingState itemState = ((LocalDescriptionFactoryImpl) descriptionFactory)
		    						.resolvePendingState(cursor, mPendingIds, mLastSessionOldestId, APP_START_TIME);
		    				// Both OLDER states end the whole scan; the other known states skip
		    				// only this row.
		    				if (itemState != ItemPendingState.UNKNOWN) {
		    					if (itemState == ItemPendingState.OLDER_THAN_LAST_SESSION_OLDEST) {
									log.debug("LatestMediaLoader", "meet last session's olest id, break now");
									break;
		    					} else if (itemState == ItemPendingState.OLDER_THAN_APP_LIVE_SESSION) {
		    						log.debug("LatestMediaLoader", "item get added older than app's live session, break now");
		    						break;
		    					} else if (itemState == ItemPendingState.ALREAY_IN_PENDING_DB) {
		    						log.debug("LatestMediaLoader", "item is already in pending hash");
		    					} else if (itemState == ItemPendingState.CONTAINED_IN_LAST_ID_ARRAY) {
		    						log.debug("LatestMediaLoader", "item already get read!");
		    					}
			    					cursor.moveToNext();
			    					continue;
			    				}
		    				final DescriptionItem item = descriptionFactory.createDescriptionItemFromCursor(cursor, dto, mContext, false);
	    		        	if (item != null) {
		    				    currentId = item.getId();
		    				    log.debug("LatestMediaLoader", "currentId: %d, path: %s", currentId, item.getLocalFilePath());
	    		        		if (excludePathsHelper.isExcluded(item.getLocalFilePath(), ContentType.PICTURES)) {
	    		        			log.debug("LatestMediaLoader", "item {%s} is in exclude list", item.getLocalFilePath());
	    	    				    cursor.moveToNext();
	    	    				    continue;
	    		        		}
		                		final long fileLength = getFileLength(item.getLocalFilePath());
		                		if (fileLength < 0) {
		                        	log.debug("LatestMediaLoader", "file: %s doesn't exist, ignore", item.getLocalFilePath());
		                        } else {
		                    		if (fileLength > 0) {
		                    			item.getContentType().setSize(fileLength);
		                    		}
		                    		notDetectedItems.add(item);
		                        }
	    		        	}
    		        	    cursor.moveToNext();
		    			}
		    			log.debug("LatestMediaLoader", "not detected items count: %d", notDetectedItems.size());
		    			if (notDetectedItems.size() > 0 && insertListener != null) {
		    				for (DescriptionItem item : notDetectedItems) {
								// Items with a positive size are inserted at the position given by
								// the saved picture count, cast to int (count 50 gives position
								// 50); the others go through onMediaInserted.
								if (item.getFileSize() > 0) {
				                	insertListener.onMediaInsertedAtPosition(MediaType.PICTURE, item, (int)sPictureCache.count);
								} else {
				                	insertListener.onMediaInserted(MediaType.PICTURE, item);
								}
		    				}
		    			}
		    		}
		        }
            } finally {
        		// The first id that queryLatestItem added since the previous check becomes the
        		// boundary for the next check, and the list is cleared even when the query failed.
        		mLastSessionOldestId = mPendingIds.get(0);
            	mPendingIds.clear();
                if (container != null) {
                	descriptionHelper.closeCursors(container.getCursors());
                } else {
                	descriptionHelper.closeCursor(cursor);
                } 
            }
        }    		
    };

    /**
     * Returns -1 for OTHER, or for a type before its first save.
     */
    public static long getSavedCount(MediaType type) {
        if (type == MediaType.PICTURE) {
        	return sPictureCache.count;
        } else if (type == MediaType.VIDEO) {
        	return sVideoCache.count;
        } else if (type == MediaType.AUDIO) {
        	return sAudioCache.count;
        }
        return -1;	
    }
	
	/**
	 * Returns the first row of the latest items as a DescriptionItem. It returns null when the
	 * query fails, nothing is found, the path is excluded or the file is missing.
	 */
	public final DescriptionItem queryLatestItem(MediaType type) {
        Cursor cursor = null;
        final ListQueryDto dto = new ListQueryDto();
        ContentType contentType;
		if (type == MediaType.PICTURE) {
			dto.setTypeOfItem("PICTURE");
			contentType = ContentType.PICTURES;
		} else if (type == MediaType.VIDEO) {
			dto.setTypeOfItem("MOVIE");
			contentType = ContentType.VIDEOS;
		} else if (type == MediaType.AUDIO) {
			dto.setTypeOfItem("SONG");
			contentType = ContentType.MUSIC;
		} else {
			contentType = ContentType.DOCUMENTS;
		}
        dto.setQueryDensity(QueryDensity.FULL_QUERY);
        final SortInfoDto sortInfoDto = new SortInfoDto();
        sortInfoDto.setField("_id");
        sortInfoDto.setSortType("desc");
        dto.setSorting(sortInfoDto);
        
        LatestItemsContainer container = null;
        try {
            container = descriptionFactory.getLatestItems(mContext, dto);
        } catch (ModelException e) {
        } 
        try {
	        if (container != null) {
	        	final int cursorCount = container.getTotalCount();
	        	if (cursorCount > 0) {
					cursor = container.getLatestCursor();
		            if (cursor != null) {
		                cursor.moveToNext();
		                final DescriptionItem item = descriptionFactory.createDescriptionItemFromCursor(cursor, dto, mContext, false);
		                if (item != null) {
		                	// The id is recorded before the exclude and existence checks, so the
		                	// picture check receives it even when this method returns null.
		                	mPendingIds.add(item.getId());
		                	if (excludePathsHelper.isExcluded(item.getLocalFilePath(), contentType)) {
		                		log.debug("LatestMediaLoader", "item {%s} is in exclude list", item.getLocalFilePath());
			                    return null;
		                	}
		                	log.debug("LatestMediaLoader", "item.localPath: %s", item.getLocalFilePath());
		                	final long fileLength = getFileLength(item.getLocalFilePath());
		            		// The size is set only for a positive length; an existing zero-length
		            		// file is still returned.
		            		if (fileLength > 0) {
		            			item.getContentType().setSize(fileLength);
		            		}
		                	if (fileLength == -1) {
	                        	log.debug("LatestMediaLoader", "file: %s doesn't exist, ignore!", item.getLocalFilePath());
	                        	return null;
	                        }
		                    return item;
		                }
		            }
	        	}
	        }
        } finally {
	        if (container != null) {
	        	descriptionHelper.closeCursors(container.getCursors());
	        } else {
	        	descriptionHelper.closeCursor(cursor);
	        } 
        }
        return null;		
	}
}
