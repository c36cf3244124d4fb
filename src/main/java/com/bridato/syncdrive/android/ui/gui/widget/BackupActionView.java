package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Inflates one layout, adds it as the only child and exposes its child views through getters.
 */
public class BackupActionView extends FrameLayout {
	
	
	private LayoutInflater layoutInflater;
	private TextView titleView;
	private TextView subtitleView;
	private TextView detailView;
	private TextView captionView;
	private ImageView iconView;
	private TextView summaryView;
	private CheckedTextView checkedView;
	
	@SuppressWarnings("deprecation")
	public BackupActionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		// Inflated without a parent, so the root's layout_* attributes are ignored and addView
		// gives it default FrameLayout params.
		View layout = layoutInflater.inflate(2130903086, null);
		titleView = (TextView) layout.findViewById(2131558593);
		subtitleView = (TextView) layout.findViewById(2131558595);
		detailView = (TextView) layout.findViewById(2131558599);
		captionView= (TextView) layout.findViewById(2131558594);
		iconView = (ImageView) layout.findViewById(2131558596);
		summaryView = (TextView) layout.findViewById(2131558597);
		checkedView = (CheckedTextView) layout.findViewById(2131558598);
		addView(layout);
	}

	public final TextView getTitleView() {
		return titleView;
	}
	
	public final TextView getSubtitleView() {
		return subtitleView;
	}
	
	public final TextView getDetailView() {
		return detailView;
	}
	
	public final ImageView getIconView() {
		return iconView;
	}
	
	public final TextView getSummaryView() {
		return summaryView;
	}
	
	public final CheckedTextView getCheckedView() {
		return checkedView;
	}	
}
