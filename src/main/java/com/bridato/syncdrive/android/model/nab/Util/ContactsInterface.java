/*
 * An interface of constants only: SQL selections, projections, sort orders and column names for
 * contact, group and sync-statistics queries, plus cursor index constants. Each *_IDX value is a
 * position in one of the projection arrays, so reordering an array means updating its index
 * constants too.
 */
package com.bridato.syncdrive.android.model.nab.Util;

public abstract interface ContactsInterface
{
  public static final String BUDDIES_SELECTION = "buddy_user_status=?";
  public static final String[] BUDDIES_SELECTION_ARGS = { "buddy" };
  /**
   * Binds two arguments in order, the deleted flag value and then the account name; profile rows
   * are always left out.
   */
  public static final String CONTACTS_SELECTION = "deleted=? AND profile=0 AND account_name=?";
  /**
   * The single placeholder takes one bound value, so each use compares wsgid against one argument.
   */
  public static final String CONTACTS_SELECTION_GUID_VERSION = "wsgid IN ( ? )";
  public static final String[] CONTACTS_SELECTION_GUID_VERSION_PROJECTION = { "wsgid", "version", "favoriate", "guid" };
  /**
   * COLLATE LOCALIZED is Android's SQLite collation for locale-aware order. The first-last order
   * sorts on display_name and the last-first order on display_name_alt.
   */
  public static final String CONTACTS_SORT_BY_FIRST_LAST = "display_name COLLATE LOCALIZED asc";
  public static final String CONTACTS_SORT_BY_LAST_FIRST = "display_name_alt COLLATE LOCALIZED asc";
  public static final String CONTACT_EMAIL = "EMAIL";
  /**
   * Index into TABLET_CONTACTS_LIST_COLUMNS, where EMAIL sits at 6 and PHONE at 7, after the six
   * CONTACTS_PROJECTION columns.
   */
  public static final int CONTACT_EMAIL_IDX = 6;
  public static final String CONTACT_NAME = "NAME";
  public static final String CONTACT_PHONE = "PHONE";
  public static final int CONTACT_PHONE_IDX = 7;
  /**
   * Each row gives two sums: the synced count at SYNCED_ITEM_IDX 0 and the pending count at
   * PENDING_ITEM_IDX 1.
   */
  public static final String[] DATACLASS_PROJECTION = { " Sum(dataclass_stats.synced_items_count)", "Sum(dataclass_stats.pending_items_count)" };
  /**
   * The DATA_* indexes follow CONTACTS_PROJECTION: _id 0, wsgid 1, display_name 2, photo_uri 3,
   * favoriate 4, guid 5.
   */
  public static final int DATA_FAVORITE_IDX = 4;
  public static final int DATA_ITEM_GUID_IDX = 5;
  public static final int DATA_KEY_IDX = 1;
  public static final int DATA_NAME_IDX = 2;
  public static final int DATA_PHOTO_IDX = 3;
  public static final int DATA__ID_IDX = 0;
  public static final String FAVORITE = "favoriate";
  /**
   * Binds the favorite flag value and then the account name; deleted rows are always left out.
   */
  public static final String FAVORITES_SELECTION = "deleted=0 AND favoriate= ? AND account_name=?";
  /**
   * Binds a group id and returns undeleted contacts whose wsgid appears as a person in that
   * group's membership rows.
   */
  public static final String GROUPS_SELECTION = "deleted=0 AND wsgid in (SELECT person FROM group_membership WHERE group_id = ?)";
  public static final String GROUPS_SELECTION_GUID = "title =?";
  /**
   * Read with GROUP_ID_IDX 0, GROUP_KEY_IDX 1, GROUP_NAME_IDX 2 and GROUP_COUNT_IDX 3. The title
   * alias lets group rows be read through the same display_name column as contacts.
   */
  public static final String[] GROUPS_PROJECTION = { "groups._id", "groups.wsgid", "groups.title as display_name", "Count(group_membership.person)" };
  public static final String[] GROUPS_PROJECTION_GUID = { "wsgid" };
  public static final String GROUP_CONTACT_SHARE_SELECTION = "guid IN ( SELECT contact_guid FROM group_membership WHERE group_guid = ?)";
  public static final String[] GROUP_CONTACT_SHARE_PROJECTION = { "person" };
  public static final String GROUP_COUNT = "Count(group_membership._id)";
  public static final int GROUP_COUNT_IDX = 3;
  public static final int GROUP_ID_IDX = 0;
  public static final int GROUP_KEY_IDX = 1;
  public static final String GROUP_NAME = "title";
  public static final int GROUP_NAME_IDX = 2;
  public static final String GROUP_SORT_BY_NAME = "title COLLATE LOCALIZED asc";
  public static final String ID = "_id";
  public static final String ITEM_GUID = "guid";
  public static final String KEY = "wsgid";
  public static final String NAME = "display_name";
  public static final String NAME_ALT = "display_name_alt AS display_name";
  /**
   * The native indexes match the native projections. With the photo column, EMAIL is at 3 and
   * PHONE at 4; in the _2X arrays without it, EMAIL is at 2 and PHONE at 3.
   */
  public static final int NATIVE_CONTACT_EMAIL_IDX = 3;
  public static final int NATIVE_CONTACT_EMAIL_IDX_2X = 2;
  public static final int NATIVE_CONTACT_ID = 0;
  public static final int NATIVE_CONTACT_NAME = 1;
  public static final int NATIVE_CONTACT_PHONE_IDX = 4;
  public static final int NATIVE_CONTACT_PHONE_IDX_2X = 3;
  public static final String NATIVE_GROUP_ID = "_id";
  public static final int NATIVE_GROUP_ID_IDX = 0;
  public static final String NATIVE_GROUP_TITLE = "title";
  public static final int NATIVE_GROUP_TITLE_IDX = 1;
  public static final String[] NATIVE_GROUPS_PROJECTION = { "_id", "title" };
  public static final String NATIVE_ID = "_id";
  public static final String NATIVE_NAME = "display_name";
  public static final String NATIVE_PHOTO = "photo_thumb_uri";
  public static final int NATIVE_PHOTO_URI = 2;
  public static final String PHOTO = "photo_uri";
  public static final String SEARCH_REQ_FROM_SHARE = "SEARCH_REQ_FROM_SHARE";
  public static final int SORT_BY_FIRST_NAME = 0;
  public static final int SORT_BY_LAST_NAME = 1;
  public static final int SYNCED_ITEM_IDX = 0;
  public static final int PENDING_ITEM_IDX = 1;
  public static final String[] TABLET_CONTACTS_LIST_COLUMNS = { "_id", "wsgid", "display_name", "photo_uri", "favoriate", "guid", "EMAIL", "PHONE" };
  public static final String[] CONTACTS_PROJECTION = { "_id", "wsgid", "display_name", "photo_uri", "favoriate", "guid" };
  /**
   * The alias keeps the column names and positions of CONTACTS_PROJECTION, so the DATA_* indexes
   * work for either sort.
   */
  public static final String[] CONTACTS_PROJECTION_ALT = { "_id", "wsgid", "display_name_alt AS display_name", "photo_uri", "favoriate", "guid" };
  public static final String[] NATIVE_CONTACTS_PROJECTION = { "_id", "display_name", "photo_thumb_uri" };
  public static final String[] NATIVE_CONTACTS_PROJECTION_2X = { "_id", "display_name" };
  public static final String[] NATIVE_TABLET_CONTACTS_2X = { "_id", "display_name", "EMAIL", "PHONE" };
  public static final String[] NATIVE_TABLET_CONTACTS_LIST_COLUMNS = { "_id", "display_name", "photo_thumb_uri", "EMAIL", "PHONE" };
}
