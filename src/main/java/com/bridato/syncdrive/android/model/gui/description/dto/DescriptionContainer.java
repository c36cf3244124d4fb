/*
 * Wraps one page of description items from a paged listing. Besides the item list it keeps the
 * page's start and end offsets in the whole result, the total count, opaque next and previous
 * links, and first and final flags. getItemPosition maps an item's index in this page to its
 * absolute position. Containers sort by end offset. The remaining fields support caching: a uid, a
 * RAM-cache flag, a reload flag and the last access time.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import java.io.Serializable;
import java.util.List;

/** typed list wrapper */
public class DescriptionContainer<T extends AbstractDescriptionItem> implements Serializable, Comparable<DescriptionContainer<T>> {

	private static final long serialVersionUID = 2196577104935005563L;
	
	private Serializable mNextLink;
    private Serializable mPrevLink;
	/** holds the description objects. */
	private List<T> mResultList;
	private int mTotalCount;
	private int mStartItem;
	private int mEndItem;
	/**
	 * Both flags default to true, so a container that never has them set reports itself as both
	 * the first and the last page.
	 */
	private boolean mFinalContainer = true;
	private boolean mFirstContainer = true;
	
	/** 
	 * true if this container needs to be reloaded
	 */
	private boolean mNeedToReload = false;

    private boolean mIsFromRamCache = false;

    private int mUid = -1;

    /**
     * Set from the clock when the container is created. After that it changes only through
     * updateLastAccessTimeStamp, which stores the caller's value instead of reading the clock.
     */
    private long mLastAccessTimeStamp = System.currentTimeMillis();

    public long getLastAccessTimeStamp() {
        return mLastAccessTimeStamp;
    }

    public void updateLastAccessTimeStamp(long pLastAccessTimeStamp) {
        mLastAccessTimeStamp = pLastAccessTimeStamp;
    }

    public void setFromRamCache(boolean pFromRamCache) {
        mIsFromRamCache = pFromRamCache;
    }

    public boolean isFromRamCache() {
        return mIsFromRamCache;
    }

    public void setUid(int pUid) {
        mUid = pUid;
    }

    public int getUid() {
        return mUid;
    }

    public boolean isFirstContainer() {
		return mFirstContainer;
	}
	public void setFirstContainer(boolean pFirstContainer) {
		this.mFirstContainer = pFirstContainer;
	}
	public boolean isFinalContainer() {
		return mFinalContainer;
	}
	public void setFinalContainer(boolean pFinalContainer) {
		this.mFinalContainer = pFinalContainer;
	}
	public List<T> getResultList() {
		return mResultList;
	}
	
	public int getItemPosition(T item) {
		// Requires setResultList to have been called first, and matching uses the items' equals.
		// For example, the item at index 2 of a page whose start is 40 yields 42.
		int localItemIndex = mResultList.indexOf(item);
		if (localItemIndex != -1) {
			return (mStartItem + localItemIndex);
		} else {
			return -1;
		}
	}
	
	public void setResultList(List<T> pResultList) {
		this.mResultList = pResultList;
	}
	public int getTotalCount() {
		return mTotalCount;
	}
	public void setTotalCount(int pTotalCount) {
		this.mTotalCount = pTotalCount;
	}

    public void setStartItem(int pStartItem) {
        mStartItem = pStartItem;
    }

    public void setEndItem(int pEndItem) {
        mEndItem = pEndItem;
    }

    public int getStartItem() {
        return mStartItem;
    }

    public int getEndItem() {
        return mEndItem;
    }
	
	public int getRealItemsCount() {
	    // Counts the items actually held, independent of the start, end and total fields.
	    return mResultList == null ? 0 : mResultList.size();
	}
	
	public boolean isNull() {
        return false;
    }
	
	public void setNextLink (Serializable nextLink) {
        mNextLink = nextLink;
    }

    public Serializable getNextLink() {
        return mNextLink;
    }

    public void setPrevLink(Serializable prevLink) {
        mPrevLink = prevLink;
    }

    public Serializable getPrevLink() {
        return mPrevLink;
    }

    public boolean markItemAsDeleted(T pItem) {
        if (mResultList != null) {
            int itemPosition = mResultList.indexOf(pItem);
            if (itemPosition != -1) {
                // Flags the instance held in the list, which can be a different object that is
                // merely equal to the argument.
                AbstractDescriptionItem item = mResultList.get(itemPosition);
                item.setDeleted(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(DescriptionContainer<T> another) {
        // A null argument compares as equal instead of throwing. Containers with the same end
        // offset also compare equal, whatever their start or contents.
        if(another == null) {
            return 0;
        } else {
            if(getEndItem() != another.getEndItem()) {
                return getEndItem() > another.getEndItem() ? 1 : -1;
            } else {
                return 0;
            }
        }
    }
	
	public void setNeedToReload(boolean pNeedToReload) {
		this.mNeedToReload = pNeedToReload;
	}
	
	public boolean needsToReload() {
		return mNeedToReload;
	}

    @Override
    public String toString() {
        return mResultList != null
                ? "[start, end, total]: count {[" + mStartItem + ", " + mEndItem + ", " + mTotalCount + "]: "
                        + mResultList.size() + "}, needsReload: " + mNeedToReload
                : super.toString();
    }
}
