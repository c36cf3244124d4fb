/*
 * Compound view that inflates one fixed layout into itself and exposes the layout's text, icon and
 * checkable child views so callers can fill them in.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.bridato.syncdrive.android.ui.R;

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
		// Inflated with no parent, so the layout_ parameters of the layout root are ignored.
		// addView below attaches the root with the frame's default parameters.
		View layout = layoutInflater.inflate(R.layout.backup_action_view_002e, null);
		// Each findViewById returns null if the id is absent from the inflated layout, and the
		// matching getter then hands back that null.
		titleView = (TextView) layout.findViewById(R.id.title_view_00c1);
		subtitleView = (TextView) layout.findViewById(R.id.subtitle_view_00c3);
		detailView = (TextView) layout.findViewById(R.id.detail_view_00c7);
		captionView= (TextView) layout.findViewById(R.id.caption_view_00c2);
		iconView = (ImageView) layout.findViewById(R.id.icon_view_00c4);
		summaryView = (TextView) layout.findViewById(R.id.summary_view_00c5);
		checkedView = (CheckedTextView) layout.findViewById(R.id.checked_view_00c6);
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
