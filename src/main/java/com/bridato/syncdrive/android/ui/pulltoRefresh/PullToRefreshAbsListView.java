/*
 * Pull-to-refresh wrapper around a list created by a subclass. It places its own header and footer
 * loading layouts inside the list. While refreshing, the outer loading layout is hidden and the
 * in-list copy shown, so the indicator scrolls with the rows; resetLoadingLayout reverses that
 * swap. Both methods defer to the base class when the view is not ready for refresh or the adapter
 * is null or empty. The in-list layouts are only created in createRefreshableView, so the swap
 * paths need it to have run.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.pulltoRefresh.PullToRefreshBase.Mode;
import com.bridato.syncdrive.android.ui.pulltoRefresh.PullToRefreshBase.State;
import com.bridato.syncdrive.android.ui.pulltoRefresh.internal.EmptyViewMethodAccessor;
import com.bridato.syncdrive.android.ui.pulltoRefresh.internal.LoadingLayout;

public abstract class PullToRefreshAbsListView<T extends ListView & EmptyViewMethodAccessor> extends PullToRefreshAdapterViewBase
			{

	/**
	 * In-list copies of the loading layouts, kept GONE except during a refresh.
	 */
	private LoadingLayout headerLoadingLayout, footerLoadingLayout;
	protected FrameLayout footerContainer;

	public PullToRefreshAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScrollingWhileRefreshingEnabled(false);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// Relies on the refreshable view being the T from createListView, which implements
		// EmptyViewMethodAccessor.
		return ((EmptyViewMethodAccessor) (ListView) refreshableView).getContextMenuInfoInternal();
	}

	@Override
	protected final void resetLoadingLayout() {
		ListAdapter listAdapter = ((ListView) refreshableView).getAdapter();
		if (!isReadyForRefresh() || null == listAdapter || listAdapter.isEmpty()) {
			super.resetLoadingLayout();
			return;
		}

		LoadingLayout originalLoadingLayout, listViewLoadingLayout;
		int selection, scrollToHeight;
		boolean doScroll;
		switch (getCurrentMode()) {
			case PULL_UP_TO_REFRESH:
				originalLoadingLayout = getFooterLayout();
				listViewLoadingLayout = this.footerLoadingLayout;
				// ListView counts include header views, so this is the last row. Example: with a
				// count of 50, selection is 49; a last visible position of 48 differs by 1, so
				// scrolling applies.
				selection = ((ListView) refreshableView).getCount() - 1;
				scrollToHeight = getFooterSize();
				doScroll = Math.abs(((ListView) refreshableView)
						.getLastVisiblePosition() - selection) <= 1;
				break;
			case PULL_DOWN_TO_REFRESH:
			default:
				originalLoadingLayout = getHeaderLayout();
				listViewLoadingLayout = this.headerLoadingLayout;
				// Position 0 is the header frame, since it is the first header added.
				scrollToHeight = -getHeaderSize();
				doScroll = Math.abs(((ListView) refreshableView)
						.getFirstVisiblePosition()) <= 1;
				selection = 0;
				break;
		}

		// Always reset the Layouts
		originalLoadingLayout.setVisibility(VISIBLE);

		// If the ListView header loading layout is showing, then we need to
		// flip so that the refreshing
		// layout is hidden
		if (doScroll && State.MANUAL_REFRESHING != getState()) {
			// The selection jump and offset scroll happen only when the in-list copy is on screen.
			// It is then hidden regardless.
			if (listViewLoadingLayout.getVisibility() == VISIBLE) {
				// Set it to the refreshing label
				((ListView) refreshableView).setSelection(selection);
				scrollTo(0, scrollToHeight);
			}
		}

		listViewLoadingLayout.setVisibility(View.GONE);

		// Finally, call the super
		super.resetLoadingLayout();
	}

	/**
	 * Update the Views so that the displays reflect that we're now in a
	 * Refreshing state.
	 */
	@Override
	protected final void showRefreshingLayout(boolean doScroll) {
		ListAdapter listAdapter = ((ListView) refreshableView).getAdapter();
		if (!isReadyForRefresh() || null == listAdapter || listAdapter.isEmpty()) {
			super.showRefreshingLayout(doScroll);
			return;
		}
		// false stops the base class from scrolling, because the scroll is done below with the
		// list's own layout.
		super.showRefreshingLayout(false);

		LoadingLayout originalLoadingLayout, listViewLoadingLayout;
		int selection, scrollToHeight;
		switch (getCurrentMode()) {
			case PULL_UP_TO_REFRESH:
				originalLoadingLayout = getFooterLayout();
				listViewLoadingLayout = this.footerLoadingLayout;
				selection = ((ListView) refreshableView).getCount() - 1;
				scrollToHeight = getScrollY() - getFooterSize();
				break;
			case PULL_DOWN_TO_REFRESH:
			default:
				originalLoadingLayout = getHeaderLayout();
				listViewLoadingLayout = this.headerLoadingLayout;
				selection = 0;
				// Example: scrollY of -120 with a header size of 100 gives -20.
				scrollToHeight = getScrollY() + getHeaderSize();
				break;
		}

		// INVISIBLE rather than GONE keeps the outer layout's space in the view.
		originalLoadingLayout.setVisibility(View.INVISIBLE);
		listViewLoadingLayout.setVisibility(VISIBLE);
		listViewLoadingLayout.show();

		// Jumps the outer view by the layout's size, selects the loading row, then animates back
		// to zero.
		if (doScroll) {
			// Set the Selection and Scroll
			scrollTo(0, scrollToHeight);
			((ListView) refreshableView).setSelection(selection);
			smoothScrollTo(0);
		}
	}

	/**
	 * Subclasses supply the list. It must also implement EmptyViewMethodAccessor.
	 */
	abstract T createListView(Context context, AttributeSet attrs);

	@Override
	protected final View createRefreshableView(Context context, AttributeSet attrs) {
		T lv = createListView(context, attrs);
		// Set it to this so it can be used in ListActivity/ListFragment
		lv.setId(android.R.id.list);

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		final FrameLayout frame = new FrameLayout(context);
		headerLoadingLayout = createLoadingLayout(context, Mode.PULL_DOWN_TO_REFRESH, styledAttrs);
		frame.addView(headerLoadingLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		headerLoadingLayout.setVisibility(View.GONE);
		// Added as a non-selectable header, so it occupies list position 0.
		lv.addHeaderView(frame, null, false);

		footerContainer = new FrameLayout(context);
		footerLoadingLayout = createLoadingLayout(context, Mode.PULL_UP_TO_REFRESH, styledAttrs);
		footerContainer.addView(footerLoadingLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		footerLoadingLayout.setVisibility(View.GONE);
		// Recycled only after both loading layouts have read their attributes.
		styledAttrs.recycle();

		return lv;
	}
}
