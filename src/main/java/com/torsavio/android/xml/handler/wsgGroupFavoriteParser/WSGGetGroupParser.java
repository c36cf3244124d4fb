/*
 * Reads a groups-get-response document into a GroupOperation with one Groups per group child of
 * the root, filled only from that element's attributes. Every child of the root is skipped after
 * its attributes are read, so nested content is ignored and the loop stays at root level. XML and
 * IO errors are logged and the groups read so far are returned.
 */
package com.torsavio.android.xml.handler.wsgGroupFavoriteParser;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.groups.GroupOperation;
import com.torsavio.android.wsgModel.groups.Groups;
import com.torsavio.android.xml.handler.WSGBaseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGGetGroupParser extends WSGBaseParser {
	
    private static final String TAG = WSGGetGroupParser.class.getSimpleName();
    private static Log LOG = LogImpl.getInstance();
    
    public static GroupOperation parseGetGroup(XmlPullParser parser) {
    	GroupOperation groupOperation = new GroupOperation();
    	try {
			parser.nextTag();
			parser.require(parser.START_TAG, null, "groups-get-response");			
			while (parser.next() != parser.END_TAG) {
				if (parser.getEventType() != parser.START_TAG)
					continue;
				if (parser.getName().equals("group")) { //parse group
					Groups group = new Groups();
					int c = parser.getAttributeCount();
					for (int i = 0; i < c; i++) {
						String attribute = parser.getAttributeName(i);
						if (attribute.equals("id")) {
							group.setWsgId(parser.getAttributeValue(i));
						} else if (attribute.equals("version")) {
							// A version that is not an integer throws NumberFormatException, which
							// the catches below do not handle.
							group.setVersion(Integer.parseInt(parser.getAttributeValue(i)));
						} else if (attribute.equals("type")) {
							group.setGroupType(parser.getAttributeValue(i));
						} else if (attribute.equals("name")) {
							group.setName(parser.getAttributeValue(i));
						} else if (attribute.equals("addressbookname")) {
							group.setAccountName(parser.getAttributeValue(i));
						} else if (attribute.equals("itemGuid")) { //parse itemguid
							group.setGuid(parser.getAttributeValue(i));
						}
					}
					groupOperation.addGroup(group);
				} 
                // Outside the if, so group and non-group children alike are skipped; for a group
                // this happens after it has been added.
                skipElement(parser);
			}
		} catch (XmlPullParserException e) {
            LOG.errorWithException(TAG, "XML Error during parsing", e);
		} catch (IOException e) {
            LOG.errorWithException(TAG, "IO Error during parsing", e);
        }
    	return groupOperation;
    }
}
