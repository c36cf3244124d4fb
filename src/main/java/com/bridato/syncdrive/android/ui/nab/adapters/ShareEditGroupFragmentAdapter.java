/*
 * Lists either contact groups or shared resources for editing; each row shows a name and a count,
 * and selected rows are highlighted. The constructor that is called decides which list backs the
 * adapter, and the other list stays null. getView, getCount and remove check groupsToEdit first
 * and then mShareResource. Selected positions are kept in a SparseBooleanArray. toggleSelection,
 * selectView and removeSelection change it and then call notifyDataSetChanged.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.ui.R;

import java.util.List;

public class ShareEditGroupFragmentAdapter extends ArrayAdapter<DescriptionItem> {
    private List<GroupsDescriptionItem> groupsToEdit;
    private SparseBooleanArray mSelectedItemsIds;
	private LayoutInflater mInflater;
	private List<ShareResourceDescriptionItem> mShareResource;
	public ShareEditGroupFragmentAdapter(Context context, int textViewResourceId, List<GroupsDescriptionItem> groupsToEdit) {
		super(context, textViewResourceId);
		this.groupsToEdit = groupsToEdit;
		mInflater = LayoutInflater.from(context);
		mSelectedItemsIds = new SparseBooleanArray();	    
	}
	
	/**
	 * This constructor backs the adapter with share resources instead of groups.
	 */
	public ShareEditGroupFragmentAdapter(Context context, int textViewResourceId, List<ShareResourceDescriptionItem> groupsToEdit , String userId) {
		super(context, textViewResourceId);
		this.mShareResource = groupsToEdit;
		mInflater = LayoutInflater.from(context);
		mSelectedItemsIds = new SparseBooleanArray();

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.share_edit_group_fragment_adapter_0076, parent, false);
	    }
	    TextView groupName;
	    TextView groupCount;
	    TextView contactText;
	    groupName = (TextView) convertView.findViewById(R.id.group_name_01c0);
	    groupCount = (TextView) convertView.findViewById(R.id.group_count_text_view);
	    contactText = (TextView) convertView.findViewById(R.id.contacts_text_view);
	    if(groupsToEdit != null){
		    GroupsDescriptionItem groupData  = groupsToEdit.get(position);
		    groupName.setText(groupData.getGroupName());
		    groupCount.setText(groupData.getGroupCount());
		    // Only group rows set the "contacts" label; resource rows keep whatever the layout or
		    // the recycled view already shows.
		    contactText.setText("contacts");
	    }else if(mShareResource != null){
	    	ShareResourceDescriptionItem resourceData  = mShareResource.get(position);
		    groupName.setText(resourceData.getName());
		    // The numeric count is turned into text so it is not taken as a string resource id.
		    groupCount.setText(String.valueOf(resourceData.getCount()));
	    }
	    int initialBgColor = convertView.getDrawingCacheBackgroundColor();
	    // Missing keys read as false, so only selected positions get the highlight colour.
	    if (mSelectedItemsIds.get(position)) {
	        convertView.setBackgroundColor(convertView.getContext().getResources()
	                        .getColor(R.color.color_0060));
	    }else{
	        convertView.setBackgroundColor(initialBgColor);
	    }
	    return convertView;
	}
	 @Override
	 public int getCount() {
		 // An empty group list falls through to the resource list. If both lists are null or
		 // empty, the count is 0.
		 if(groupsToEdit != null && groupsToEdit.size() > 0){
			 return groupsToEdit.size();
		 }else if(mShareResource != null && mShareResource.size() > 0){
			 return mShareResource.size();
		 }else{
			 return 0;
		 }
	 }
	 public void removeSelection() {
		 	 // A new array is assigned, so any reference returned earlier by getSelectedIds keeps
		 	 // the old selection.
		 	 mSelectedItemsIds = new SparseBooleanArray();
	        notifyDataSetChanged();
	 }
	/**
	 * Removes the entry from whichever list backs the adapter. Selection keys are not renumbered
	 * to match.
	 */
	public void remove(int prevIndex) {
	    if(groupsToEdit != null){
	        groupsToEdit.remove(prevIndex);
	    }else if(mShareResource != null){
	    	mShareResource.remove(prevIndex);
	    }
	    notifyDataSetChanged();
	}
	public void toggleSelection(int position) {
	        selectView(position, !mSelectedItemsIds.get(position));
	 }
	/**
	 * Deleting deselected keys keeps getSelectedCount equal to the number of rows actually
	 * selected.
	 */
	public void selectView(int position, boolean value) {
		if (value)
	        	mSelectedItemsIds.put(position, value);
	        else
	        	mSelectedItemsIds.delete(position);
	        notifyDataSetChanged();
	 }
	 
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;	
	}
}
