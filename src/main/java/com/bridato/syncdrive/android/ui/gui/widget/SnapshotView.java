/*
 * Shows one snapshot tile that switches between a content state and an empty state and reports
 * taps with its current id. The constructor inflates the layout, applies the title and icons from
 * XML attributes, and routes clicks on the click area to the registered listener. showItem,
 * showPlainItem and showEmpty each swap the visible container, set the text and icon, update the
 * selected flag and set clickability. An optional list of allowed icon ids decides whether the
 * type and empty icons are shown.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.SlidesAdapter;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesView;
import com.bridato.syncdrive.android.ui.R;

public class SnapshotView extends LinearLayout {
	
    private final String logTag = "SnapshotView";
	
	private LayoutInflater inflater;
	
	private SlidesView slidesView;
	
	private ImageView typeIcon;
	private ImageView primaryIcon;
	private ImageView secondaryIcon;
	private ImageView emptyIcon;
	private TextView emptyText;
	
	private TextView titleText;
	private View badgeView;
	private View clickableArea;
	private View contentContainer;
	private View emptyContainer;
	private View overlayView;
	
	/**
	 * Id passed to the click listener; stays null until setSlidesAdapter or setCurrentId sets it.
	 */
	String currentId;
	OnSnapshotViewClickListener clickListener;
	
	/**
	 * True only after showItem; showPlainItem and showEmpty clear it.
	 */
	private boolean selected = false;
	
	/**
	 * When null, every icon is shown; otherwise only icons whose resource id is in the list.
	 */
	private int[] visibleIconIds;
	
	public SnapshotView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = inflater.inflate(R.layout.snapshot_view, null);

		contentContainer = v.findViewById(R.id.snapshot_content_container);
		clickableArea = v.findViewById(R.id.snapshot_click_area);
		
		titleText = (TextView)v.findViewById(R.id.snapshot_title);
		
		primaryIcon = (ImageView)v.findViewById(R.id.snapshot_icon_primary);
		slidesView = (SlidesView)v.findViewById(R.id.snapshot_slides_view);
		typeIcon = (ImageView)v.findViewById(R.id.snapshot_icon_type);
		badgeView  = v.findViewById(R.id.snapshot_cloud_badge);
		overlayView = v.findViewById(R.id.snapshot_overlay);
		
		emptyContainer = v.findViewById(R.id.snapshot_empty_container);
		emptyIcon = (ImageView)v.findViewById(R.id.snapshot_icon_empty);
		secondaryIcon = (ImageView)v.findViewById(R.id.snapshot_icon_secondary);
		emptyText = (TextView)v.findViewById(R.id.snapshot_empty_text);
		
		addView(v);
		
		// A missing title attribute yields null, which hides the title. The same icon drawable
		// goes to both the primary and the secondary icon.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnapshotView);
		
		String title = a.getString(R.styleable.SnapshotView_snapshotTitle);
		setTitle(title);
		
		Drawable iconDrawable = a.getDrawable(R.styleable.SnapshotView_snapshotIcon);
		primaryIcon.setImageDrawable(iconDrawable);
		secondaryIcon.setImageDrawable(iconDrawable);
		
		typeIcon.setImageDrawable(a.getDrawable(R.styleable.SnapshotView_snapshotTypeIcon));
		
		// Reads clickListener and currentId at click time, so values set later still apply.
		clickableArea.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onSnapshotViewClick(SnapshotView.this, currentId);
				}
			}
		});
		
		a.recycle();
	}
	
	public final void setTitle(CharSequence title) {
		if (title != null) {
			titleText.setText(title);
			titleText.setVisibility(VISIBLE);
		} else {
			titleText.setVisibility(GONE);
		}
	}
	
	public final void setTypeIcon(int resId) {
		if (typeIcon != null) {
			typeIcon.setImageResource(resId);
			int visibility = resolveIconVisibility(resId);
			typeIcon.setVisibility(visibility);
		}
	}
	
	/**
	 * Example: with visibleIconIds {A, B}, resId A gives VISIBLE and C gives INVISIBLE, which
	 * hides the icon but keeps its space. With no list the result is always VISIBLE.
	 */
	private int resolveIconVisibility(int resId) {
		
		int visibility = View.VISIBLE;
		
		if (visibleIconIds != null) {
			
			visibility = View.INVISIBLE;
			
			for (int id : visibleIconIds) {
				if (id == resId) {
					visibility = View.VISIBLE;
				}
			}
		}
		
		return visibility;
	}
	
	public final void setVisibleIconIds(int[] ids) {
		visibleIconIds = ids;
	}
	
	/**
	 * The adapter's slide name replaces any earlier id; adapter must not be null.
	 */
	public final void setSlidesAdapter(SlidesAdapter adapter) {
		currentId = adapter.getSlideName();
		
		if (slidesView != null) {
			slidesView.setSlidesAdapter(adapter);
		}
	}
	
	public final void setIconResource(int resId) {
		primaryIcon.setImageResource(resId);
		secondaryIcon.setImageResource(resId);
		
	}
	
	public final void setCurrentId(String id) {
		currentId = id;
	}
	
	public final boolean isItemSelected() {
		return selected;
	}
	
	/**
	 * Marks the tile selected and always makes it clickable. When canEdit is false, the
	 * background, overlay and badge keep whatever earlier calls set.
	 */
	public final void showItem(String title, int iconResId, boolean canEdit, boolean canDelete) {
		if (emptyContainer != null) {
			emptyContainer.setVisibility(GONE);
		}
		
		if (contentContainer != null) {
			contentContainer.setVisibility(VISIBLE);
		}
		
		setTitle(title);
		setTypeIcon(iconResId);
		
		selected = true;
		
		if (canEdit) {
			if (clickableArea != null) {
				clickableArea.setBackgroundResource(R.drawable.sel_selectable_background_holo_dark);
			}
			
			if (overlayView != null) {
				overlayView.setVisibility(View.VISIBLE);
			}
			
			if (badgeView != null) {
				badgeView.setVisibility(VISIBLE);
			}
		}
		
		if (clickableArea != null)
		{
		    clickableArea.setClickable(true);
		}
	}
	
	/**
	 * Resets the non-selected look: plain background, with overlay and badge hidden. Clickability
	 * follows canClick.
	 */
	public final void showPlainItem(String title, int iconResId, boolean canClick) {
		
		if (emptyContainer != null) {
			emptyContainer.setVisibility(GONE);
		}
		
		if (contentContainer != null) {
			contentContainer.setVisibility(VISIBLE);
		}
		
		setTitle(title);
		setTypeIcon(iconResId);

		selected = false;
		
		if (clickableArea != null) {
			clickableArea.setBackgroundResource(R.drawable.selectable_background_cloudapp);
		}
		
		if (overlayView != null) {
			overlayView.setVisibility(View.GONE);
		}
		
		if (badgeView != null) {
			badgeView.setVisibility(GONE);
		}
		
        if (clickableArea != null)
        {
            clickableArea.setClickable(canClick);
        }
	}
	
	public final void setClickEnabled(boolean enabled) {
		if (clickableArea != null) {
			clickableArea.setClickable(enabled);
		}
	}
	
	/**
	 * The empty icon follows the same allowed-id rule as the type icon. The tile ends up
	 * unclickable and unselected.
	 */
	public final void showEmpty(String text, int resId) {
		
		if (contentContainer != null) {
			contentContainer.setVisibility(GONE);
		}
		
		if (emptyContainer != null) {
			emptyContainer.setVisibility(VISIBLE);
			
			emptyText.setText(text);
			emptyIcon.setImageResource(resId);
			int visibility = resolveIconVisibility(resId);
			emptyIcon.setVisibility(visibility);
		}
		
		selected = false;
		
		clickableArea.setClickable(false);
	}
	
	public final void setOnSnapshotViewClickListener(OnSnapshotViewClickListener listener) {
		clickListener = listener;
	}

	public interface OnSnapshotViewClickListener {
		void onSnapshotViewClick(SnapshotView view, String id);
	}

	public interface OnSnapshotViewTypeIconClickListener {
	}
}
