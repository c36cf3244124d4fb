/*
 * Builds an XmlCodec for the Folder format. It passes a serializer, a pull parser, a fixed
 * field-mapping table and one shared FolderElements map to the superclass, then turns on a
 * relaxed-processing feature and a no-prologue feature. Both encode methods return null here, and
 * setOptions always throws.
 */
package com.torsavio.syncml.sdk.datacodecs.folder;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.xml.FieldMapping;
import com.torsavio.syncml.sdk.datacodecs.xml.XmlCodec;
import com.torsavio.syncml.sdk.xmlpull.BasePullParser;
import com.torsavio.syncml.sdk.xmlpull.BaseXmlSerializer;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public class FolderCodec extends XmlCodec {

  /**
   * Pairs each Folder tag from FolderElements with two numbers that are passed straight to
   * XmlCodec. The table is static, so every codec instance shares it.
   */
  private static final FieldMapping fieldMappings[] = {
    new FieldMapping(FolderElements.TAG_FOLDER,
        0,
        0),
    new FieldMapping(FolderElements.TAG_ROLE,
        301,
        0),
    new FieldMapping(FolderElements.TAG_NAME,
        300,
        0),
    new FieldMapping(FolderElements.TAG_ACCESSED,
        202,
        4),
    new FieldMapping(FolderElements.TAG_CREATED,
        200,
        4),
    new FieldMapping(FolderElements.TAG_MODIFIED,
        201,
        4) 
  };

  /**
   * One element map is built when the class loads and is shared by every FolderCodec.
   */
  private static final FolderElements folderElements = new FolderElements();
   
  

  public FolderCodec() {
    super(new BaseXmlSerializer(), new BasePullParser(), fieldMappings,
        folderElements);
    // The serializer calls sit outside the try, so only the parser's XmlPullParserException is
    // swallowed.
    serializer.setFeature("torsavio.xml.feature.process.relaxed", true);
    serializer.setFeature("torsavio.xml.feature.no.prologue", true);
    try {
      parser.setFeature("torsavio.xml.feature.process.relaxed", true);
    } catch (XmlPullParserException e) {
      // Relaxed processing is optional; ignore if unsupported.
    }
  }

  @Override
  public final byte[] encode(Vector propertyList) {
    return null;
  }
  
  
  @Override
  public final void setOptions(int options) throws ContentCodecException {
    throw new ContentCodecException("Setting options is not supported.");
  }
  
  
  @Override
  public final byte[] encodeWithSize(Vector propertyList, int size) {
    return null;
  }
  
}
