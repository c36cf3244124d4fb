/*
 * Shows an array of strings as single-line checkable rows. Each row can have a check mark and,
 * when setShowRadioButtons is on, a radio button. An optional positionMapping translates row
 * positions into the value space of checkedPosition for the check mark, while the radio button
 * compares checkedPosition with the raw row position. A null items array becomes an empty list
 * with an empty mapping.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RadioButton;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

public class SelectableStringAdapter extends AbstractBaseAdapter {
	protected LayoutInflater inflater = null;
	private int[] positionMapping = null;
	private boolean showRadioButtons = false;
	/**
	 * -1 matches no row, so nothing is shown as checked until setCheckedPosition is called.
	 */
	private int checkedPosition = -1;

	protected String[] items;

	protected final boolean useCheckMark;
	

	@Override
	public Object getItem(int index) {
		// No bounds check: an index outside items throws ArrayIndexOutOfBoundsException.
		return items[index];
	}

	/**
	 * This constructor sets no mapping, so getView applies the check-mark state only when items
	 * was null, which leaves zero rows.
	 */
	public SelectableStringAdapter(Context context, Log log, ApiConfigManager apiConfigManager,  String[] items, boolean hasCheckMark) {
		super(context, log, apiConfigManager);
		this.items = items;
		if (this.items == null) {
			this.items = new String[0];
			positionMapping = new int[0];
		}
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.useCheckMark = hasCheckMark;
	}

	public SelectableStringAdapter(Context context, Log log, ApiConfigManager apiConfigManager, String[] items, int[] positionMapping, boolean hasCheckMark) {
		super(context, log, apiConfigManager);
		this.positionMapping = positionMapping;
		this.items = items;
		if (this.items == null) {
			this.items = new String[0];
			this.positionMapping = new int[0];
		}
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.useCheckMark = hasCheckMark;
	}
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public final int getMappedPosition(int position) {
		// Falls back to the raw position when there is no mapping or it is too short. With the
		// mapping {4, 7}, position 1 gives 7 and position 2 gives 2.
		if (positionMapping != null && positionMapping.length > position) {
			return positionMapping[position];
		}
		log.debug("SelectableStringAdapter", "be careful, no mapping, just return position");
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view with no tag is kept and given a new holder; only a null view is inflated.
		if ((convertView == null) || (convertView.getTag() == null)) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_onlytext,
						null);
			}
			ViewHolder holder = new ViewHolder();
			CheckedTextView btn = (CheckedTextView) convertView
					.findViewById(R.id.text);
			if (!useCheckMark) {
				// Removes the drawable once, when the holder is built, so recycled rows keep this
				// choice.
				btn.setCheckMarkDrawable(null);
			}
			holder.setMenu(btn);
			convertView.setTag(holder);
		}
        ViewHolder o = (ViewHolder) convertView.getTag();
        if (o != null) {
        	CheckedTextView it= null;
        	if (o.getMenu() != null && o.getMenu() instanceof CheckedTextView) {
        		it = (CheckedTextView) o.getMenu();
        		it.setText(items[position]);
        	} 
        	if (positionMapping != null) {
		    	// The check mark compares checkedPosition with the mapped position, not the row
		    	// index.
		    	if (checkedPosition == getMappedPosition(position)) {
		    		it.setChecked(true);
		    	} else {
		    		it.setChecked(false);
		    	}
        	}
        }
        
        if(showRadioButtons==true)
        {
        	convertView.findViewById(R.id.imageforradioButton).setVisibility(View.VISIBLE);
        	((RadioButton) convertView.findViewById(R.id.imageforradioButton)).setClickable(false);
        	if(checkedPosition == position)
        	{
        		((RadioButton) convertView.findViewById(R.id.imageforradioButton)).setChecked(true);   		
        	}
        	else
        	{
        		((RadioButton) convertView.findViewById(R.id.imageforradioButton)).setChecked(false);   		
        		
        	}
        	
        	
        }

		return convertView;
	}
    public final void setShowRadioButtons(boolean pFlag)
    {
    	showRadioButtons=pFlag;    	
    }
    public final void setCheckedPosition(int position) {
    	// No redraw is triggered here; visible rows change only when they are drawn again.
    	checkedPosition = position;
    }
}
