/*
 * Parses the mapping asset once, under the object's lock, and gives every later caller the same
 * cached map. parseDBMapping opens the asset and hands the stream to the static parse method.
 * parse walks the XML with a pull parser and appends account and field objects to two lists, which
 * parseDBMapping then puts in the map. Read and XML errors are logged, and whatever was appended
 * before the failure is kept, so a broken file can yield partial lists; the result is cached
 * either way and the asset is never read again.
 */
package com.bridato.syncdrive.android.model.nab.Util;

import android.content.Context;
import android.util.Xml;

import com.bridato.syncdrive.android.model.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the device's contacts database mapping (the "dbMapping.xml" asset): the accounts whose
 * contacts are read ("read-account") and the one new contacts are written to ("write-account"),
 * and the per-field limits ("field"). The result is a map with the lists under "accounts" and
 * "fields"; both lists are empty when the device has no mapping.
 */
@Singleton
public class DBMappingXmlParser {

    private static final String TAG = "DBMappingXmlParser";

    static final String MAPPING_FILE = "dbMapping.xml";

    private final Context context;

    private final Log log;

    /**
     * Null until the first parse; after that, the same map and its mutable lists are handed to
     * every caller.
     */
    private Map<String, Object> dbMappingValues;

    @Inject
    public DBMappingXmlParser(Context context, Log log) {
        this.context = context;
        this.log = log;
    }

    /**
     * Parses the mapping on the first call and returns the same map afterwards.
     */
    public synchronized Map<String, Object> parseDBMapping() {
        // Because the method is synchronized, this check and the assignment below cannot
        // interleave between threads, so the asset is parsed at most once.
        if (dbMappingValues == null) {
            List<DBMappingXmlParser$Account> accounts = new ArrayList<DBMappingXmlParser$Account>();
            List<DBMappingXmlParser$Field> fields = new ArrayList<DBMappingXmlParser$Field>();
            InputStream input = null;
            try {
                input = context.getAssets().open(MAPPING_FILE);
                parse(input, accounts, fields);
            } catch (IOException e) {
                log.debug(TAG, "no contacts mapping: %s", e.getMessage());
            } catch (XmlPullParserException e) {
                log.warning(TAG, "contacts mapping not readable: %s", e.getMessage());
            } finally {
                // The stream must be closed after a parse error as well; a failed close is ignored
                // because reading is already over.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // nothing left to read
                    }
                }
            }
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("accounts", accounts);
            values.put("fields", fields);
            // Assigned only once both lists are in the map, so the cache is never published half
            // built.
            dbMappingValues = values;
        }
        return dbMappingValues;
    }

    public Map<String, Object> getDbmappingvalues() {
        // Returns the same cached map as parseDBMapping and triggers the parse on first use.
        return parseDBMapping();
    }

    static void parse(InputStream input, List<DBMappingXmlParser$Account> accounts,
            List<DBMappingXmlParser$Field> fields) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(input, null);
        // Only start tags are looked at, so text, end tags, nesting and unknown elements are
        // ignored, and items are collected in document order.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("read-account".equals(tag)) {
                DBMappingXmlParser$ReadAccount account = new DBMappingXmlParser$ReadAccount();
                account.type = parser.getAttributeValue(null, "type");
                // Read and write accounts share one list; callers tell them apart by their class.
                accounts.add(account);
            } else if ("write-account".equals(tag)) {
                DBMappingXmlParser$WriteAccount account = new DBMappingXmlParser$WriteAccount();
                account.type = parser.getAttributeValue(null, "type");
                account.name = parser.getAttributeValue(null, "name");
                accounts.add(account);
            } else if ("field".equals(tag)) {
                DBMappingXmlParser$Field field = new DBMappingXmlParser$Field();
                // Example: id=" 7 " gives 7 after the trim, while id="abc" or no id attribute
                // gives 0.
                field.id = parseInt(parser.getAttributeValue(null, "id"));
                field.limit = parseInt(parser.getAttributeValue(null, "limit"));
                field.valueType = parser.getAttributeValue(null, "value-type");
                fields.add(field);
            }
        }
    }

    private static int parseInt(String value) {
        try {
            // A null attribute returns 0 before trim is reached, so a missing attribute cannot
            // throw.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
