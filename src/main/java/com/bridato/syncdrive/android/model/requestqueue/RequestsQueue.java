package com.bridato.syncdrive.android.model.requestqueue;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.Callback;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * a queue handler for background thread handling
 * it controls request concurrent number and etc.
 * 
 * @param <T>
 *            the concrete data-class that going to execute operation with
 *            (typically {@link Callback})
 * @param <V>
 *            the additional parameters that going to affect how the operation
 *            will be carried on
 */
public class RequestsQueue<T, V> implements OnRequestDoneListener<T, V> {

    // the maximally-allowed queue size
    private int maxQueueSize = 0;

    // maximally allowed concurrently running tasks
    private volatile int maxConcurrentTasks = 0;

    // after a request succeeds, keep dispatching pending tasks while the
    // running tasks are below this amount
    private int resumeThreshold = 0;

    // estimation of maximally running time for single task, if exceed, will
    // remove the hung-task
    private int runningTimeout = 20 * 1000;

    // count of currently running thread
    private volatile int runningCount = 0;

    // whether has capability to cancel current uploading if exceeds maximally
    // allowed
    // concurrently running task
    private boolean allowRemoveRunning = false;

    // enforce the order that low-priority request will be execute at last
    private boolean lowestPriorityFirst = false;

    // the maximally allowed externally running tasks, as reported by the task
    // listener; no new task is started while that count reaches this amount
    private int maxExtraTasks = Integer.MAX_VALUE;

    private Object lock = new Object();

    // the actual existing requests
    private ArrayList<ModelRequest<T, V>> requests = new ArrayList<ModelRequest<T, V>>();

    // the tag-name to help track down for logging
    private String tag = RequestsQueue.class.getSimpleName();

    // the logger instance
    private Log logger;

    // listener
    private OnTaskListener<T,V> taskListener;

    // the interface for concrete implement to define its
    // behavior(start/cancel/cleanup of task-running)
    public static interface OnTaskListener<T, V> {
        // after task get allocated resource from queue, the callee will be
        // notified
        // to execute this request
        void startRequest(ModelRequest<T, V> request);

        // the queue will use this external running task count to reduce
        // task execution, -1 if unknown
        int getExtraRunningCount();

        // optional, to cancel this request
        boolean cancelRequest(ModelRequest<T, V> request);
        
        // do a refresh when a request has been finished
        void onRequestFinished(ModelRequest<T,V> request);
    }

    /**
     * The allowRemoveRunning argument is stored as given.
     */
    public RequestsQueue(Log logger, 
            int maxConcurrentTaskCnt,
            int maxQueueSize, boolean lowestPriorityFirst,
            boolean allowRemoveRunning,
            OnTaskListener<T,V> taskListener) {
        this.logger = logger;
        // Goes through the setter so that resumeThreshold is derived from the same limit.
        this.setMaxConcurrentTasks(maxConcurrentTaskCnt);
        this.maxQueueSize = maxQueueSize;
        this.lowestPriorityFirst = lowestPriorityFirst;
        this.taskListener = taskListener;
        this.allowRemoveRunning = allowRemoveRunning;
    }

    /**
     * Also recomputes resumeThreshold as the limit minus 3, never below 1. For example, a limit of
     * 5 gives 2, and a limit of 3 gives 0, which is raised to 1.
     */
    public final void setMaxConcurrentTasks(int maxConcurrentTasks) {
        this.maxConcurrentTasks = maxConcurrentTasks;

        // reset re-run threshold
        this.resumeThreshold = this.maxConcurrentTasks - 3;
        if (resumeThreshold <= 0)
            resumeThreshold = 1;
    }

    public final void setMaxExtraTasks(int maxExtraTasks) {
        this.maxExtraTasks = maxExtraTasks;
    }
    
    /**
     * A null key restores the plain class name as the log tag.
     */
    public final void setTag(String additionKey) {
        if (additionKey != null)
            this.tag = RequestsQueue.class.getSimpleName() + "." + additionKey;
        else
            this.tag = RequestsQueue.class.getSimpleName();
    }

    public final void setRunningTimeout(int timeout) {
        this.runningTimeout = timeout;
    }

    /**
     * Finds the IDLE request with the smallest timestamp and removes it. The sentinel is FINISHED
     * with Long.MAX_VALUE, so if no request is IDLE its state stays FINISHED and nothing is
     * removed.
     */
    private boolean removeNewestIdle() {
        ModelRequest<T, V> emptyOld = new ModelRequest<T, V>(
                Long.MAX_VALUE);
        for (ModelRequest<T, V> req : requests) {
            // comparing the smallest timestamp and with the idle state
            if (req.mTimeStamp < emptyOld.mTimeStamp && RequestState.IDLE == req.mRequestState) {
                emptyOld = req;
            }
        }
        boolean removed = false;
        if (RequestState.IDLE == emptyOld.getRequestState()) {
            removed = requests.remove(emptyOld);
        }

        return removed;
    }

    /**
     * Returns the IDLE request with the largest timestamp, or null when none is IDLE. The sentinel
     * starts at timestamp 0 in FINISHED state, so it can never be returned itself.
     */
    private ModelRequest<T, V> getOldestIdleRequest() {
        ModelRequest<T, V> old = new ModelRequest<T, V>(0);
        for (ModelRequest<T, V> req : requests) {
            // comparing the largest timestamp and with the idle state
            if (req.mTimeStamp > old.mTimeStamp && RequestState.IDLE == req.mRequestState) {
                old = req;
            }
        }
        // if it's idle
        if (RequestState.IDLE == old.getRequestState())
            return old;
        else
            return null;
    }

    /**
     * Merges with an equal queued request (same params and the very same callback object) or
     * appends a new one, evicting an idle entry when the queue is full, then dispatches.
     */
    public final void addRequest(ModelRequest<T, V> request) {
        boolean handled = false;
        synchronized (lock) {
            /**
             * whether already singed-in, could happen if other callee
             * already kick off operations
             */
            int i = requests.indexOf(request);
            if (i != -1) {
                ModelRequest<T,V> exist = requests.get(i);
                // A request whose callback is already cancelled is discarded, and the incoming one
                // is appended as a fresh entry below.
                if (exist.getCallback() != null) {
                    if (exist.getCallback() == null || exist.getCallback().isCancelled()) {
                        // just remove
                        logger.warning(tag, "request already gets canceled by other reason, just remove, state: %s",
                                exist.mRequestState);
                        requests.remove(i);
                        runningCount = countRunning();

                        // drop the existing request, the new one is added below
                        handled = true;
                    } 
                }
                if (false == handled) {
                    // The existing entry is kept and refreshed instead of adding a duplicate.
                    // mUpdated makes a later cancel of this entry re-queue it.
                    exist.mTimeStamp = System.currentTimeMillis();
                    exist.mUpdated = true;

                    // Merging can only raise priority: a normal-priority duplicate clears the
                    // lowest-priority flag, but never sets it.
                    if (request.mIsLowestPriority == false) 
                        exist.mIsLowestPriority = false;

                    // An idle duplicate is dispatched in place and the method returns without
                    // adding the new object.
                    if (RequestState.IDLE == exist.mRequestState) {
                        logger.debug(tag, "existing R is idle, need to execute");
                        // don't add again, execute
                        dispatch(exist); // for going to check whether to run
                        handled = true;
                    } else {
                        logger.debug(tag, "request already exist, state: %s", exist.mRequestState);

                        // RUNNING
                        // check timeout, if so, expire it and re-schedule later
                        if (RequestState.RUNNING == exist.mRequestState && Math.abs(
                                        System.currentTimeMillis() - exist.mRunningTimeStamp) > runningTimeout) {
                            logger.warning(tag, "task already-running takes too long, remove it, and re-run later!, max: %d",
                                    runningTimeout);

                            // remove
                            this.requests.remove(i);

                            runningCount = countRunning();

                            // check existing running state
                            handled = false;
                        } else {
                            // A duplicate that is running within its time limit, or is in any
                            // other non-idle state, is ignored.
                            handled = true;
                        }
                    }
                    if (handled) return;
                }
            }
        }

        // make sure before kick-off, it will not exceed maximum
        if (requests.size() < maxQueueSize) {
            synchronized (lock) {
                this.requests.add(request);
            }
        } else {
            logger.debug(tag, "exceed maximum allowed, try to remove");

            // estimate oldest, remove smallest timestamp
            synchronized (lock) {

                boolean removed = false;
                if (0 == requests.size()) {
                    removed = false;

                } else {
                    // With lowestPriorityFirst, the oldest idle lowest-priority request is evicted
                    // first; if there is none, the oldest idle request of any priority is evicted.
                    if (lowestPriorityFirst) {
                        // more low-priority allow inserted after lower
                        // priority, if no lower priority, then remove
                        // from oldest across ALL
                        ModelRequest<T, V> emptyOld = new ModelRequest<T, V>(
                                Long.MAX_VALUE);
                        for (ModelRequest<T, V> req : requests) {
                            // comparing the smallest timestamp and with the
                            // idle state, and within lowest priority level
                            if (req.mTimeStamp < emptyOld.mTimeStamp
                                    && RequestState.IDLE == req.mRequestState
                                    && req.mIsLowestPriority) {
                                emptyOld = req;
                            }
                        }
                        if (RequestState.IDLE == emptyOld.getRequestState()) {
                            removed = requests.remove(emptyOld);
                        } else {
                            removed = removeNewestIdle();
                        }
                    } else {
                        removed = removeNewestIdle();
                    }
                }
                if (false == removed) {
                    logger.debug(tag, "can't remove the oldest");
                }
                // The request is added even when nothing could be evicted, so the list can grow
                // past maxQueueSize when every entry is busy.
                this.requests.add(request);
            }
        }

        logger.debug(tag, "total requests: %d  running: %d",
                requests.size(), runningCount);

        // do it when the request comes in
        this.dispatch(request);
    }

    /**
     * Recounts from the request states rather than tracking increments, so runningCount reflects
     * whatever states the listener has set.
     */
    private int countRunning() {
        if (this.requests != null) {
            int running = 0;
            for (ModelRequest<T, V> req : this.requests) {
                if (req.mRequestState == RequestState.RUNNING)
                    running++;
            }
            return running;
        } else
            return 0;
    }

    /**
     * look-up what's the next request in the queue and dispatch the execution
     * 
     * @return dispatched or not
     */
    private boolean dispatch(ModelRequest<T, V> newRequest) {
        // Starts at most one request per call: either newRequest directly, or the best idle
        // candidate, or, when full and removal is allowed, asks the listener to cancel one running
        // task.
        boolean dispatched = false;
        synchronized (lock) {
            runningCount = countRunning();

            // should update max capacity here
            if (newRequest != null && newRequest.mMaxAllowedConcurrentTask != maxConcurrentTasks
                    && runningCount <= newRequest.mMaxAllowedConcurrentTask) {
                logger.debug(tag, "update max allowed concurrent {cM, tM}: {%d, %d}", 
                        maxConcurrentTasks, newRequest.mMaxAllowedConcurrentTask);
                setMaxConcurrentTasks(newRequest.mMaxAllowedConcurrentTask);
            }

            if (runningCount < maxConcurrentTasks) {

                // need to check max allowed external running
                int curExtraRunning = -1;
                if (taskListener != null) 
                    curExtraRunning = taskListener.getExtraRunningCount();

                // A value of -1 means unknown and never blocks dispatch.
                if (curExtraRunning != -1 && curExtraRunning >= maxExtraTasks) {
                    logger.debug(tag, "exceed max ext task allowance {cR: %d, mA: %d}", curExtraRunning, maxExtraTasks);
                }
                else
                {
                    // if out of order mechanism is necessary
                    // or null request (this means another re-dispatch
                    // considerations)
                    if (newRequest == null
                            || newRequest.getRequestPriorityType() != RequestPriorityType.TIMESTAMP) {

                        // look up a best request to execute
                        ModelRequest<T, V> highest = null;
                        if (this.requests.size() != 0) {
                            if (lowestPriorityFirst) {

                                // pick the newest idle request that is not
                                // lowest priority, otherwise the newest idle
                                // one across ALL
                                highest = new ModelRequest<T, V>(0);
                                for (ModelRequest<T, V> req : this.requests) {
                                    // comparing the largest timestamp and with
                                    // the idle state, outside the lowest
                                    // priority level
                                    if (req.mTimeStamp > highest.mTimeStamp
                                            && RequestState.IDLE == req.mRequestState
                                            && !req.mIsLowestPriority) {
                                        highest = req;
                                    }
                                }
                                if (RequestState.IDLE != highest.getRequestState()) {
                                    highest = getOldestIdleRequest();
                                }
                            } else {
                                highest = getOldestIdleRequest();
                            }
                        }

                        if (highest != null) {
                            dispatched = true;
                            if (taskListener != null)
                                taskListener.startRequest(highest);
                        } else {

                            logger.debug(tag,"no more pending request, {cR, mS}: {%d, %d}", 
                                    runningCount, requests.size());
                        }
                    } else {

                        // dispatched, allow the newRequest to run now
                        dispatched = true;
                        if (taskListener != null)
                            taskListener.startRequest(newRequest);
                    }
                }
            } else if (allowRemoveRunning) {

                logger.debug(tag,
                        "reach maximum capacity! & allowed remove running task {cR, mA}: {%d, %d}",
                        runningCount, maxConcurrentTasks);
                // will cancel the oldest running task, lowest priority first
              
                ModelRequest<T, V> onlyRunOld = null;
              
                // A negative value would mean more requests counted as running than exist in the
                // list.
                int removeCount = requests.size()-runningCount;
                
                if (removeCount >= 0){

                    if (requests.size() != 0) {
                        
                        // Among running requests, the oldest lowest-priority one is chosen for
                        // cancellation first, then the oldest running one of any priority.
                        onlyRunOld = new ModelRequest<T, V>(Long.MAX_VALUE);
                        
                        // remove low-TaskPriority running tasks first
                        for (ModelRequest<T,V> req : this.requests){
                            if ((req.mTimeStamp < onlyRunOld.mTimeStamp)
                                    && RequestState.RUNNING == req.mRequestState
                                    && req.mIsLowestPriority) {
                                onlyRunOld = req;
                            }
                        }

                        if (onlyRunOld.getRequestState() != RequestState.RUNNING) {
                            onlyRunOld = new ModelRequest<T,V>(Long.MAX_VALUE);
                            
                            // remove across everything
                            for (ModelRequest<T, V> req : this.requests) {
                                if ((req.mTimeStamp < onlyRunOld.mTimeStamp)
                                        && RequestState.RUNNING == req.mRequestState) {
                                    onlyRunOld = req;
                                }
                            }

                            if (onlyRunOld.getRequestState() != RequestState.RUNNING)
                                onlyRunOld = null;
                        }
                    }
                } else {
                    logger.warning(tag, "Something went wrong! {mS: %d, cR: %d}", 
                            requests.size(), runningCount);
                }

                if (onlyRunOld != null) {

                    if (taskListener != null) {
                        // The result is only logged. Removal happens later through
                        // onRequestCanceled.
                        boolean canceled = taskListener.cancelRequest(onlyRunOld);
                        logger.debug(tag, "try to cancel oldest running task, canceled: %s", canceled);
                    }
                } else {
                    if (!lowestPriorityFirst)
                        logger.warning(tag, "All running tasks not in RUNNING state!");
                    else
                        logger.warning(tag, "Something went wrong!");
                }
            } else {

                logger.debug(tag, "not allowed remove running task, just wait");
            }
        }
        return dispatched;
    }

    /**
     * removes a specific request from the queue
     */
    private void removeRequest(ModelRequest<T, V> request) {
        synchronized (lock) {
            if (null != request)
                requests.remove(request);
        }
    }

    /**
     * sets the outer listener that starts, cancels and cleans up tasks
     */
    public final void setTaskListener(OnTaskListener<T,V> listener) {
        this.taskListener = listener;
    }

    @Override
    public final void onRequestCanceled(ModelRequest<T, V> request) {
        logger.debug(tag, "onRequestCanceled.called");

        // Removal uses equals, so the list entry equal to this request is the one removed.
        removeRequest(request);

        synchronized (lock) {

            // a request may get updated by addRequest while it is being
            // canceled; such a request was already removed here, so it
            // has to be picked up again, unless it is a lowest priority one
            // and lowestPriorityFirst is set
            if (request != null && request.mUpdated
                    && !(lowestPriorityFirst && request.mIsLowestPriority)) {

                // add back again
                logger.debug(tag, "request get updated but canceled, re-run it again");
                requests.add(request);
                request.mUpdated = false;

                // reset back to idle 
                request.mRequestState = RequestState.IDLE;
                request.mTimeStamp = System.currentTimeMillis();

                // re-dispatch the updated request
                this.dispatch(request);

            } else {

                logger.debug(tag,
                        "request get canceled, pick another one, updated: %s, isLowestPriority: %s",
                        request != null ? (Boolean) request.mUpdated : null,
                                request != null ? (Boolean) request.mIsLowestPriority : null);

                // pick another request
                dispatch(null);
            }

        }
    }

    @Override
    public final void onRequestSuccess(ModelRequest<T, V> request) {
        logger.debug(tag, "onRequestSuccess.called");

        // The request is removed before dispatching so that it no longer counts toward
        // runningCount.
        removeRequest(request);
        
        if (taskListener != null)
            taskListener.onRequestFinished(request);
        
        if (dispatch(null)) {
            while (runningCount < resumeThreshold && dispatch(null));
        }
    }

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
    public static class ModelRequest<T, V> implements Serializable {
        private static final long serialVersionUID = 1L;

        // set if already pending/running, and was updated later on (might with new
        // parameter involved, which should be re-run later on
        boolean mUpdated = false;
        
        volatile long mTimeStamp;
        
        volatile RequestState mRequestState;
        
        long mRunningTimeStamp = 0;
        
        int mMaxAllowedConcurrentTask = -1;  // not initialized, -1
        boolean mIsLowestPriority = false;
        
        private RequestPriorityType mPriorityType;

        private Callback<T> mCallback;
        
        private V mParams;
        
        // create a dummy request
        ModelRequest(long ts) {
            this.mTimeStamp = ts;
            this.mRequestState = RequestState.FINISHED;
        }
        
        public ModelRequest(final Callback<T> callback, final V params, 
                int maxAllowedConcurrentTask, boolean isLowestPriority,
                RequestPriorityType priorityType) {
            this.mPriorityType = priorityType;
            this.mCallback = callback;
            this.mParams = params;
            this.mTimeStamp = System.currentTimeMillis();
            this.mRequestState = RequestState.IDLE;
            
            this.mMaxAllowedConcurrentTask = maxAllowedConcurrentTask;
            this.mIsLowestPriority = isLowestPriority;
        }
        
        /**
         * creates a request without a concurrency limit of its own
         */
        public ModelRequest(final Callback<T> callback, final V params,
                RequestPriorityType priorityType) {
            this.mPriorityType = priorityType;
            this.mCallback = callback;
            this.mParams = params;
            this.mTimeStamp = System.currentTimeMillis();
            this.mRequestState = RequestState.IDLE;
        }

        public RequestPriorityType getRequestPriorityType() {
            return this.mPriorityType;
        }

        public Callback<T> getCallback() {
            return mCallback;
        }

        public V getParams() {
            return mParams;
        }
        
        // cache running timeStamp
        public void setRequestState(RequestState requestState) {
            mRequestState = requestState;
            
            if (mRequestState == RequestState.RUNNING) {
                mRunningTimeStamp = System.currentTimeMillis();
            }
        }
        
        public RequestState getRequestState() {
            return mRequestState;
        }

        /**
         * Requests with null params are equal only to themselves. The callback is compared by
         * identity, not by equals.
         */
        @Override
        public boolean equals(Object object) {
            boolean result = this == object;
            if (object instanceof ModelRequest) {
                // already null checking
                if (mParams != null) {
                    result = mParams.equals(((ModelRequest<T, V>) object).mParams)
                            && mCallback == ((ModelRequest<T, V>) object).mCallback;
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

    /**
     * define a set of predefined priority running mode
     * 
     * {@link RequestPriorityType#TIMESTAMP}: the requests were run in the
     * sequence as they comes, will give NO priority changes
     * {@link RequestPriorityType#PREDEFINED}: allow pre-defined order
     */
    public enum RequestPriorityType {

        /**
         * Requests of this type are started on arrival without a selection pass in dispatch.
         */
        TIMESTAMP,
        PREDEFINED,
    }

    /**
     * state of a queued request
     */
    public enum RequestState {
        IDLE, 
        READY, 
        RUNNING,
        CANCELING, 
        FINISHED,
        CANCELED
    }
}
