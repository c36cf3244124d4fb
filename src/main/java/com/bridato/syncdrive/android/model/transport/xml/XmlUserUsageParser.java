/*
 * Reads a user usage XML response into one Usage object, taking the quota from the allowed tag and
 * the used amount from the total tag, then closes the stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUserUsageParser extends BaseParser {

    public XmlUserUsageParser(Converter converter, Log log, InputStream is) {
        super(converter, log, is);
    }

    /**
     * method to parse and create a user usage response for a given XML response
     * for the InputStream
     * 
     * @throws XmlPullParserException
     */
    public final Usage parseUsage() throws IOException, XmlPullParserException {
        Usage usage = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {

                case XmlPullParser.START_DOCUMENT:
                    // START_DOCUMENT is the first event after setInput, so usage exists before any
                    // tag is handled. If neither tag appears, it is returned without either value
                    // set.
                    usage = new Usage();
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("allowed")) {
                        // Long.valueOf throws NumberFormatException on text that is not a number.
                        // If a tag repeats, its last value wins.
                        usage.setQuota(Long.valueOf(parser.nextText()));
                    } else if (name.equalsIgnoreCase("total")) {
                        usage.setUsed(Long.valueOf(parser.nextText()));
                    }
                    break;

            }
            eventType = parser.next();
        }
        closeStream();
        return usage;
    }
}
