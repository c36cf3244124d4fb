/*
 * Reads an alerts response into an Alerts object by stepping an XmlPullParser from its current
 * position to the end of the document, copying chosen attributes, the status code and the message
 * into it. The status code must come before msg; once msg arrives, any code other than 100 raises
 * SyncplatformServiceException, which is not caught here. Parse and IO errors end the walk without
 * logging, and the partly filled object is returned with its status.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsgModel.Alerts;
import com.torsavio.android.wsgModel.Status;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WsgAlertsParser extends WSGBaseParser {

    protected static Alerts parseAlerts(XmlPullParser p) throws SyncplatformServiceException {
        int et = 0;
        String txt = null;
        String code = null;
        Alerts alrts = new Alerts();
        Status stats = new Status();
        try {
            et = p.getEventType();
            while (et != XmlPullParser.END_DOCUMENT) {
                String nme = p.getName();
                if (nme != null) {
                    switch (et) {

                        case XmlPullParser.START_TAG:

                            // Attribute names are matched ignoring case. The f1account userid
                            // becomes the alert title, and the sync-auth-status itemcount becomes
                            // the alert type.
                            if (nme.equalsIgnoreCase("f1account")) {
                                int numb = p.getAttributeCount();
                                if (numb != -1) {
                                    for (int j = 0; j < numb; j++) {
                                        if (p.getAttributeName(j)
                                                .equalsIgnoreCase("userid")) {
                                            alrts.setAlertTitle(p
                                                    .getAttributeValue(j));
                                        }
                                    }
                                }
                            } else if (nme
                                    .equalsIgnoreCase("sync-auth-status")) {
                                int numb = p.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {
                                        if (p.getAttributeName(i)
                                                .equalsIgnoreCase("itemcount")) {
                                            alrts.setAlertType(p
                                                    .getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if (nme.equalsIgnoreCase("status")) {
                                int numb = p.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {

                                        // A status element can set both date and text, from its
                                        // endpointid and endpointtype attributes; a later status
                                        // element overwrites both.
                                        if (p.getAttributeName(i)
                                                .equalsIgnoreCase("endpointid")) {
                                            alrts.setAlertDate(p
                                                    .getAttributeValue(i));
                                        }

                                        if (p.getAttributeName(i)
                                                .equalsIgnoreCase(
                                                        "endpointtype")) {
                                            alrts.setAlertText(p
                                                    .getAttributeValue(i));
                                        }
                                    }
                                }

                            } else if (nme.equalsIgnoreCase("code")) {
                                // Text that is not a number makes Integer.valueOf throw
                                // NumberFormatException, which neither catch block below handles.
                                code = p.nextText();
                                stats.setCode(Integer.valueOf(code).intValue());
                            } else if (nme.equalsIgnoreCase("msg")) {
                                txt = p.nextText();
                                stats.setMessage(txt);
                                if (code != null) {
                                    if (!code.equals("100"))
                                        throw new SyncplatformServiceException(
                                                Integer.parseInt(code), txt);
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:

                            break;
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        default:
                            // do nothing
                            break;
                    } // switch
                }
                et = p.next();
            } // while

        } catch (XmlPullParserException e) {
            // parse errors are ignored; whatever was read so far is returned
        } catch (IOException e) {
            // read errors are ignored; whatever was read so far is returned
        }
        // Set after the loop, so the status is attached even when parsing stopped early.
        alrts.setAlertStatus(stats);
        return alrts;
    }
}
