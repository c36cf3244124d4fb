/*
 * Stands up content providers backed by SQLite in memory under the phone's contacts, media, SMS,
 * MMS and call log authorities, so the code under test reaches them through the content resolver.
 * install registers one provider per authority and keeps each in a static field, which addContact
 * and contactRows then use, so install must run first. Rows builds each subclass's tables and maps
 * a uri to a table. Contacts uses its own schema with two views, and writes a vCard from the data
 * rows when a contact's file is opened.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's own providers, as far as the content transfer reads and writes them, in in-memory
 * databases: contacts (raw contacts, data rows, the contacts they make and each contact's vCard),
 * the media store's pictures, SMS, MMS and the call log.
 */
public final class PhoneProviders {

    /**
     * Set by install and shared by all code in the JVM; a later install replaces each with a new,
     * empty provider.
     */
    public static Contacts contacts;
    public static Rows media;
    public static Rows sms;
    public static Rows mms;
    public static Rows calls;

    private PhoneProviders() {
    }

    public static void install() {
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        media = Robolectric.setupContentProvider(Media.class, "media");
        sms = Robolectric.setupContentProvider(Sms.class, "sms");
        mms = Robolectric.setupContentProvider(Mms.class, "mms");
        calls = Robolectric.setupContentProvider(Calls.class, "call_log");
    }

    /** Adds a contact outside any account, as the phone's contacts app stores it. */
    public static void addContact(String given, String family, String mobile) {
        // The raw contact is stored with a NULL account type. Its new id comes back as the last
        // segment of the returned uri, and that id ties both data rows to it.
        ContentValues raw = new ContentValues();
        raw.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        long id = ContentUris.parseId(contacts.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // DISPLAY_NAME, GIVEN_NAME and FAMILY_NAME are data1, data2 and data3, the columns that
        // the contacts view, contactRows and the vCard read; ("A", "B", "100") stores "A B", "A"
        // and "B".
        name.put(StructuredName.DISPLAY_NAME, given + " " + family);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        contacts.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, mobile);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        contacts.insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    /** "given family|number" of every contact's name and phone rows. */
    public static List<String> contactRows() {
        // The inner self-join pairs each name row with each phone row of the same raw contact, so
        // two numbers give two lines and no number gives none; addContact("A", "B", "100") yields
        // "A B|100".
        return contacts.strings("SELECT n.data2 || ' ' || n.data3 || '|' || p.data1 FROM data_rows n"
                + " JOIN data_rows p ON p.raw_contact_id = n.raw_contact_id"
                + " WHERE n.mimetype = ? AND p.mimetype = ? ORDER BY n._id",
                StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE);
    }

    /** A provider of one table per path, with the columns its subclass names. */
    public abstract static class Rows extends ContentProvider {
        protected SQLiteDatabase db;
        /** Runs on the writer's thread before each insert. */
        public volatile Runnable beforeInsert;

        protected abstract String[] tables();

        protected abstract String columns();

        @Override
        public boolean onCreate() {
            // create(null) makes a database held only in memory, so each provider instance starts
            // empty; every table gets an AUTOINCREMENT _id ahead of the subclass's columns.
            db = SQLiteDatabase.create(null);
            for (String table : tables()) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns() + ")");
            }
            return true;
        }

        /**
         * The base mapping ignores the uri, so every path of a provider with one table reaches
         * that table.
         */
        protected String table(Uri uri) {
            return tables()[0];
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // a row's own uri ends in its id
            String id = uri.getLastPathSegment();
            if (id != null && id.matches("\\d+")) {
                selection = "_id = " + id + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Runs before the row is written, so a test can act at the moment a row is about to be
            // stored.
            if (beforeInsert != null) {
                beforeInsert.run();
            }
            return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // update and delete use only the caller's selection; an id at the end of the uri does
            // not narrow them as it does in query.
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Binds args to the ? marks and returns the first column of each row as a string, in
         * cursor order.
         */
        public List<String> strings(String sql, String... args) {
            List<String> rows = new java.util.ArrayList<String>();
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
            cursor.close();
            return rows;
        }

        /**
         * Keeps the tables. Because of AUTOINCREMENT, ids after a clear carry on past the highest
         * id ever used instead of restarting at 1.
         */
        public void clear() {
            for (String table : tables()) {
                db.delete(table, null, null);
            }
        }
    }

    /** content://media/external/images/media and its video and audio siblings. */
    public static class Media extends Rows {
        protected String[] tables() {
            return new String[] { "images", "video", "audio" };
        }

        protected String columns() {
            return "_data TEXT, date_modified INTEGER";
        }

        @Override
        protected String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class Sms extends Rows {
        protected String[] tables() {
            return new String[] { "sms" };
        }

        protected String columns() {
            // insertOrThrow rejects any column not listed here, so a value written under another
            // name fails its insert.
            return "thread_id INTEGER, address TEXT, body TEXT, date INTEGER, date_sent INTEGER, type INTEGER,"
                    + " read INTEGER, seen INTEGER, status INTEGER, subject TEXT, locked INTEGER, service_center TEXT,"
                    + " protocol INTEGER, reply_path_present INTEGER, error_code INTEGER";
        }
    }

    public static class Mms extends Rows {
        protected String[] tables() {
            return new String[] { "pdu" };
        }

        protected String columns() {
            return "msg_box INTEGER, date INTEGER";
        }
    }

    public static class Calls extends Rows {
        protected String[] tables() {
            return new String[] { "calls" };
        }

        protected String columns() {
            return "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT,"
                    + " numbertype INTEGER, numberlabel TEXT, is_read INTEGER";
        }
    }

    /**
     * Raw contacts and their data rows; "contacts" is one contact per raw contact, named by its
     * structured name, and contacts/as_vcard/LOOKUP its vCard.
     */
    public static class Contacts extends Rows {
        protected String[] tables() {
            return new String[] { "raw_contacts", "data_rows" };
        }

        protected String columns() {
            return "";
        }

        @Override
        public boolean onCreate() {
            // Builds the whole schema itself rather than through tables(): raw contacts, and data
            // rows with data1 to data14 as text and data15 as a blob.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
            StringBuilder data = new StringBuilder("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER, is_super_primary INTEGER");
            for (int i = 1; i <= 14; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(", data15 BLOB)").toString());
            // contact_id equals raw_contact_id, so every raw contact is its own contact; SQLite
            // views are read-only, which is why insert sends data to data_rows.
            db.execSQL("CREATE VIEW data AS SELECT data_rows.*, raw_contact_id AS contact_id FROM data_rows");
            // Gives one row per raw contact that is not deleted. Its _id and lookup are the raw
            // contact's id, and display_name is the name row's data1, or NULL when there is no
            // name row.
            db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS lookup, n.data1 AS display_name"
                    + " FROM raw_contacts r LEFT JOIN data_rows n ON n.raw_contact_id = r._id AND n.mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "' WHERE r.deleted = 0");
            return true;
        }

        @Override
        protected String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            // data/phones keeps only the phone rows, and any other second segment keeps only the
            // e-mail rows, ahead of the caller's selection. Unlike Rows.query, a numeric id at the
            // end of the uri does not narrow the result.
            if ("data".equals(path.get(0)) && path.size() > 1) {
                String mimetype = "phones".equals(path.get(1)) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
                selection = "mimetype = '" + mimetype + "'" + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts aimed at the data view go to data_rows; no beforeInsert hook runs on this
            // path.
            String table = "data".equals(table(uri)) ? "data_rows" : table(uri);
            return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last segment is taken as a raw contact id, the lookup the contacts view gives;
            // mode is ignored and the file always opens read-only.
            String id = uri.getLastPathSegment();
            StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            Cursor rows = db.rawQuery("SELECT mimetype, data1, data2, data3 FROM data_rows WHERE raw_contact_id = ?",
                    new String[] { id });
            while (rows.moveToNext()) {
                // N gives the family name then the given name, from data3 and data2, and FN gives
                // data1. Every phone row becomes a CELL line, whatever its type: "A B" with 100
                // gives N:B;A;;; then FN:A B then TEL;TYPE=CELL:100. An id with no rows yields
                // only BEGIN, VERSION and END.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(rows.getString(0))) {
                    card.append("N:").append(rows.getString(3)).append(';').append(rows.getString(2)).append(";;;\r\n");
                    card.append("FN:").append(rows.getString(1)).append("\r\n");
                } else if (Phone.CONTENT_ITEM_TYPE.equals(rows.getString(0))) {
                    card.append("TEL;TYPE=CELL:").append(rows.getString(1)).append("\r\n");
                }
            }
            rows.close();
            card.append("END:VCARD\r\n");
            try {
                // The card is written to a temp file that is removed when the JVM exits, and the
                // descriptor reads from it.
                File file = File.createTempFile("contact", ".vcf");
                file.deleteOnExit();
                FileOutputStream out = new FileOutputStream(file);
                out.write(card.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
                return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    @Override
                    public void close() {
                        // the reader's stream closes the descriptor; the platform's own close
                        // reaches into java.io by reflection, which the JVM refuses
                    }
                };
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }
}
