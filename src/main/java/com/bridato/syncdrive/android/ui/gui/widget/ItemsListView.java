/*
 * Extends a ListView to report vertical gestures to registered listeners. Each touch event goes
 * first to a GestureDetector, which calls back onScroll and onFling on this view, and from there
 * to every listener. The event then reaches normal ListView handling. The touch, intercept and
 * draw paths catch and log particular runtime exceptions instead of letting them propagate, using
 * an injected Log.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ItemsListView extends ListView implements GestureDetector.OnGestureListener {

	/**
	 * Guarded by its own monitor for adding and for iterating; duplicates are not stored.
	 */
	private List<ItemsListView$OnListViewActionListener> listeners = new ArrayList<ItemsListView$OnListViewActionListener>();
	private GestureDetector gestureDetector; 
	
	@Inject
	Log mLog;
	
	/**
	 * Both constructors require the application context to be an InjectedApplication, or the cast
	 * throws. Injection fills mLog before any touch or draw can log.
	 */
	public ItemsListView(Context context, AttributeSet atters, int def) {
		super(context, atters, def);
		((InjectedApplication)context.getApplicationContext()).inject(this);
		gestureDetector = new GestureDetector(context, this);
	}
	
	public ItemsListView(Context context, AttributeSet atters) {
		super(context, atters);		
		((InjectedApplication)context.getApplicationContext()).inject(this);
		gestureDetector = new GestureDetector(context, this);
	}
		
	/**
	 * Every scroll step notifies every listener, so listeners get many calls per gesture.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		synchronized (listeners) {
			for (ItemsListView$OnListViewActionListener l : listeners) {
				// distanceY is the previous y minus the current y. A negative value means the
				// finger moved down the screen, which is reported as directionUp = true.
				l.onScrollDirection(distanceY < 0);
			}
		}
		// The detector's return value is ignored by onTouchEvent, so returning false has no effect
		// on event handling.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized (listeners) {
			for (ItemsListView$OnListViewActionListener l : listeners) {
				// Only the magnitude is passed, so listeners cannot tell an upward fling from a
				// downward one.
				l.onFlingVelocity(Math.abs(velocityY));
			}
		}
		return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) { 
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public final void addListViewActionListener(ItemsListView$OnListViewActionListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) 
    { 
        boolean result = false;
	try {        
            // The detector must see the event even if list handling throws. An
            // IllegalArgumentException from either call skips the rest and returns false, meaning
            // the event was not consumed.
            gestureDetector.onTouchEvent(ev);
            result = super.onTouchEvent(ev);
        } 
        catch (IllegalArgumentException e) {
        	mLog.warningWithThrowable("ItemsListView", "onTouchEvent, e: %s", e);            
        }
		return result;
    }    
     
    @Override 
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean result = false;
	    try {
            // Intercepted events are not fed to the gesture detector; only the list's own handling
            // runs here.
            result = super.onInterceptTouchEvent(ev);
        } 
        catch (IllegalArgumentException e) {
        	mLog.warningWithThrowable("ItemsListView", "onInterceptTouchEvent, e: %s", e);
	    }
        return result;
    }  
    
    /**
	 * Catching IndexOutOfBound exception 
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// An exception aborts the remainder of this draw pass; the view draws again on the next
		// pass.
		try
		{
			super.dispatchDraw(canvas);
		}
		catch (IndexOutOfBoundsException e)
		{
			mLog.warningWithThrowable("ItemsListView", "dispatchDraw, e: %s", e);
		}
	}
}
