/*
 * Reads a repositories XML response into a list of RepositoryItem, one per repository start tag,
 * and takes each item's name and total usage from its child tags. The stream is closed in a
 * finally block, so it is closed whether parsing returns or throws.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlRepoParser extends BaseParser {

    public XmlRepoParser(Converter converter, Log log, InputStream is) {
        super(converter, log, is);
    }

    /**
     * method to parse and create a repository items response for a given XML
     * response from InputStream object.
     * 
     * @throws XmlPullParserException
     */
    public final ArrayList<RepositoryItem> parseRepositoryItems() throws IOException, XmlPullParserException {
        try {
            RepositoryItem repositoryItem = null;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);

            int eventType = parser.getEventType();
            ArrayList<RepositoryItem> repoItems = new ArrayList<RepositoryItem>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    case XmlPullParser.START_DOCUMENT:
                        // Replaces the list created above with an empty one; START_DOCUMENT is the
                        // first event after setInput.
                        repoItems = new ArrayList<RepositoryItem>();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Each item is added to the list as soon as its tag opens, so later name
                        // and totalUsage tags fill an object that is already in the list.
                        if (name.equalsIgnoreCase("repository")) {
                            repositoryItem = new RepositoryItem();
                            repoItems.add(repositoryItem);
                        } else if (name.equalsIgnoreCase("name")) {
                            String tempName = parser.nextText();
                            if (repositoryItem != null) {
                                repositoryItem.setName(tempName);
                            }
                        }
                        // totalUsage is parsed with Long.parseLong and goes to the item opened
                        // most recently.
                        if (name.equalsIgnoreCase("totalUsage")) {
                            repositoryItem.setSize(Long.parseLong(parser.nextText()));
                        }
                        break;
                }
                eventType = parser.next();
            }
            return repoItems;
        } finally {
            closeStream();
        }
    }

}
