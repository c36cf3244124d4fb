/*
 * Turns vertical drags at the inner view's edges into a refresh gesture. onInterceptTouchEvent
 * watches moves, and once the finger passes the touch slop at an edge the mode allows, it sets
 * isBeingDragged and currentMode so the rest of the gesture comes to onTouchEvent. There pullEvent
 * scrolls this frame by half the finger's travel and moves state between PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH. On release, setState starts the refresh or resets. Frame motion outside a
 * drag goes through smoothScrollTo, which keeps at most one SmoothScrollRunnable going.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.pulltoRefresh.internal.LoadingLayout;

/**
 * A vertical frame around a scrolling view (the refreshable view) with a loading layout above and
 * below it, hidden by negative padding. Pulling past the view's start or end scrolls this frame to
 * show the loading layout; letting go past its height starts a refresh. The pull directions come
 * from the ptrMode attribute.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements IPullToRefresh<T> {

    /** The frame moves half as far as the finger. */
    static final float FRICTION = 2.0f;
    /**
     * Length of every smoothScrollTo animation, in milliseconds.
     */
    static final int SMOOTH_SCROLL_DURATION_MS = 200;

    public enum Mode {
        /**
         * Bit values: 0x1 allows pulling down from the start, 0x2 allows pulling up from the end,
         * and BOTH is their union.
         */
        DISABLED(0x0), PULL_DOWN_TO_REFRESH(0x1), PULL_UP_TO_REFRESH(0x2), BOTH(0x3);

        private final int intValue;

        Mode(int intValue) {
            this.intValue = intValue;
        }

        /** The ptrMode attribute's value; an unknown value means pull down only. */
        static Mode mapIntToMode(int modeInt) {
            // Example: 3 gives BOTH, while 7 matches no constant and falls through to the default.
            for (Mode mode : values()) {
                if (mode.intValue == modeInt) {
                    return mode;
                }
            }
            return PULL_DOWN_TO_REFRESH;
        }

        public boolean canPullDown() {
            return this == PULL_DOWN_TO_REFRESH || this == BOTH;
        }

        public boolean canPullUp() {
            return this == PULL_UP_TO_REFRESH || this == BOTH;
        }
    }

    /**
     * PULL_TO_REFRESH and RELEASE_TO_REFRESH are set only during a drag. REFRESHING and
     * MANUAL_REFRESHING both count as refreshing, but setState notifies the listener only for
     * REFRESHING.
     */
    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    protected T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    /**
     * Distance in pixels a move must exceed before a drag starts, so taps and small jitters still
     * reach the inner view.
     */
    private final int touchSlop;

    private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
    /**
     * mode is the set of allowed directions. currentMode is always one direction, the one the last
     * drag started in, and it picks which loading layout setState drives and where a refresh
     * scrolls.
     */
    private Mode currentMode = Mode.PULL_DOWN_TO_REFRESH;
    private State state = State.RESET;
    /**
     * When false, every touch during a refresh is swallowed, so the inner view cannot scroll.
     */
    private boolean scrollingWhileRefreshingEnabled = false;
    private boolean isBeingDragged = false;
    /**
     * initialMotionY is where the finger went down at a pullable edge, and lastMotionY follows the
     * latest move. pullEvent turns their difference into the frame's scroll.
     */
    private float initialMotionY;
    private float lastMotionY;
    private OnRefreshListener<T> onRefreshListener;
    /**
     * The animation now running, kept so the next smoothScrollTo can stop it first.
     */
    private SmoothScrollRunnable currentSmoothScroll;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        if (a.hasValue(R.styleable.PullToRefresh_ptrMode)) {
            mode = Mode.mapIntToMode(a.getInteger(R.styleable.PullToRefresh_ptrMode, 0));
        }
        // BOTH and DISABLED start as pull down. A drag later sets the real direction.
        currentMode = mode == Mode.PULL_UP_TO_REFRESH ? Mode.PULL_UP_TO_REFRESH : Mode.PULL_DOWN_TO_REFRESH;

        refreshableView = createRefreshableView(context, attrs);
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The wrapper gets height 0 and weight 1, so it fills all the height left over by the
        // header and footer.
        super.addView(wrapper, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        if (a.hasValue(R.styleable.PullToRefresh_ptrAdapterViewBackground)) {
            Drawable background = a.getDrawable(R.styleable.PullToRefresh_ptrAdapterViewBackground);
            if (background != null) {
                refreshableView.setBackgroundDrawable(background);
            }
        }

        // Both layouts read their attributes from the TypedArray inside their constructors, so
        // they must be built before it is recycled.
        headerLayout = createLoadingLayout(context, Mode.PULL_DOWN_TO_REFRESH, a);
        footerLayout = createLoadingLayout(context, Mode.PULL_UP_TO_REFRESH, a);
        a.recycle();
        // The header goes to index 0, above the wrapper, and the footer goes to the end, below it.
        super.addView(headerLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(footerLayout, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // This runs before any layout pass, so the sizes come from measuredHeight's own measure.
        // onSizeChanged repeats it once real heights exist.
        updateUIForMode();
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view is scrolled to its start, so a pull down may begin. */
    protected abstract boolean isReadyForPullDown();

    /** True when the refreshable view is scrolled to its end, so a pull up may begin. */
    protected abstract boolean isReadyForPullUp();

    /**
     * The layout starts INVISIBLE. updateUIForMode then sets it VISIBLE or GONE according to the
     * mode.
     */
    protected LoadingLayout createLoadingLayout(Context context, Mode layoutMode, TypedArray attrs) {
        LoadingLayout layout = new LoadingLayout(context, layoutMode, attrs);
        layout.setVisibility(View.INVISIBLE);
        return layout;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    /** Ends a refresh: the loading layouts hide again. */
    public final void onRefreshComplete() {
        // Calls made while not refreshing do nothing, so calling this twice has no further effect.
        if (isRefreshing()) {
            setState(State.RESET, true);
        }
    }

    public final Mode getMode() {
        return mode;
    }

    /** The direction of the pull under way, or of the last one. */
    public final Mode getCurrentMode() {
        return currentMode;
    }

    public final State getState() {
        return state;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
        this.scrollingWhileRefreshingEnabled = enabled;
    }

    /** True while a refresh can start at all, that is while some pull direction is on. */
    public final boolean isReadyForRefresh() {
        return mode != Mode.DISABLED;
    }

    /** True when the refreshable view sits at an edge that the mode lets the user pull from. */
    public final boolean isReadyForPull() {
        switch (mode) {
            case PULL_DOWN_TO_REFRESH:
                return isReadyForPullDown();
            case PULL_UP_TO_REFRESH:
                return isReadyForPullUp();
            case BOTH:
                return isReadyForPullUp() || isReadyForPullDown();
            default:
                return false;
        }
    }

    protected final LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    protected final LoadingLayout getFooterLayout() {
        return footerLayout;
    }

    protected final int getHeaderSize() {
        return measuredHeight(headerLayout);
    }

    protected final int getFooterSize() {
        return measuredHeight(footerLayout);
    }

    private static int measuredHeight(View view) {
        // A view not yet laid out reports height 0, so it is measured without constraints to get
        // its natural height instead.
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /** Moves the frame so that the given part of a loading layout shows; negative shows the header. */
    final void setHeaderScroll(int value) {
        // Example: a 60 px header hidden by top padding -60 is fully shown at -60. A 50 px footer
        // is fully shown at +50.
        scrollTo(0, value);
    }

    /** Scrolls the frame to the given value over a short animation. */
    final void smoothScrollTo(int newScrollY) {
        // Only one animation runs at a time. The old one is stopped so the two do not fight over
        // scrollY.
        if (currentSmoothScroll != null) {
            currentSmoothScroll.stop();
        }
        // When the frame is already at the target, nothing is posted.
        if (getScrollY() != newScrollY) {
            currentSmoothScroll = new SmoothScrollRunnable(getScrollY(), newScrollY);
            post(currentSmoothScroll);
        }
    }

    /** Back to rest: loading layouts reset and the frame scrolls home. */
    protected void resetLoadingLayout() {
        isBeingDragged = false;
        headerLayout.reset();
        footerLayout.reset();
        smoothScrollTo(0);
    }

    /** Shows the refreshing look; with doScroll the frame scrolls to show the whole layout. */
    protected void showRefreshingLayout(boolean doScroll) {
        if (mode.canPullDown()) {
            headerLayout.show();
        }
        if (mode.canPullUp()) {
            footerLayout.show();
        }
        if (doScroll) {
            // Example: a 60 px header scrolls to -60 so the whole header shows. A pull up scrolls
            // to +footer height instead.
            smoothScrollTo(currentMode == Mode.PULL_UP_TO_REFRESH ? getFooterSize() : -getHeaderSize());
        }
    }

    private void setState(State newState, boolean doScroll) {
        // The state is stored before the layouts react, so a listener that calls isRefreshing or
        // getState inside onRefresh already sees REFRESHING.
        state = newState;
        switch (newState) {
            case RESET:
                resetLoadingLayout();
                break;
            case PULL_TO_REFRESH:
                currentLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                currentLayout().releaseToRefresh();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                showRefreshingLayout(doScroll);
                // MANUAL_REFRESHING shows the same refreshing look but skips the listener.
                if (newState == State.REFRESHING && onRefreshListener != null) {
                    onRefreshListener.onRefresh(this);
                }
                break;
        }
    }

    private LoadingLayout currentLayout() {
        // Every mode except PULL_UP_TO_REFRESH drives the header.
        return currentMode == Mode.PULL_UP_TO_REFRESH ? footerLayout : headerLayout;
    }

    /** The negative paddings hide both loading layouts behind the frame's edges. */
    private void updateUIForMode() {
        // A disabled direction's layout is GONE and gets no negative padding, so it takes no
        // space.
        headerLayout.setVisibility(mode.canPullDown() ? View.VISIBLE : View.GONE);
        footerLayout.setVisibility(mode.canPullUp() ? View.VISIBLE : View.GONE);
        // Example: with BOTH, a 60 px header and a 50 px footer, top padding -60 and bottom
        // padding -50 push both layouts just outside the frame.
        setPadding(0, mode.canPullDown() ? -getHeaderSize() : 0, 0, mode.canPullUp() ? -getFooterSize() : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so this layout pass finishes first and the layouts have real heights.
        // requestLayout then applies the new padding.
        post(new Runnable() {
            @Override
            public void run() {
                updateUIForMode();
                requestLayout();
            }
        });
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED) {
            return false;
        }
        final int action = event.getActionMasked();
        // A finished gesture ends any drag here. onTouchEvent handles the release if it already
        // owns the stream.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        // Once a drag has started, every later event is taken from the inner view.
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The start is recorded only at a pullable edge. The inner view still gets the
                // down event, since isBeingDragged stays false.
                if (isReadyForPull()) {
                    lastMotionY = initialMotionY = event.getY();
                    isBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Taking the move here stops the inner view from scrolling while a refresh runs.
                if (isRefreshing() && !scrollingWhileRefreshingEnabled) {
                    return true;
                }
                if (isReadyForPull()) {
                    final float y = event.getY();
                    final float dy = y - lastMotionY;
                    // The sign of dy picks the direction, and the view must still be at that edge.
                    // Example with a slop of 16: a 20 px move down at the top starts a pull down,
                    // while a 10 px move does not.
                    if (Math.abs(dy) > touchSlop) {
                        if (mode.canPullDown() && dy >= 1f && isReadyForPullDown()) {
                            lastMotionY = y;
                            isBeingDragged = true;
                            currentMode = Mode.PULL_DOWN_TO_REFRESH;
                        } else if (mode.canPullUp() && dy <= -1f && isReadyForPullUp()) {
                            lastMotionY = y;
                            isBeingDragged = true;
                            currentMode = Mode.PULL_UP_TO_REFRESH;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Returning true hands the rest of the gesture to onTouchEvent.
        return isBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED) {
            return false;
        }
        // This is the same rule as in interception: during a refresh with scrolling off, every
        // event is consumed.
        if (isRefreshing() && !scrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true keeps the gesture's later events coming to this view.
                if (isReadyForPull()) {
                    lastMotionY = initialMotionY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only moves after interception has started a drag scroll the frame.
                if (isBeingDragged) {
                    lastMotionY = event.getY();
                    pullEvent();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    // Released past the threshold, the refresh starts and the frame animates to
                    // show the whole layout. Released short of it, everything resets.
                    if (state == State.RELEASE_TO_REFRESH) {
                        setState(State.REFRESHING, true);
                    } else if (!isRefreshing()) {
                        setState(State.RESET, true);
                    } else {
                        // Already refreshing: the state stays, and only the frame slides back to
                        // 0.
                        smoothScrollTo(0);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Follows the finger and turns the state between pull-to-refresh and release-to-refresh. */
    private void pullEvent() {
        final int newScrollValue;
        final int itemDimension;
        if (currentMode == Mode.PULL_UP_TO_REFRESH) {
            // Example pull down: a start at 100 and the finger at 260 give min(-160, 0) / 2 = -80.
            // Each direction clamps at 0, so moving back past the start never shows the opposite
            // layout.
            newScrollValue = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
            itemDimension = getFooterSize();
        } else {
            newScrollValue = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
            itemDimension = getHeaderSize();
        }
        setHeaderScroll(newScrollValue);
        // Example with a 60 px header: from PULL_TO_REFRESH, -80 moves to RELEASE_TO_REFRESH, and
        // going back to -50 returns to PULL_TO_REFRESH. From RESET, only a distance within the
        // height moves on, so a first move already past it keeps RESET.
        if (newScrollValue != 0 && !isRefreshing()) {
            if (state != State.PULL_TO_REFRESH && itemDimension >= Math.abs(newScrollValue)) {
                setState(State.PULL_TO_REFRESH, false);
            } else if (state == State.PULL_TO_REFRESH && itemDimension < Math.abs(newScrollValue)) {
                setState(State.RELEASE_TO_REFRESH, false);
            }
        }
    }

    /** Scrolls the frame frame by frame from one value to another. */
    final class SmoothScrollRunnable implements Runnable {
        /**
         * DecelerateInterpolator starts fast and slows toward the target.
         */
        private final Interpolator interpolator = new DecelerateInterpolator();
        private final int scrollFromY;
        private final int scrollToY;
        /**
         * Holds -1 until the first frame, so timing starts when the runnable first runs, not when
         * it is posted.
         */
        private long startTime = -1;
        private boolean running = true;

        SmoothScrollRunnable(int fromY, int toY) {
            this.scrollFromY = fromY;
            this.scrollToY = toY;
        }

        @Override
        public void run() {
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - startTime;
            float fraction = Math.min(1f, elapsed / (float) SMOOTH_SCROLL_DURATION_MS);
            // Example from -80 to 0: after 100 ms the fraction is 0.5 and the interpolation is 1 −
            // (1 − 0.5)² = 0.75. So currentY = -80 − round(-80 × 0.75) = -20, and at 200 ms it is
            // exactly 0.
            int currentY = scrollFromY - Math.round((scrollFromY - scrollToY) * interpolator.getInterpolation(fraction));
            setHeaderScroll(currentY);
            // Reposting stops once the target is reached or stop has been called, so a frame
            // already under way does not post again.
            if (running && currentY != scrollToY) {
                postOnAnimation(this);
            }
        }

        void stop() {
            // running=false covers a frame that is already executing, and removeCallbacks drops a
            // pending one.
            running = false;
            removeCallbacks(this);
        }
    }
}
