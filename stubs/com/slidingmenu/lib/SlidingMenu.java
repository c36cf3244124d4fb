/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib, not served by any registry here): a frame that
 * takes over the activity's window, keeps the menu behind it and slides the content aside to show the
 * menu, by call or by a swipe. Only the members the app calls.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final View mShadow;
    private int mMode = LEFT;
    private int mBehindOffset;
    private int mShadowWidth;
    private float mFadeDegree;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mSlidingEnabled = true;
    private boolean mMenuShowing;
    private float mDownX;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mShadow = new View(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(View.INVISIBLE);
    }

    public void setMode(int mode) {
        // The mode is only stored here, and the menu always opens from the left as the content
        // slides right. The real SlidingMenu places the menu according to the mode.
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        mShadow.getLayoutParams().width = mShadowWidth;
        mShadow.setTranslationX(mAbove.getTranslationX() - mShadowWidth);
        mShadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    /** Moves the activity's window (or its content) into this frame, above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup host = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = host.getChildAt(0);
        if (content == null || content == this) {
            return;
        }
        host.removeView(content);
        if (slideStyle == SLIDING_WINDOW) {
            // the window's background goes with the content, so that the menu doesn't show through it
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            content.setBackgroundResource(a.getResourceId(0, 0));
            a.recycle();
        }
        mAbove.addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, false));
    }

    public void setMenu(View menu) {
        mBehind.removeAllViews();
        mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return mSlidingEnabled;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public int getTouchModeAbove() {
        return mTouchModeAbove;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        mBehind.setVisibility(View.VISIBLE);
        mBehind.setAlpha(1f);
        slideAbove(Math.max(getWidth() - mBehindOffset, 0), animate);
        if (!mMenuShowing) {
            mMenuShowing = true;
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        slideAbove(0, animate);
        // Fade is only a fixed alpha set on the menu as it hides. The real SlidingMenu dims the
        // menu in step with how far it is open.
        mBehind.setAlpha(1f - mFadeDegree);
        mBehind.setVisibility(View.INVISIBLE);
        if (mMenuShowing) {
            mMenuShowing = false;
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
        }
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void slideAbove(int x, boolean animate) {
        // the shadow runs along the content's left edge, over the menu
        if (animate) {
            mAbove.animate().translationX(x);
            mShadow.animate().translationX(x - mShadowWidth);
        } else {
            mAbove.setTranslationX(x);
            mShadow.setTranslationX(x - mShadowWidth);
        }
    }

    /** A swipe to the right opens the menu, from the left margin or anywhere, as the touch mode says. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mSlidingEnabled || mTouchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                return mMenuShowing && mDownX > mAbove.getTranslationX();
            case MotionEvent.ACTION_MOVE:
                boolean fromMargin = mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX < slop * 4;
                return fromMargin && Math.abs(event.getX() - mDownX) > slop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSlidingEnabled) {
            return false;
        }
        int action = event.getActionMasked();
        // The content moves only when the finger lifts, jumping fully open or closed by the sign
        // of the drag. The real SlidingMenu drags the content along with the finger and settles it
        // by distance and fling speed.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float dx = event.getX() - mDownX;
            if (mMenuShowing && dx <= 0) {
                showContent();
            } else if (!mMenuShowing && dx > 0) {
                showMenu();
            }
        }
        return true;
    }
}
