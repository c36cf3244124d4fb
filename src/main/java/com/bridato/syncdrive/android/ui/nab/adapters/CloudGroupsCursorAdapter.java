/*
 * Adapts a cursor of contact groups to list rows that show each group's name and a "N contacts"
 * line, and highlights rows in a selection set keyed by position. Two cursor layouts are read. For
 * native groups, column 0 is the group id and column 1 is the title, and the counts come from a
 * background task that counts membership rows for each group. Otherwise, column 2 gives the name
 * and column 3 gives the count text. swapCursor collects the distinct first letters of the names
 * before passing the cursor on, and selectView, selectAll and removeSelection each redraw rows
 * through notifyDataSetChanged.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.pulltoRefresh.pinnedheader.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class CloudGroupsCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener, AbsListView.OnScrollListener, ContactsInterface {

    public static final String TAG = CloudGroupsCursorAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private CloudGroupsFragmentInterfaceListener mListener;
    private boolean toShowNativeGroups;
	/**
	 * Maps a group id string to its member count string. It stays null until
	 * GroupsContactsCountTask finishes, and getView shows "0" until then.
	 */
	Map<String, String> mGroupCount;
	/**
	 * Set only by selectAll, which refills it from scratch with column 0 of every row for native
	 * groups or column 1 otherwise. It is null before the first call.
	 */
	public ArrayList<String> guidList = null;
	/**
	 * Holds the distinct uppercase first letters in cursor order, joined into one string; letters
	 * holds the same values and is used to test for duplicates.
	 */
	StringBuilder sb = new StringBuilder("");
	List<String> letters = new ArrayList<String>();
    private boolean isMultiSelection;
    /**
     * Keys are list positions, not group ids, so a selection refers to rows of the cursor
     * currently shown.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

	@Inject
	Log mLog;

	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER= 1;
	/**
	 * Equals one past the highest type constant, which is 2, the value getViewTypeCount must
	 * report.
	 */
	private static final int TYPE_COUNT = TYPE_HEADER + 1;

    /**
     * Callbacks into the hosting screen. This adapter calls onHideLoading when a cursor arrives,
     * restartLoader after a row fails to bind, and onItemSelected from onClick.
     */
    public interface CloudGroupsFragmentInterfaceListener {
        void onItemSelected(int position);

        void stopActionMode();

        void startActionMode();

        void onShowLoading();

        void onHideLoading();

        void restartLoader();

    }

    public class ViewHolder {
        TextView mNameView;
        TextView mCountView;
    }

    /**
     * Maps "display_name" columns and leaves toShowNativeGroups false, so getView reads columns 2
     * and 3 and no count task is started.
     */
    public CloudGroupsCursorAdapter(Context context, Cursor c, CloudGroupsFragmentInterfaceListener contactsFragmentInterface) {
        super(context, R.layout.list_item_cloud_group, c, new String[] { "display_name", "display_name", "display_name" }, new int[] {
                R.id.cloud_group_name, R.id.cloud_group_count, R.id.cloud_group_country }, 0);
        this.mContext = context;
        this.mListener = contactsFragmentInterface;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	public CloudGroupsCursorAdapter(Context context, Cursor c, CloudGroupsFragmentInterfaceListener contactsFragmentInterface, boolean toShowNativeGroups) {
		super(context, R.layout.list_item_cloud_group, c, new String[] {Groups.TITLE,
				Groups.TITLE, Groups.TITLE }, new int[] {
                R.id.cloud_group_name, R.id.cloud_group_count, R.id.cloud_group_country},
				0);
		this.mContext = context;
		this.mListener = contactsFragmentInterface;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.toShowNativeGroups = toShowNativeGroups;
        // Counting starts at construction, independently of any cursor, and the result is applied
        // whenever the task finishes.
        new GroupsContactsCountTask(mLog).execute();
	}

	/**
	 * Example: the names "alpha", "Beta", "apple" and "" produce the letters A, B and a space, so
	 * sb becomes "AB ". A null cursor skips the scan and leaves the previous letters in place.
	 */
	@Override
	public Cursor swapCursor(Cursor cursor) {
		if (cursor != null) {
			mListener.onHideLoading();
			sb.setLength(0);
			letters.clear();
			// A freshly loaded cursor sits before its first row, so moveToNext visits every row
			// once.
			while (cursor.moveToNext()) {
				String name = "";
				if (toShowNativeGroups) {
					name = cursor.getString(1);
				} else {
					name = cursor.getString(2);
				}
				String firstLetter = TextUtils.isEmpty(name) ? " " : String.valueOf(name.charAt(0)).toUpperCase();
				if (!letters.contains(firstLetter)) {
					sb.append(firstLetter);
					letters.add(firstLetter);
				}
			}
			// Moves back to the first row after the scan; getView still positions the cursor
			// itself with moveToPosition.
			cursor.moveToFirst();
		}
		return super.swapCursor(cursor);
	}

    public void setMultiSelection(boolean selection) {
        isMultiSelection = selection;
    }

    @Override
	public int getCount() {
        return getCursor() == null ? 0 : getCursor().getCount();
	}

    @Override
    public Object getItem(int position) {
        if(getItemViewType(position)==TYPE_NORMAL) {
            return super.getItem(position);
        } else {
            return null;
        }
    }

    @Override
	public long getItemId(int position) {
        // Ids are positions, so an id names a row index rather than a particular group.
        return position;
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps the pinned header in step with the first visible row when the host list supports
        // pinned headers.
        if (listView instanceof PinnedHeaderListView ) {
            ((PinnedHeaderListView) listView).configureHeaderView(firstVisibleItem,false);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false tells the list to ask isEnabled for each position.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_NORMAL;
    }

    @Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

    @Override
	public boolean isEnabled(int position) {
		if(getItemViewType(position) != TYPE_HEADER) {
            return true;
        } else {
			return false;
        }
	}

	/**
	 * Reuses a recycled row through its ViewHolder tag, positions the cursor at the row, then
	 * fills the name, count and highlight.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder mViewHolder = null;
		try {
			if (v == null) {
				mViewHolder = new ViewHolder();
				v = mInflater.inflate(R.layout.list_item_cloud_group, parent, false);
				mViewHolder.mNameView = (TextView) v.findViewById(R.id.cloud_group_name);
				mViewHolder.mCountView = (TextView)v.findViewById(R.id.cloud_group_count);
				v.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) v.getTag();
			}
			// With no cursor, the row is returned unbound.
			if (getCursor() == null) {
				return v;
			}
			getCursor().moveToPosition(position);

			if (toShowNativeGroups) {
				mViewHolder.mNameView.setText(getCursor().getString(1));
				// The count is looked up by the group id in column 0. For example, a map holding
				// "7" → "12" shows "12 contacts" for group 7, and any group not yet counted shows
				// "0 contacts".
				String count = mGroupCount == null ? null : mGroupCount.get(getCursor().getString(0));
				mViewHolder.mCountView.setText((count == null ? "0" : count) + " contacts");
			} else {
				mViewHolder.mNameView.setText(getCursor().getString(2));
				mViewHolder.mCountView.setText((getCursor().getString(3)+" contacts"));
			}

            // Used as the plain background, so a recycled row that was highlighted loses the
            // highlight.
            int defColor = v.getDrawingCacheBackgroundColor();

            if (mSelectedItemsIds.get(position)) {
                v.setBackgroundColor(v.getContext().getResources().getColor(R.color.hightlighted_color));
            } else {
                v.setBackgroundColor(defColor);
            }

		} catch (Exception e) {
			e.printStackTrace();

			//Drop the cursor that could not be read
			this.swapCursor(null);
			//And restart the loader since all reference to the cursor loaded by the loader are lost when you call swapCursor with null
			mListener.restartLoader();
		}
		return v;
	}

    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Returns the stored state for the position and also triggers a redraw.
     */
    public boolean checkStatus(int position) {
        boolean bStatus = mSelectedItemsIds.get(position);
        notifyDataSetChanged();
        return bStatus;
    }

    /**
     * Only true values are stored, and false deletes the key, so getSelectedCount equals the
     * number of selected rows.
     */
    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Needs a non-null cursor. It saves the cursor position, marks every row and collects its id
     * column, then restores the position so later reads start where they were.
     */
    public void selectAll() {
        int currentPosition = getCursor().getPosition();
        guidList = new ArrayList<String>();
        for(int i = 0; i < getCount(); i++) {
            if (getItemViewType(i)!=TYPE_HEADER) {
                mSelectedItemsIds.put(i, true);
                getCursor().moveToPosition(i);
                if(toShowNativeGroups) {
                    guidList.add(getCursor().getString(0));
                } else {
                    guidList.add(getCursor().getString(1));
                }
            }

        }
        getCursor().moveToPosition(currentPosition);
        notifyDataSetChanged();
    }

    public void removeSelection() {
        // Replaces the array rather than clearing it, so a reference obtained earlier from
        // getSelectedIds keeps the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, so changes made by the caller affect highlighting.
        return mSelectedItemsIds;
    }

	/**
	 * Queries all groups sorted by title, then runs one Data query per group filtered on
	 * GROUP_ROW_ID. Each group's count is the number of membership rows returned.
	 */
	class GroupsContactsCountTask extends com.bridato.syncdrive.android.model.util.AsyncTask<Void, Void, Void>{

        private Map<String, String> counts;

        GroupsContactsCountTask(Log log) {
            super(log);
        }

		@Override
		protected Void doInBackground(Void... params) {
			counts = new HashMap<String, String>();
			String[] projection = new String[] {Groups._ID,Groups.TITLE};
			String where = null;
			String[] selectionArgs = null;
			Cursor c = mContext.getContentResolver().query(Groups.CONTENT_URI, projection, where, selectionArgs, "title ASC");
			while (c.moveToNext()) {
				String[] data_projection = new String[] {Data.CONTACT_ID,GroupMembership.GROUP_ROW_ID};
				String data_where = GroupMembership.GROUP_ROW_ID+" = ?";
				String[] data_selectionArgs = new String[] {c.getString(c.getColumnIndex(Groups._ID))};
				Cursor cs = null;
				cs = mContext.getContentResolver().query(Data.CONTENT_URI, data_projection, data_where, data_selectionArgs, null);
				int size = cs.getCount();

				String id = c.getString(c.getColumnIndex(Groups._ID));
				// For example, a group with _ID 7 and 12 membership rows is stored as "7" → "12".
				counts.put(id, String.valueOf(size));
				cs.close();

			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The map is published in one assignment, and the redraw replaces the "0" placeholders
			// with real counts.
			mGroupCount = counts;
			notifyDataSetChanged();
		}
	}

    @Override
    public void onClick(View v) {
        // Expects the clicked view's tag to be an Integer holding the row position.
        mListener.onItemSelected((Integer)v.getTag());
    }

    public boolean getMultiSelection() {
        return isMultiSelection;
    }

    /**
     * Switches on multi-selection mode and redraws the rows.
     */
    public void itemLongClick() {
        isMultiSelection = true;
        notifyDataSetChanged();
    }

}
