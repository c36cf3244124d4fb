/*
 * Fills in the two hooks of the device contact card with cloud data. queryContactData returns the
 * contact's data rows wrapped in CloudDataCursor, and showContactPicture loads the photo by
 * address. Both pick the contact the same way: contactKey first, and the shared guid only when
 * there is no key. Both return nothing when neither is set. The picture address is built from the
 * gateway setting, the phone number stored in ch_prefs, and the contact's wsgid and photo tag.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.util.UrlUtil;
import com.bridato.syncdrive.android.ui.R;

/**
 * Card of a contact backed up in the cloud: the contact is the "contact_key" extra (its row id in
 * the cloud contacts), or the "shared_contact_guid" extra for a contact someone shared. The cloud
 * keeps the device's data row columns under its own MIME types, so the rows are shown the same way
 * as a device contact's; the picture comes from the contacts gateway.
 */
public class ContactCardActivity extends NativeContactCardActivity {

    /**
     * Prefix of the cloud's MIME types; CloudDataCursor replaces it with the device prefix below.
     */
    private static final String CLOUD_MIMETYPE_PREFIX = "vnd.vcast.cursor.item/";
    private static final String DEVICE_MIMETYPE_PREFIX = "vnd.android.cursor.item/";

    @Override
    Cursor queryContactData() {
        Cursor data = null;
        String sharedGuid = getIntent().getStringExtra("shared_contact_guid");
        // contactKey wins over the shared guid, so the guid is only looked at when the key is null
        // or empty.
        if (!TextUtils.isEmpty(contactKey)) {
            data = getContentResolver().query(ContactsCloud.Data.CONTENT_URI, null, "contact_id=?",
                    new String[] {contactKey}, null);
        } else if (!TextUtils.isEmpty(sharedGuid)) {
            data = getContentResolver().query(ContactsCloud.Data.CONTENT_URI, null, "guid=?",
                    new String[] {sharedGuid}, null);
        }
        // Null when neither key is set or the query returns no cursor; otherwise every row is read
        // through the MIME type rewrite.
        return data == null ? null : new CloudDataCursor(data);
    }

    @Override
    void showContactPicture(ImageView picView) {
        String wsgId = null;
        String photoTag = null;
        String sharedGuid = getIntent().getStringExtra("shared_contact_guid");
        Cursor contact = null;
        if (!TextUtils.isEmpty(contactKey)) {
            contact = getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI,
                    new String[] {"wsgid", "photo_uri"}, "_id=?", new String[] {contactKey}, null);
        } else if (!TextUtils.isEmpty(sharedGuid)) {
            contact = getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI,
                    new String[] {"wsgid", "photo_uri"}, "guid=?", new String[] {sharedGuid}, null);
        }
        if (contact != null) {
            try {
                // Only the first matching row is used. An empty result leaves both values null,
                // which leads to the placeholder image.
                if (contact.moveToFirst()) {
                    wsgId = contact.getString(0);
                    photoTag = contact.getString(1);
                }
            } finally {
                contact.close();
            }
        }
        // Both the gateway id and the photo tag are needed to build the address; without either,
        // the placeholder is set directly and nothing is loaded.
        if (!TextUtils.isEmpty(wsgId) && !TextUtils.isEmpty(photoTag)) {
            String phoneNumber = getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("phoneNumber", null);
            // A slash is added to the gateway setting before UrlUtil.normalizeUrl, then the fixed
            // path follows with the stored phone number, the wsgid and the photo tag.
            String pictureUrl = UrlUtil.normalizeUrl(Settings$SettingsTable.getStringSetting(getContentResolver(), "wsg.url")
                    + "/") + "/wsg/public/nab/v1/" + phoneNumber + "/ab/contacts/" + wsgId + "/picture/" + photoTag;
            // The placeholder shows while loading, and fit() waits until picView is measured, then
            // scales the picture to its size.
            picasso.load(pictureUrl).placeholder(R.drawable.contact_no_image).fit().into(picView);
        } else {
            picView.setImageResource(R.drawable.contact_no_image);
        }
    }

    /**
     * The cloud data rows with their MIME types named as the device's, e.g.
     * "vnd.vcast.cursor.item/phone_v2" reads as "vnd.android.cursor.item/phone_v2" and
     * "vnd.vcast.cursor.item/postal" as the device's postal address type.
     */
    private static final class CloudDataCursor extends CursorWrapper {
        /**
         * Looked up once from the wrapped cursor. It is -1 when there is no mimetype column; then
         * no requested index matches and nothing is rewritten.
         */
        private final int mimetypeIndex;

        CloudDataCursor(Cursor cursor) {
            super(cursor);
            mimetypeIndex = cursor.getColumnIndex("mimetype");
        }

        @Override
        public String getString(int columnIndex) {
            String value = super.getString(columnIndex);
            // Only the mimetype column is rewritten, and only when it has the cloud prefix. Other
            // columns and other MIME values pass through unchanged, and a null stays null.
            if (columnIndex == mimetypeIndex && value != null && value.startsWith(CLOUD_MIMETYPE_PREFIX)) {
                String kind = value.substring(CLOUD_MIMETYPE_PREFIX.length());
                // The cloud names postal addresses without the device's version suffix.
                return "postal".equals(kind) ? StructuredPostal.CONTENT_ITEM_TYPE : DEVICE_MIMETYPE_PREFIX + kind;
            }
            return value;
        }
    }
}
