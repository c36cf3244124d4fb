package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

/**
 * The contacts list of the tablet layout: each contact row also shows the first email address and
 * phone number the tablet loaders add to the cursor (its EMAIL and PHONE columns).
 */
public class TabletCloudContactsCursorAdapter extends CloudContactsCursorAdapter {

    public TabletCloudContactsCursorAdapter(Context context, Cursor cursor, CloudContactsFragmentInterfaceListener listener) {
        super(context, cursor, listener);
    }

    public TabletCloudContactsCursorAdapter(Context context, Cursor cursor, CloudContactsFragmentInterfaceListener listener,
            boolean toShowNativeContacts) {
        super(context, cursor, listener, toShowNativeContacts);
    }

    public TabletCloudContactsCursorAdapter(Context context, Cursor cursor, CloudContactsFragmentInterfaceListener listener,
            boolean toShowNativeContacts, boolean isApiVersionGreater) {
        super(context, cursor, listener, toShowNativeContacts, isApiVersionGreater);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Cursor cursor = getCursor();
        // Header rows and a cursor that went away show no contact details.
        if (view == null || getItemViewType(position) == TYPE_HEADER || cursor == null || cursor.isClosed()
                || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return view;
        }
        showDetail((TextView) view.findViewById(R.id.contact_email), cursor, CONTACT_EMAIL);
        showDetail((TextView) view.findViewById(R.id.contact_phone), cursor, CONTACT_PHONE);
        return view;
    }

    private static void showDetail(TextView textView, Cursor cursor, String column) {
        if (textView == null) {
            return;
        }
        int index = cursor.getColumnIndex(column);
        String value = index >= 0 ? cursor.getString(index) : null;
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
        }
    }
}
