/*
 * Supplies the suggestion rows for a contact search box. A filter request calls queryContacts on
 * the filter's worker thread. In device mode it queries the device contacts plus groups whose
 * title matches; in cloud mode it queries the cloud contacts provider. It returns the merged
 * cursor, or null when nothing matched. When a result cursor is installed, changeCursor reads
 * every remaining row and queues one pending item per row into pendingItems, which the fragment
 * reads through getPendingItems. In device mode the item is a ContactData or GroupData object; in
 * cloud mode it is the row's _id string. bindView then fills each row's name and picks its picture
 * from a remote image load, a stored device photo or built-in icons.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.gui.sendview.GroupData;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.ui.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The fragment supplies everything mode-dependent here: isNativeContacts, the apiVersionGreater
 * flag, the image loader and the cloud base URL.
 */
public class ShareMetaDataFragment$ContactListAdapter extends CursorAdapter implements Filterable {
    final ShareMetaDataFragment fragment;
    /**
     * Filled by changeCursor and emptied by queryContacts when a non-empty search runs;
     * LinkedBlockingQueue is thread-safe, and the clear happens on the filter's worker thread
     * while changeCursor is called with the published result.
     */
    private LinkedBlockingQueue<Object> pendingItems;
    private ContentResolver contentResolver;
    LayoutInflater layoutInflater;

    /**
     * Hook the adapter's filter calls with the typed text; a null return means no matches, because
     * queryContacts turns an empty result into null.
     */
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        return queryContacts(constraint);
    }

    public ShareMetaDataFragment$ContactListAdapter(ShareMetaDataFragment fragment, Context context, Cursor c) {
        // autoRequery is false, so the base adapter does not re-run the query by itself when the
        // data changes.
        super(context, c, false);
        this.fragment = fragment;
        this.pendingItems = new LinkedBlockingQueue<>();
        this.contentResolver = context.getContentResolver();
        this.layoutInflater = LayoutInflater.from(context);
    }

    public final LinkedBlockingQueue<Object> getPendingItems() {
        return this.pendingItems;
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return this.layoutInflater.inflate(R.layout.share_meta_data_fragment_contact_list_adapter_00d8, parent, false);
    }

    /**
     * A null view is skipped. In device mode the row is read by position: column 0 is the id,
     * column 1 the name and column 2 the thumbnail URI.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView icon;
        if (view != null) {
            TextView name = (TextView) view.findViewById(R.id.name_02ec);
            icon = (ImageView) view.findViewById(R.id.icon_02ed);
            if (this.fragment.isNativeContacts()) {
                name.setText(cursor.getString(1));
                try {
                    // A thumbnail URI is loaded only on newer APIs and only when present; newer
                    // APIs without one get the default icon, and older APIs take the stored-photo
                    // path.
                    if (!(this.fragment.apiVersionGreater && cursor.getString(2) != null)) {
                        if (this.fragment.apiVersionGreater) {
                            icon.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_00b4));
                        } else {
                            // Rows without this column (groups) end up in the catch below
                            cursor.getString(cursor.getColumnIndex("display_name"));
                            // Column 0 is used as the contact id for the stored-photo lookup; a
                            // null bitmap falls back to the default icon.
                            Bitmap contactImage = NabUtil.loadContactPhoto(this.fragment.getActivity().getContentResolver(), Long.valueOf(cursor.getLong(0)));
                            if (contactImage != null) {
                                icon.setImageBitmap(contactImage);
                            } else {
                                icon.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_00b4));
                            }
                        }
                    } else {
                        this.fragment.imageLoader.load(cursor.getString(2)).placeholder(R.drawable.ic_00b4).fit().into(icon);
                    }
                } catch (IllegalStateException e) {
                    // A row that throws here, such as a group row as noted above, gets a separate
                    // icon instead of a person picture.
                    icon.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_013b));
                }
            } else {
                // Cloud rows are read by column name. The picture address is cloudBaseUrl + wsgid
                // + "/picture/" + photo_uri, so base B, wsgid W and photo P give "BW/picture/P".
                name.setText(cursor.getString(cursor.getColumnIndex("display_name")));
                if (cursor.getString(cursor.getColumnIndex("photo_uri")) != null) {
                    this.fragment.imageLoader.load(this.fragment.cloudBaseUrl + cursor.getString(cursor.getColumnIndex("wsgid")) + "/picture/" + cursor.getString(cursor.getColumnIndex("photo_uri"))).placeholder(R.drawable.ic_00b4).fit().into(icon);
                } else {
                    icon.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_00b4));
                }
            }
        }
    }

    /**
     * Walks the cursor from its current position to the end before passing it to the base class,
     * turning each row into one pending item.
     */
    public void changeCursor(Cursor cursor) {
        while (cursor.moveToNext()) {
            if (this.fragment.isNativeContacts()) {
                Object pendingItem;
                ContactData contactData = new ContactData();
                try {
                    // Column 0 becomes the contact id; on newer APIs the thumbnail is read by the
                    // photo_thumb_uri column name.
                    contactData.setContactId(cursor.getString(0));
                    if (this.fragment.apiVersionGreater) {
                        contactData.setPhotoUri(cursor.getString(cursor.getColumnIndex("photo_thumb_uri")));
                    } else {
                        // Rows without this column (groups) end up in the catch below
                        cursor.getString(cursor.getColumnIndex("display_name"));
                    }
                    pendingItem = contactData;
                } catch (IllegalStateException e) {
                    // A row that lacks the expected column is queued as a group, built from its id
                    // (column 0) and title (column 1).
                    pendingItem = new GroupData();
                    ((GroupData) pendingItem).setGroupId(cursor.getString(0));
                    ((GroupData) pendingItem).setGroupName(cursor.getString(1));
                }
                this.pendingItems.add(pendingItem);
            } else if (!this.pendingItems.contains(cursor.getString(cursor.getColumnIndex("_id")))) {
                this.pendingItems.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
        }
        super.changeCursor(cursor);
    }

    /**
     * A null constraint is treated as empty. An empty constraint runs no query, so both cursors
     * stay null and the method returns null.
     */
    private MergeCursor queryContacts(CharSequence constraint) {
        Cursor cursor = null;
        Cursor groupCursor = null;
        if (constraint == null) {
            constraint = "";
        }
        try {
            if (constraint.toString().length() > 0) {
                if (this.fragment.isNativeContacts()) {
                    // The text is URL-encoded for the filter URI path; UTF-8 is a charset every
                    // Java platform supports.
                    Uri filterUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, URLEncoder.encode(constraint.toString(), "UTF-8"));
                    // Groups are matched by a substring LIKE on the title, with the text wrapped
                    // in % and passed as a bound argument, so "fam" matches "Family".
                    groupCursor = this.contentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{"_id", "title"}, "title LIKE ? ", new String[]{"%" + constraint.toString() + "%"}, null);
                    // bindView and changeCursor read these rows by column position, so the chosen
                    // projection's column order matters.
                    if (this.fragment.apiVersionGreater) {
                        cursor = this.contentResolver.query(filterUri, ContactsInterface.NATIVE_CONTACTS_PROJECTION, null, null, null);
                    } else {
                        cursor = this.contentResolver.query(filterUri, ContactsInterface.NATIVE_CONTACTS_PROJECTION_2X, null, null, null);
                    }
                } else {
                    // Cloud search appends SEARCH_REQ_FROM_SHARE=true and uses the fragment's
                    // contactColumns projection; no group query runs in this mode.
                    cursor = this.contentResolver.query(Uri.withAppendedPath(ContactsCloud.Contacts.CONTENT_FILTER_URI, URLEncoder.encode(constraint.toString(), "UTF-8")).buildUpon().appendQueryParameter("SEARCH_REQ_FROM_SHARE", "true").build(), ShareMetaDataFragment.contactColumns, null, null, null);
                }
                this.fragment.mLog.debug("SYNC_CHECK", "clear called " + this.pendingItems.size());
                // Pending items are dropped only after a non-empty search has run, before
                // changeCursor queues the new rows.
                this.pendingItems.clear();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Device contact rows come first, then group rows.
        MergeCursor ret = new MergeCursor(new Cursor[]{cursor, groupCursor});
        // An empty merge becomes null rather than an empty cursor.
        if (ret.getCount() > 0) {
            return ret;
        }
        return null;
    }
}
