/*
 * Shows a list of cloud or device contacts from a cursor loader, filtered to the whole address
 * book, favorites, buddies or one group, and drives bulk actions on a selection. onCreateLoader
 * picks the query from the fragment's arguments, and onLoadFinished hands the result to a
 * CloudContactsCursorAdapter or shows an empty view when no rows come back. A tap either opens a
 * contact card or toggles selection. onItemSelected keeps guidList, contactIdList and
 * contactsToShare in step with the adapter's selection and starts the contextual action mode,
 * whose ActionModeCallback turns menu choices into share, group, favorite or block requests. Those
 * requests go through a NabSyncServiceHandler built with the fragment's NabCallback, whose
 * handlers dismiss progress dialogs, notify observers and then close or refresh the screen.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.HelpActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;
import com.bridato.syncdrive.android.ui.gui.widget.TransparentProgressDialog;
import com.bridato.syncdrive.android.ui.nab.ContactCardActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.CloudContactsCursorAdapter;
import com.bridato.syncdrive.android.ui.nab.adapters.TabletCloudContactsCursorAdapter;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;
import com.bridato.syncdrive.android.ui.nab.util.ContactUtil;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.TabletCloudContactsLoader;
import com.bridato.syncdrive.android.ui.nab.util.TabletNativeContactsLoader;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

/**
 * Behaviour is fixed once in onCreate from the arguments FROM_SHARE, select_recipients,
 * add_contacts_share, group_name, groups, contactGroupAddContacts, group_guid, group_recipient and
 * adapter_type. The same flags later choose the menus, the loader query and what the action mode
 * does when it closes.
 */
public class ContactListFragmentCursor extends AbsContactsFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,Constants,
		ContactsInterface, CloudContactsCursorAdapter.CloudContactsFragmentInterfaceListener {

    /**
     * Static, so one value is shared by every instance of the fragment. notifySortChanged writes
     * it, and onCreateLoader reads it for both the projection and the sort order: 0 selects
     * display_name and any other value selects display_name_alt.
     */
    public static int mSortOrder = 0;
    CloudContactsCursorAdapter mAdapter;
    /**
     * The three loader IDs are distinct so the LoaderManager keeps separate loaders for the plain,
     * favorites and group queries. Every restart path recomputes the same choice, so it reaches
     * the loader that onActivityCreated initialised.
     */
    private static final int CONTACTS_LOADER_ID = 31324;
    private static final int FAVORITES_LOADER_ID = 41324;
    private static final int GROUPS_LOADER_ID = 51324;
    private SecurePinneadHeaderListView mList;
    ActionMode mActionMode;
    private ActionModeCallback actionModeCallback;
    String TAG = ContactListFragmentCursor.class.getSimpleName();
    /**
     * Set from the groups argument. When true the list shows one group's members, and the action
     * mode inflates the group menu unless contactGroupAddContacts is also set.
     */
    boolean groupContactList;
    /**
     * Holds the column-1 values of the selected rows, as maintained by onItemSelected. The list
     * itself is passed into group, block and favorite requests, and select-all in the spinner
     * replaces it with the adapter's own list.
     */
    List<String> guidList;
    ErrorDisplayer errorDisplayer;
    NabSyncServiceHandler syncServiceHandler;
    /**
     * When set, a tap toggles selection instead of opening a contact card, and the action mode
     * does not inflate the group menu.
     */
    boolean contactGroupAddContacts;
    private NabCallback mNabCallBack;
    String adapterType;
    /**
     * Recipient-picker mode. The adapter starts in multi-select, the action mode gets no menu, and
     * closing the mode returns the selection to the calling activity.
     */
    boolean toSelectRecipient = false;
    boolean toAddAdditionalContacts;
    String groupName;
    /**
     * Written by makeModifyFavoriteCall and read by the MODIFY_CLOUD_CONTACT success case to
     * choose between the added and removed toasts.
     */
    boolean favoriteStatus;
    /**
     * Filled by createContactObjectToShare, which only appends, and emptied by
     * clearContactObjectsToShare. Callers build the list, use it and then clear it, so items do
     * not pile up across shares.
     */
    List<DescriptionItem> contactsToShare;
    /**
     * Used in recipient mode. onItemSelected toggles column-5 values in this list, and
     * createRecipientContactObjects appends ContactData entries before the list is handed to
     * ShareOptionsHelper.
     */
    List<Object> contactIdList;
    /**
     * Shown while a block request runs. Both the success and failure paths of the callback dismiss
     * it.
     */
    TransparentProgressDialog transparentProgressDialog;
    /**
     * Holds the dialog created by showProgressDialog() and is closed by dismissDialog(). It is
     * separate from progressDialog, which only the String overload creates and only
     * dismissProgressDialog closes.
     */
    private Dialog mProgressBar;
    CustomAlertDialog alertDialog;
    private boolean isGroupRecipient;

    @Inject
    NabUtil mNabUtil;

    @Inject
    QueryLogicHelper mFragmentQueryLogicHelper;

    @Inject
    FragmentMenuHelper mFragmentMenuHelper;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    ShareOptionsHelper mShareOptionsHelper;

    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    ErrorDisplayFactory mErrorDisplayerFactory;

    @Inject
    protected DialogFactory mDialogFactory;

    /**
     * makeAddContactToGroup sets this to 31, and onNabCallFail finishes the activity only while it
     * holds that value.
     */
    int currentNabActions;

    /**
     * Returned by isContactSelected. onItemSelected sets it true when it starts the action mode in
     * recipient mode, and false when it finishes the mode there.
     */
    private boolean isHavingContact;

    boolean isFromShare;

    private ProgressDialog progressDialog;

    /**
     * Taken from the group_guid argument. It is the group key for deleting the group, for removing
     * members and for the group share lookup.
     */
    private String groupGUID;

    /**
     * Serves both as the contextual action bar callback and as the spinner's selection listener,
     * reading and writing the fragment's fields directly. startActionMode creates one instance and
     * reuses it for later modes.
     */
    static class ActionModeCallback implements ActionMode.Callback,
            AdapterView.OnItemSelectedListener {

        final ContactListFragmentCursor fragment;

        private ActionModeCallback(final ContactListFragmentCursor fragment) {
            this.fragment = fragment;

        }

        /**
         * Picks one menu by the first mode that matches: share screen, recipient picker (no menu),
         * group list, and then contacts, buddies or favorites according to adapterType. It returns
         * true in every case, so the mode starts even when no menu is inflated.
         */
        @Override
        public boolean onCreateActionMode(final ActionMode mode,
                final Menu menu) {
            MenuInflater inflater = fragment.getActivity().getMenuInflater();
            if (fragment.isFromShare) {
                inflater.inflate(R.menu.contacts_shre_with_me_0016, menu);
            } else if (fragment.toSelectRecipient && !fragment.toAddAdditionalContacts) {
                //do nothing
            } else if (fragment.groupContactList
                    && !fragment.contactGroupAddContacts) {
                inflater.inflate(R.menu.menu_000c, menu);
            } else if (null != fragment.adapterType
                    && fragment.mFragmentQueryLogicHelper.isContactsQuery(fragment.adapterType)) {
                inflater.inflate(R.menu.menu_0049, menu);
            } else if (null != fragment.adapterType
                    && fragment.mFragmentQueryLogicHelper.isBuddiesQuery(fragment.adapterType)) {
                inflater.inflate(R.menu.menu_0044, menu);
            } else if (null != fragment.adapterType
                    && fragment.mFragmentQueryLogicHelper.isFavoritesType(fragment.adapterType)) {
                inflater.inflate(R.menu.menu_0025, menu);
            }
            return true;
        }

        /**
         * Hides the share items when contact sharing is disabled, the account is read-only or
         * native contacts are shown. Hides the favorite and group items when those features are
         * off, the account is read-only or the currentName argument is true.
         */
        @Override
        public boolean onPrepareActionMode(final ActionMode mode,
                final Menu menu) {
            if(!fragment.mApiConfigManager.isContactsShareEnabled() ||
                fragment.isGoogleAccount || fragment.showNativeContacts()){
                fragment.mFragmentMenuHelper.hideItem(menu, R.id.id_03a8);
                fragment.mFragmentMenuHelper.hideItem(menu, R.id.id_03bf);
                fragment.mFragmentMenuHelper.hideItem(menu, R.id.id_02e7);
            }
            if(!fragment.mApiConfigManager.isFavoritesEnabled() ||
                    fragment.isGoogleAccount || fragment.getArguments().getBoolean("currentName")){
                fragment.mFragmentMenuHelper.hideItem(menu, R.id.header_01a5);
            }
            if(!fragment.mApiConfigManager.isGroupsEnabled() ||
                    fragment.isGoogleAccount || fragment.getArguments().getBoolean("currentName")){
                fragment.mFragmentMenuHelper.hideItem(menu, R.id.id_03a6);
                fragment.mFragmentMenuHelper.hideItem(menu, R.id.id_03aa);
            }
            return false;
        }

        /**
         * Maps each menu item to a request built from the current selection. Handled items return
         * true, while the shared-contacts download item and any unknown item return false.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode,
                final MenuItem item) {
            boolean returnValue = false;
            int itemId = item.getItemId();
            // Only opens a separate activity with the selected guids. The group request itself is
            // not made here.
            if (itemId == R.id.id_03a6) {
                // add to group
                if ((fragment.guidList != null) && (fragment.guidList.size() > 0)) {
                	fragment.mActivityLauncher.launchAddToGroupActivity(fragment.getActivity(), fragment.guidList);
                } else {
                	fragment.mToastFactory.makeToastFromResId(R.string.select_contact_first_toast, Toast.LENGTH_SHORT).show();
                }
                returnValue = true;
            } else if (itemId == R.id.id_03d3) {
                // block the selected contacts after confirmation
                String title = fragment.getString(R.string.block_contacts_title);
                String message = fragment.getString(R.string.block_contacts_message);
                String positiveButtonText = fragment.getString(R.string.block_contacts_button);
                String negativeButtonText = fragment.getString(R.string.button_cancel);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // This reads the live guidList at the moment of confirmation. The
                        // MODIFY_BUDDY_STATUS success case then dismisses the transparent dialog,
                        // finishes the action mode and refreshes the list.
                        List<String> guids = fragment.guidList;
                        fragment.transparentProgressDialog = new TransparentProgressDialog(fragment.getActivity());
                        fragment.transparentProgressDialog.setCancelable(false);
                        fragment.transparentProgressDialog.show();
                        Map<String, Object> status = new HashMap<String, Object>();
                        status.put("buddiesguid", guids);
                        status.put("buddiesstatustype", "blocked");
                        fragment.syncServiceHandler.makeServiceCall(NabActions.MODIFY_BUDDY_STATUS, status);
                    }
                };
                DialogDetails dialogDetails = new DialogDetails(fragment.getActivity(), DialogDetails.MessageType.INFORMATION, title, message, positiveButtonText, listener, negativeButtonText, null);
                dialogDetails.setSecondButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                fragment.alertDialog = fragment.mDialogFactory.createAlertDialog(dialogDetails);
                fragment.alertDialog.setCancelable(false);
                fragment.alertDialog.setOwnerActivity(fragment.getActivity());
                fragment.alertDialog.show();
                returnValue = true;
            } else if (itemId == R.id.id_03bf) {
                // createContactObjectToShare reads the adapter's selected rows, so this emptiness
                // check reflects the adapter's selection rather than guidList.
                fragment.createContactObjectToShare();
                if (fragment.contactsToShare != null && fragment.contactsToShare.size() > 0) {
                    fragment.share(true);
                    mode.finish();
                } else {
                    fragment.mToastFactory.makeToastFromResId(R.string.select_contact_first_toast, Toast.LENGTH_SHORT).show();
                }
                returnValue = true;
            } else if (itemId == R.id.id_02e7) {
                // Unlike the other share items, an empty selection here shows no toast and leaves
                // the mode open.
                fragment.createContactObjectToShare();
                if (fragment.contactsToShare != null && fragment.contactsToShare.size() > 0) {
                    fragment.shareGroups();
                    mode.finish();
                }
                returnValue = true;
            } else if (itemId == R.id.id_03aa) {
                // removeFromGroup only opens a confirmation dialog. The DELETE_GROUP_CONTACT call
                // happens only if the user confirms.
                if (fragment.guidList != null && fragment.guidList.size() > 0) {
                    fragment.removeFromGroup();
                }
                returnValue = true;
            } else if (itemId == R.id.header_01a5) {
                if ((fragment.guidList != null) &&
                        (fragment.guidList.size() > 0)) {
                    // One item toggles favorites: outside the favorites list it marks the
                    // selection as favorites, and inside it removes them. The request runs through
                    // FavoriteAsyncTask, which shows the progress dialog first.
                    if (!fragment.mFragmentQueryLogicHelper.isFavoritesType(fragment.adapterType)) {
                        if ((fragment.guidList != null) &&
                                (fragment.guidList.size() > 0)) {
                            fragment.makeFavoriteRequest(true);
                        }
                    } else {
                        if ((fragment.guidList != null) &&
                                (fragment.guidList.size() > 0)) {
                            fragment.makeFavoriteRequest(false);
                        }
                    }
                } else {
                	fragment.mToastFactory.makeToastFromResId(R.string.select_contact_first_toast, Toast.LENGTH_SHORT).show();
                }
                returnValue = true;
            } else if (itemId == R.id.id_03a8) {
                // This share path also clears the adapter selection, finishes the action mode,
                // unlocks paging and empties contactsToShare itself. onDestroyActionMode repeats
                // the adapter reset when the mode closes.
                fragment.createContactObjectToShare();
                if (fragment.contactsToShare != null && fragment.contactsToShare.size() > 0) {
                    fragment.share(true);
                    fragment.mAdapter.setMultiSelection(false);
                    fragment.mAdapter.removeSelection();
                    fragment.mAdapter.notifyDataSetChanged();
                    fragment.mActionMode.finish();
                    if (fragment.mFragmentStatusListener != null)
                        fragment.mFragmentStatusListener.lockPaging(false);
                    fragment.clearContactObjectsToShare();
                } else {
                    fragment.mToastFactory.makeToastFromResId(R.string.select_contact_first_toast, Toast.LENGTH_SHORT).show();
                }
                returnValue = true;
            } else if (itemId == R.id.id_03bc) {
                // keyAt(i) gives the adapter position of the i-th selected entry. The loop walks
                // the first getSelectedCount() entries and collects column 5 of each row for the
                // download request.
                SparseBooleanArray selected = fragment.mAdapter.getSelectedIds();
                List<String> guids = new ArrayList<>();
                for (int i = 0; i < fragment.mAdapter.getSelectedCount(); i++) {
                    Cursor cursor = (Cursor) fragment.mAdapter.getItem(selected.keyAt(i));
                    String guid = cursor.getString(5);
                    guids.add(guid);
                }
                Map<String, Object> contactsDownloadStatus = new HashMap<String, Object>();
                contactsDownloadStatus.put("CONTACTS_DIRECT_DOWNLOAD", guids);
                fragment.syncServiceHandler.makeServiceCall(NabActions.DOWNLOAD_SHARED_CONTACTS, contactsDownloadStatus);
            }
            return returnValue;
        }
        /**
         * Runs whenever the mode closes, whether through the platform's done control or through
         * mode.finish() from any path, so the picker and add-to-group flows commit here. The
         * resets at the end take the adapter out of multi-select and empty contactsToShare for the
         * next selection.
         */
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Add-to-group mode, where group_name is given and the screen is not a group list. If
            // a group with that title exists, the contacts are added to it; otherwise a new group
            // is created with them. Both success cases finish the activity.
            if (fragment.groupName != null && !fragment.groupContactList) {
                if (fragment.guidList != null && fragment.guidList.size() > 0) {
                	String groupGuid = fragment.getGuidForName(fragment.groupName);
                	if (groupGuid != null) {
                		fragment.makeAddContactToGroup(groupGuid);
                	} else {
                		fragment.makeAddGroupCall();
                	}
                }
            }
            // In this mode the additional contacts are appended to the share selection rather than
            // shared at once.
            if (fragment.toAddAdditionalContacts) {
            	fragment.createContactObjectToShare();
                fragment.share(false);
            }

            // Both picker modes hand a result back to the caller and close the activity. Only
            // recipient picking adds the share_recipient_ids extra and passes contactIdList to
            // ShareOptionsHelper.
            if (fragment.toSelectRecipient || fragment.toAddAdditionalContacts) {
                Intent result = new Intent();
                if (fragment.toSelectRecipient) {
                    fragment.createRecipientContactObjects();
                    result.putExtra("share_recipient_ids", "CONTACTS");
                    fragment.mShareOptionsHelper.setShareItems(fragment.contactIdList);
                }
                fragment.getActivity().setResult(Activity.RESULT_OK, result);
                fragment.clearContactObjectsToShare();
                fragment.getActivity().finish();
            }
            fragment.mAdapter.setMultiSelection(false);
            fragment.mAdapter.removeSelection();
            fragment.mActionMode = null;
            if(fragment.mFragmentStatusListener!=null)
            	fragment.mFragmentStatusListener.lockPaging(false);
    		fragment.mAdapter.notifyDataSetChanged();
    		fragment.clearContactObjectsToShare();
        }

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            // The spinner's second entry is select all (see refreshActionBar). Position 1
            // therefore selects every row, redraws the count and makes guidList the adapter's own
            // list, while position 0 is the count label and does nothing.
            if (position == 1) {
                fragment.mAdapter.selectAll();
                fragment.refreshActionBar();
                if (fragment.guidList != null) {
                    fragment.guidList.clear();
                }
                fragment.guidList = fragment.mAdapter.guidList;
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }

    }

    /**
     * Renders the action-mode spinner entries from a fixed row layout, with the text in a fixed
     * colour taken from the fragment's resources.
     */
    static class CustomSpinnerAdapter extends ArrayAdapter<String> {

        final ContactListFragmentCursor fragment;

        Context context;

        int layoutResId;

        int textViewResId;

        String[] items;

        public CustomSpinnerAdapter(final ContactListFragmentCursor fragment,
                final Context context, final int layoutResId, final int textViewResId,
                final String[] items) {
            super(context, R.layout.group_list_fragment_cursor_0048, R.id.id_0120, items);
            this.fragment = fragment;
            this.context = context;
            this.layoutResId = R.layout.group_list_fragment_cursor_0048;
            this.textViewResId = R.id.id_0120;
            this.items = items;
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            // A new row is inflated when convertView is null, and its text view gets the colour
            // and the item at this position.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResId, null);
                TextView sellerTitle = (TextView) row
                        .findViewById(textViewResId);
                sellerTitle.setTextColor(fragment.getResources().getColor(R.color.color_0022));
                sellerTitle.setText(items[position]);
            }
            return row;
        }
    }

    /**
     * Wraps makeModifyFavoriteCall. onPreExecute shows the fragment's progress dialog, which the
     * MODIFY_CLOUD_CONTACT success case or onNabCallFail later dismisses. favoriteStatus must be
     * set before execute, as makeFavoriteRequest does.
     */
    static class FavoriteAsyncTask extends AsyncTask {

        final ContactListFragmentCursor fragment;

        boolean favoriteStatus;

        public FavoriteAsyncTask(final ContactListFragmentCursor fragment,Log log) {
        	super(log);
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fragment.showProgressDialog();
        }

        @Override
        protected Object doInBackground(final Object... params) {
            fragment.makeModifyFavoriteCall(favoriteStatus);
            return null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute((Void) result);
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Reads every mode flag from the arguments before anything uses them, so getArguments()
        // must not be null. prepareNabCallBack has to run before the service handler is created,
        // because the handler is built with mNabCallBack. The listener registered on ch_prefs
        // refreshes the sync menu items and is removed in onDestroy.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        String currentAccountName = getArguments().getString(
                "currentAccountName");
        if (currentAccountName != null) {
            // isGoogleAccount is set for accounts that ContactUtil.isGroupReadOnly reports. The
            // flag later hides share, favorite and group actions and turns off long-press.
            isGoogleAccount = ContactUtil.isGroupReadOnly(currentAccountName);
            currentAccount = currentAccountName;
        }
        isFromShare = getArguments().getBoolean("FROM_SHARE",false);
        mLog.debug(TAG, "Oncreate   : %b",isFromShare);
        adapterType = getArguments().getString("adapter_type");
        toSelectRecipient = getArguments().getBoolean(
                "select_recipients", false);
        toAddAdditionalContacts = getArguments().getBoolean("add_contacts_share",
                false);
        prepareNabCallBack();
		syncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(mNabCallBack);
        groupName = getArguments().getString("group_name");
        groupContactList = getArguments().getBoolean(
                "groups");
        contactGroupAddContacts = getArguments().getBoolean(
                "contactGroupAddContacts");
        groupGUID= getArguments().getString("group_guid");
        isGroupRecipient = getArguments().getBoolean("group_recipient",false);
        isApiVersionGreater = mNabUtil.isApiVersionGreater();
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
                mSyncAllNowMenuHelper.updateMenuItems(mMenu);
            }
        };
        getActivity().getSharedPreferences("ch_prefs",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        mSyncAllNowMenuHelper.registerPreferenceListener();
    }

    /**
     * Builds the single callback to which every service request of this fragment reports. It
     * dispatches on the service id passed back.
     */
    private void prepareNabCallBack() {
        mNabCallBack = new NabCallback() {
            @Override
            public void onNabCallSuccess(final int service,
                    final Map<String, Object> status) {
                // For every successful service, the transparent dialog is dismissed and the action
                // mode finished first, and finishing the mode runs onDestroyActionMode.
                mDialogFactory.dismissDialog(getActivity(), transparentProgressDialog);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                switch (service) {

                case NabActions.MODIFY_BUDDY_STATUS:
                    refresh();
                    break;
                // Services 30 and 31 add contacts to a new or existing group. On success the
                // picker activity closes, and the groups lists (watching their lookup) reload.
                case NabActions.ADD_GROUPS:
                    dismissDialog();
                    getActivity().getContentResolver().notifyChange(ContactsCloud.GroupsMembership.CONTENT_LOOKUP_URI, null);
                    getActivity().finish();
                    break;
                case NabActions.ADD_GROUP_CONTACT:
                    dismissDialog();
                    getActivity().getContentResolver().notifyChange(ContactsCloud.GroupsMembership.CONTENT_LOOKUP_URI, null);
                    getActivity().finish();
                    mAdapter.notifyDataSetChanged();
                    break;
                case NabActions.DELETE_GROUP_CONTACT:
                    mAdapter.notifyDataSetChanged();
                    dismissDialog();
                    getActivity().getContentResolver().notifyChange(ContactsCloud.GroupsMembership.CONTENT_LOOKUP_URI, null);
                    // alloperationresult is read as a Boolean. A null status or a missing entry
                    // skips the toast, but the notify steps above still run.
                    if(status!=null && status.get("alloperationresult")!=null){
                        boolean statusResult =(Boolean) status.get("alloperationresult");
                        mLog.verbose(TAG, "onNabCallSuccess: DELETE_GROUP_CONTACT :: status %b",statusResult);
                        if(statusResult) {
                            mToastFactory.makeToastFromResId(R.string.contacts_removed_from_group_toast, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case NabActions.DELETE_GROUPS:
                    dismissDialog();
                    getActivity().getContentResolver().notifyChange(ContactsCloud.GroupsMembership.CONTENT_LOOKUP_URI, null);
                    if(status!=null && status.get("alloperationresult")!=null){
                        boolean statusResult =(Boolean) status.get("alloperationresult");
                        mLog.verbose(TAG, "onNabCallSuccess: DELETE_GROUPS :: status %b", statusResult);
                        if(statusResult) {
                            mToastFactory.makeToastFromResId(R.string.groups_deleted_toast, Toast.LENGTH_SHORT).show();
                        }
                    }
                    getActivity().finish();
                    break;
                case NabActions.MODIFY_CLOUD_CONTACT:
                    dismissDialog();
                    if(status!=null && status.get("alloperationresult")!=null){
                        boolean statusResult =(Boolean) status.get("alloperationresult");
                        mLog.verbose(TAG, "onNabCallSuccess: MODIFY_CLOUD_CONTACT :: status %b",statusResult);
                        if(statusResult) {
                            // The toast follows favoriteStatus, which is the flag passed to the
                            // last makeModifyFavoriteCall.
                            if (favoriteStatus) {
                                mToastFactory.makeToastFromResId(R.string.favorite_added, Toast.LENGTH_SHORT).show();
                            }else{
                                mToastFactory.makeToastFromResId(R.string.favorite_removed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onNabCallFail(final NabException nabException) {
            	// Dismisses both progress dialogs, then posts the error dialog to the UI thread
            	// using a newly created ErrorDisplayer. A failed add to an existing group
            	// (currentNabActions 31) also closes the activity.
            	dismissDialog();
            	mDialogFactory.dismissDialog(getActivity(), transparentProgressDialog);
                errorDisplayer = mErrorDisplayerFactory.newErrorDisplayer(getActivity());
                final NabException exception = nabException;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (transparentProgressDialog != null) {
							transparentProgressDialog.dismiss();
						}
                        errorDisplayer.showErrorDialog(exception);
                    }
                });
                if (currentNabActions == 31) {
                    getActivity().finish();
                }
            }

        };
    }

    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onDestroy() {
        // Unregisters the same listener instance that onCreate registered. Keeping it in a field
        // is what makes the unregister match.
        getActivity().getSharedPreferences("ch_prefs",
                Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
        mSyncAllNowMenuHelper.unregisterPreferenceListener();
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // The spinner layout is inflated here but appears only when updateActionBar sets it as the
        // action mode's custom view.
        mActionModeSpinnerLayout = (LinearLayout) inflater.inflate(
                R.layout.group_list_fragment_cursor_001c, null);
        mActionModeSpinner = (Spinner) mActionModeSpinnerLayout
                .findViewById(R.id.action_mode_spinner_006b);

        View view = inflater.inflate(R.layout.group_list_fragment_cursor_0045, null);
        mList = (SecurePinneadHeaderListView) view.findViewById(android.R.id.list);
        mList.setListener(this);
        // Group-recipient screens get no long-press handler, so they cannot enter multi-select by
        // long-press.
        if (!isGroupRecipient) {
            mList.setOnItemLongClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init() must run first so mAdapter exists before onLoadFinished swaps a cursor into it.
        // Favorites take priority over groups, and a group loader needs both adapterType and the
        // groups key.
        init();
        int loaderId = CONTACTS_LOADER_ID;
        if (adapterType != null && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
            loaderId = FAVORITES_LOADER_ID;
        } else if (adapterType != null
                && getArguments().containsKey("groups")) {
            loaderId = GROUPS_LOADER_ID;
        }
        getLoaderManager().initLoader(loaderId, null, this);
    }

    private Menu mMenu;

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Keeps the menu so the preference listener and onLoadFinished can hide items later.
        // Group-recipient screens get no menu at all. A shared group list skips its menu while
        // multi-select is on, which reads mAdapter, so the adapter must already exist.
        mMenu = menu;
        if (!isGroupRecipient) {
            if (adapterType != null
                    && mFragmentQueryLogicHelper.isBuddiesQuery(adapterType)) {
                inflater.inflate(R.menu.menu_0007, menu);
            } else if (adapterType != null
                    && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
                inflater.inflate(R.menu.menu_0022, menu);
            } else if (groupContactList) {
                if (isFromShare){
                    if(!mAdapter.getMultiSelection())
                    inflater.inflate(R.menu.contacts_share_by_me_0046, menu);
                } else {
                    inflater.inflate(R.menu.menu_000d, menu);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after each supportInvalidateOptionsMenu, so the empty flags set in onLoadFinished
        // take effect here: an empty favorites or contacts list loses its select and share items.
        mSyncAllNowMenuHelper.refreshSyncInProgress();
        mSyncAllNowMenuHelper.updateMenuItems(menu);
        boolean isFavoriteList = adapterType != null && mFragmentQueryLogicHelper.isFavoritesType(adapterType);
        if (isFavoriteList) {
            disallowMenuItems(menu);
        }

        if (getArguments().getBoolean("currentName")) {
            mFragmentMenuHelper.hideItem(menu, R.id.id_03af);
            mFragmentMenuHelper.hideItem(menu, R.id.id_03ae);
        }

        if(isGoogleAccount && !mApiConfigManager.isContactsShareEnabled()){
            mFragmentMenuHelper.hideItem(menu,R.id.id_03ab);
            mFragmentMenuHelper.hideItem(menu,R.id.id_03be);
        }
        if(isGoogleAccount || !mApiConfigManager.isContactsShareEnabled() || showNativeContacts()){
            mFragmentMenuHelper.hideItem(menu,R.id.id_03a8);
        }
        if (emptyFavorite) {
            mFragmentMenuHelper.hideItem(menu,R.id.id_03be);
            mFragmentMenuHelper.hideItem(menu,R.id.id_03b3);
        }
        if (emptyContact) {
            mFragmentMenuHelper.hideItem(menu,R.id.id_039a);
            mFragmentMenuHelper.hideItem(menu,R.id.id_03b3);
            mFragmentMenuHelper.hideItem(menu,R.id.id_03ab);
        }
    }

    private void disallowMenuItems(Menu menu) {
        mFragmentMenuHelper.hideItem(menu,R.id.id_03b0);
        mFragmentMenuHelper.hideItem(menu,R.id.id_03b4);
        mFragmentMenuHelper.hideItem(menu,R.id.id_03b2);
        mFragmentMenuHelper.hideItem(menu,R.id.id_03ab);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The sync helper gets the item first, and if it handles the item the result is true.
        // Help, group launch and share return early; the other handled items still fall through to
        // the superclass and return its result.
        boolean result = true;
        int itemId = item.getItemId();
        if (!mSyncAllNowMenuHelper.onMenuItemSelected(getActivity(), item)) {
            if (itemId == R.id.id_03ab || itemId == R.id.contact_select_menu) {
                // Entering multi-select clears the old guid selection, starts the action mode,
                // redraws the adapter and then sets the spinner as the mode's title.
                if (guidList != null) {
                    guidList.clear();
                }
                startActionMode();
                mAdapter.setMultiSelection(true);
                mAdapter.notifyDataSetChanged();
                updateActionBar();
            } else if (itemId == R.id.id_03a2) {
                mAdapter.setMultiSelection(true);
                mAdapter.notifyDataSetChanged();
            } else if (itemId == R.id.id_03be) {
                if (guidList != null) {
                    guidList.clear();
                }
                mAdapter.setMultiSelection(true);
                startActionMode();
                mAdapter.notifyDataSetChanged();
                updateActionBar();
            } else if (itemId == R.id.id_03ac) {
                getActivity().onSearchRequested();
            } else if (itemId == R.id.id_03ad) {
                showSortByDialog();
            } else if (itemId == R.id.id_03ae) {
                deleteGroup();
            } else if (itemId == R.id.id_03a1) {
                startActivity(new Intent(getActivity(), HelpActivity.class));
                return result;
            } else if (itemId == R.id.id_03af) {
                mActivityLauncher.launchContactGroupActivity(getActivity(), getArguments().getString("title"));
                return result;
            } else if (itemId == R.id.id_03a8) {
                createContactObjectToShare();
                if (contactsToShare != null && contactsToShare.size() > 0) {
                    shareGroups();
                }
                return result;
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Offers two sort options mapped to the values 0 and 1. The choice is stored under sort_value
     * and applied through notifySortChanged, which restarts the loader.
     */
    public void showSortByDialog() {
		final SelectionDialog sortByDialog = new SelectionDialog(getActivity(),
				mLog);
		sortByDialog.setTitle(R.string.sort_by_title);

		int selectedItem = 1;

		// any stored value other than 0 is normalized to 1
		if (mNabUtil.getNabPreferences().getInt("sort_value", 1) != 0) {
		   SharedPreferences.Editor editor = mNabUtil.getNabPreferences().edit();
		   editor.putInt("sort_value", 1);
		   editor.commit();
		} else {
		   // This branch is reached only when the stored value is 0, so 0 is preselected. By
		   // contrast, a stored 3 is rewritten to 1 above and option 1 is preselected.
		   selectedItem = mNabUtil.getNabPreferences().getInt(
										"sort_value", 1);
		}
		String[] itemEntries = getResources().getStringArray(
				R.array.contacts_sort_options);
		int[] values = {0,1};
		sortByDialog.setItemsWithSelection(itemEntries, values, selectedItem);
		sortByDialog.setOwnerActivity(getActivity());
		sortByDialog
				.setOnItemSelectionListener(new SelectionDialog$OnItemSelectionListener() {

					@Override
					public void onItemSelected(int selection) {
						SharedPreferences.Editor editor = mNabUtil.getNabPreferences().edit();
						editor.putInt("sort_value", selection);
						editor.commit();
						notifySortChanged(selection);
					}

					public void onNothingSelected() {
					}
				});
		sortByDialog.show();
	}

    private void deleteGroup() {
        Resources res = getResources();
        // The plural message uses the adapter's selected-row count. Confirming calls
        // makeDeleteGroupCall, and cancelling rebuilds the list through refresh().
        int selCount = mAdapter.getSelectedCount();
        mNabUiUtils.showAlertDialog(getActivity(),
                DialogDetails.MessageType.INFORMATION,
                getString(R.string.delete_group_title),
                res.getQuantityString(R.plurals.plural_0028, selCount),
                getString(R.string.delete_group_title),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface alertdialog, final int which) {
                        makeDeleteGroupCall();
                    }
                }, getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        refresh();
                    }
                });
    }

    final void makeDeleteGroupCall(){
        // Does nothing when there is no group_guid. The request carries a one-element guid list
        // under param_group_contact_association. On success, the DELETE_GROUPS case shows a toast
        // when alloperationresult is true and closes the activity.
        if(groupGUID!=null){
            mLog.debug(TAG,"deleteGroup: gParam: %s",groupGUID);
            List<String> groupGuidList = new ArrayList<String>();
            groupGuidList.add(groupGUID);
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("param_group_contact_association",groupGuidList);
            showProgressDialog();
            syncServiceHandler.makeServiceCall(NabActions.DELETE_GROUPS, parameters);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // Outside multi-select and add-to-group mode, a tap opens ContactCardActivity keyed by
        // column 0 of the tapped row. Otherwise the tap toggles that row's selection.
        if (!mAdapter.getMultiSelection() && !contactGroupAddContacts) {
            Cursor cursor = mAdapter.getCursor();
            int pos = cursor.getPosition();
            // Maps the list position to a cursor row by subtracting the section's offset plus one:
            // position 7 in a section whose offset is 4 reads row 7 - (4 + 1) = 2. The saved
            // position is restored afterwards, so the adapter's cursor is left where it was.
            cursor.moveToPosition(position
                    - (mAdapter.mSectionToOffset.get(mAdapter
                            .getSectionForPosition(position)) + 1));
            Intent intent = new Intent(getActivity(),
                    ContactCardActivity.class);
            intent.putExtra("contact_key",
                    cursor.getString(0));

            intent.putExtra("currentAccountName",
                    currentAccount);
            intent.putExtra("FROM_SHARE",
                    isFromShare);
            intent.putExtra("group_recipient",
                    isGroupRecipient);
            cursor.moveToPosition(pos);
            getActivity().startActivity(intent);
        } else {
            onItemSelected(position);
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> result = null;
        String selection = null;
        String[] selectionArg = null;
        CursorLoader loader = new CursorLoader(getActivity());
        // Recipient picking with native contacts reads the platform Contacts provider, with the
        // projection chosen by API level. Every other case reads the cloud contacts table, with
        // the projection matching mSortOrder.
        if (toSelectRecipient && showNativeContacts()) {
			if(isApiVersionGreater) {
				loader.setProjection(NATIVE_CONTACTS_PROJECTION);
			}else {
				loader.setProjection(NATIVE_CONTACTS_PROJECTION_2X);
			}
            loader.setUri(ContactsContract.Contacts.CONTENT_URI);
        } else {
            if (mSortOrder == 0) {
                loader.setProjection(CONTACTS_PROJECTION);
            } else {
                loader.setProjection(CONTACTS_PROJECTION_ALT);
            }
			loader.setUri(ContactsCloud.Contacts.CONTENT_URI);
        }
		loader.setSortOrder(getSortOrder(mSortOrder));
		if (adapterType != null && mFragmentQueryLogicHelper.isBuddiesQuery(adapterType)) {
            selection = "buddy_user_status=?";
            selectionArg = BUDDIES_SELECTION_ARGS;
        } else if (adapterType != null
                && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
            // Binds "1" and the current account, so an account change needs a loader restart,
            // which notifyAccountChanged performs.
            selection = "deleted=0 AND favoriate= ? AND account_name=?";
            selectionArg = new String[2];
            selectionArg[0] = "1";
            selectionArg[1] = currentAccount;
        } else if (adapterType != null
                && getArguments().containsKey("groups")) {
            // Both group queries bind the group_guid argument. The share view matches on guid and
            // group_guid, and the normal view on wsgid and group_id; only the normal view excludes
            // deleted rows.
            if (isFromShare) {
                selection = "guid IN ( SELECT contact_guid FROM group_membership WHERE group_guid = ?)";
            } else {
                selection = "deleted=0 AND wsgid in (SELECT person FROM group_membership WHERE group_id = ?)";
            }
            selectionArg = new String[1];
            selectionArg[0] = getArguments().getString("group_guid");
        } else if (!(toSelectRecipient && showNativeContacts())) {
            selection = "deleted=? AND profile=0 AND account_name=?";
            selectionArg = new String[2];
            selectionArg[0] = "0";
            selectionArg[1] = currentAccount;
        }
        // Long-press, and with it multi-select by long-press, is set for read-only accounts each
        // time a loader is created.
        if (isGoogleAccount) {
            mList.setLongClickable(false);
        } else {
            mList.setLongClickable(true);
        }
        // On tablet layouts the CursorLoader built above is not returned. A tablet loader is built
        // from the same sort order and selection instead, and recipient picking there uses the
        // native loader whether or not native contacts are enabled.
        if(mApiConfigManager.isTabletLayout()) {
            if (toSelectRecipient) {
                result = new TabletNativeContactsLoader(getActivity(),
                        getSortOrder(mSortOrder), selection, selectionArg,isApiVersionGreater);
            } else {
                result = new TabletCloudContactsLoader(getActivity(),
                        getSortOrder(mSortOrder), selection, selectionArg);
            }
        }else{
            loader.setSelection(selection);
            loader.setSelectionArgs(selectionArg);
            result = loader;
        }
        return result;
    }

    /**
     * Sort value 0 gives "display_name COLLATE LOCALIZED asc", and any other value, such as 1,
     * gives "display_name_alt COLLATE LOCALIZED asc".
     */
    private String getSortOrder(final int sortBy) {
        String result = "display_name";
        if (sortBy == 0) {
            result = result + " COLLATE LOCALIZED asc";
        } else {
            result = result + "_alt" + " COLLATE LOCALIZED asc";
        }
        return result;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // An empty result picks an empty view by screen type and sets the flags that
        // onPrepareOptionsMenu reads. A non-empty result clears those flags, resets the scroller
        // and enables fast scroll. In both cases the cursor goes to the adapter and the menu is
        // invalidated.
        if (cursor.getCount() == 0) {
            if (getArguments().containsKey("groups")) {
                mFragmentMenuHelper.hideItem(mMenu, R.id.id_03ab);
                mFragmentMenuHelper.hideItem(mMenu, R.id.id_03b3);
                mFragmentMenuHelper.hideItem(mMenu, R.id.id_03a8);
                mFragmentMenuHelper.hideItem(mMenu, R.id.id_03ad);
                mFragmentMenuHelper.hideItem(mMenu, R.id.id_03ac);
                showEmptyView(getString(R.string.groups_empty_message), true);
            } else if (adapterType != null
                    && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
                showEmptyView(getString(R.string.favorite_contacts_empty_message), true);
                emptyFavorite = true;
            } else {
                emptyContact = true;
                // For an empty contacts list, the dataclass statistics decide the message. If
                // several rows come back, only the last row's values are kept.
                ContentResolver contentResolver = getActivity().getContentResolver();
                Cursor dataClassStatCursor = contentResolver.query(Dataclasses$DataclassStatistics.CONTENT_URI,
                        DATACLASS_PROJECTION,  null, null, null);
                int count = 0;
                int nativeContactCount = 0;
                if ( dataClassStatCursor != null && dataClassStatCursor.getCount() > 0) {
                    try {
                        while (dataClassStatCursor.moveToNext()) {
                            nativeContactCount = dataClassStatCursor.getInt(1);
                            count = dataClassStatCursor.getInt(0);
                        }
                    } finally {
                        dataClassStatCursor.close();
                    }
                }
                // count comes from column 0 and nativeContactCount from column 1. With 0 and 0 the
                // empty message is shown, with 0 and 5 the not-backed-up message, and with 3 and 0
                // the loading message; only the first uses the empty title.
                if (nativeContactCount==0 && count == 0) {
                    showEmptyView(getString(R.string.contacts_empty_message), true);
                } else if(count==0 && nativeContactCount>0){
                    showEmptyView(getString(R.string.contacts_not_backed_up_message),false);
                } else if(count>0 || nativeContactCount>0){
                    showEmptyView(getString(R.string.contacts_loading_message),false);
                }
            }
            mAdapter.swapCursor(cursor);
        } else {
            emptyContact = false;
            emptyFavorite = false;
            mAdapter.swapCursor(cursor);
            mList.resetScroller();
            mList.setFastScrollEnabled(true);
        }
        mList.setOnScrollListener(mAdapter);
        if(getActivity()!=null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Releases the adapter's cursor so the adapter no longer refers to data the loader is
        // about to close.
        mAdapter.swapCursor(null);
    }

    /**
     * Changes the shared sort order and restarts the current loader, so onCreateLoader rebuilds
     * both the projection and the ORDER BY.
     */
    public void notifySortChanged(final int order) {
        mSortOrder = order;
        int loaderId = CONTACTS_LOADER_ID;
        if (adapterType != null && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
            loaderId = FAVORITES_LOADER_ID;
        } else if (adapterType != null
                && getArguments().containsKey("groups")) {
            loaderId = GROUPS_LOADER_ID;
        }
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    /**
     * Bound into the contacts and favorites selections. It stays empty until onCreate or
     * notifyAccountChanged sets it.
     */
    private String currentAccount = "";

    boolean isGoogleAccount;

    private boolean emptyContact;

    private boolean emptyFavorite;

    private boolean isApiVersionGreater;

    /**
     * Updates the account and its read-only flag, then refreshes the menu. It restarts the current
     * loader, because the account is a bind argument of the query.
     */
    public void notifyAccountChanged(String currentAccountName) {
        currentAccount = currentAccountName;
        isGoogleAccount = ContactUtil.isGroupReadOnly(currentAccount);
        if(getActivity()!=null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        int loaderId = CONTACTS_LOADER_ID;
        if (adapterType != null && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
            loaderId = FAVORITES_LOADER_ID;
        } else if (adapterType != null
                && getArguments().containsKey("groups")) {
            loaderId = GROUPS_LOADER_ID;
        }
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    private void showProgressDialog(String message) {
        // Builds a cancelable spinner dialog, and a null or empty message leaves it without text.
        // Only dismissProgressDialog closes it; dismissDialog does not.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        if (!TextUtils.isEmpty(message)) {
            progressDialog.setMessage(message);
        }
        progressDialog.setOwnerActivity(getActivity());
        mDialogFactory.showDialog(getActivity(), progressDialog);
    }

    public void dismissProgressDialog() {
        mDialogFactory.dismissDialog(getActivity(), progressDialog);
	}

    public void showEmptyView(String message,boolean isTrue) {
        ViewGroup listParent;
        // Attaches the empty view to the id_0113 container when the root holds one, otherwise to
        // the root itself. Nothing is shown if the fragment's view is not a ViewGroup.
        View view = getView();
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            listParent = parent;
            View tmpList = parent.findViewById(R.id.id_0113);
            if (tmpList instanceof ViewGroup) {
                listParent = (ViewGroup) tmpList;
            }
            // Copies the container's layout params with centred gravity, so the empty view wraps
            // its content in the middle.
            ViewGroup.LayoutParams lp = mBaseActivityUtils.copyLayoutParams(
                    listParent.getLayoutParams(), Gravity.CENTER,
                    new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.group_list_fragment_cursor_0069, null);
            // An earlier view with id_00cf is removed before the new one is added.
            View currentEmptyView = listParent.findViewById(R.id.id_00cf);
            if (currentEmptyView != null)
                listParent.removeView(currentEmptyView);
            TextView emptyTextView  = (TextView) emptyView.findViewById(R.id.empty_text_view_00d1);
            TextView emptyTextViewSubtitle =(TextView) emptyView.findViewById(R.id.empty_text_00d2);
            ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.empty_icon_00d0);
            emptyTextView.setText(getEmptyViewTitle(isTrue));
            emptyTextViewSubtitle.setText(message);
            if (adapterType != null && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
                emptyImage.setImageResource(R.drawable.ic_014b);
            } else {
                emptyImage.setImageResource(R.drawable.ic_014f);
            }
            listParent.addView(emptyView, lp);
            mList.setEmptyView(emptyView);
        }
    }

    /**
     * Favorites and group screens have fixed titles. Only the plain contacts screen uses isTrue:
     * true when nothing is stored, and false for the not-backed-up and loading cases.
     */
    private String getEmptyViewTitle(boolean isTrue) {
        if (adapterType != null && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
            return getString(R.string.favorite_contacts_empty_title);
        } else if (adapterType != null
                && getArguments().containsKey("groups")) {
            return getString(R.string.groups_empty_title);
        } else {
            return (isTrue == true) ? getString(R.string.contacts_empty_title) :  getString(R.string.contacts_not_backed_up_title);
        }
    }

    @Override
    public void onItemSelected(final int position) {

        mAdapter.toggleSelection(position);
        mAdapter.itemLongClick();
        mAdapter.isEnabled(position);

        final boolean hasSelectedIds = mAdapter.getSelectedCount() >= 0;
        final boolean hasSelectedListIds = mAdapter.getSelectedIds().size() >= 0;
        if (hasSelectedIds || hasSelectedListIds) {
            if (guidList == null) {
                guidList = new ArrayList<String>();
            }
            if (toSelectRecipient) {
                if (contactIdList == null) {
                    contactIdList = new ArrayList<>();
                }
            }
            if (contactsToShare == null) {
                contactsToShare = new ArrayList<>();
            }
        }

        // For buddy lists the cursor is moved with the same section-offset adjustment as the
        // multi-select branch below, which then leaves the buddy guid alone.
        if (adapterType != null && mFragmentQueryLogicHelper.isBuddiesQuery(adapterType)) {
            if (mAdapter.checkStatus(position)) {
                mAdapter.getCursor().moveToPosition(position - (mAdapter.mSectionToOffset.get(mAdapter.getSectionForPosition(position)) + 1));
                guidList.add(mAdapter.getCursor().getString(1));
            } else {
                if (guidList.size() >= 0) {
                    mAdapter.getCursor().moveToPosition(position - (mAdapter.mSectionToOffset.get(mAdapter.getSectionForPosition(position)) + 1));
                    guidList.remove(mAdapter.getCursor().getString(1));
                }
            }
        }

        // In multi-select, cloud recipient picking toggles the row's column-5 value in
        // contactIdList. Every other non-buddy list toggles the column-1 value in guidList, so
        // toggling a row twice restores the list.
        if (mAdapter.getMultiSelection()) {
            mAdapter.getCursor().moveToPosition(
                    position
                            - (mAdapter.mSectionToOffset.get(mAdapter
                                    .getSectionForPosition(position)) + 1));
            mLog.debug(TAG, "onItemSelected :mAdapter.getCursor().getString(ContactsInterface.DATA_KEY_IDX) ::::" + mAdapter.getCursor().getString(1));
            if (toSelectRecipient && !showNativeContacts()) {
                String contact_id = mAdapter.getCursor().getString(5);
                if (contactIdList.contains(contact_id)) {
                    contactIdList.remove(contact_id);
                } else {
                    contactIdList.add(contact_id);
                }
            }
            if (!toSelectRecipient && !(adapterType != null && mFragmentQueryLogicHelper.isBuddiesQuery(adapterType))) {
                String guid = mAdapter.getCursor().getString(1);
                if (guidList.contains(guid)) {
                    guidList.remove(guid);
                } else {
                    guidList.add(guid);
                }
            }
        } else {
            // Outside multi-select, the row's guid is only removed, never added.
            if (guidList.size() > 0) {
                mAdapter.getCursor().moveToPosition(position - (mAdapter.mSectionToOffset.get(mAdapter.getSectionForPosition(position)) + 1));
                guidList.remove(mAdapter.getCursor().getString(1));
            }
        }
        // When no action mode is running, the else branch starts one; in recipient mode it also
        // locks paging and makes isContactSelected return true.
        if ((!hasSelectedIds && !hasSelectedListIds) || mActionMode != null) {
            if ((!hasSelectedListIds || !hasSelectedIds) && mActionMode != null
                    && mFragmentStatusListener != null) {
                // All selections are removed
                mActionMode.finish();
                mFragmentStatusListener.lockPaging(false);
                if (toSelectRecipient) {
                    isHavingContact = false;
                }
            }
        } else {
            // Start the CAB using the ActionMode.Callback defined above
            startActionMode();
            if (toSelectRecipient && mFragmentStatusListener != null) {
                mFragmentStatusListener.lockPaging(true);
                isHavingContact = true;
            }
        }
        updateActionBar();
    }

    /**
     * Turns each selected row into a ContactsDescriptionItem: column 2 is the name, column 3 the
     * picture, column 1 the wsg id and column 5 the uri, plus the favoriate flag. It appends
     * without clearing and needs contactsToShare already created by onItemSelected.
     */
    final void createContactObjectToShare() {
        SparseBooleanArray selected = mAdapter.getSelectedIds();
        for (int i = 0; i < mAdapter.getSelectedCount(); i++) {
            Cursor cursor = (Cursor) mAdapter.getItem(selected.keyAt(i));
            ContactsDescriptionItem item = new ContactsDescriptionItem();
            item.setAdapterType("CONTACTS");
            item.setName(cursor.getString(2));
            item.setPictureUri(cursor.getString(3));
            String wsguid = cursor.getString(1);
            mLog.debug(TAG, " WSG ID : %s ", wsguid);
            item.setWsgId(wsguid);
            String guid = cursor.getString(5);
            mLog.debug(TAG, " ITEM GUID ID : %s ", guid);
            item.setUri(guid);
            item.setIsFavorite(cursor.getInt(cursor.getColumnIndex("favoriate")));
            contactsToShare.add(item);
        }
    }

    /**
     * Adds one ContactData per selected row, using column 0 as the id. The name from column 2 is
     * set only when isApiVersionGreater is true, which matches the projection chosen in
     * onCreateLoader.
     */
    final void createRecipientContactObjects() {
        SparseBooleanArray selected = mAdapter.getSelectedIds();
        for (int i = 0; i < mAdapter.getSelectedCount(); i++) {
            Cursor cursor = (Cursor) mAdapter.getItem(selected.keyAt(i));
            ContactData data = new ContactData();
            data.setContactId(cursor.getString(0));
            if(isApiVersionGreater) {
                data.setName(cursor.getString(2));
            }
            contactIdList.add(data);
        }
    }

    final void clearContactObjectsToShare() {
    	if (contactsToShare != null) {
    		contactsToShare.clear();
    	}
    }

    @Override
    public void onShowLoading() {
        ProgressDialog dialog = progressDialog;
    }

    @Override
    public void onHideLoading() {
        dismissProgressDialog();
    }

    @Override
    public void restartLoader() {
        int loaderId = CONTACTS_LOADER_ID;
        if (adapterType != null && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
            loaderId = FAVORITES_LOADER_ID;
        } else if (adapterType != null
                && getArguments().containsKey("groups")) {
            loaderId = GROUPS_LOADER_ID;
        }
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    final void refreshActionBar() {
        // Rebuilds the spinner's two entries: the formatted selected count and select all.
        // ActionModeCallback.onItemSelected relies on select all being at index 1.
        String[] itemEntries = {
                String.valueOf(getString(R.string.selected_count_format,
                	mAdapter.getSelectedCount())),
                getString(R.string.select_all)
                };
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this,
                getActivity(),
                R.layout.group_list_fragment_cursor_0048,
                R.id.id_0120, itemEntries);
        mActionModeSpinner.setAdapter(adapter);
    }

    private void updateActionBar() {
        // Acts only while an action mode exists; it then makes the spinner the mode's custom view
        // and routes its selections to the callback.
        if (mActionMode != null) {
            refreshActionBar();
            mActionModeSpinner.setOnItemSelectedListener(actionModeCallback);
            mActionMode.setCustomView(mActionModeSpinnerLayout);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View v,
            final int position, final long id) {
        // A fresh multi-select drops any stale guids, while an ongoing one keeps them. Returning
        // true consumes the press, so onItemClick does not also fire.
        if (!mAdapter.getMultiSelection()) {
            if (guidList != null)
                guidList.clear();
        }
        mAdapter.setMultiSelection(true);
        mLog.debug(TAG, "onItemLongClick,position: %d", position);
        onItemSelected(position);
        mAdapter.notifyDataSetChanged();
        return true;
    }

    final void makeAddContactToGroup(String groupName) {

        if (guidList.size() > 0 && guidList != null) {
            showProgressDialog();
            Map<String, List<String>> groupContactList = new HashMap<String, List<String>>();
            groupContactList.put(groupName, guidList);
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("param_group_contact_association", groupContactList);
            currentNabActions = 31;
			syncServiceHandler.makeServiceCall(NabActions.ADD_GROUP_CONTACT, parameters);
        }
    }

    final void shareGroups() {
        // In multi-select this shares the selected contacts as a list. Otherwise it shares the
        // whole group, finding the group's guid by its wsgid and using the loaded row count as the
        // member count; if no group row matches, the item goes out without a uri.
        if (mAdapter.getMultiSelection()) {
            mShareOptionsHelper.shareList(getActivity(), contactsToShare,
                    new ListQueryDto("GROUPS"),false,false);
		} else {
			ContentResolver contentResolver = getActivity().getContentResolver();
			Cursor cursor = contentResolver.query(ContactsCloud.Groups.CONTENT_URI,
					new String[] { "guid"},
					"wsgid= ?",  new String[] {groupGUID}, null);
			GroupsDescriptionItem item = new GroupsDescriptionItem();
			if (cursor != null && cursor.getCount() > 0) {
				try{
					cursor.moveToFirst();
					String guid = cursor.getString(cursor.getColumnIndex("guid"));
					item.setUri(guid);
				} finally {
					cursor.close();
				}
			}
			item.setAdapterType("GROUPS");
			item.setGroupName(getArguments().getString("title"));
			item.setGroupCount(Integer.toString(mAdapter.getCursor().getCount()));
			mShareOptionsHelper.shareItem(getActivity(), item, new ListQueryDto("GROUPS"));
		}
    }

	final String getGuidForName(String name) {
		// Looks up groups by exact title and returns their wsgid. With duplicate titles the last
		// row wins. No match or a null cursor returns null, which makes onDestroyActionMode create
		// a new group.
		ContentResolver contentResolver = getActivity().getContentResolver();
		Cursor cursor = contentResolver.query(ContactsCloud.Groups.CONTENT_URI,
				GROUPS_PROJECTION_GUID, "title =?",
				new String[] { name }, null);
		String groupGUid = null;
		if (cursor != null && cursor.getCount() > 0) {
			try{
				while (cursor.moveToNext()) {
					groupGUid = cursor.getString(cursor.getColumnIndex("wsgid"));
				}
			} finally {
				cursor.close();
			}
		}
		return groupGUid;
	}

    final void share(boolean isCreateGroup) {
        // With true, contactsToShare is shared at once as a list. With false, the items are added
        // to the ShareOptionsHelper selection used by the add-additional-contacts flow.
        if (isCreateGroup) {
            mShareOptionsHelper.shareList(getActivity(), contactsToShare,
                    new ListQueryDto("GROUPS"),false,false);
        } else {
            mShareOptionsHelper.addToSelection(contactsToShare);
        }
    }

    final void makeAddGroupCall()
    {
        Map<String, List<String>> groupContactList = new HashMap<String, List<String>>();
        groupContactList.put(groupName, guidList);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("param_group_contact_association",
                groupContactList);
        showProgressDialog();
        syncServiceHandler.makeServiceCall(NabActions.ADD_GROUPS, parameters);
    }

    final void makeModifyFavoriteCall(final boolean isFavorite) {
        // Reads the wsgid and version of each selected contact and sends one Contact per row
        // carrying the favorite flag. The IN list comes from NabUiUtils.getSelectionArgs and is
        // placed directly into the selection, so no bind arguments are passed. Nothing is sent
        // when guidList is null or empty.
        favoriteStatus = isFavorite;
        List<Contact> contactList = new ArrayList<Contact>();
        if (guidList != null && guidList.size() > 0) {
            String selectionArgs = mNabUiUtils.getSelectionArgs(guidList);
            ContentResolver contentResolver = getActivity().getContentResolver();
            Cursor modifyCursor = contentResolver.query(
                    ContactsCloud.Contacts.CONTENT_URI, CONTACTS_SELECTION_GUID_VERSION_PROJECTION,
                    "wsgid IN (" + selectionArgs + ")", new String[0],null);
            if (modifyCursor != null && modifyCursor.getCount() > 0) {
                try{
                    while (modifyCursor.moveToNext()) {
                        String wsgId = modifyCursor.getString(modifyCursor.getColumnIndex("wsgid"));
                        int version = modifyCursor.getInt(modifyCursor.getColumnIndex("version"));
                        Contact contact = Contact.obtain(LogImpl.getInstance());
                        contact.setFavorite(isFavorite);
                        contact.setWsgId(wsgId);
                        contact.setVersion(version);
                        contactList.add(contact);
                    }
                } finally {
                    modifyCursor.close();
                }
            }
            Contact.recycle(LogImpl.getInstance());
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("param_contacts_list", contactList);
            syncServiceHandler.makeServiceCall(NabActions.MODIFY_CLOUD_CONTACT, parameters);
        }
    }

    private void addToFavorite() {
        // Shows a confirmation dialog whose positive button runs makeFavoriteRequest(true);
        // cancelling only closes it.
        Resources res = getResources();
        int selCount = mAdapter.getSelectedCount();
        mNabUiUtils
                .showAlertDialog(
                        getActivity(),
                        DialogDetails.MessageType.INFORMATION,
                        getString(R.string.add_to_favorites_title),
                        res.getQuantityString(
                                R.plurals.plural_002a,
                                selCount),
                        getString(R.string.add_to_favorites_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertdialog,
                                    int which) {
                                makeFavoriteRequest(true);
                            }
                        },
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        });
    }

    final void makeFavoriteRequest(final boolean isFavorite) {
        // favoriteStatus is set on the task before execute, because doInBackground reads it.
        FavoriteAsyncTask fxt = new FavoriteAsyncTask(this,mLog);
        fxt.favoriteStatus = isFavorite;
        fxt.execute(new Void[0]);
    }

    final void removeFromGroup() {
        // The plural message takes the selected count and the group's title argument. Confirming
        // sends the removal, and cancelling redraws the list and ends the action mode.
        Resources res = getResources();
        mNabUiUtils
                .showAlertDialog(
                        getActivity(),
                        DialogDetails.MessageType.INFORMATION,
                        getString(R.string.remove_from_group_title),
                        res.getQuantityString(
                                R.plurals.plural_0029,
                                mAdapter.getSelectedCount(), getArguments()
                                        .getString("title")),
                        getString(R.string.remove_from_group_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertdialog,
                                    int which) {
                                makeRemoveContactFromGroupCall();
                            }
                        },
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mAdapter.notifyDataSetChanged();
                                if (mActionMode != null) {
                                    mActionMode.finish();
                                }
                            }
                        });
    }

    final void makeRemoveContactFromGroupCall(){
        // Keyed by groupGUID with guidList as the members. On success the DELETE_GROUP_CONTACT
        // case shows a toast only when alloperationresult is true.
        if ((groupGUID != null) && (guidList.size() > 0) && (guidList != null) ) {
            showProgressDialog();
            Map<String, List<String>> groupContactList = new HashMap<String, List<String>>();
            groupContactList.put(groupGUID, guidList);
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("param_group_contact_association",groupContactList);
            syncServiceHandler.makeServiceCall(NabActions.DELETE_GROUP_CONTACT, parameters);
        }
    }

    private void resetAdapter() {
        // Detaches the old adapter so init() can install a fresh one.
        mAdapter = null;
        if (mList != null) {
            mList.setAdapter(null);
        }
    }

    private void init() {
        // Picks the tablet or phone adapter. Recipient picking uses the flagged constructors, and
        // the isApiVersionGreater argument is added when that flag is false. Both picker modes
        // start in multi-select, so the first tap selects a row.
        if(mApiConfigManager.isTabletLayout()) {
	            if (toSelectRecipient && isApiVersionGreater) {
	                mAdapter = new TabletCloudContactsCursorAdapter(getActivity(),null, this, true);
	            } else if(toSelectRecipient && !isApiVersionGreater){
					mAdapter = new TabletCloudContactsCursorAdapter(getActivity(),null, this, true,isApiVersionGreater);
	            } else {
	                mAdapter = new TabletCloudContactsCursorAdapter(getActivity(),null, this);
	            }
        }else {
            if (toSelectRecipient && isApiVersionGreater) {
                mAdapter = new CloudContactsCursorAdapter(getActivity(),null, this, true);
            } else if(toSelectRecipient && !isApiVersionGreater){
				mAdapter = new CloudContactsCursorAdapter(getActivity(),null, this, true,isApiVersionGreater);
            }else {
                mAdapter = new CloudContactsCursorAdapter(getActivity(),null,this);
            }
        }
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        if (toSelectRecipient || toAddAdditionalContacts) {
            mAdapter.setMultiSelection(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        // Rebuilds the adapter, which drops any selection, and reruns the current loader. The
        // action mode is finished only when a status listener is attached.
        resetAdapter();
        init();
        int loaderId = CONTACTS_LOADER_ID;
        if (adapterType != null && mFragmentQueryLogicHelper.isFavoritesType(adapterType)) {
            loaderId = FAVORITES_LOADER_ID;
        } else if (adapterType != null
                && getArguments().containsKey("groups")) {
            loaderId = GROUPS_LOADER_ID;
        }
        getLoaderManager().restartLoader(loaderId, null, this);
        if (mActionMode != null) {
            if (mFragmentStatusListener != null) {
                mActionMode.finish();
                mFragmentStatusListener.lockPaging(false);
            }
        }
    }

    private void startActionMode() {
        // Creates the callback once and starts a mode only when none is running, so repeated calls
        // reuse the running mode. Paging is locked on every call when a listener exists.
        if (mActionMode == null) {
            if (actionModeCallback == null) {
                actionModeCallback = new ActionModeCallback(this);
            }
            // Start the CAB using the ActionMode.Callback defined above
            mActionMode = ((ActionBarActivity) getActivity())
                    .startSupportActionMode(actionModeCallback);
        }
        if (mFragmentStatusListener != null) {
            mFragmentStatusListener.lockPaging(true);
        }
    }

    private Spinner mActionModeSpinner;

    private LinearLayout mActionModeSpinnerLayout;

    final void showProgressDialog() {
        // Creates a new dialog on each call and keeps only the last one in mProgressBar, which is
        // the one dismissDialog closes.
        mProgressBar = mDialogFactory.createProgressDialog(getActivity(), true, null , null);
        mProgressBar.show();
    }

    final void dismissDialog() {
        mDialogFactory.dismissDialog(getActivity(), mProgressBar);
    }

    public boolean isContactSelected() {
        return isHavingContact;
    }

    final boolean showNativeContacts() {
        // A resource flag that switches recipient picking to device contacts and hides the share
        // actions.
        return getResources().getBoolean(R.bool.show_native_contacts);
    }
}
