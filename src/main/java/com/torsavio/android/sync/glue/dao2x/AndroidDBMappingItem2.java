/*
 * Describes one mapping entry that ties a sync field id to a provider table, column and MIME type.
 * It also carries optional row restrictions, a value-type code, a size limit, a priority and a
 * cursor column index. A complexity code marks the entry as standalone, as a parent with subitems,
 * or as a subitem whose parent id points at its parent entry. Entries sort by id, then parent id,
 * then priority from high to low.
 */
package com.torsavio.android.sync.glue.dao2x;

import java.util.ArrayList;
import java.util.List;

public class AndroidDBMappingItem2 implements Comparable<AndroidDBMappingItem2> {
  
  /**
   * Codes stored in fValueType; they are plain ints, so nothing here checks that a value passed in
   * is one of them.
   */
  public static final int VALUE_TYPE_STRING = 1;
  public static final int VALUE_TYPE_BOOLEAN = 2;
  public static final int VALUE_TYPE_DATE_3339 = 3;
  public static final int VALUE_TYPE_DATE_SAMSUNG = 4;
  public static final int VALUE_TYPE_DATE_LONG = 5;
  public static final int VALUE_TYPE_DATE_YYYYMMDD = 6;
  public static final int VALUE_TYPE_BINARY = 7;
  public static final int VALUE_TYPE_DATE_MMDDYYYY = 8;
  
  /**
   * Codes stored in fComplexityType and tested by hasSubitems, isSubitem and isNotSubitem.
   */
  public static final int NO_SUBITEMS = 1;
  public static final int HAS_SUBITEMS = 2;
  public static final int SUBITEM = 3;

  private int fId;
  private int fParentId;
  private String fTable;
  private String fColumnName;
  private String fMimeType;
  private int fComplexityType;
  private List<MappingRestriction> fRestrictions;
  private int fValueType;
  private int fLimit;
  /**
   * The constructor does not set this field or fColumnIndex, so both stay 0 until their setters
   * run.
   */
  private int fPriority;
  private int fColumnIndex;


  public AndroidDBMappingItem2(int id, String table, String mimeType, int complexityType,
                              String columnName, List<MappingRestriction> restrictions,
                              int valueType, int limit, int parentid) {
    fId = id;
    fParentId = parentid;
    fTable = table;
    fColumnName = columnName;
    fMimeType = mimeType;
    fComplexityType = complexityType;
    fRestrictions = restrictions;
    fValueType = valueType;
    fLimit = limit;
  }

  public String getDataColumnName() {
    return fColumnName;
  }

  public void setDataColumnName(String dataColumnName) {
    fColumnName = dataColumnName;
  }

  public String getTable() {
    return fTable;
  }

  public void setTable(String table) {
    // An empty table name is stored as null, so callers only need to test for null; a null
    // argument is stored as it is.
    if("".equals(table)) {
      fTable = null;
    }else{
      fTable = table;
    }
  }

  public String getMimeType() {
    return fMimeType;
  }

  public List<MappingRestriction> getRestrictions() {
    return fRestrictions;
  }

  /**
   * Creates the restriction list on first use, because the constructor may have stored null.
   */
  public void appendRestriction(MappingRestriction restriction) {
    if (fRestrictions == null)
      fRestrictions = new ArrayList<MappingRestriction>();
    fRestrictions.add(restriction);
  }

  public boolean hasSubitems() {
    return fComplexityType == HAS_SUBITEMS;
  }

  public boolean isSubitem() {
    return fComplexityType == SUBITEM;
  }
  
  public boolean isNotSubitem() {
    return fComplexityType != SUBITEM;
  }

  public void setComplexityType(int complexityType) {
    fComplexityType = complexityType;
  }

  /**
   * Null-aware match: a null MIME type matches only a null argument.
   */
  public boolean compareMimeType(String compceredMT) {
    return (fMimeType == null) ? (compceredMT == null) : fMimeType.equals(compceredMT);
  }

  public int getValueType() {
    return fValueType;
  }

  public void setValueType(int valueType) {
    fValueType = valueType;
  }

  public int getLimit() {
    return fLimit;
  }

  public int getParentId() {
    return fParentId;
  }
  
  public void setParentId(int parentId) {
    fParentId = parentId;
  }

  public int getId() {
    return fId;
  }
  
  public int getPriority() {
    return fPriority;
  }
  
  public void setPriority(int priority) {
    fPriority = priority;
  }
 
  public int getColumnIndex() {
    return fColumnIndex;
  }
  
  public void setColumnIndex(int index) {
    fColumnIndex = index;
  }

  /**
   * Ascending by id and parent id, descending by priority. Example: for two entries with id 5 and
   * parent 0, with priorities 3 and 1, comparing the priority-3 entry gives 1 - 3 = -2, so it
   * sorts first.
   */
  public int compareTo(AndroidDBMappingItem2 other) {
    int result = fId - other.getId();
    if (result == 0) {
      result = fParentId - other.getParentId();
      if (result == 0) {
        result = other.getPriority() - fPriority;
      }
    }    
    return result;
  }
  
  /**
   * Compares ids only, so entries that differ in parent or priority are equal here, while
   * compareTo orders them apart.
   */
  public boolean equals(AndroidDBMappingItem2 other) {
    return (fId == other.getId());
  }

}
