/*
 * Loads the contacts column mapping from an XML asset once, and serves its parts through getters.
 * Each getter calls init first, so whichever getter runs first triggers the parse. init takes the
 * asset name from the properties service and the photo switch from the session preferences, then
 * hands the stream to parse. parse builds accounts, items, complexity and default fields in local
 * collections and assigns them only at the end. start must run before any getter, because init
 * needs the stored BundleContext and log.
 */
package com.torsavio.android.sync.glue.dao;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.util.Xml;

import com.torsavio.android.Session;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao2x.MappingRestriction;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The contact-column mapping of the device, read from the XML mapping file among the app's assets
 * (the file the "xmlMappingFile" property of this service names, else dbMapping.xml): the
 * accounts contacts are read from and written to, the device's size limits and dates, and one
 * mapping item per contact field. A field nesting other fields has subitems; the nested ones take
 * the table and mime type of their parent. The file is read on first use and again after
 * forceInitialized; the photo is left out while contact picture sync is disabled.
 */
public class AndroidDBMappingImpl implements AndroidDBMapping, DBMappingFields, BundleActivator {

	private static final String LOG_TAG = AndroidDBMappingImpl.class.getSimpleName();

	/**
	 * Preference key; when its stored value is true, the photo field and its subfields are left
	 * out of the items.
	 */
	private static final String PICTURE_SYNC_DISABLED = "contactpicturesyncdisabled";

	/**
	 * Set only by start; every getter goes through init, which needs it.
	 */
	private BundleContext fContext;
	private Log log;

	/**
	 * False until a parse completes without error; a failed parse leaves it false, so the next
	 * getter tries again.
	 */
	private boolean fInitialized;
	/**
	 * These four come from the root element's attributes; a missing UTC flag reads as false and
	 * missing sizes or version read as 0.
	 */
	private boolean fUseUtcDates;
	private int fMaxMsgSize;
	private int fMaxItemSize;
	private int fInitialVersion;
	/**
	 * Built from the read-account and write-account elements in file order; after a parse they are
	 * empty arrays, never null.
	 */
	private AccountToSync[] fReadAccounts;
	private AccountToSync[] fWriteAccounts;
	/**
	 * Top-level fields, each followed by its subfields, in document order.
	 */
	private List<AndroidDBMappingItem2> fItems;
	/**
	 * Maps each mime type to true when any item with that mime type has subitems.
	 */
	private Map<String, Boolean> fMimeTypesComplexity;
	private Set<DatabaseField> fDefaultFields;

	@Override
	public void start(BundleContext context) {
		fContext = context;
		log = LogImpl.getInstance();
	}

	@Override
	public void stop(BundleContext context) {
	}

	public boolean getDeviceMode() throws SyncplatformServiceException {
		// Reads a framework property, not the mapping file, so it never triggers init; only the
		// exact text "true" gives true.
		return "true".equals(fContext.getProperty(FIELD_VALUE_DEVICE_TABLET_TYPE));
	}

	public AccountToSync[] getReadAccounts() throws SyncplatformServiceException {
		// Every getter returns the shared field itself, so callers get the same array or
		// collection on each call until the next parse.
		init();
		return fReadAccounts;
	}

	public AccountToSync[] getWriteAccounts() throws SyncplatformServiceException {
		init();
		return fWriteAccounts;
	}

	public boolean isUsingUtcDates() throws SyncplatformServiceException {
		init();
		return fUseUtcDates;
	}

	public int getMaxMsgSize() throws SyncplatformServiceException {
		init();
		return fMaxMsgSize;
	}

	public int getMaxItemSize() throws SyncplatformServiceException {
		init();
		return fMaxItemSize;
	}

	public int getInitialContactVersion() throws SyncplatformServiceException {
		init();
		return fInitialVersion;
	}

	public Map<String, Boolean> getMimeTypesComplexity() throws SyncplatformServiceException {
		init();
		return fMimeTypesComplexity;
	}

	public Set<DatabaseField> getDefaultDatabaseFields() throws SyncplatformServiceException {
		init();
		return fDefaultFields;
	}

	public List<AndroidDBMappingItem2> getMappingItems() throws SyncplatformServiceException {
		init();
		return fItems;
	}

	/**
	 * The next read takes the mapping from the file again.
	 */
	public synchronized void forceInitialized() throws SyncplatformServiceException {
		// Clearing the flag first makes init parse again; both methods lock this object, so an
		// init from a getter on another thread waits until this parse ends.
		fInitialized = false;
		init();
	}

	private synchronized void init() throws SyncplatformServiceException {
		if (fInitialized) {
			return;
		}
		// The default asset name is replaced by the properties service's mapping-file property,
		// but only when that service and property both exist.
		String fileName = BA_DEVICE_CONFIG_FILE;
		ServiceReference reference = fContext.getSingleServiceReference(PROPERTIES_PID);
		if (reference != null && reference.getProperty(XML_MAPPING_FILE) != null) {
			fileName = (String) reference.getProperty(XML_MAPPING_FILE);
		}
		// The picture-sync-disabled preference counts as false when unset.
		boolean withoutPhoto = ((Session) fContext.getService(Session.class.getName())).getPreferences()
				.getBoolean(PICTURE_SYNC_DISABLED, false);
		Context context = (Context) fContext.getService(Context.class.getName());
		InputStream input = null;
		try {
			input = context.getAssets().open(fileName);
			parse(input, withoutPhoto);
		} catch (IOException e) {
			throw new SyncplatformServiceException(39, "contacts mapping " + fileName + " not readable: " + e.getMessage());
		} catch (XmlPullParserException e) {
			throw new SyncplatformServiceException(39, "contacts mapping " + fileName + " not valid: " + e.getMessage());
		} catch (NumberFormatException e) {
			throw new SyncplatformServiceException(39, "contacts mapping " + fileName + " not valid: " + e.getMessage());
		} finally {
			// The stream is closed whether or not the parse succeeded; a failure to close is
			// ignored.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// nothing left to read
				}
			}
		}
		// Set only after parse returned, so fItems and fMimeTypesComplexity are non-null for the
		// log line.
		fInitialized = true;
		log.debug(LOG_TAG, "contacts mapping %s read: %d items, %d mime types", fileName, fItems.size(),
				fMimeTypesComplexity.size());
	}

	/**
	 * Walks the pull events once and tracks nesting with two references: parent is the open
	 * top-level field and current is the open field inside it. Tags not listed here are ignored.
	 */
	private void parse(InputStream input, boolean withoutPhoto)
			throws XmlPullParserException, IOException, SyncplatformServiceException {
		List<AccountToSync> readAccounts = new ArrayList<AccountToSync>();
		List<AccountToSync> writeAccounts = new ArrayList<AccountToSync>();
		List<AndroidDBMappingItem2> items = new ArrayList<AndroidDBMappingItem2>();
		Map<String, Boolean> complexity = new HashMap<String, Boolean>();
		Set<DatabaseField> defaultFields = new HashSet<DatabaseField>();
		// the field being read and its enclosing field, while inside them
		AndroidDBMappingItem2 parent = null;
		AndroidDBMappingItem2 current = null;
		// True while inside a top-level photo field that is being left out; its subfields are
		// still built but not added.
		boolean skipped = false;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, null);
		// Starts from the current event, so START_DOCUMENT is seen first and dropped by the
		// start-tag filter.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// A field end tag closes the innermost open field: the subfield when one is open, else
			// the top-level field, which also ends any skipping. This check comes before the
			// start-tag filter, which would otherwise discard end tags.
			if (event == XmlPullParser.END_TAG && FIELD_TAG.equals(parser.getName())) {
				if (current != null) {
					current = null;
				} else {
					parent = null;
					skipped = false;
				}
				continue;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			// Depth 1 is the root element, whatever its name, so its attributes are read before
			// any child.
			if (parser.getDepth() == 1) {
				fUseUtcDates = Boolean.parseBoolean(parser.getAttributeValue(null, USE_UTC_DATES_ATTRIBUTE));
				fMaxItemSize = intAttribute(parser, MAX_ITEM_SIZE_ATTRIBUTE, 0);
				fMaxMsgSize = intAttribute(parser, MAX_MSG_SIZE_ATTRIBUTE, 0);
				fInitialVersion = intAttribute(parser, INITIAL_VERSION_ATTRIBUTE, 0);
			} else if (READ_ACCOUNT_TAG.equals(tag)) {
				readAccounts.add(account(parser));
			} else if (WRITE_ACCOUNT_TAG.equals(tag)) {
				writeAccounts.add(account(parser));
			} else if (DEFAULT_FIELD_TAG.equals(tag)) {
				// A missing id attribute gives id 0.
				defaultFields.add(new DatabaseFieldImpl(intAttribute(parser, FIELD_ID_ATTRIBUTE, 0),
						parser.getAttributeValue(null, VALUE_ATTRIBUTE)));
			} else if (FIELD_TAG.equals(tag)) {
				String mimeType = parser.getAttributeValue(null, FIELD_MIME_TYPE_ATTRIBUTE);
				// With no open top-level field, this field is top-level: it takes its table and
				// mime type from its own attributes, and its parent id is 0.
				if (parent == null) {
					// Example: with the preference true and a field whose mime type is the
					// platform's photo item type, skipped becomes true, so neither that field nor
					// its subfields enter items.
					skipped = withoutPhoto && Photo.CONTENT_ITEM_TYPE.equals(mimeType);
					parent = item(parser, parser.getAttributeValue(null, FIELD_TABLE_ATTRIBUTE), mimeType, 0);
					if (!skipped) {
						items.add(parent);
					}
				} else {
					// The parent object is the one already held in items, so marking it here is
					// visible there.
					parent.setComplexityType(AndroidDBMappingItem2.HAS_SUBITEMS);
					// A subfield takes its parent's table and mime type, not its own, and records
					// the parent's id.
					current = item(parser, parent.getTable(), parent.getMimeType(), parent.getId());
					current.setComplexityType(AndroidDBMappingItem2.SUBITEM);
					if (!skipped) {
						items.add(current);
					}
				}
			} else if (RESTRICTION_TAG.equals(tag)) {
				// A restriction attaches to the innermost open field: the subfield if one is open,
				// else the top-level field.
				AndroidDBMappingItem2 restricted = current != null ? current : parent;
				restricted.appendRestriction(new MappingRestriction(
						parser.getAttributeValue(null, RESTRICTION_COLUMN_NAME_ATTRIBUTE),
						parser.getAttributeValue(null, VALUE_ATTRIBUTE),
						Boolean.parseBoolean(parser.getAttributeValue(null, RESTRICTION_ACCESS_DATA_ATTRIBUTE))));
			}
		}

		// Runs after all items exist. The OR keeps true once any item of a mime type has subitems:
		// two items of one mime type, the first with subitems, give true. Items without a mime
		// type are left out.
		for (AndroidDBMappingItem2 item : items) {
			if (item.getMimeType() != null) {
				complexity.put(item.getMimeType(),
						item.hasSubitems() || Boolean.TRUE.equals(complexity.get(item.getMimeType())));
			}
		}
		// Assigned only after the whole document parsed, so a failure leaves the earlier accounts,
		// items, complexity and default fields in place.
		fReadAccounts = readAccounts.toArray(new AccountToSync[readAccounts.size()]);
		fWriteAccounts = writeAccounts.toArray(new AccountToSync[writeAccounts.size()]);
		fItems = items;
		fMimeTypesComplexity = complexity;
		fDefaultFields = defaultFields;
	}

	/**
	 * The preverified and clear-deleted flags are false unless their attribute reads true,
	 * ignoring case.
	 */
	private static AccountToSync account(XmlPullParser parser) {
		return new AccountToSync(parser.getAttributeValue(null, ACCOUNT_NAME_ATTRIBUTE),
				parser.getAttributeValue(null, ACCOUNT_TYPE_ATTRIBUTE),
				Boolean.parseBoolean(parser.getAttributeValue(null, ACCOUNT_PREVERIFIED_ATTRIBUTE)),
				Boolean.parseBoolean(parser.getAttributeValue(null, CLEAR_DELETED_CONTACTS_ATTRIBUTE)));
	}

	/**
	 * Every item starts as NO_SUBITEMS with a null sixth argument; parse changes the complexity
	 * type once it sees nesting. Missing id, limit and priority attributes become 0.
	 */
	private static AndroidDBMappingItem2 item(XmlPullParser parser, String table, String mimeType, int parentId)
			throws SyncplatformServiceException {
		AndroidDBMappingItem2 item = new AndroidDBMappingItem2(intAttribute(parser, FIELD_ID_ATTRIBUTE, 0), table,
				mimeType, AndroidDBMappingItem2.NO_SUBITEMS, parser.getAttributeValue(null, FIELD_COLUMN_NAME_ATTRIBUTE),
				null, valueType(parser.getAttributeValue(null, FIELD_VALUE_TYPE_ATTRIBUTE)),
				intAttribute(parser, FIELD_LIMIT_ATTRIBUTE, 0), parentId);
		item.setPriority(intAttribute(parser, FIELD_PRIORITY_ATTRIBUTE, 0));
		return item;
	}

	/**
	 * The comparison is case-sensitive. A missing attribute means string, and any unlisted text
	 * fails the whole parse.
	 */
	private static int valueType(String valueType) throws SyncplatformServiceException {
		if (valueType == null || FIELD_VALUE_TYPE_STRING.equals(valueType)) {
			return AndroidDBMappingItem2.VALUE_TYPE_STRING;
		} else if (FIELD_VALUE_TYPE_BOOLEAN.equals(valueType)) {
			return AndroidDBMappingItem2.VALUE_TYPE_BOOLEAN;
		} else if (FIELD_VALUE_TYPE_BINARY.equals(valueType)) {
			return AndroidDBMappingItem2.VALUE_TYPE_BINARY;
		} else if (FIELD_VALUE_TYPE_DATE_3339.equals(valueType)) {
			return AndroidDBMappingItem2.VALUE_TYPE_DATE_3339;
		} else if (FIELD_VALUE_TYPE_DATE_SAMSUNG.equals(valueType)) {
			return AndroidDBMappingItem2.VALUE_TYPE_DATE_SAMSUNG;
		} else if (FIELD_VALUE_TYPE_DATE_LONG.equals(valueType)) {
			return AndroidDBMappingItem2.VALUE_TYPE_DATE_LONG;
		} else if (FIELD_VALUE_TYPE_DATE_YYYYMMDD.equals(valueType)) {
			return AndroidDBMappingItem2.VALUE_TYPE_DATE_YYYYMMDD;
		} else if (FIELD_VALUE_TYPE_DATE_MMDDYYYY.equals(valueType)) {
			return AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY;
		}
		throw new SyncplatformServiceException(39, "contacts mapping: no column handling for value type " + valueType);
	}

	/**
	 * Trims before parsing, so " 12 " gives 12. Non-numeric text throws NumberFormatException,
	 * which init reports as an invalid mapping.
	 */
	private static int intAttribute(XmlPullParser parser, String name, int defaultValue) {
		String value = parser.getAttributeValue(null, name);
		return value != null ? Integer.parseInt(value.trim()) : defaultValue;
	}
}
