/*
 * On every measure pass, fits square cells of the configured size into the width and stores the
 * resulting columns, cell width and visible row count for the getters. Listeners are told once, on
 * the first pass, that the layout is ready. A gesture detector fed from onTouchEvent reports fling
 * speed and scroll direction to the same listeners. The listener list is guarded by its own lock.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Grid view whose columns and padding are sized to fit square items of a configured size
 */
public class SquareItemsGridView extends GridView implements GestureDetector.OnGestureListener {
	
	/**
	 * Square item size, px
	 */
	protected int itemSize;
	
	/**
	 * Spacing between items, px
	 */
	protected int spacing;
	
	/**
	 * Filled by the application's inject call in the constructor; the application context must be
	 * an InjectedApplication or the cast fails.
	 */
	@Inject
    Log mLog;
	
	private GestureDetector gestureDetector;
	private List<OnGridViewActionListener> actionListeners = new ArrayList<OnGridViewActionListener>();
	
	protected int columnWidth;
	protected int rowCount;
	protected int numColumns;

	/**
	 * Makes onLayoutReady fire only on the first measure; listeners added later never receive it.
	 */
	private boolean pendingLayoutNotify = true;
	
	public SquareItemsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		((InjectedApplication)context.getApplicationContext()).inject(this);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareItemsGridView);
		// When the attributes are absent, 128 and 3 are used directly as pixel values.
		itemSize = (int)a.getDimension(R.styleable.SquareItemsGridView_itemSize, 128);
        spacing = (int)a.getDimension(R.styleable.SquareItemsGridView_itemSpacing, 3);
        a.recycle();
        
        pendingLayoutNotify = true;
        
        gestureDetector = new GestureDetector(context, this);
        
        setStretchMode(NO_STRETCH);
	}
	
	/**
	 * A listener that is already registered is not added again.
	 */
	public final void addActionListener(OnGridViewActionListener listener) {
		synchronized(actionListeners) {
			if (!actionListeners.contains(listener)) {
				actionListeners.add(listener);
			}	
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int cellSize = itemSize;
		
		// at least one column, so the cell size below never divides by zero
		int columns = Math.max(1, (int)Math.floor(((float)(measuredWidthSize+spacing)*1)/(float)(cellSize+spacing)));
		// Example: width 1080, item 128 and spacing 3 give floor(1083/131) = 8 columns using 1045
		// px, leaving 17 px per side. Since 17 exceeds 3, cells grow to (1080-24)/8 = 132, using
		// 1077 px and leaving 1 px per side.
		int usedSpace = columns*cellSize+(columns-1)*spacing;
		int remainder = measuredWidthSize-usedSpace;
		int leftRightPadding = remainder>>1;
		
		if (leftRightPadding > spacing) {
			cellSize = (measuredWidthSize-columns*spacing)/columns;
			usedSpace = columns*cellSize+(columns-1)*spacing;
			remainder = measuredWidthSize-usedSpace;
			leftRightPadding = remainder>>1;
		}
		
		// Counts rows that at least partly fit: height 1000 with 132 px cells gives ceil(1003/135)
		// = 8.
		rowCount = (int)Math.ceil((float)(measuredHeightSize+spacing)*1/(float)(cellSize+spacing));
		int leftTopRightBottomPadding = spacing;
		
		setNumColumns(columns);
		setColumnWidth(cellSize);
		setHorizontalSpacing(spacing);
		setVerticalSpacing(spacing);
		setPadding(leftRightPadding, leftTopRightBottomPadding, leftRightPadding, leftTopRightBottomPadding);
		
		// Listeners are told before super.onMeasure, so the grid's own measurement has not run
		// yet.
		if (pendingLayoutNotify) {
			synchronized(actionListeners) {
				for (OnGridViewActionListener l : actionListeners) {
					l.onLayoutReady();
				}
				pendingLayoutNotify = false;
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Keeps the value for getStoredColumnWidth.
	 */
	@Override
	public void setColumnWidth(int columnWidth) {
		super.setColumnWidth(columnWidth);
		
		this.columnWidth = columnWidth;
	}
	
	public final int getStoredColumnWidth() {
		return columnWidth;
	}
	
	/**
	 * The detector's result is ignored, so the grid still handles the event itself. An
	 * IllegalArgumentException from either call is logged and the event is reported as unhandled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retval = false;
        try
        {
            gestureDetector.onTouchEvent(event);
            retval = super.onTouchEvent(event);
        }
        catch (IllegalArgumentException e)
        {
            mLog.warningWithThrowable("SquareItemsGridView", "onTouchEvent, e: %s", e);
        }

        return retval;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean retval = false;
		try
        {
            retval = super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            mLog.warningWithThrowable("SquareItemsGridView", "onInterceptTouchEvent, e: %s", e);
        }
		
		return retval;
	}
	
	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		
		this.numColumns = numColumns;
	}
	
	public final int getStoredNumColumns() {
		return numColumns;
	}
	
	public final int getRowCount() {
		return rowCount;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Only the absolute vertical speed is reported; returning false leaves the fling to the grid.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		synchronized(actionListeners) {
			for(OnGridViewActionListener l : actionListeners) {
				l.onFlingVelocity(Math.abs(velocityY));
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * distanceY is the previous position minus the current one, so a finger moving down gives a
	 * negative value and reports true.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		synchronized(actionListeners) {
			for (OnGridViewActionListener l : actionListeners) {
				l.onScrollDirection(distanceY < 0);
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public interface OnGridViewActionListener {
		public void onFlingVelocity(float velocity);
		public void onScrollDirection(boolean up);
		public void onLayoutReady();
	}
}
