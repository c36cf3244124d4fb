/*
 * Shows contacts in a list and lets the user select and remove them through a contextual action
 * mode. onCreate reads the arguments, and onCreateView fills contactsDescriptionItems from one of
 * three sources through getContactsToEdit and builds the adapter over it. Item taps toggle
 * selection through onItemSelected, which starts or finishes the mode. The callback in this
 * package reads mAdapter, mActionMode and mFragmentStatusListener and calls
 * performDeleteOperationOnContacts. That method either drops items from the helper's selection or
 * sends them to the share helper with the share uid, and paging on the host stays locked while the
 * mode is active.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.database.Cursor;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.gui.sendview.GroupData;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.nab.adapters.ShareEditContactFragmentAdapter;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class ShareEditContactsFragment extends AbstractBaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Constants {

	private static final String LOG_TAG = "ShareEditContactsFragment";

	/**
	 * Non-null means a read-only group view: no tap listeners are set and no action mode starts.
	 */
	GroupData groupContacts;

	FragmentStatusListener mFragmentStatusListener;

	/**
	 * A non-empty value marks the manage-share screen; see isManageShareScreen.
	 */
	String shareUID = null;

	@Inject
	ShareOptionsHelper mShareOptionsHelper;

	ActionMode mActionMode;

	List<DescriptionItem> contactsToEdit;

	@Inject
	CsDtoBuilder mCsDtoBuilder;

	List<ShareResourceDescriptionItem> shareResourceItems;

	@Inject
	Converter mConverter;

	private Spinner mActionModeSpinner;
	private LinearLayout mActionModeSpinnerLayout;
	ShareEditContactFragmentAdapter mAdapter;
	/**
	 * Holds ContactsDescriptionItem or ContactData entries depending on the source, hence Object;
	 * the adapter is built over it, and the delete routine indexes it with adapter positions.
	 */
	List<Object> contactsDescriptionItems;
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
		// getArguments() must be non-null here; each of the three values may be missing, and
		// getContactsToEdit picks the data source from which ones are null.
		mShareDescriptionItem = (ShareDescriptionItem) getArguments().getSerializable("share_item_dto");
		shareUID = getArguments().getString("share_uid");
		groupContacts = (GroupData) getArguments().getSerializable("group_contacts");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionModeSpinnerLayout = (LinearLayout) inflater.inflate(R.layout.lib_action_bar_custom_view_layout, null);
		mActionModeSpinner = (Spinner) mActionModeSpinnerLayout.findViewById(R.id.action_bar_spinner);

		View returnView = inflater.inflate(R.layout.lib_share_contact_list_fragment, null);
		SecurePinneadHeaderListView listView = (SecurePinneadHeaderListView) returnView.findViewById(android.R.id.list);

		// A group's contacts are only shown, so taps are not wired up.
		if (groupContacts == null) {
			listView.setOnItemLongClickListener(this);
			listView.setOnItemClickListener(this);
		}

		getContactsToEdit();

		// With an empty list mAdapter stays null, the list gets no adapter and no action mode
		// starts.
		if (contactsDescriptionItems != null && contactsDescriptionItems.size() > 0) {
			mAdapter = new ShareEditContactFragmentAdapter(getActivity().getApplicationContext(), R.layout.lib_share_grid_item, contactsDescriptionItems, mConverter);
			if (groupContacts == null) {
				// The editable list opens with the action mode already active, showing the
				// selection count in a spinner that cannot be tapped.
				startActionMode();
				refreshActionBar();
				mActionMode.setCustomView(mActionModeSpinnerLayout);
				mActionModeSpinner.setClickable(false);
			}
		}

		listView.setAdapter(mAdapter);

		return returnView;
	}

	/**
	 * No share item and no group gives the helper's selected items; a group alone gives its
	 * contacts; a share item alone gives the share's contact resources. When both are set no
	 * branch matches and the list stays empty.
	 */
	private void getContactsToEdit() {
		contactsDescriptionItems = new ArrayList<Object>();
		if(mShareDescriptionItem == null && groupContacts == null) {
			getOnlyContactResources();
		} else if (groupContacts != null && mShareDescriptionItem == null) {
			getContactDetailsFromDB();
		} else if (groupContacts == null){
			getContactResourceDetailsFromDB();
		}
	}

	private void getOnlyContactResources() {
		// Only ContactsDescriptionItem entries of the helper's selection are kept; other types are
		// skipped.
		contactsToEdit = mShareOptionsHelper.getSelectedItems();
		for (DescriptionItem items : contactsToEdit) {
			if(items instanceof ContactsDescriptionItem) {
				contactsDescriptionItems.add((ContactsDescriptionItem)items);
			}
		}
	}

	private void getContactResourceDetailsFromDB() {
		shareResourceItems= mShareDescriptionItem.getResources();
		String projection[] = new String [] {"photo_uri", "favoriate"};
		if(shareResourceItems !=null && shareResourceItems.size()>0){
			for(ShareResourceDescriptionItem shareResourceDescriptionItem : shareResourceItems){
				// Only resources accepted by isContactGroup become rows. Each gets name, guid and
				// uid from the resource, then photo uri and favorite flag from the first contacts
				// row with that guid; with no row or a read error the item is still added without
				// them.
				if(mCsDtoBuilder.isContactGroup(shareResourceDescriptionItem)){
					ContactsDescriptionItem contactsDescription = new ContactsDescriptionItem();
					contactsDescription.setName(shareResourceDescriptionItem.getName());
					contactsDescription.setContactGuid(shareResourceDescriptionItem.getResourceId());
					contactsDescription.setUID(shareResourceDescriptionItem.getUid());
					Cursor cursor = getActivity().getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI, projection, "guid = ? ", new String[] {shareResourceDescriptionItem.getResourceId()}, null);
					if(cursor != null && cursor.getCount()>0){
						try {
							if(cursor.moveToFirst()){
								contactsDescription.setPictureUri(cursor.getString(cursor.getColumnIndex("photo_uri")));
								contactsDescription.setIsFavorite((cursor.getInt(cursor.getColumnIndex("favoriate"))));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							// The cursor is closed in finally, so an exception while reading does
							// not leave it open.
							if(!cursor.isClosed()){
								cursor.close();
							}
						}
					}
					contactsDescriptionItems.add(contactsDescription);
				}
			}
		}
	}

	// collect first name and last name
	private void getNameFromDB(ContactData contactData) {
		// Every data row for the contact's guid is scanned; each row of the name mimetype
		// overwrites both names, so the last such row wins.
		Cursor cursor = getActivity().getContentResolver().query(ContactsCloud.Data.CONTENT_URI, null, "guid = ? ", new String[] {contactData.getContactId()}, null);
		if(cursor != null && cursor.getCount()>0){
			try {
				while (cursor.moveToNext()) {
					if (cursor.getString(cursor.getColumnIndex("mimetype")).equals("vnd.vcast.cursor.item/name")) {
						buildFirstNameData(cursor, contactData);
						buildLastName(cursor, contactData);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(!cursor.isClosed()){
					cursor.close();
				}
			}
		}
	}

	private void buildFirstNameData(Cursor cursor, ContactData contactData) {
		if(contactData != null){
			// Column data2 is stored as the first name, and data3 below as the last name.
			contactData.setFirstName(cursor.getString(cursor.getColumnIndex("data2")));
		}
	}

	private void buildLastName(Cursor cursor, ContactData contactData) {
		if(contactData != null){
			contactData.setLastName(cursor.getString(cursor.getColumnIndex("data3")));
		}
	}

	/**
	 * Photo uri, wsgid and names are looked up only when the group was previously shared; every
	 * contact is added either way, in list order.
	 */
	private void getContactDetailsFromDB() {
		for (ContactData contactData : groupContacts.getContactDataList()) {
			if (groupContacts.isPreviouslyShared()) {
				String projection[] = new String[]{"photo_uri", "wsgid"};
				Cursor cursor = getActivity().getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI, projection,"guid = ? ", new String[]{contactData.getContactId()}, null);
				if (cursor != null && cursor.getCount() > 0) {
					try {
						if (cursor.moveToFirst()) {
							contactData.setPhotoUri(cursor.getString(cursor.getColumnIndex("photo_uri")));
							contactData.setWsgId(cursor.getString(cursor.getColumnIndex("wsgid")));
						}
					} catch (Exception e) {

						e.printStackTrace();
					} finally {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}

				getNameFromDB(contactData);
			}
			contactsDescriptionItems.add(contactData);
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
	 * Selection keys are adapter positions in ascending order, so walking from the last key down
	 * removes higher positions first. If a removal shifts later rows down, earlier keys still name
	 * the same rows: with positions 1 and 3 selected, 3 goes first and 1 is unchanged.
	 */
	final void performDeleteOperationOnContacts() {
		SparseBooleanArray selected = mAdapter.getSelectedIds();
		for (int i = (selected.size() - 1); i >= 0; i--) {
			if (selected.valueAt(i)) {
				List<DescriptionItem> cloudResourceToRemove = null;
				ContactsDescriptionItem selecteditem = (ContactsDescriptionItem) contactsDescriptionItems.get(selected.keyAt(i));
				cloudResourceToRemove = new ArrayList<DescriptionItem>();
				cloudResourceToRemove.add(selecteditem);
				// With a share item the contact is passed to shareFromFragment with the share uid;
				// otherwise it only leaves the helper's selection.
				if (mShareDescriptionItem != null) {
					ShareResourcesQueryDto shareResourcesQueryDto = new ShareResourcesQueryDto();
					shareResourcesQueryDto.setShareUid(shareUID);
					mShareOptionsHelper.shareFromFragment(getActivity(), null,shareResourcesQueryDto.getShareUid(), cloudResourceToRemove,-1);
				} else {
					mShareOptionsHelper.removeFromSelection(cloudResourceToRemove);
				}
				mAdapter.remove(selected.keyAt(i));
			}
		}
		// Finishing runs the callback's onDestroyActionMode, which clears the selection and
		// mActionMode.
		if (selected != null && selected.size() > 0) {
			mActionMode.finish();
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
		// Both flags are read from the adapter after the toggle. Something selected with no mode
		// starts one; nothing selected while a mode is open finishes it and unlocks paging, but
		// only when a status listener exists; every other case keeps the current mode. For
		// example, with a listener, deselecting the only selected row ends the mode.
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
		// The count label is refreshed whenever a mode is still held.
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
					.startSupportActionMode(new ShareEditContactsFragment$ActionModeCallback(this, (byte) 0));
		}
		if (mFragmentStatusListener != null) {
			mFragmentStatusListener.lockPaging(true);
		}
	}

	private void refreshActionBar() {
		// The spinner's only entry is the count, e.g. three selected rows give "3 selected".
		String[] spinnerText = {mAdapter.getSelectedCount()+ " "+ "selected"};
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, spinnerText);
		mActionModeSpinner.setAdapter(spinnerAdapter);
	}
}
