/*
 * Reads a summary XML response into a list of SummaryResult, each with a value, a count and its
 * links, and stores the response's totalCount in a static field read through getTotalCount. A
 * summaryResult start tag opens a result, child tags fill it, and its end tag adds it to the list.
 * A link is kept only when it has both a width and a height. One whose size matches the configured
 * thumbnail also becomes the result's content alternate link.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlSummaryParser extends BaseParser {

    /**
     * Static, so all instances share it; it holds the total from the most recent parse that saw a
     * summaryResults tag and is not reset when a parse starts.
     */
    protected static int totalCount = 0;
    
    private final ApiConfigManager apiConfigManager;

    public XmlSummaryParser(Converter converter, Log log, ApiConfigManager apiConfigManager, InputStream is) {
        super(converter, log, is);
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * method to parse and create a summary response for a given XML response
     * for the InputStream
     * 
     * @throws XmlPullParserException
     */
    public final ArrayList<SummaryResult> parseSummary() throws IOException, XmlPullParserException {
        SummaryResult result = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);
        int eventType = parser.getEventType();
        ArrayList<SummaryResult> results = new ArrayList<SummaryResult>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {

                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("summaryResults")) {
                        String total = parser.getAttributeValue(null, "totalCount");
                        try {
                            // A ParseException from Converter.parseLong sets the total to 0.
                            totalCount = (int) Converter.parseLong(total);
                        } catch (ParseException e) {
                            totalCount = 0;
                        }
                    }
                    if (name.equalsIgnoreCase("summaryResult")) {
                        result = new SummaryResult();
                    }
                    if (name.equalsIgnoreCase("value")) {
                        result.setValue(parser.nextText());
                    }
                    if (name.equalsIgnoreCase("count")) {
                        // Integer.valueOf throws NumberFormatException on count text that is not a
                        // number.
                        result.setCount(Integer.valueOf(parser.nextText()));
                    }

                    if (name.equalsIgnoreCase("link")) {

                        String mimeType = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "mimeType");
                        String rel = parser.getAttributeValue(null, "rel");
                        String href = parser.getAttributeValue(null, "href");
                        String width = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                        String height = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "height");
                        // When href is missing or empty, the URL comes from the tag's text.
                        if (TextUtils.isEmpty(href)) {
                            href = parser.nextText();
                        }
                        // A link without a width or height is dropped. Example: with a configured
                        // thumbnail of 320 by 240, a link of width 320 and height 240 becomes the
                        // content alternate link and is also added to the link list; a link of any
                        // other size is only added to the list.
                        if (width != null && height != null) {
                            if ((width.equals(Integer.toString(apiConfigManager.getThumbnailWidth())))
                                    && (height.equals(Integer.toString(apiConfigManager.getThumbnailHeight())))) {
                                Link link = new Link(href, rel, mimeType, width);
                                result.setContentAlternateLink(link);
                            }
                            Link link = new Link(href, rel, mimeType, width, height);
                            result.addLink(link);
                        }

                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The current result is added to the list when its end tag is reached.
                    if (parser.getName().equalsIgnoreCase("summaryResult")) {
                        if (result != null) {
                            results.add(result);
                        }
                    }
                    break;

            }
            eventType = parser.next();
        }
        closeStream();
        return results;
    }

    /**
     * Returns the total stored by the most recent parse, from any instance.
     */
    public static int getTotalCount() {
        return totalCount;
    }
}
