/*
 * Turns an XML content response, read from the inherited input stream, into response objects using
 * a pull parser. parseContents gathers every content element and every contentChallenge element
 * into one ContentsResponse. parseContent fills a single ContentResponse from contentToken,
 * checksum and size wherever they occur in the tree. Both methods walk events up to END_DOCUMENT,
 * match tag names case-insensitively and call closeStream once the walk finishes.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentChallenge;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentsResponse;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlContentParser extends BaseParser {

    public XmlContentParser(Converter converter, Log log, InputStream inputStream) {
        super(converter, log, inputStream);
    }

    public final ContentsResponse parseContents() throws IOException, XmlPullParserException {
        // A null encoding leaves the choice of character set to the parser, which takes it from
        // the XML declaration or the byte-order mark.
        XmlPullParser xmp = Xml.newPullParser();
        xmp.setInput(inputStream, null);

        // Right after setInput the event is START_DOCUMENT, so the first pass through the switch
        // creates the ContentsResponse before any tag is seen.
        int eventType = xmp.getEventType();
        ContentsResponse contentsResponse = null;

        ContentResponse contentResponse = null;

        ArrayList<ContentResponse> contentResponseList = new ArrayList<ContentResponse>();
        ArrayList<ContentChallenge> contentChallengeResponseList = new ArrayList<ContentChallenge>();
        ContentChallenge contentChallengeResponse = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    contentsResponse = new ContentsResponse();
                    break;
                case XmlPullParser.START_TAG:
                    name = xmp.getName();
                    // Child tags write into the most recent content object, so a content element
                    // must open before contentToken, checksum or size. Otherwise contentResponse
                    // is still null here, and the setter call throws NullPointerException.
                    if (name.equalsIgnoreCase("content")) {
                        contentResponse = new ContentResponse();
                    } else if (name.equalsIgnoreCase("contentToken")) {
                        // nextText returns the element text and leaves the parser on that
                        // element's end tag. The following next() then moves past it, so the
                        // END_TAG case never sees these leaf names.
                        contentResponse.setContentToken(xmp.nextText());
                    } else if (name.equalsIgnoreCase("checksum")) {
                        contentResponse.setChecksum(xmp.nextText());
                    } else if (name.equalsIgnoreCase("size")) {
                        // The text must be a decimal long, so "2048" becomes 2048; any other text
                        // throws NumberFormatException out of the method.
                        contentResponse.setSize(Long.valueOf(xmp.nextText()));
                    } else if (name.equalsIgnoreCase("contentChallenge")) {
                        contentChallengeResponse = new ContentChallenge();

                        contentChallengeResponse.setToken(xmp.getAttributeValue(null, "token"));
                        contentChallengeResponse.setChecksum(xmp.getAttributeValue(null, "checksum"));

                        // Length and offset come from attributes rather than child elements; a
                        // missing or non-numeric value makes Long.valueOf throw
                        // NumberFormatException.
                        String contentChallengeLength = xmp.getAttributeValue(null, "length");

						contentChallengeResponse.setLength(Long.valueOf(contentChallengeLength).longValue());

                        String contentChallengeOffset = xmp.getAttributeValue(null, "offset");
                        contentChallengeResponse.setOffset(Long.valueOf(contentChallengeOffset).longValue());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = xmp.getName();
                    // An object is added only when its end tag arrives, after all its children
                    // have been read; the null check covers an end tag that had no matching start
                    // tag.
                    if (name.equalsIgnoreCase("content")) {
                        if (contentResponse != null) {
                            contentResponseList.add(contentResponse);
                        }
                    } else if (name.equalsIgnoreCase("contentChallenge")) {
                        if (contentChallengeResponse != null) {
                            contentChallengeResponseList.add(contentChallengeResponse);
                        }
                    }
                    break;
            }
            eventType = xmp.next();
        }

        // The lists are stored even when no matching element was found, so callers get empty
        // collections rather than null.
        contentsResponse.setContents(contentResponseList);
        contentsResponse.setContentChallenges(contentChallengeResponseList);
        closeStream();
        return contentsResponse;
    }

    /**
     * Reads a single-content document. Names are matched at any depth, so a repeated contentToken,
     * checksum or size overwrites the earlier value.
     */
    public final ContentResponse parseContent() throws IOException, XmlPullParserException {
        XmlPullParser xp = Xml.newPullParser();
        xp.setInput(inputStream, null);

        int eventType = xp.getEventType();
        ContentResponse content = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    content = new ContentResponse();
                    break;

                case XmlPullParser.START_TAG:
                    name = xp.getName();
                    if (name.equalsIgnoreCase("contentToken")) {
                        content.setContentToken(xp.nextText());
                    } else if (name.equalsIgnoreCase("checksum")) {
                        content.setChecksum(xp.nextText());
                    } else if (name.equalsIgnoreCase("size")) {
                        // Uses the same long conversion as parseContents; a non-numeric size
                        // throws NumberFormatException.
                        content.setSize(Long.valueOf(xp.nextText()));
                    }
                    break;
            }
            eventType = xp.next();
        }

        closeStream();
        return content;
    }
}
