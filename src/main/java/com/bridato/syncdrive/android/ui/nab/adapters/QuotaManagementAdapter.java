/*
 * Lists DataPlan entries so the user can pick a storage plan. Each plan is compared with the size
 * of the plan in use and with the current usage. The current plan, and any plan smaller than
 * actualPlanSize, gets the disabled background. A selected plan has a highlight layer drawn over
 * that background and shows a warning when it is smaller than the usage. The price line shows the
 * amount with a per-year or per-month label, or a free label when the amount is zero. The current
 * plan's row cannot be clicked.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.model.DataPlan;

import java.util.ArrayList;

@SuppressLint(value={"StringFormatMatches"})
public class QuotaManagementAdapter extends ArrayAdapter<DataPlan> {
	// Compared directly with plan.size, so both values must use the same unit.
	private long currentUsage;
	private long actualPlanSize;
	private final ArrayList<DataPlan> data;
	private final int layoutResourceId;
	private final LayoutInflater inflater;
    private final Resources resources;

	public QuotaManagementAdapter(Context context, int resource, ArrayList<DataPlan> objects, long currentUsage, long actualPlanSize) {
		super(context, resource, objects);
		this.layoutResourceId = resource;
		this.data = objects;
		this.currentUsage = currentUsage;
		this.actualPlanSize = actualPlanSize;
		// The context must be an Activity, or this cast throws.
		this.inflater = ((Activity)context).getLayoutInflater();
        this.resources = context.getResources();
	}

	// Does not redraw; rows change only after the caller triggers notifyDataSetChanged.
	public void setActualPlanSize(long actualPlanSize) {
		this.actualPlanSize = actualPlanSize;
	}

	@Override
	@SuppressLint(value={"NewApi"})
	public View getView(int position, View convertView, ViewGroup parent) {
		QuotaManagementAdapter$DataPlanHolder holder;
		if(convertView == null) {
			convertView = this.inflater.inflate(this.layoutResourceId, parent, false);
			holder = new QuotaManagementAdapter$DataPlanHolder();
			holder.txtTitle = ((TextView)convertView.findViewById(R.id.txt_cloud_group_item_title));
			holder.txtPrice = ((TextView)convertView.findViewById(R.id.subtext));
			holder.txtWarning = ((TextView)convertView.findViewById(R.id.subtext2));
			holder.imgIcon = ((ImageView)convertView.findViewById(R.id.color));
			convertView.setTag(holder);
		}
		else {
			holder = ((QuotaManagementAdapter$DataPlanHolder)convertView.getTag());
		}

		DataPlan plan = this.data.get(position);
		// The current plan is checked first, so it gets the labelled title even if it is smaller.
		// Example: with actualPlanSize 50, a plan of size 25 that is not current gets the plain
		// title and the disabled background.
		if(plan.current) {
			holder.txtTitle.setText(this.resources.getString(R.string.manage_gb_quote, plan.getQuotaString()));
			convertView.setBackgroundResource(R.color.plan_bkg_disabled);
		}
		else if(this.actualPlanSize > plan.size) {
			holder.txtTitle.setText(plan.getQuotaString());
			convertView.setBackgroundResource(R.color.plan_bkg_disabled);
		}
		else {
			holder.txtTitle.setText(plan.getQuotaString());
			convertView.setBackgroundResource(R.color.plan_bkg);
		}

		if(plan.selected) {
			LayerDrawable drawable = (LayerDrawable)(this.resources.getDrawable(R.drawable.plan_bkg_selected));
			// The base layer becomes the background just chosen, so the highlight sits on top of
			// either the disabled or the normal colour.
			drawable.setDrawableByLayerId(R.id.plan_item_bkg_background, convertView.getBackground());
			// setBackground exists from API 16; older devices use setBackgroundDrawable instead.
			if(Build.VERSION.SDK_INT >= 16) {
				convertView.setBackground(drawable);
			}
			else {
				convertView.setBackgroundDrawable(drawable);
			}

			// For example, a selected plan of size 5 while usage is 8 shows the warning.
			if(plan.size < this.currentUsage) {
				holder.txtWarning.setVisibility(View.VISIBLE);
			}
		}
		else {
			holder.txtWarning.setVisibility(View.GONE);
			holder.imgIcon.setVisibility(View.GONE);
		}

		// The price string is parsed as a number, and a value that cannot be parsed throws
		// NumberFormatException. "0.00" shows the free label. Any other frequency than "ANNUAL" is
		// labelled per month.
		if(Double.parseDouble(plan.price) > 0) {
			holder.txtPrice.setText(this.resources.getString(R.string.change_plan_price, plan.price, (plan.frequency.equals("ANNUAL") ? this.resources
					.getString(R.string.change_plan_per_year) :
                    this.resources.getString(R.string.change_plan_per_month))));
		}
		else {
			holder.txtPrice.setText(R.string.device_name_free);
		}

		return convertView;
	}
	@Override
    public boolean isEnabled(int position) {
        // The current plan is never clickable.
        return !data.get(position).current;
    }
	  @Override
	    public boolean areAllItemsEnabled()
	    {
	        return false;
	    }
}
