package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;

/**
 * Prefetches thumbnails and pages around the visible grid as it scrolls, skipping work when
 * scrolling is faster than an adaptive speed threshold.
 */
public class RamThumbnailSwappingHandler <T extends AbstractDescriptionItem> { 

	/**
	 * Which way the visible rows last moved.
	 */
	public enum ViewMovingAction {
		TO_TOP, TO_BOTTOM
	}
	
	private int columns;
	
	private ViewMovingAction lastMovingAction = ViewMovingAction.TO_BOTTOM;
	private int lastPosition;
	private float maxViewThreshold;
	/**
	 * Starts at 1800, rises by 100 per step up to the ceiling, and falls only while it is above
	 * 1900.
	 */
	private float viewThreshold = 1800;

	private int lastTopIndex;
	private int lastBottomIndex;
	
	private int lowWatermark;
	private int highWatermark;
	
	private ArrayList<long[]> recentLoads = new ArrayList<long[]>();
	/**
	 * Caps recentLoads at 12 entries; the oldest are dropped first.
	 */
	private final int maxRecent = 12;
	private int visibleRows;
	private int prefetchDistance;
	
	private final Log log;
	private final ThumbnailCacheManagerProvider cacheManagerProvider;
	private final AbstractListPagingMechanism<T> pagingMechanism;

	private ArrayList<String> pendingTokens = new ArrayList<String>();
	
	public RamThumbnailSwappingHandler(Log log, ThumbnailCacheManagerProvider cacheManagerProvider,
			AbstractListPagingMechanism<T> pagingMechanism, boolean usingTabletLayout) {
		
	
		this.log = log;
		this.cacheManagerProvider = cacheManagerProvider;
		this.pagingMechanism = pagingMechanism;
		if (usingTabletLayout) {
			maxViewThreshold = 22000;
			lowWatermark = 8;
			highWatermark = 18;

		} else {
			maxViewThreshold = 14800;
			lowWatermark = 3;
			highWatermark = 5;
		}

	}
	
	public final void setGridSize(int rows, int columns) {
		visibleRows = rows;
		this.columns = columns;
		/*
		 * On scroll events we prefetch tokens at top/bottom to load thumbnails for them
		 * This value controlled by prefetchDistance - as soon as user scrolls for that 
		 * many tokens from the last scroll we request more tokens from paging mechanism
		 * and attempt to prefill cache with thumbnails.
		 */
		prefetchDistance = 3*this.columns;
	}

	/**
	 * An empty cache raises the threshold; a cache that still has room lowers it by 300, 600 or
	 * 1200, depending on how much room the previous call saw.
	 */
	private void adjustThreshold(int numRemains) {

		// lastState holds the remaining count from the previous call and is updated at the end of
		// this method.
		int pNumRemains = lastState;
		int cNumRemains = numRemains;

		if (numRemains == 0) {
			if (viewThreshold < (maxViewThreshold-100)) {
				viewThreshold = viewThreshold + 100;
			}

		} else if (numRemains > 0 && numRemains < 2 ) {
			log.debug("RamThumbnailSwappingHandler", "good catch!, VT: %d",(int)viewThreshold);

		} else {
			if (viewThreshold > 1900){

				if (pNumRemains <  lowWatermark) {
					viewThreshold = viewThreshold - 300;

				} else if (pNumRemains < highWatermark) {
					viewThreshold = viewThreshold - 600;

				} else {
					viewThreshold = viewThreshold - 1200;
					log.debug("RamThumbnailSwappingHandler", "Remains{P: %d, C: %d}, T2: %d, VT: %d", pNumRemains, cNumRemains, highWatermark, (int)viewThreshold);
				}
			}
		}
		
		lastState = numRemains;

	}

	private void recordLoads(int [] prefetched) {
		if (prefetched == null || prefetched.length <= 0) return;
		// Trims from the front so the total stays at or below maxRecent after the new rows are
		// added.
		while(recentLoads.size() + prefetched.length > maxRecent) {
			recentLoads.remove(0);
		}
		/*
		 * We assume over 25 seconds old is too old for any Thumbnail to survive in cache
		 */
		removeStaleEntries();
		for (int row : prefetched) {
			long[] loads = new long[2];
			loads[0] = row;
			loads[1] = System.currentTimeMillis();
			recentLoads.add(loads);
		}
	}

	private void removeStaleEntries() {
		int size = recentLoads.size();
		// Clears everything only when the newest entry is older than 25 s, which implies that all
		// entries are.
		if (size > 0 && Math.abs(System.currentTimeMillis()-recentLoads.get(recentLoads.size()-1)[1]) > 25 * 1000) {
			recentLoads.clear();
			log.debug("RamThumbnailSwappingHandler", "all Rs are too old, clear,remved: %d", size);
		}
	}
	
	private boolean containsRecent(final int startPosition) {
		boolean isRecent = false;
		for(long[] loads : recentLoads) {
			if ((int)loads[0] == startPosition) {
				isRecent = true;
				break;
			}
		}
		return isRecent;
	}

	public final void removeRecent(final int startPosition) {
		/*
		 * Drop the prefetch entry recorded for this position
		 */
		for(int i=0; i < recentLoads.size() ; i++) {
			if (recentLoads.get(i)[0] == startPosition) {
				recentLoads.remove(i);
				break;
			}
		}
		removeStaleEntries();
	}

	private static boolean isMediaItem(AbstractDescriptionItem item) {
		return (item instanceof PictureDescriptionItem || item instanceof MovieDescriptionItem || 
		     item instanceof ShareDescriptionItem);
	}

	/**
	 * Stores the remaining count from the previous call; only adjustThreshold uses it.
	 */
	private int lastState = 0;
	public final void onViewMoved(final int firstVisibleTokenPosition, final ViewMovingAction movingAction, final float speed) {
		
		int pRemains = 0;
		// if over the viewThreshold, the swipe/fly speed is too quick or thumbnails cache is not enough.
		if (speed > viewThreshold ) {
			pRemains = cacheManagerProvider.getThumbnailCacheManager().getRemainingCount();
			adjustThreshold(pRemains);
			return; 
		}
		
		if (columns == 0) {
			log.debug("RamThumbnailSwappingHandler", "mNumberofColumns is 0");
			return;
		}
		//Adjust position, if swiping to the bottom, align the position to the start of the next row
		int cp = firstVisibleTokenPosition;
		if (movingAction == ViewMovingAction.TO_BOTTOM) {
			if (cp % columns != 0) {
				// Example: with 4 columns, position 5 rounds up to 8, the start of the next row.
				cp = ((cp / columns)+1)*columns;
			}
		} 
		//Skip if same action was already handled
		if (lastPosition == cp && lastMovingAction == movingAction) return;

        int missedPosition;
		//Get Thumbnail bind token only in the given direction and limit
        if (lastMovingAction == movingAction) {
        	//Prevent excessive pre-fetching, if token position is within prefetch distance, nothing new to pre-load
        	if (Math.abs(cp-lastPosition) < prefetchDistance) return;

			//Clear old tokens before collecting new ones
			pendingTokens.clear();

			if (movingAction == ViewMovingAction.TO_TOP) {

				int startPosition = cp - (1*visibleRows);
				if(startPosition < 0) {
					startPosition = 0;
				}
				if (lastTopIndex == startPosition) {
					return;
				}
				int numElement = cp - startPosition;
				// Narrows the scan to rows not already covered by the last top window.
				if (movingAction == lastMovingAction && numElement >= Math.abs(lastTopIndex - startPosition)) {
					numElement = Math.abs(lastTopIndex - startPosition);
				}

				boolean pageRequested = false;

				// At most one page request is made per scan; any further gaps wait for a later
				// move.
				for(int i=startPosition; i < startPosition + numElement; i++) {
					T item = pagingMechanism.peekItem(i);
					if (item != null && item.getContentToken() != null) {
						if (isMediaItem(item)) {
							pendingTokens.add(item.getContentToken());
						}
					} else if (item == null && !pageRequested) {
						//request a prefetch of the page holding the missing item
						int listStartPosition = pagingMechanism.getPageStartPosition(i);	
						missedPosition = pagingMechanism.getPositionAtOffset(i, -1);

						if (!containsRecent(missedPosition)) {
							recordLoads(pagingMechanism.prefetchPages(listStartPosition, 1, -1));
						}
						pageRequested = true;
					}
				}
				if (!pageRequested) {
					//We did not get any missed pages within prefetch window
					int loadedPageBottom = pagingMechanism.findNearestUncachedPage(startPosition, false, 5);
					if (loadedPageBottom != -1) {
						//request more pages
						missedPosition = pagingMechanism.getPositionAtOffset(startPosition, -loadedPageBottom);
						if (pagingMechanism.peekItem(missedPosition) == null && !containsRecent(missedPosition)) {
							//Page is not recorded as recently fetched and its item is not found
							recordLoads(pagingMechanism.prefetchPages(missedPosition, 0, -1));
						}
					}
				}
		        // load thumbnails for the collected tokens
		        if (pendingTokens.size() > 0) {
		        	pRemains = cacheManagerProvider.getThumbnailCacheManager().queueSwaps(pendingTokens);
		        }

				lastTopIndex = startPosition;

			} else {

				int startPosition = cp;
				int endPosition = startPosition + visibleRows*1;
				// Clamped so the scan never passes the end of the list.
				if(endPosition > pagingMechanism.getTotalNumber()) {
					endPosition = pagingMechanism.getTotalNumber();
				}
				if (lastBottomIndex == endPosition) {
					return;
				}
				int numElement = endPosition - startPosition;
				if (movingAction == lastMovingAction && numElement >= Math.abs(lastBottomIndex - endPosition)) {
					numElement = Math.abs(lastBottomIndex - endPosition);
				}

				boolean pageRequested = false;

				// Scans from the bottom upward so the prefetch request goes to the gap nearest the
				// direction of travel.
				for(int i=endPosition-1; i >= endPosition-numElement; i--) {
					T item = pagingMechanism.peekItem(i);
					if (item != null && item.getContentToken() != null) {
						if (isMediaItem(item)) {
							pendingTokens.add(item.getContentToken());
						}
					} else if (item == null && !pageRequested) {
						int listStartPosition = pagingMechanism.getPageStartPosition(i);
						missedPosition = pagingMechanism.getPositionAtOffset(i, 1);

						if (!containsRecent(missedPosition)) {
							recordLoads(pagingMechanism.prefetchPages(listStartPosition, 1, 1));
						}
						pageRequested = true;
					}
				}
				if (!pageRequested) {
					//We did not get any missed pages within prefetch window
					int loadedPageBottom = pagingMechanism.findNearestUncachedPage(endPosition, true, 5);
					if (loadedPageBottom != -1) {
						//request more pages
						missedPosition = pagingMechanism.getPositionAtOffset(endPosition, loadedPageBottom);
						if (pagingMechanism.peekItem(missedPosition) == null && !containsRecent(missedPosition)) {
							recordLoads(pagingMechanism.prefetchPages(missedPosition, 0, 1));
						}
					}
				}

		        if (pendingTokens.size() > 0) {
		        	pRemains = cacheManagerProvider.getThumbnailCacheManager().queueSwaps(pendingTokens);
		        }

				lastBottomIndex = endPosition;

			}
			lastPosition = cp;
        }
        
        //Tune viewThreshold by the remaining count
        adjustThreshold(pRemains);

		pendingTokens.clear();
		lastMovingAction = movingAction;

	}
}
