/*
 * Builds one equal-width text tab per pager page inside a horizontal scroll view and keeps the
 * highlight in step with the pager in both directions. The indicator registers itself as the
 * pager's page change listener and forwards every pager event to the listener set through
 * setPageChangeListener. It moves its selection on onPageSelected, and a tap on a tab sets the
 * pager's current item and then tells the TabChangeListener. The selected tab is drawn bold,
 * scrolled toward the centre and underlined by a bar painted after the children.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of tab titles above a view pager (the layouts' page indicator). A tab shows the
 * adapter's page title, or the bound item; tapping it shows its page unless the indicator is
 * locked. The current tab is bold and underlined, and kept in view.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator, View.OnClickListener {

    private final LinearLayout tabLayout;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabChangeListener tabChangeListener;
    /**
     * -1 means no tab is selected; bindViewPager resets to it so the selectTab call that follows
     * is never skipped as unchanged.
     */
    private int selectedIndex = -1;
    private boolean indicatorVisible = true;
    private boolean locked = false;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to the full width when the tabs fit, so the weighted tabs share
        // the space evenly.
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Underline thickness of 3 dp in pixels, e.g. 6 px at a density of 2.
        indicatorHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
        TypedValue accent = new TypedValue();
        // Uses the theme's accent colour when the theme defines one, otherwise the fixed fallback.
        indicatorPaint.setColor(context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                ? accent.data : 0xff33b5e5);
    }

    @Override
    public void bindViewPager(ViewPager view, Object[] items) {
        // Unhooks from the previously bound pager so it no longer drives this indicator.
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        viewPager = view;
        // Replaces any page change listener already on the pager; other code receives the pager's
        // events through setPageChangeListener instead.
        viewPager.setOnPageChangeListener(this);
        tabLayout.removeAllViews();
        PagerAdapter adapter = view.getAdapter();
        // The adapter's page count decides the number of tabs, and the items count only when the
        // pager has no adapter. E.g. an adapter of 3 pages with 2 items gives 3 tabs, the third
        // titled from the adapter alone.
        int count = adapter != null ? adapter.getCount() : (items != null ? items.length : 0);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics()));
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter != null ? adapter.getPageTitle(i) : null;
            // Items fill in titles the adapter leaves null, matched by position; a title still
            // missing shows as empty text.
            if (title == null && items != null && i < items.length && items[i] != null) {
                title = items[i].toString();
            }
            TextView tab = new TextView(getContext());
            tab.setText(title != null ? title : "");
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, padding, padding, padding);
            // The tag carries the page index that onClick reads back.
            tab.setTag(Integer.valueOf(i));
            tab.setOnClickListener(this);
            // Width 0 with weight 1 gives every tab an equal share of the row.
            tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
        selectedIndex = -1;
        selectTab(view.getCurrentItem());
    }

    @Override
    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        this.indicatorVisible = visible;
        invalidate();
    }

    @Override
    public void setTabChangeListener(TabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void onClick(View tab) {
        // While locked, or before any pager is bound, taps do nothing and the tab listener is not
        // told.
        if (locked || viewPager == null) {
            return;
        }
        int index = ((Integer) tab.getTag()).intValue();
        // When this changes the page, the pager's onPageSelected callback moves the highlight; the
        // tab listener is told afterwards.
        viewPager.setCurrentItem(index);
        if (tabChangeListener != null) {
            tabChangeListener.onTabChanged(index);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private void selectTab(int index) {
        // Selecting the current tab again changes nothing and posts no scroll.
        if (index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = i == index;
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        // getChildAt returns null for an index outside the tabs, e.g. -1 or a page beyond the tab
        // count, and then no scroll is posted.
        final View selectedTab = tabLayout.getChildAt(index);
        if (selectedTab != null) {
            // Posted so the scroll runs after the pending layout pass, when the tab's left edge
            // and width are known.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab, e.g. a 200 px tab at left 900 in a 600 px wide view scrolls
                    // to 900 - (600 - 200) / 2 = 700; the scroll view keeps the value within its
                    // range.
                    smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
                }
            });
        }
        // Redraws so dispatchDraw moves the underline to the new tab.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the bar over the tabs along the bottom edge,
        // indicatorHeight tall and as wide as the selected tab.
        super.dispatchDraw(canvas);
        View selectedTab = tabLayout.getChildAt(selectedIndex);
        if (indicatorVisible && selectedTab != null) {
            canvas.drawRect(selectedTab.getLeft(), getHeight() - indicatorHeight, selectedTab.getRight(),
                    getHeight(), indicatorPaint);
        }
    }
}
