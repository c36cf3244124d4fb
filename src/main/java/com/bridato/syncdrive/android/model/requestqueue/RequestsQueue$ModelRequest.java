package com.bridato.syncdrive.android.model.requestqueue;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.Callback;

import java.io.Serializable;

/**
 * a class for encapsulating a request (typically {@link Callback} class), to
 * specify which will run in BG
 * 
 * @param <T>
 *            the concrete data-class that going to execute operation with (typically
 *            {@link Callback})
 * @param <V>
 *            the additional parameters that going to affect how the operation
 *            will be carried on
 */
public class RequestsQueue$ModelRequest<T, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    // set if already pending/running, and was updated later on (might with new
    // parameter involved, which should be re-run later on
    boolean mUpdated = false;
    
    volatile long mTimeStamp;
    
    volatile RequestsQueue$RequestState mRequestState;
    
    long mRunningTimeStamp = 0;
    
    int mMaxAllowedConcurrentTask = -1;  // not initialized, -1
    boolean mIsLowestPriority = false;
    
    private RequestsQueue$RequestPriorityType mPriorityType;

    private Callback<T> mCallback;
    
    private V mParams;
    
    // create a dummy request
    RequestsQueue$ModelRequest(long ts) {
        this.mTimeStamp = ts;
        this.mRequestState = RequestsQueue$RequestState.FINISHED;
    }
    
    public RequestsQueue$ModelRequest(final Callback<T> callback, final V params, 
            int maxAllowedConcurrentTask, boolean isLowestPriority,
            RequestsQueue$RequestPriorityType priorityType) {
        this.mPriorityType = priorityType;
        this.mCallback = callback;
        this.mParams = params;
        this.mTimeStamp = System.currentTimeMillis();
        this.mRequestState = RequestsQueue$RequestState.IDLE;
        
        this.mMaxAllowedConcurrentTask = maxAllowedConcurrentTask;
        this.mIsLowestPriority = isLowestPriority;
    }
    
    /**
     * creates a request without a concurrency limit of its own
     */
    public RequestsQueue$ModelRequest(final Callback<T> callback, final V params,
            RequestsQueue$RequestPriorityType priorityType) {
        this.mPriorityType = priorityType;
        this.mCallback = callback;
        this.mParams = params;
        this.mTimeStamp = System.currentTimeMillis();
        this.mRequestState = RequestsQueue$RequestState.IDLE;
    }

    public RequestsQueue$RequestPriorityType getRequestPriorityType() {
        return this.mPriorityType;
    }

    public Callback<T> getCallback() {
        return mCallback;
    }

    public V getParams() {
        return mParams;
    }
    
    // cache running timeStamp
    public void setRequestState(RequestsQueue$RequestState requestState) {
        mRequestState = requestState;
        
        if (mRequestState == RequestsQueue$RequestState.RUNNING) {
            mRunningTimeStamp = System.currentTimeMillis();
        }
    }
    
    public RequestsQueue$RequestState getRequestState() {
        return mRequestState;
    }

    /**
     * Requests with null params are never equal, even to themselves, so indexOf and remove
     * never match them. The callback is compared by identity, not by equals.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof RequestsQueue$ModelRequest) {
            // already null checking
            if (mParams != null) {
                result = mParams.equals(((RequestsQueue$ModelRequest<T, V>) object).mParams)
                        && mCallback == ((RequestsQueue$ModelRequest<T, V>) object).mCallback;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: params decide the hash, and null params fall back to
        // identity.
        return mParams != null ? mParams.hashCode() : super.hashCode();
    }
}
