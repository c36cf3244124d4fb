/*
 * Loads SSID patterns from the asset routers.xml into a blacklist and a whitelist, then answers
 * lookups against them. The constructor starts a thread that parses the file into the two shared
 * collections and returns at once. Lookups made before parsing ends see only the entries added so
 * far. Patterns use '*' to separate fragments that must appear in the SSID in order. Whitelist
 * patterns map to a string read from each item's s attribute.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

import android.content.res.AssetManager;
import android.util.Xml;

import com.bridato.syncdrive.android.model.transport.xml.BaseParser;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class RoutersList {
    protected Log log;
    /**
     * Patterns from the string-array named blacklist.
     */
    protected final ArrayList<String> blacklist = new ArrayList<String>();
    /**
     * Whitelist pattern mapped to its item's s attribute value, or an empty string when the
     * attribute is absent.
     */
    protected final HashMap<String,String> whitelist = new HashMap<String, String>();


    @Inject
    public RoutersList(Log log,final AssetManager assetManager) {
        this.log = log;
        // Parsing runs off the caller's thread. Any failure is logged and leaves the collections
        // with only what was added before it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream input = assetManager.open("routers.xml");
                    if (input != null) {
                        (new XmlRouterParser(RoutersList.this,RoutersList.this.log,input)).parseRouters(blacklist,whitelist);
                        input.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    RoutersList.this.log.errorWithThrowable("RoutersList","Error while opening/parsing routers.xml file",e);
                }
            }
        }).start();
    }

    static class XmlRouterParser extends BaseParser {
        final RoutersList routersList;

        public XmlRouterParser(RoutersList routersList, Log log,InputStream inputStream) {
            super(null,log,inputStream);
            this.routersList = routersList;
        }

        /**
         * Walks the pull events, raising a flag on a string-array named blacklist or whitelist and
         * clearing it at that array's end tag. Items outside those arrays are ignored. Example:
         * <string-array name="whitelist"><item s="k">Cafe*</item></string-array> adds the entry
         * Cafe* mapped to k.
         */
        public final void parseRouters(ArrayList<String> blacklist,HashMap<String,String> whitelist) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            boolean isBlacklist = false,isWhitelist = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Non-tag events have a null name, and equalsIgnoreCase then returns false.
                String name = parser.getName();
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        if("string-array".equalsIgnoreCase(name)) {
                            for(int i=0,len = parser.getAttributeCount(); i < len;i++) {
                                if("name".equalsIgnoreCase(parser.getAttributeName(i))){
                                    if("blacklist".equalsIgnoreCase(parser.getAttributeValue(i))) {
                                        isBlacklist = true;
                                        // Attribute scanning stops at the first name attribute
                                        // whose value is a list name.
                                        break;
                                    } else if("whitelist".equalsIgnoreCase(parser.getAttributeValue(i))) {
                                        isWhitelist = true;
                                        break;
                                    }
                                }
                            }
                        } else if("item".equalsIgnoreCase(name)) {
                            if(isBlacklist) {
                                blacklist.add(parser.nextText());
                            } else if(isWhitelist) {
                                String username = "";
                                // If several s attributes appear, the last one wins.
                                for(int i=0,len = parser.getAttributeCount(); i < len;i++) {
                                    if("s".equalsIgnoreCase(parser.getAttributeName(i))
                                            ) {
                                        username = parser.getAttributeValue(i);
                                    }
                                }
                                // nextText reads the item's text and leaves the parser on its end
                                // tag. A repeated pattern overwrites the earlier value.
                                whitelist.put(parser.nextText(),username);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if("string-array".equalsIgnoreCase(name))
                        {
                            if(isBlacklist)
                            {
                                isBlacklist = false;
                            }
                            if(isWhitelist)
                            {
                                isWhitelist = false;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
    }

    public final boolean isBlacklisted(String ssid)
    {
        for(String el:blacklist) {
            if(matchesPattern(ssid, el))
                return true;
        }
        return false;
    }

    /**
     * Returns true if any whitelist key matches.
     */
    public final boolean isWhitelisted(String ssid)
    {
        Iterator<String> iterator = whitelist.keySet().iterator();
        while(iterator.hasNext()) {
            String el = iterator.next();
            if(matchesPattern(ssid, el))
                return true;
        }
        return false;
    }

    /**
     * Returns null when nothing matches. When several patterns match, the one chosen depends on
     * HashMap iteration order.
     */
    public final String getRouterName(String ssid)
    {
        Iterator<String> iterator = whitelist.keySet().iterator();
        while(iterator.hasNext()) {
            String el = iterator.next();
            if(matchesPattern(ssid, el))
                return whitelist.get(el);
        }
        return null;
    }

    /**
     * Finds each '*'-separated fragment in turn and cuts the SSID after it, so fragments must
     * appear in order but need not touch the ends. Example: Cafe*5G against Cafe_Guest_5G finds
     * Cafe at 0, leaving _Guest_5G, then finds 5G, so it matches. 5G*Cafe fails because nothing
     * follows 5G.
     */
    private static boolean matchesPattern(String ssid, String pattern) {
        int offset;
        if (ssid == null || pattern == null) {
            return false;
        }

        String[] items = pattern.split("\\*");
        for (String item : items) {
            offset = ssid.indexOf(item);
            if (offset == -1) {
                return false;
            }
            ssid = ssid.substring(offset + item.length());
        }
        return true;
    }

    /**
     * Can be true while the background parse is still running.
     */
    public final boolean isWhitelistEmpty() {
        return whitelist.isEmpty();
    }
}
