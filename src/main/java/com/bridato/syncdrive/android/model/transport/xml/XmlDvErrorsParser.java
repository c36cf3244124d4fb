/*
 * Collects server error entries from an XML body into a map from error code to message text. Each
 * error element opens a record: its code comes from the code attribute and its text from a nested
 * message element. The record is stored when the error end tag arrives. The stream is closed in a
 * finally block, whether parsing succeeds or throws.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlDvErrorsParser extends BaseParser {

    public XmlDvErrorsParser(Converter converter, Log log, InputStream inputStream) {
        super(converter, log, inputStream);
    }

    /**
     * Example: <error code="E42"><message>Quota exceeded</message></error> yields E42 -> Quota
     * exceeded, and without a message the entry maps E42 -> E42. When a code repeats, the last
     * entry wins, because HashMap.put replaces the earlier value.
     */
    public final Map<String, String> parseErrors() throws IOException, XmlPullParserException {
        // Compose name-value pairs with stuff found in XML
        Map<String, String> nameValuePairs = new HashMap<String, String>();
    	String tag = "XmlDvErrorsParser";
        try {
            XmlPullParser xp = Xml.newPullParser();
            xp.setInput(inputStream, null);

            int eventType = xp.getEventType();
            String errorCode = null;
            String errorText = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = xp.getName();

                        // <error code="{CODE}">
                        if ("error".equalsIgnoreCase(name)) {
                            // Both values are cleared at each error start, so a message read
                            // outside any error element is never attached to this one.
                            errorCode = null;
                            errorText = null;
                            // Attribute names match case-insensitively, and the loop stops at the
                            // first code attribute.
                            for (int i = 0; i < xp.getAttributeCount(); i++) {
                                String attributeName = xp.getAttributeName(i);
                                if (attributeName.equalsIgnoreCase("code")) {
                                    errorCode = xp.getAttributeValue(i);
                                    break;
                                }
                            }
                        // <message>
                        } else if ("message".equalsIgnoreCase(name)) {
                            errorText = xp.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xp.getName();
                        if ("error".equalsIgnoreCase(name)) {
                            // An entry with a missing or empty code is dropped rather than stored
                            // under an empty key.
                            if (!TextUtils.isEmpty(errorCode)) {
                                nameValuePairs.put(errorCode, (TextUtils.isEmpty(errorText) ? errorCode : errorText));
                                log.debug(tag, "Error found: %s, %s", errorCode, errorText);
                            } else {
                                log.debug(tag, "Ignoring invalid error entry (no code)");
                            }
                            // Both values are reset after each error, so the next error starts
                            // with no leftover code or text.
                            errorCode = null;
                            errorText = null;
                        }
                        break;
                }
                eventType = xp.next();
            }
        }  finally {
            closeStream();
        }
        return nameValuePairs;
    }

}
