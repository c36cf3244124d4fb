package com.bridato.syncdrive.android.ui.pulltoRefresh.pinnedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.bridato.syncdrive.android.ui.pulltoRefresh.indexable.IndexableListView;

/**
 * A ListView that maintains a header pinned at the top of the list. The pinned header can be pushed up and dissolved as needed.
 */
public class PinnedHeaderListView extends IndexableListView {

	/**
	 * Adapter interface. The list adapter must implement this interface.
	 */
	private PinnedHeaderAdapter mAdapter;

	/** Pinned header */
	private View mHeaderView;
	private View mHeaderTouchableView;
	private final Rect mHeaderHitRect = new Rect();
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private boolean mHeaderViewVisible;
	// true at first, so the first layout sets the header up before any draw pass
	private boolean mHeaderViewRefreshed = true;
	private boolean mIntercepted;
	private boolean mIsHeaderTouchable;
	private int mPreservePosition;
	private int mPreserveScroll;
    boolean expanded = false;

	private static final int MAX_ALPHA = 255;

    public PinnedHeaderListView(final Context context) {
        super(context);
    }

    public PinnedHeaderListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinnedHeaderListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private void setPinnedHeaderView(final View view) {
        mHeaderView = view;
        if (mHeaderView != null)
            setFadingEdgeLength(0);
        requestLayout();
    }

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter);
        if (adapter instanceof PinnedHeaderAdapter) {
            mAdapter = (PinnedHeaderAdapter) adapter;
            View pinnedHeaderView = mAdapter.getPinnedHeaderView(this);
            if (pinnedHeaderView != null) {
                setPinnedHeaderView(pinnedHeaderView);
                mHeaderTouchableView = mAdapter.getPinnedHeaderTouchableView(pinnedHeaderView);
                mIsHeaderTouchable = mHeaderTouchableView != null;
            }
        }
	}

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(isExpanded()) {
            int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.height = getMeasuredHeight();
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth() + getPaddingRight();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null) {
			mHeaderView.layout(getListPaddingLeft() + 0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition(),false);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		if (mHeaderViewVisible && mIsHeaderTouchable) {
            mHeaderTouchableView.getHitRect(mHeaderHitRect);
            int x = (int) ev.getX();
            int y = (int) ev.getY() - getTop();
            mIntercepted = (mHeaderHitRect.contains(x, y));
            if (mIntercepted) {
                return true;
            }
        }
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		boolean result;
        if (mIntercepted) {
            final Rect hitRect = mHeaderHitRect;
            ev.offsetLocation(-hitRect.left, -hitRect.top);
            mIntercepted = mHeaderTouchableView.onTouchEvent(ev);
            if (mIntercepted) {
                invalidate(hitRect);
            }
            result = mIntercepted;
        } else {
            result = super.onTouchEvent(ev);
        }
        return result;
	}

	public void configureHeaderView(int position, final boolean refresh) {
		if (mHeaderView == null) {
			return;
		}

		final int headerViews = getHeaderViewsCount();
		if (position < headerViews) {
			mHeaderViewVisible = false;
			return;
		}

		final PinnedHeaderAdapter adapter = mAdapter;

		position -= headerViews;
		final int state = adapter.getPinnedHeaderState(position);
		switch (state) {
			case 0: {
				// header gone
				mHeaderViewVisible = false;
				break;
			}

			case 1: {
				// header visible at the top
				configurePinnedHeader(position,MAX_ALPHA,0,refresh);
				break;
			}

			case 2: {
				// header pushed up by the first visible item
				View firstView = getChildAt(0);
				int viewTop = 0;
				int alpha = MAX_ALPHA;
				if (firstView != null) {
					int bottom = firstView.getBottom();
					final int headerHeight = mHeaderView.getHeight();
					if (bottom < headerHeight) {
						viewTop = (bottom - headerHeight);
						alpha = MAX_ALPHA * (headerHeight + viewTop) / (headerHeight <= 0 ? 1 : headerHeight);
					}
					configurePinnedHeader(position,alpha,viewTop,refresh);
				}
				break;
			}
		}
	}

	private void configurePinnedHeader(final int position, final int alpha, final int viewTop, boolean refresh) {
        // the header is configured at most once per draw pass
        if (!mHeaderViewRefreshed)
            return;
        mHeaderViewRefreshed = false;
        mAdapter.configurePinnedHeader(mHeaderView,mHeaderTouchableView,position,alpha, this);
        if (mHeaderView.getTop() != viewTop) {
            mHeaderView.layout(getListPaddingLeft() + 0, viewTop, mHeaderViewWidth, mHeaderViewHeight + viewTop);
        }
        mHeaderViewVisible = true;
        if (refresh) {
            invalidate(mHeaderHitRect);
        }
	}

	public View getHeaderTouchableView() {
		return mHeaderTouchableView;
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
        // allows the header to be configured again after this draw pass
        mHeaderViewRefreshed = true;
    }

	public void preserveScrollState(){
		mPreservePosition = this.getFirstVisiblePosition();
		View first = this.getChildAt(0);
		mPreserveScroll = (first != null ? first.getTop() : 0);
	}

	public void restoreScrollState(){
		if (this.getAdapter() != null) {
			int preservedCount = getAdapter().getCount();
			if (preservedCount < mPreservePosition) {
				this.setSelection(preservedCount-1);
			} else {
				this.setSelectionFromTop(mPreservePosition, mPreserveScroll);
			}
		}
	}

	/**
	 * Interface that defines the contract for an adapter of a list that supports pinned headers in the form of a {@link android.view.View}.
	 */
	public interface PinnedHeaderAdapter {

		/**
		 * Computes the desired state of the pinned header for the given position of the first visible list item. Allowed return values are
		 * 0 (header gone), 1 (header visible at the top) or 2 (header pushed up by the first visible item).
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Returns pinned header view. The view must have no parent.
		 */
		View getPinnedHeaderView(ViewGroup parent);

		/**
		 * Returns touchable header view. The view must have no parent.
		 */
		View getPinnedHeaderTouchableView(View pinnedHeaderView);

	    /**
	     * Configures the pinned header view to match the first visible list item.
	     *
	     * @param header pinned header view.
	     * @param touchableView {@link android.view.View} which handles gestures for the pinned header
	     *         (for example arrow click).
	     * @param alpha pinned header transparency. Controls the drawable's alpha using a value between
	     * 		  0 (transparent) and 255 (opaque).
	     * @param position position of the first visible list item.
	     * @param listView list to draw pinned header
	     */
		void configurePinnedHeader(View header, View touchableView, int position, int alpha,
	        PinnedHeaderListView listView);
	}
}
