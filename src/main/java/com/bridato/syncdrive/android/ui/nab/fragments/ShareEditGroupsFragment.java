/*
 * Lists groups for a share and lets the user select and remove them through a contextual action
 * mode. Without a share item the rows are the GroupsDescriptionItem entries of the helper's
 * selection, and the mode opens at once. With a share item the rows are the share's resources that
 * isGroupsGroup accepts, and the mode opens on a long tap. The callback in this package reads
 * mAdapter, mActionMode, groupTypeResource, groupsDescriptionItems and shareUID to carry out
 * removal, and paging on the host stays locked while the mode is active.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.nab.adapters.ShareEditGroupFragmentAdapter;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

@SuppressWarnings("PMD.TooManyMethods")
public class ShareEditGroupsFragment extends AbstractBaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Constants {

	private static final String LOG_TAG = "ShareEditGroupsFragment";

	/**
	 * Set only when the host implements FragmentStatusListener; while null, paging is never locked
	 * or unlocked.
	 */
	FragmentStatusListener mFragmentStatusListener;

	String shareUID = null;

	@Inject
	ShareOptionsHelper mShareOptionsHelper;

	ActionMode mActionMode;

	List<DescriptionItem> groupsToEdit;

	@Inject
	CsDtoBuilder mCsDtoBuilder;

	List<ShareResourceDescriptionItem> shareResourceItems;

	/**
	 * Stays null unless a share item with a resource list was given; the callback tests it to pick
	 * the removal path.
	 */
	List<ShareResourceDescriptionItem> groupTypeResource;

	private Spinner mActionModeSpinner;
	private LinearLayout mActionModeSpinnerLayout;
	ShareEditGroupFragmentAdapter mAdapter;
	/**
	 * Built only when no share item was given; holds the helper's selected groups.
	 */
	List<GroupsDescriptionItem> groupsDescriptionItems;
	ShareDescriptionItem mShareDescriptionItem;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting screen follows the selection mode when it listens for it.
		if (activity instanceof FragmentStatusListener) {
			mFragmentStatusListener = (FragmentStatusListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null; a missing share_item_dto makes getGroupsToEdit use the
		// helper's selection.
		mShareDescriptionItem = (ShareDescriptionItem) (getArguments()
				.getSerializable("share_item_dto"));
		shareUID = getArguments().getString("share_uid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionModeSpinnerLayout = (LinearLayout) inflater.inflate(R.layout.lib_action_bar_custom_view_layout, null);
		mActionModeSpinner = (Spinner) mActionModeSpinnerLayout.findViewById(R.id.action_bar_spinner);

		View returnView = inflater.inflate(R.layout.lib_share_contact_list_fragment, null);
		SecurePinneadHeaderListView listView = (SecurePinneadHeaderListView) returnView.findViewById(android.R.id.list);

		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);

		getGroupsToEdit();

		// Selected groups get the row layout and an open mode straight away; share resources get
		// the grid layout and the share uid, with no mode until a long tap. If both lists are
		// empty, mAdapter stays null.
		if (groupsDescriptionItems != null && groupsDescriptionItems.size() > 0) {
			mAdapter = new ShareEditGroupFragmentAdapter(getActivity().getApplicationContext(), R.layout.lib_share_editgroup_row_layout, groupsDescriptionItems);
			startActionMode();
			refreshActionBar();
			mActionMode.setCustomView(mActionModeSpinnerLayout);
			mActionModeSpinner.setClickable(false);

		} else if (groupTypeResource != null && groupTypeResource.size() > 0) {
			mAdapter = new ShareEditGroupFragmentAdapter(getActivity().getApplicationContext(), R.layout.lib_share_grid_item, groupTypeResource, shareUID);
		}

		listView.setAdapter(mAdapter);

		return returnView;
	}

	private void getGroupsToEdit() {
		// Without a share item the helper's selection is filtered to GroupsDescriptionItem;
		// otherwise the share's resources are filtered by isGroupsGroup.
		if(mShareDescriptionItem == null) {
			
			groupsToEdit = mShareOptionsHelper.getSelectedItems();
			groupsDescriptionItems = new ArrayList<GroupsDescriptionItem>();
			for (DescriptionItem items : groupsToEdit) {
				if(items instanceof GroupsDescriptionItem) {
					groupsDescriptionItems.add((GroupsDescriptionItem)items);
				}
			}
		} else {
			shareResourceItems= mShareDescriptionItem.getResources();
			// If the share has no resource list, groupTypeResource stays null and the list shows
			// nothing.
			if (shareResourceItems != null) {
				groupTypeResource = new ArrayList<ShareResourceDescriptionItem>();

				for (ShareResourceDescriptionItem shareResourceDescriptionItem : shareResourceItems) {
					if (mCsDtoBuilder.isGroupsGroup(shareResourceDescriptionItem)) {
						groupTypeResource.add(shareResourceDescriptionItem);
					}
				}
			}
		}
	}

	 protected boolean isManageShareScreen(){
		// The action-mode callback returns the host to the share root only when this is false.
		return !TextUtils.isEmpty(shareUID);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		onItemSelected(position);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A plain tap changes the selection only while the mode is open; a long tap can also open
		// it.
		if (mActionMode != null) {
			onItemSelected(position);
		}
	}

	/**
	 * Called from item view when an item selection has been selected. Method
	 * take care of toggling selection state and starting/finishing action mode
	 * 
	 * @param position
	 *            , position of item that has been selected
	 */
	public void onItemSelected(int position) {
		// Toggle selection state
		mAdapter.toggleSelection(position);
		// Both flags are read after the toggle. Something selected with no mode starts one;
		// nothing selected while a mode is open finishes it and unlocks paging, only when a
		// listener exists; every other case keeps the current mode.
		boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;
		boolean isSelected = mAdapter.getSelectedIds().size() > 0;
		if ((!isSelected && !hasCheckedItems) || mActionMode != null) {
			// Do we have selected items? if not finish action mode
			if (isSelected && hasCheckedItems || mActionMode == null) {
				// Do nothing.
			} else if (mActionMode != null) {
				if (mFragmentStatusListener != null) {
					mActionMode.finish();
					mFragmentStatusListener.lockPaging(false);
				}
			}
		} else {
			startActionMode();
		}
		if (mActionMode != null) {
			refreshActionBar();
			mActionMode.setCustomView(mActionModeSpinnerLayout);
		}
	}

	private void startActionMode() {
		// The mode is created once and reused; paging is locked on every call when a listener
		// exists.
		if (mActionMode == null) {
			mActionMode = ((ActionBarActivity) getActivity())
					.startSupportActionMode(new ShareEditGroupsFragment$ActionModeCallback(this, (byte) 0));
		}
		if (mFragmentStatusListener != null) {
			mFragmentStatusListener.lockPaging(true);
		}
	}

	private void refreshActionBar() {
		// The spinner's only entry is the count, e.g. two selected rows give "2 selected".
		String[] spinnerText = {mAdapter.getSelectedCount()+ " "+ "selected"};
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, spinnerText);
		mActionModeSpinner.setAdapter(spinnerAdapter);
	}
}
