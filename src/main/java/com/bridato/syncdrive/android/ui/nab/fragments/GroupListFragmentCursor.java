/*
 * Shows the contact groups of one account in a list fed by a CursorLoader. It reads the cloud
 * group-membership lookup table, or the platform Groups table when picking recipients with native
 * contacts turned on. Arguments read in onCreate set the mode: plain browsing, adding groups to a
 * share, picking recipients, or adding a passed guid_list of contacts to the tapped group. In
 * plain browsing a tap opens a group, and a long press or the menu starts multi-select for share
 * or delete. Selection lives in the adapter and is mirrored in guidList and groupIdList by
 * onItemSelected, while ActionModeCallback drives the share and delete actions. Delete and add
 * requests go through a NabSyncServiceHandler whose NabCallback refreshes the list, closes the
 * progress dialog and shows errors.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.sync.provider.ContactsCloud;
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
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.activities.GroupsContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.HelpActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.adapters.CloudGroupsCursorAdapter;
import com.bridato.syncdrive.android.ui.nab.adapters.CloudGroupsCursorAdapter.CloudGroupsFragmentInterfaceListener;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;
import com.bridato.syncdrive.android.ui.nab.util.ContactUtil;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.R;

/**
 * Acts as its own loader callback and item click and long-click listener, and is passed to
 * CloudGroupsCursorAdapter in init as the adapter's listener.
 */
public class GroupListFragmentCursor extends AbsContactsFragment implements
        LoaderCallbacks<Cursor>, OnItemClickListener, OnItemLongClickListener, Constants, ContactsInterface,
        CloudGroupsFragmentInterfaceListener {

    /**
     * Identifies the single loader this fragment runs; initLoader in onActivityCreated and every
     * restartLoader call use it, so a restart replaces the same query rather than adding a second
     * one.
     */
    private final static int GROUPS_LOADER_ID = 51325;
    /**
     * Set by notifySortChanged, which then restarts the loader; being static, the value is shared
     * by every instance.
     */
    public static int mSortOrder = 0;

    String TAG = GroupListFragmentCursor.class.getSimpleName();

    /**
     * True when the screen was opened to pick recipients. The adapter is then built in its
     * recipient form and starts in multi-select, and closing the action mode collects contacts
     * from the chosen groups.
     */
    boolean isSelectRecipients;

    private Dialog mProgressBar;

    /**
     * Query kind from the arguments. The groups menu, the action-mode menu and the loader
     * projection apply only when QueryLogicHelper.isGroupsQuery accepts it, and a null value skips
     * them all.
     */
    String adapterType;

    /**
     * True when ContactUtil.isGroupReadOnly says the account's groups are read-only. It turns off
     * long press, hides the create-group row and menu item, and hides every action-mode item. It
     * is recomputed on an account change.
     */
    boolean isGoogleAccount;

    /**
     * Custom view for the action mode: a spinner showing the selected count plus a select-all
     * entry, filled by refreshActionBar.
     */
    private LinearLayout mActionModeSpinnerLayout;

    private Spinner mActionModeSpinner;

    private boolean isApiVersionGreater;

    /**
     * Spinner dialog opened by the public showProgressDialog overloads and closed by
     * dismissProgressDialog, which onLoadFinished also calls.
     */
    private ProgressDialog progressDialog;

    /**
     * Account whose groups are loaded. It is passed as the only selection argument for cloud
     * groups, and onCreateLoader replaces it with "default" when it is empty.
     */
    private String currentAccount = "";

    /**
     * Set in onLoadFinished to whether the list came back empty. onPrepareOptionsMenu hides the
     * create-group item while it is false, so the item shows only when the inline create row is
     * hidden.
     */
    private boolean showAddGroup = false;

    CloudGroupsCursorAdapter mAdapter;

    private Menu mMenu;

    private NabCallback mNabCallBack;

    /**
     * Static copy of the handler made in onCreate; each new instance overwrites it, so it refers
     * to the handler of the most recently created fragment.
     */
    public static NabSyncServiceHandler syncServiceHandler;

    /** The handler created by this instance, whose callback refers to this instance. */
    private NabSyncServiceHandler mSyncServiceHandler;

    private SecurePinneadHeaderListView mList;

    ActionMode mActionMode;

    RelativeLayout relativeLayout;

    /**
     * Reported by isGroupSelected. It is set when the action mode starts in recipient mode and
     * cleared when onItemSelected finishes the mode.
     */
    private boolean isHavingGroup;

    /**
     * Column 1 values (group guids) of the checked rows, kept in step with the adapter by
     * onItemSelected; makeDeleteGroupCall sends it as the groups to delete. It is created lazily,
     * so it stays null until the first selection.
     */
    List<String> guidList;

    /**
     * Items built by createGroupListObjectsToShare for the share actions; they are cleared when
     * the action mode closes.
     */
    List<DescriptionItem> groupsDescriptionItemList;

    /**
     * Toggled list of column 1 values in recipient mode; tapping the same group a second time
     * removes it again.
     */
    private List<String> groupIdList;

    boolean isAddAdditionalFiles;

    View line_view;

    @Inject
    ErrorDisplayFactory mErrorDisplayerFactory;

    @Inject
    protected DialogFactory mDialogFactory;

    @Inject
    FragmentMenuHelper mFragmentMenuHelper;

    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject
    NabUtil mNabUtil;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    ShareOptionsHelper mShareOptionsHelper;

    ErrorDisplayer errorDisplayer;

    @Inject
    QueryLogicHelper mFragmentQueryLogicHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here, because every mode flag below is read from it.
        adapterType = getArguments().getString("adapter_type");
        isAddAdditionalFiles = getArguments().getBoolean("add_contacts_share", false);
        String currentAccountName = getArguments().getString("currentAccountName");
        if (currentAccountName != null) {
            // The read-only flag and the account are set only when a name was passed; otherwise
            // currentAccount stays empty and becomes "default" when the loader is created.
            isGoogleAccount = ContactUtil.isGroupReadOnly(currentAccountName);
            currentAccount = currentAccountName;
        }
        isSelectRecipients = getArguments().getBoolean("select_recipients", false);
        isApiVersionGreater = mNabUtil.isApiVersionGreater();
        // The callback must exist before the handler is built, because the factory receives
        // mNabCallBack as it stands at this point.
        prepareNabCallBack();
        mSyncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(mNabCallBack);
        syncServiceHandler = mSyncServiceHandler;
        // Paired with unregisterPreferenceListener in onDestroy.
        mSyncAllNowMenuHelper.registerPreferenceListener();
    }

    /**
     * Builds the callback that receives the results of makeDeleteGroupCall and
     * makeAddContactsToGroup. Both success branches close the DialogFactory progress dialog and
     * send a change notification on the group-membership lookup URI, so the loader can query
     * again.
     */
    private void prepareNabCallBack() {
        mNabCallBack = new NabCallback() {
            @Override
            public void onNabCallSuccess(int operationReference, Map<String, Object> options) {
                switch (operationReference) {
                case NabActions.DELETE_GROUPS:
                    mAdapter.notifyDataSetChanged();
                    dismissDialog();
                    getActivity().getContentResolver().notifyChange(ContactsCloud.GroupsMembership.CONTENT_LOOKUP_URI, null);
                    // Finishing the action mode runs onDestroyActionMode, which clears the
                    // selection.
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                    // The toast shows only when options carry "alloperationresult" as true; a
                    // missing map or key still refreshes the list, just without a toast.
                    Boolean status = false;
                    if (options != null) {
                        if (options.get("alloperationresult") != null) {
                            status = (Boolean)options.get("alloperationresult");
                            mLog.verbose(TAG, "onNabCallSuccess: DELETE_GROUPS :: status %b", status);
                            if (status) {
                                mToastFactory.makeToastFromResId(R.string.groups_deleted_toast, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case NabActions.ADD_GROUP_CONTACT:
                    mAdapter.notifyDataSetChanged();
                    dismissDialog();
                    getActivity().getContentResolver().notifyChange(ContactsCloud.GroupsMembership.CONTENT_LOOKUP_URI, null);
                    // Contacts picked to add to a group: the group picker closes once they are in.
                    if (getArguments().getStringArrayList("guid_list") != null) {
                        getActivity().finish();
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onNabCallFail(final NabException e) {
                // The error dialog is posted with runOnUiThread, so it is shown on the UI thread
                // whatever thread delivers the failure; the displayer is built from the current
                // activity each time.
                dismissDialog();
                errorDisplayer = mErrorDisplayerFactory.newErrorDisplayer(getActivity());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorDisplayer.showErrorDialog(e);
                    }
                });
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action-mode spinner layout is inflated once here and reused as the custom view each
        // time an action mode is set up.
        mActionModeSpinnerLayout = (LinearLayout)inflater.inflate(R.layout.group_list_fragment_cursor_001c, null);
        mActionModeSpinner = (Spinner)mActionModeSpinnerLayout.findViewById(R.id.action_mode_spinner_006b);

        View v = inflater.inflate(R.layout.group_list_fragment_cursor_0045, null);

        // The inline create-group row exists only in plain browsing. In the share and recipient
        // modes relativeLayout and line_view stay null, which the null checks in onLoadFinished
        // rely on.
        if (!isSelectRecipients && !isAddAdditionalFiles) {
            relativeLayout = (RelativeLayout)v.findViewById(R.id.relative_layout_0114);
            line_view = v.findViewById(R.id.line_view_0115);
            relativeLayout.setVisibility(View.VISIBLE);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    creategroup();
                }
            });
        }

        mList = (SecurePinneadHeaderListView)v.findViewById(android.R.id.list);
        // Only the long-click listener is set here; the item click listener is attached in init
        // together with the adapter.
        mList.setOnItemLongClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run before the loader starts, because onLoadFinished swaps the cursor into
        // mAdapter and reads mList.
        init();
        getLoaderManager().initLoader(GROUPS_LOADER_ID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        // The picker modes (share or recipients) get no options menu from this fragment.
        if (!isAddAdditionalFiles && !isSelectRecipients) {
            if (adapterType != null && mFragmentQueryLogicHelper.isGroupsQuery(adapterType)) {
                inflater.inflate(R.menu.menu_002b, menu);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!isAddAdditionalFiles && !isSelectRecipients) {
            mSyncAllNowMenuHelper.updateMenuItems(menu);

            if (adapterType != null && mFragmentQueryLogicHelper.isGroupsQuery(adapterType)) {
                disallowMenuItem(menu);
            }

            // id_03c1 is the create-group item, which onOptionsItemSelected routes to creategroup.
            // It is hidden for read-only accounts and, just below, whenever the list has rows.
            if (adapterType != null && mFragmentQueryLogicHelper.isGroupsQuery(adapterType) && isGoogleAccount) {
                mFragmentMenuHelper.hideItem(menu, R.id.id_03c1);
            }

            if (!showAddGroup) {
                mFragmentMenuHelper.hideItem(menu, R.id.id_03c1);
            }
        }
    }

    /*
     * Hides the menu items that do not apply on the group list screen
     */
    private void disallowMenuItem(Menu menu) {
        mFragmentMenuHelper.hideItem(menu, R.id.id_03b0);
        mFragmentMenuHelper.hideItem(menu, R.id.id_03b4);
        mFragmentMenuHelper.hideItem(menu, R.id.id_03b2);
        mFragmentMenuHelper.hideItem(menu, R.id.id_03b3);
        mFragmentMenuHelper.hideItem(menu, R.id.id_03ab);
        mFragmentMenuHelper.hideItem(menu, R.id.id_03ac);
        mFragmentMenuHelper.hideItem(menu, R.id.id_03ad);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedId = item.getItemId();
        boolean consumed = true;
        // The sync helper is asked first; this fragment's own items are checked only when the
        // helper does not handle the item.
        if (!mSyncAllNowMenuHelper.onMenuItemSelected(getActivity(), item)) {
            // Starts multi-select from an empty guidList: the adapter enters multi-selection and
            // the action mode opens with nothing checked yet.
            if (selectedId == R.id.id_03c0) {
                if (guidList != null) {
                    guidList.clear();
                }
                mAdapter.setMultiSelection(true);
                startActionMode();
                mAdapter.notifyDataSetChanged();
            } else if (selectedId == R.id.id_03c1) {
                creategroup();
            } else if (selectedId == R.id.id_03a1) {
                startActivity(new Intent(getActivity(), HelpActivity.class));
                // The help item returns true without going through the superclass.
                return consumed;
            }
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onDestroy() {
        mSyncAllNowMenuHelper.unregisterPreferenceListener();
        super.onDestroy();
    }

    final void creategroup() {
        // Opens the new-group dialog titled new_group_title; it is reached from both the inline
        // row and the create-group menu item.
        new CreateGroupDialog(getActivity(), getString(R.string.new_group_title)).show(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        // A guid_list in the arguments means the screen was opened to add those contacts to a
        // group.
        List<String> contactGuids = getArguments().getStringArrayList("guid_list");
        if (!mAdapter.getMultiSelection() && contactGuids != null && !contactGuids.isEmpty()) {
            // Opened to add contacts (by guid) to a group: the tapped group gets them.
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(position);
            // Column 1 of the tapped row is the group guid handed to the service call.
            makeAddContactsToGroup(cursor.getString(1), contactGuids);
            return;
        }
        if (!mAdapter.getMultiSelection()) {
            Cursor cursor = mAdapter.getCursor();
            // The cursor position is saved and restored, so reading the tapped row does not move
            // the cursor the adapter is using.
            int lastposition = cursor.getPosition();
            cursor.moveToPosition(position);
            Intent i = new Intent(getActivity(), GroupsContactsListActivity.class);
            // Columns used: 2 is the title, 0 is passed as contact_key and 1 as group_guid; the
            // read-only flag is sent under the currentName key.
            i.putExtra("title", cursor.getString(2));
            i.putExtra("contact_key", cursor.getString(0));
            i.putExtra("monitor_group_screen", "groups");
            i.putExtra("group_guid", cursor.getString(1));
            i.putExtra("currentName", isGoogleAccount);
            cursor.moveToPosition(lastposition);
            getActivity().startActivity(i);
        } else {
            // In multi-select a tap toggles the row instead of opening it.
            onItemSelected(position);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(getActivity());
        // Native groups come from ContactsContract.Groups only in recipient mode with
        // show_native_contacts set; every other case reads the cloud membership lookup table.
        if (isSelectRecipients && showNativeContacts()) {
            cursorLoader.setUri(ContactsContract.Groups.CONTENT_URI);
        } else {
            cursorLoader.setUri(ContactsCloud.GroupsMembership.CONTENT_LOOKUP_URI);
        }
        if (adapterType != null && mFragmentQueryLogicHelper.isGroupsQuery(adapterType)) {
            // An empty account is replaced by "default" and the field keeps it, so later loads
            // also use it.
            if (TextUtils.isEmpty(currentAccount)) {
                currentAccount = "default";
            }
            if (isSelectRecipients && showNativeContacts()) {
                cursorLoader.setProjection(NATIVE_GROUPS_PROJECTION);
                // Native groups are loaded with no selection arguments.
                cursorLoader.setSelectionArgs((String[]) null);
            } else {
                cursorLoader.setProjection(GROUPS_PROJECTION);
                // The cloud query passes the account as its only selection argument.
                cursorLoader.setSelectionArgs(new String[] { currentAccount });

            }
            // Sorted by title using the platform's localized collation, ascending.
            cursorLoader.setSortOrder("title COLLATE LOCALIZED asc");

        }
        // long click is disabled for google groups.
        if (isGoogleAccount) {
            mList.setLongClickable(false);
        } else {
            mList.setLongClickable(true);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // On an empty result the inline create row is hidden and the empty view with
        // groups_list_empty is shown, and showAddGroup lets the create item appear in the menu
        // instead. For example, an account with zero groups shows the menu item, while one with
        // three groups shows the inline row.
        if (cursor.getCount() == 0) {
            showAddGroup = true;
            if (relativeLayout != null && line_view != null) {
                relativeLayout.setVisibility(View.GONE);
                line_view.setVisibility(View.GONE);
            }
            showEmptyView(getString(R.string.groups_list_empty));
        } else {
            showAddGroup = false;
            if (relativeLayout != null && line_view != null) {
                relativeLayout.setVisibility(View.VISIBLE);
                line_view.setVisibility(View.VISIBLE);
            }
            mList.resetScroller();
            mList.setFastScrollEnabled(false);
        }

        // swapCursor hands back the old cursor without closing it; the loader owns and closes its
        // cursors.
        mAdapter.swapCursor(cursor);
        // The adapter also acts as the list's scroll listener.
        mList.setOnScrollListener(mAdapter);
        // Read-only accounts hide the create row even when groups exist, overriding the visibility
        // set above.
        if (adapterType != null && mFragmentQueryLogicHelper.isGroupsQuery(adapterType) && isGoogleAccount
                && relativeLayout != null && line_view != null) {
            relativeLayout.setVisibility(View.GONE);
            line_view.setVisibility(View.GONE);
        }

        if (getActivity() != null) {
            // Invalidating the menu reruns onPrepareOptionsMenu with the new showAddGroup; the
            // activity may be null if the load finishes after the fragment is detached.
            getActivity().supportInvalidateOptionsMenu();
        }
        dismissProgressDialog();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor before the loader closes it.
        mAdapter.swapCursor(null);

    }

    public void notifySortChanged(int sortOrder) {
        mSortOrder = sortOrder;
        getLoaderManager().restartLoader(GROUPS_LOADER_ID, null, this);
    }

    /**
     * The read-only flag is recomputed before the restart, because onCreateLoader reads it to set
     * long-click behaviour.
     */
    public void notifyAccountChanged(String account) {
        currentAccount = account;
        isGoogleAccount = ContactUtil.isGroupReadOnly(currentAccount);
        getLoaderManager().restartLoader(GROUPS_LOADER_ID, null, this);
        // The menu is rebuilt only on API level 11 and up.
        if (getActivity() != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void showProgressDialog(int resourceId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(resourceId));
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is open; nulling the field makes a second call do nothing as
     * well.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Puts a new empty-state view (icon and message) into the container found by id_0113 and
     * registers it as the list's empty view. Nothing happens when the fragment's root view is not
     * a ViewGroup.
     */
    public void showEmptyView(String message) {
        View v = getView();
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)v;
            v = parent.findViewById(R.id.id_0113);
            v.setBackgroundColor(getResources().getColor(R.color.color_009b));
            if (v instanceof ViewGroup) {
                // If the container is not itself a ViewGroup, the empty view goes into the root
                // view instead.
                parent = (ViewGroup)v;
            }

            // The layout params are copied from the target's own params, centered and sized to
            // wrap their content.
            ViewGroup.LayoutParams rlParams = mBaseActivityUtils.copyLayoutParams(parent.getLayoutParams(),
                    Gravity.CENTER, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View emptyView = inflater.inflate(R.layout.group_list_fragment_cursor_0069, null);
            // ensure that we remove any previous instances
            // of the empty view from the parent layout
            // in order to prevent the rendering of multiple
            // views each with one of the empty list messages
            View oldemptyView = parent.findViewById(R.id.id_00cf);
            if (oldemptyView != null) {
                parent.removeView(oldemptyView);
            }

            TextView empty_text = (TextView)emptyView.findViewById(R.id.empty_text_00d2);
            ImageView empty_icon = (ImageView)emptyView.findViewById(R.id.empty_icon_00d0);
            empty_text.setText(message);
            empty_icon.setImageResource(R.drawable.ic_014f);
            parent.addView(emptyView, rlParams);
            mList.setEmptyView(emptyView);
        }
    }

    /**
     * Toggles the row at position in the adapter and keeps guidList, groupIdList and the action
     * mode in step with it. It is called from onItemClick in multi-select and from
     * onItemLongClick.
     */
    @Override
    public void onItemSelected(int position) {
        // Keep a record of which items are selected
        mAdapter.toggleSelection(position);
        mAdapter.itemLongClick();
        mAdapter.isEnabled(position);
        boolean hasCheckedItem = mAdapter.getSelectedCount() >= 0;
        boolean hasSelected = mAdapter.getSelectedIds().size() >= 0;
        if (adapterType != null && mFragmentQueryLogicHelper.isGroupsQuery(adapterType)) {
            if (hasCheckedItem || hasSelected) {
                if (guidList == null) {
                    guidList = new ArrayList<String>();
                }
                if (groupsDescriptionItemList == null) {
                    groupsDescriptionItemList = new ArrayList<DescriptionItem>();
                }
            }

            // checkStatus, read after the toggle, tells whether the row is now checked: a checked
            // row adds its column 1 guid and an unchecked row removes it. For example, tapping the
            // same row twice adds its guid and then removes it.
            if (mAdapter.checkStatus(position)) {
                mAdapter.getCursor().moveToPosition(position);
                guidList.add(mAdapter.getCursor().getString(1));
            } else {
                if (guidList.size() > 0) {
                    mAdapter.getCursor().moveToPosition(position);
                    guidList.remove(mAdapter.getCursor().getString(1));
                }
            }
        }

        // The first selection opens the action mode; later toggles keep the one already open.
        if ((hasSelected || hasCheckedItem) && mActionMode == null) {
            // there are some selected items, start the actionMode
            startActionMode();
            if (isSelectRecipients) {
                isHavingGroup = true;
            }
        } else if ((!hasSelected || !hasCheckedItem) && mActionMode != null) {
            // not every selection check holds, finish the actionMode
            if (mFragmentStatusListener != null) {
                if (isSelectRecipients) {
                    isHavingGroup = false;
                }
                mActionMode.finish();
                mFragmentStatusListener.lockPaging(false);
            }
        }

        // In recipient mode paging stays locked while the user selects.
        if (isSelectRecipients) {
            if (mFragmentStatusListener != null) {
                mFragmentStatusListener.lockPaging(true);
            }
            if (groupIdList == null) {
                groupIdList = new ArrayList<String>();
            }
            // Reads column 1 of the row the cursor is on, which is the tapped row once the groups
            // branch above has moved the cursor there.
            final String groupId = mAdapter.getCursor().getString(1);
            if (groupIdList.contains(groupId)) {
                groupIdList.remove(groupId);
            } else {
                groupIdList.add(groupId);
            }
        }

        if (mActionMode != null) {
            // The count entry is rebuilt on every toggle, and the spinner listener is set again
            // each time.
            refreshActionBar();

            mActionModeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                    // Entry 1 is the select_all entry built by refreshActionBar. The adapter
                    // checks every row and guidList then refers to the adapter's own guid list, so
                    // later edits to guidList change that same list.
                    if (position == 1) {
                        mAdapter.selectAll();
                        refreshActionBar();
                        if (guidList != null) {
                            guidList.clear();
                        }
                        guidList = mAdapter.guidList;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            mActionMode.setCustomView(mActionModeSpinnerLayout);
        }

    }

    /**
     * For each checked row, looks up the cloud group whose wsgid equals the row's column 1 and
     * uses its guid as the item URI, then takes the name from column 2 and the count from column
     * 3. Rows whose count parses to zero are left out, so empty groups never reach the share list.
     * parseInt throws if column 3 is not a whole number, and the method appends to
     * groupsDescriptionItemList without clearing it first.
     */
    final void createGroupListObjectsToShare() {
        Cursor lCursor;
        // Captures all selected ids with a sparse array
        SparseBooleanArray selectedRows = mAdapter.getSelectedIds();
        // Loop over all selected items
        for (int i = 0; i < mAdapter.getSelectedCount(); i++) {
            lCursor = (Cursor)mAdapter.getItem(selectedRows.keyAt(i));
            Cursor cursorGroup = getActivity().getContentResolver().query(ContactsCloud.Groups.CONTENT_URI,
                    new String[]{"guid"}, "wsgid=?",
                    new String[]{lCursor.getString(1)}, null);
            GroupsDescriptionItem groupDesItem = new GroupsDescriptionItem();
            // When no cloud group matches, the item is still built, just without a URI.
            if (cursorGroup != null && cursorGroup.getCount() > 0) {
                try {
                    cursorGroup.moveToFirst();
                    groupDesItem.setUri(cursorGroup.getString(cursorGroup.getColumnIndex("guid")));
                } finally {
                    cursorGroup.close();
                }
            }
            groupDesItem.setAdapterType("GROUPS");
            groupDesItem.setGroupName(lCursor.getString(2));
            String grpCount = lCursor.getString(3);
            groupDesItem.setGroupCount(grpCount);
            if (Integer.parseInt(grpCount) > 0) {
                groupsDescriptionItemList.add(groupDesItem);
            }
        }
    }

    /**
     * Empties the share list in place and keeps the same list object.
     */
    final void clearGroupObjectsToShare() {
        if (groupsDescriptionItemList != null) {
            groupsDescriptionItemList.clear();
        }
    }

    @Override
    public void onShowLoading() {
        if (progressDialog != null) {
        }
    }

    @Override
    public void onHideLoading() {
        dismissProgressDialog();
    }

    @Override
    public void restartLoader() {
        mLog.debug(TAG, "loader restart loader, calling");
        getLoaderManager().restartLoader(GROUPS_LOADER_ID, null, this);
    }

    /**
     * Rebuilds the action-mode spinner with two entries: position 0 is the selected count
     * formatted with selected_count_format, and position 1 is select_all, which the listener in
     * onItemSelected acts on. A new adapter is set each time so the count shown is current.
     */
    final void refreshActionBar() {
        String[] lApkActionBarValues = {
                String.valueOf(getString(R.string.selected_count_format, mAdapter.getSelectedCount())),
                getString(R.string.select_all)};
        CustomSpinnerAdapter lCustomSpinnerAdapter = new CustomSpinnerAdapter(getActivity(),
                R.layout.group_list_fragment_cursor_0048, R.id.id_0120, lApkActionBarValues);
        mActionModeSpinner.setAdapter(lCustomSpinnerAdapter);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        if (!mAdapter.getMultiSelection()) {
            if (guidList != null) {
                guidList.clear();
            }
        }
        mAdapter.setMultiSelection(true);
        onItemSelected(position);
        mAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Collects the recipients of the selected groups.
     */
    final List<Object> createRecipientContactsObjects() {
        Cursor cursor;
        String id;
        // For native groups, each selected row's column 0 is matched against Data.DATA1, and every
        // matching data row adds a ContactData with its contact id and, on newer API levels, its
        // thumbnail URI. For cloud groups the column 0 value itself is added, so two selected
        // cloud groups yield a list of two strings.
        final SparseBooleanArray selectedRows = mAdapter.getSelectedIds();
        final List<Object> contactsData = new ArrayList<Object>();
        // Loop over all selected items
        for (int i = 0; i < mAdapter.getSelectedCount(); i++) {
            cursor = (Cursor)mAdapter.getItem(selectedRows.keyAt(i));
            id = cursor.getString(0);
                    if (showNativeContacts()) {
                        String[] projection;
                        // The thumbnail column is requested only when isApiVersionGreater, and it
                        // is read back under the same condition.
                        if (isApiVersionGreater) {
                            projection = new String[]{Data.CONTACT_ID, Data.PHOTO_THUMBNAIL_URI};
                        } else {
                            projection = new String[]{Data.CONTACT_ID};
            }
                        Cursor contactsCursor = getActivity().getContentResolver().query(Data.CONTENT_URI,
                                projection,
                                Data.DATA1 + " = ?", new String[]{id}, null);

                        if (contactsCursor != null && contactsCursor.getCount() > 0) {
                            try {
                                while (contactsCursor.moveToNext()) {
                                    ContactData contactsRepository = new ContactData();
                                    contactsRepository
                                            .setContactId(contactsCursor.getString(contactsCursor.getColumnIndex(Data.CONTACT_ID)));
                                    if (isApiVersionGreater) {
                                        contactsRepository.setPhotoUri(contactsCursor.getString(contactsCursor
                                                .getColumnIndex(Data.PHOTO_THUMBNAIL_URI)));
                                    }
                                    contactsData.add(contactsRepository);
                                }
                            } catch (Exception e) {
                                // A failure while reading stops this group's rows but keeps the
                                // contacts already added, and the cursor is still closed; the
                                // outer loop moves on to the next group.
                                e.printStackTrace();
                            } finally {
                                if (!contactsCursor.isClosed()) {
                                    contactsCursor.close();
                                }
                            }
                        }
                    } else {
                        contactsData.add(id);
                    }
        }

        return contactsData;

    }

    /**
     * Hands the built items to ShareOptionsHelper, returns RESULT_OK with an empty intent and
     * closes the activity; the list is cleared only after the helper has received it.
     */
    final void share() {
        mShareOptionsHelper.addToSelection(groupsDescriptionItemList);
        Intent returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        clearGroupObjectsToShare();
        getActivity().finish();
    }

    /**
     * In multi-select the items are shared at once through shareList with a GROUPS query;
     * otherwise they are only added to the pending selection.
     */
    final void shareGroups() {
        if (mAdapter.getMultiSelection()) {
            mShareOptionsHelper.shareList(getActivity(), groupsDescriptionItemList,
                    new ListQueryDto("GROUPS"), false, false);
        } else {
            mShareOptionsHelper.addToSelection(groupsDescriptionItemList);
        }
    }

    /**
     * Asks for confirmation before deleting, with a message from a plural resource chosen by the
     * selected count. Confirming calls makeDeleteGroupCall, and cancelling ends the action mode,
     * which clears the selection.
     */
    final void deleteGroup() {
        OnClickListener okClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                makeDeleteGroupCall();
            }
        };
        OnClickListener cancelClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionMode.finish();
            }
        };
        Resources res = getResources();
        String message = res.getQuantityString(R.plurals.plural_0028, mAdapter.getSelectedCount());
        mNabUiUtils.showAlertDialog(getActivity(), DialogDetails.MessageType.INFORMATION,
                getString(R.string.delete_group_title), message, getString(R.string.delete_group_title),
                okClickListener, getString(R.string.button_cancel), cancelClickListener);
    }

    /**
     * Does nothing when guidList is null or empty. Otherwise guidList goes under
     * param_group_contact_association and DELETE_GROUPS runs; the progress dialog opened here is
     * closed by the callback on both success and failure.
     */
    final void makeDeleteGroupCall() {
        if (null != guidList && guidList.size() > 0) {
            mLog.debug(TAG, "deleteGroup: gParam: %s", new ObjectArray(guidList));
            HashMap<String, Object> lParamsMap = new HashMap<String, Object>();
            lParamsMap.put("param_group_contact_association", guidList);
            showProgressDialog();
            mSyncServiceHandler.makeServiceCall(NabActions.DELETE_GROUPS, lParamsMap);
        }
    }

    /**
     * Detaches the old adapter before init builds a new one.
     */
    private void resetAdapter() {
        mAdapter = null;
        if (mList != null) {
            mList.setAdapter(null);
        }
    }

    /**
     * Builds the adapter in recipient form when picking recipients and attaches it together with
     * the item-click listener. Both picker modes start in multi-select, so a single tap toggles a
     * row.
     */
    private void init() {
        if (isSelectRecipients) {
            mAdapter = new CloudGroupsCursorAdapter(getActivity(), null, this, true);
        } else {
            mAdapter = new CloudGroupsCursorAdapter(getActivity(), null, this);
        }
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        if (isAddAdditionalFiles || isSelectRecipients) {
            mAdapter.setMultiSelection(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        resetAdapter();
        init();
        getLoaderManager().restartLoader(GROUPS_LOADER_ID, null, this);
        // The action mode is finished only when a status listener is attached.
        if (mActionMode != null && mFragmentStatusListener != null) {
            mActionMode.finish();
        }
        if (mFragmentStatusListener != null) {
            mFragmentStatusListener.lockPaging(false);
        }
    }

    /**
     * Starts at most one action mode; later calls only lock paging again.
     */
    public void startActionMode() {
        if (mActionMode == null) {
            mActionMode = ((ActionBarActivity)getActivity())
                    .startSupportActionMode(new ActionModeCallback());
        }
        if (mFragmentStatusListener != null) {
            mFragmentStatusListener.lockPaging(true);
        }
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which does the clean-up for the current
     * mode.
     */
    @Override
    public void stopActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Drives the contextual bar while rows are selected; onDestroyActionMode decides what closing
     * the bar means in each mode.
     */
    class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // In the add-groups-to-share mode no action items are inflated; closing the mode is
            // what shares.
            if (!isAddAdditionalFiles) {
                MenuInflater mMenuInflater = getActivity().getMenuInflater();
                if (adapterType != null && mFragmentQueryLogicHelper.isGroupsQuery(adapterType)) {
                    mMenuInflater.inflate(R.menu.menu_002c, menu);
                }
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

            if (isGoogleAccount) {
                mFragmentMenuHelper.hideAllItems(menu);
            }

            // The items are also hidden when ApiConfigManager turns group actions off or native
            // contacts are shown, so the bar then offers only the selection spinner.
            if (!mApiConfigManager.isGroupActionsEnabled() || showNativeContacts()) {
                mFragmentMenuHelper.hideAllItems(menu);
            }
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            boolean consumed = true;
            // Share builds the items first; if every selected group is empty the list stays empty,
            // and a toast asks for a selection instead.
            if (itemId == R.id.id_02e7) {
                createGroupListObjectsToShare();
                if (groupsDescriptionItemList != null && groupsDescriptionItemList.size() > 0) {
                    shareGroups();
                    mode.finish();
                } else {
                    mToastFactory.makeToastFromResId(R.string.select_group_first_toast, Toast.LENGTH_SHORT).show();
                }
            } else if (itemId == R.id.id_03ae) {
                // Delete needs at least one guid in guidList.
                if (guidList != null && guidList.size() > 0) {
                    deleteGroup();
                } else {
                    mToastFactory.makeToastFromResId(R.string.select_group_first_toast, Toast.LENGTH_SHORT).show();
                }
            } else {
                consumed = false;
            }
            return consumed;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {

            // In the add-groups-to-share mode the selection is shared and the activity finishes
            // when the mode closes.
            if (isAddAdditionalFiles) {
                createGroupListObjectsToShare();
                share();
            }

            // Recipient mode collects contacts in ExtractContactsFromGroups, which resets the
            // selection and mActionMode only after a non-null result; the other modes reset them
            // here.
            if (isSelectRecipients) {
                new ExtractContactsFromGroups(mLog).execute(new Void[0]);
            } else {
                mAdapter.setMultiSelection(false);
                mAdapter.removeSelection();
                // Clearing mActionMode lets startActionMode open a new mode later.
                mActionMode = null;
            }

            if (mFragmentStatusListener != null) {
                mFragmentStatusListener.lockPaging(false);
            }

            mAdapter.notifyDataSetChanged();
            clearGroupObjectsToShare();
        }
    }

    /**
     * Runs createRecipientContactsObjects through the project's AsyncTask and returns the contacts
     * as the activity's result.
     */
    class ExtractContactsFromGroups extends AsyncTask {

        public ExtractContactsFromGroups(Log log) {
            super(log);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return createRecipientContactsObjects();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the list built by createRecipientContactsObjects, so the cast matches.
            List<Object> contactsData = (List<Object>)result;
            super.onPostExecute(contactsData);
            if (contactsData != null) {

                Intent returnIntent = new Intent();
                mShareOptionsHelper.setShareItems(contactsData);
                // The extra marks the shared items as group recipients; the contacts themselves
                // travel through ShareOptionsHelper, not the intent.
                returnIntent.putExtra("share_group_recipient_ids", "GROUPS");
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();

                mAdapter.setMultiSelection(false);
                mAdapter.removeSelection();
                mActionMode = null;
            }
        }

    }

    /**
     * Array adapter for the action-mode spinner that inflates its own row layout and colours the
     * text with color_0022.
     */
    class CustomSpinnerAdapter extends ArrayAdapter<String> {

        Context context;

        int layoutResourceId;

        int textViewResourceId;

        String items[];

        public CustomSpinnerAdapter(Context context,
                int layoutResourceId, int textViewResourceId, String[] objects) {
            // Both the superclass and the fields take the fixed ids
            // group_list_fragment_cursor_0048 and id_0120, which are the same ids refreshActionBar
            // passes.
            super(context, R.layout.group_list_fragment_cursor_0048, R.id.id_0120, objects);
            this.context = context;
            this.layoutResourceId = R.layout.group_list_fragment_cursor_0048;
            this.textViewResourceId = R.id.id_0120;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(layoutResourceId, null);
                TextView textview = (TextView)row.findViewById(textViewResourceId);
                textview.setTextColor(getResources().getColor(R.color.color_0022));
                textview.setText(items[position]);
            }
            return row;
        }
    }

    /**
     * Lets the host ask whether recipient selection has opened the action mode.
     */
    public boolean isGroupSelected() {
        return isHavingGroup;

    }

    /** Adds the contacts to the group with this wsgid (service call 31). */
    final void makeAddContactsToGroup(String groupGuid, List<String> contactGuids) {
        // The map holds one entry, group guid to contact guids, sent under the same key the delete
        // call uses. The ADD_GROUP_CONTACT success branch then closes the activity when guid_list
        // was passed.
        showProgressDialog();
        Map<String, List<String>> groupContactList = new HashMap<String, List<String>>();
        groupContactList.put(groupGuid, contactGuids);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("param_group_contact_association", groupContactList);
        mSyncServiceHandler.makeServiceCall(NabActions.ADD_GROUP_CONTACT, parameters);
    }

    /**
     * Opens the DialogFactory progress dialog used by the service calls. This dialog is separate
     * from progressDialog and is closed by dismissDialog, not by dismissProgressDialog.
     */
    private void showProgressDialog() {
        mProgressBar = mDialogFactory.createProgressDialog(getActivity(), true, null, null);
        mProgressBar.show();
    }

    final void dismissDialog() {
        mDialogFactory.dismissDialog(getActivity(), mProgressBar);

    }

    /**
     * Read from a boolean resource, so the native-contacts path depends on the resource
     * configuration rather than on user input.
     */
    final boolean showNativeContacts() {
        return getResources().getBoolean(R.bool.show_native_contacts);
    }

}
