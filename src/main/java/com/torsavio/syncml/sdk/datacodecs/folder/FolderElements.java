/*
 * Holds the registry of Folder elements. Each element pairs a tag with a second number and an XML
 * name, and FolderCodec's field mappings refer to the first six elements through their TAG
 * constants.
 */
package com.torsavio.syncml.sdk.datacodecs.folder;

import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.util.Hashtable;

/** This class contains all of the elements of the Folder format. */
final class FolderElements extends ElementsMap {
  /**
   * The tag values are distinct but do not follow registration order; the three extension elements
   * use 99, 98 and 97 instead.
   */
  static final int TAG_FOLDER = 1;
  static final int TAG_ROLE = 6;
  static final int TAG_NAME = 2;
  static final int TAG_ACCESSED = 5;
  static final int TAG_CREATED = 7;
  static final int TAG_MODIFIED = 9;

  /** Registers all of the Folder elements. */
  public FolderElements() {
    version = 2;
    // Each instance creates its own four empty tables before any register call.
    elementsByTag = new Hashtable();
    elementsById = new Hashtable();
    elementsByName = new Hashtable();
    elementsByCode = new Hashtable();
    register(new ProtocolElement(TAG_FOLDER, 6,
                                "Folder", 0));
    register(new ProtocolElement(TAG_ROLE, 7,
                                 "role", 0));
    register(new ProtocolElement(TAG_NAME, 8,
                                 "name", 0));
    register(new ProtocolElement(TAG_ACCESSED, 9,
                                 "accessed", 0));
    register(new ProtocolElement(TAG_CREATED, 10,
                                 "created", 0));
    register(new ProtocolElement(TAG_MODIFIED,
                                 11, "modified", 
                                 0));
    // Ext, XName and XVal have no TAG constant, so FolderCodec's mapping table leaves them out.
    register(new ProtocolElement(99, 12,
        "Ext", 0));
    register(new ProtocolElement(98, 22,
        "XName", 0));
    register(new ProtocolElement(97, 23,
        "XVal", 0));
                                 
  }
}
