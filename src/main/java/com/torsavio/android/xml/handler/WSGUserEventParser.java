/*
 * Turns user-event XML read from an XmlPullParser into WSGUserEvent objects for three response
 * shapes: an add response giving one event, an events block nested in a larger document, and a
 * get-user-events response giving a list. Each public method moves the parser forward itself, so
 * the caller must place it where each method expects. parseAddResponse and
 * parseGetUserEventsResponse call nextTag to reach their own root element. parseEvents must be
 * entered on the events start tag and stops at the next tag named events. Parse and IO errors are
 * logged, and whatever was built up to that point is returned.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.WSGUserEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGUserEventParser extends WSGBaseParser {
    private static final String logTag = WSGUserEventParser.class.getSimpleName();
    private static Log log = LogImpl.getInstance();

    /**
     * Reads an events-add-response into one event: userid from the root, id from an event child,
     * an int from code and the text of msg (matched ignoring case); every other child is skipped.
     * The loop ends at the first END_TAG that next returns. Each matched child is consumed through
     * its own end tag, so that END_TAG is the root's. The type is set only when the loop finishes,
     * so after a logged error the returned event is partly filled and has no type.
     */
    public static WSGUserEvent parseAddResponse(XmlPullParser parser) {
        WSGUserEvent userEvent = new WSGUserEvent();
        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "events-add-response");
            // At depth 1 readAttribute leaves the parser on the root, so the loop below still sees
            // the root's children.
            String userId = readAttribute(parser, "userid");
            userEvent.setUserId(userId);
            String name;
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text, whitespace and other non-start events between children are passed over
                // without action.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                name = parser.getName();
                if (name.equals("event")) {
                    // readAttribute reads the event element through its end tag, so any children
                    // it has are never examined.
                    String eventId = readAttribute(parser, "id");
                    userEvent.setEventId(eventId);
                } else if (name.equals("code")) {
                    int resultCode = readInt(parser);
                    userEvent.setResultCode(resultCode);
                } else if (name.equalsIgnoreCase("msg")) {
                    String message = readText(parser);
                    userEvent.setStatusMsg(message);
                } else {
                    skipElement(parser);
                }
            }
            userEvent.setType("termsandconditions");
        } catch (XmlPullParserException e) {
            log.errorWithException(logTag, "XML Error during parsing", e);
        } catch (IOException e) {
            log.errorWithException(logTag, "IO Error during parsing", e);
        }
        return userEvent;

    }

    /**
     * A list is created only when the current tag is events. Events are then read until a tag
     * named events is met again, normally the closing tag, and the parser is left on it for the
     * caller. An event's start tag creates the object and its end tag adds it to the list, with
     * check toggling between the two. For example, <event/><event/> runs as: start creates A, end
     * adds A, start creates B, end adds B, giving [A, B].
     */
    public static List<WSGUserEvent> parseEvents(XmlPullParser parser) {
        List<WSGUserEvent> evnts = null;
        int type;
        String name;
        WSGUserEvent ev = null;
        boolean check = true;
        String value = null;
        String key = null;

        try {
            if (parser.getName().equals("events")) {
                evnts = new ArrayList<>();
            }
            // Stepping off the events start tag first keeps the break below from firing on the
            // very first pass.
            type = parser.next();
            while (type != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();

                if ("events".equals(name)) {
                    break;
                }

                // An event is created on its start tag and added to the list on its end tag
                if ("event".equals(name)) {
                    if (check) {
                        ev = new WSGUserEvent();
                    } else {
                        evnts.add(ev);
                    }
                    check = !check;
                }
                // Text events have no name, so only start and end tags reach the switch.
                if (name != null) {
                    switch (type) {

                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (name.equals("event")) {
                                int numb = parser.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {
                                        // The type and id attribute names are matched ignoring
                                        // case, and each attribute is checked against both.
                                        if (parser.getAttributeName(i).equalsIgnoreCase("type")) {
                                            ev.setType(parser.getAttributeValue(i));
                                        }

                                        if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                                            ev.setEventId(parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if (name.equals("attribute")) {
                                int numb = parser.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {

                                        // key and value keep their values across attribute
                                        // elements, so an attribute element that lacks one of them
                                        // reuses the earlier value. The name attribute is matched
                                        // ignoring case, but value only in exact lowercase.
                                        if (parser.getAttributeName(i).equalsIgnoreCase("name")) {
                                            key = parser.getAttributeValue(i);
                                        } else if (parser.getAttributeName(i).equals("value")) {
                                            value = parser.getAttributeValue(i);
                                        }
                                    }


                                    // Example: <attribute name="TermsAndConditionsAccepted"
                                    // value="true"/> sets tosAccepted to true. Keys are compared
                                    // ignoring case, and unknown keys are dropped.
                                    if (key.equalsIgnoreCase("termsandconditionsaccepteddate")) {
                                        ev.setTosAcceptedDate(value);
                                    } else if (key.equalsIgnoreCase("termsandconditionsversion")) {
                                        ev.setTosAcceptedVersion(value);
                                    } else if (key.equalsIgnoreCase("termsandconditionsaccepted")) {
                                        // Boolean.parseBoolean gives true only for "true" in any
                                        // case; every other string, null included, gives false.
                                        ev.setTosAccepted(Boolean
                                                .parseBoolean(value));
                                    }
                                }
                            }
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
                type = parser.next();
            }
        } catch (XmlPullParserException e1) {
            log.errorWithException(logTag,
                    "XMLPullparser Exception while parsing Events in Account summary ",
                    e1);
        } catch (IOException e) {
            log.errorWithException(logTag,
                    "IOException while parsing Events in Account summary  ", e);
        }
        return evnts;
    }

    /**
     * Reads a get-user-events-response. Every event child becomes a new WSGUserEvent that carries
     * the root's userid and is added to the list at once. It is then filled in place from its own
     * attributes and from later attribute elements, which apply to the most recently started
     * event. Unlike parseEvents it reads on to END_DOCUMENT rather than stopping at a closing tag,
     * and it returns an empty list, not null, when no event is found.
     */
    public static List<WSGUserEvent> parseGetUserEventsResponse(XmlPullParser parser) {
        List<WSGUserEvent> wsgEvents = new ArrayList<>();
        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "get-user-events-response");
            // userid is read while the parser sits on the root, so the parser does not move past
            // the root here.
            String userId = readAttribute(parser, "userid");
            WSGUserEvent userEvent = null;
            int type = parser.next();
            String name;
            String key = null;
            String value = null;

            while (type != XmlPullParser.END_DOCUMENT) {
                // Only start tags are handled; every other event just moves the parser on.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    type = parser.next();
                    continue;
                }
                name = parser.getName();
                if (name.equals("event")) {
                    userEvent = new WSGUserEvent();
                    userEvent.setUserId(userId);
                    // A type attribute on the event replaces this default.
                    userEvent.setType("termsandconditions");
                    // The event is added before its attributes are read; later setters change the
                    // same object that the list holds.
                    wsgEvents.add(userEvent);
                }
                if (name != null) {
                    switch (type) {

                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (name.equals("event")) {
                                int numb = parser.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {
                                        if (parser.getAttributeName(i).equalsIgnoreCase("type")) {
                                            userEvent.setType(parser.getAttributeValue(i));
                                        }

                                        if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                                            userEvent.setEventId(parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if (name.equals("attribute")) {
                                int numb = parser.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {

                                        if (parser.getAttributeName(i).equalsIgnoreCase("name")) {
                                            key = parser.getAttributeValue(i);
                                        } else if (parser.getAttributeName(i).equals("value")) {
                                            value = parser.getAttributeValue(i);
                                        }
                                    }


                                    if (key.equalsIgnoreCase("termsandconditionsaccepteddate")) {
                                        userEvent.setTosAcceptedDate(value);
                                    } else if (key.equalsIgnoreCase("termsandconditionsversion")) {
                                        userEvent.setTosAcceptedVersion(value);
                                    } else if (key.equalsIgnoreCase("termsandconditionsaccepted")) {
                                        userEvent.setTosAccepted(Boolean
                                                .parseBoolean(value));
                                    }
                                }
                            }
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
                type = parser.next();
            }

        } catch (XmlPullParserException e) {
            log.errorWithException(logTag, "XML Error during parsing", e);
        } catch (IOException e) {
            log.errorWithException(logTag, "IO Error during parsing", e);
        }
        return wsgEvents;
    }


    /**
     * Returns the named attribute of the current start tag. Below the root, the element is then
     * read to its end tag; on the root the parser stays put so its children can follow.
     */
    private static String readAttribute(XmlPullParser parser, String attributeName)
            throws IOException, XmlPullParserException {
        String value = getAttribute(parser, attributeName);
        if (parser.getDepth() > 1) {
            skipElement(parser);
        }
        return value;
    }
}
