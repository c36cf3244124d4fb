/*
 * Reads an endpoints-get-response into an Endpoints object, stepping an XmlPullParser from its
 * current position to the end of the document. Each endpoint element is classified by its
 * endpointtype, which sets flags. The flags decide where its endpointid is recorded and which
 * setter receives the name-value map built from its attribute children when the endpoint closes.
 * Status code and msg are handled as in the other WSG parsers, with 4000 the only code that does
 * not throw. Parse and IO errors end the walk without logging, and the partial object is returned
 * with its status.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsgModel.Endpoints;
import com.torsavio.android.wsgModel.Status;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WsgEndPointsParser extends WSGBaseParser {

    public static Endpoints parseEndPoints(XmlPullParser p) throws SyncplatformServiceException {

        int et = 0;
        String txt = null;
        String code = null;
        Endpoints edp = new Endpoints();
        Status stats = new Status();

        // keyy and the four flags persist across loop passes and describe the endpoint that is
        // currently open; the flags are cleared at each endpoint end tag.
        String keyy = null;
        boolean syncml = false;
        boolean cloud = false;
        boolean cloudTablet = false;
        boolean google = false;

        HashMap<String, String> serviceProp = new HashMap<>();
        HashMap<String, String> endpt = new HashMap<>();

        try {
            et = p.getEventType();
            while (et != XmlPullParser.END_DOCUMENT) {
                String nme = p.getName();
                if (nme != null) {
                    switch (et) {

                        case XmlPullParser.START_TAG:
                            if (nme.equalsIgnoreCase("code")) {
                                code = p.nextText();
                                stats.setCode(Integer.valueOf(code).intValue());
                            } else if (nme.equalsIgnoreCase("msg")) {
                                txt = p.nextText();
                                stats.setMessage(txt);
                                // A msg before any code is only recorded in the status.
                                if (code != null && !code.equals("4000"))
                                    throw new SyncplatformServiceException(
                                            Integer.parseInt(code), txt);
                            } else if (nme.equalsIgnoreCase("endpoint")) {
                                int numb = p.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {
                                        if (p.getAttributeName(i)
                                                .equalsIgnoreCase(
                                                        "endpointtype")) {
                                            // syncml, cloud and cloud.tablet are matched ignoring
                                            // case, but google.portal only matches exactly.
                                            if (p.getAttributeValue(i)
                                                    .equalsIgnoreCase("syncml"))
                                                syncml = true;
                                            if (p.getAttributeValue(i)
                                                    .equalsIgnoreCase("cloud"))
                                                cloud = true;
                                            if (p.getAttributeValue(i)
                                                    .equalsIgnoreCase("cloud.tablet"))
                                                cloudTablet = true;
                                            if (p.getAttributeValue(i)
                                                    .equals("google.portal")) {
                                                edp.enable(true);
                                                edp.setBaseUrl("google.portal");
                                                google = true;
                                            }

                                        }
                                        // endpointid is stored only under flags that are already
                                        // set, so endpointtype must come before endpointid in the
                                        // element. Example: <endpoint endpointtype="cloud"
                                        // endpointid="E1"> puts cloud=E1 into endpt. With the two
                                        // attributes reversed, nothing is stored for that
                                        // endpoint.
                                        if (p.getAttributeName(i)
                                                .equalsIgnoreCase("endpointid")) {
                                            if (syncml)
                                                endpt.put("syncml", p.getAttributeValue(i));
                                            if (cloud)
                                                endpt.put("cloud", p.getAttributeValue(i));
                                            if (cloudTablet)
                                                endpt.put("cloud.tablet", p.getAttributeValue(i));
                                            if (google)
                                                endpt.put("googleendpointid", p.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if (nme.equalsIgnoreCase("attribute")) {
                                int numb = p.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {
                                        // A value attribute is stored under the most recent name.
                                        // If value comes first, it goes under the previous
                                        // attribute's name, or under null for the first attribute.
                                        if (p.getAttributeName(i).equalsIgnoreCase("name")) {
                                            keyy = p.getAttributeValue(i);
                                        }
                                        if (p.getAttributeName(i).equalsIgnoreCase("value")) {
                                            serviceProp.put(keyy, p.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (nme.equalsIgnoreCase("endpoint")) {
                                // Each flagged type receives the same map. A new map is created
                                // afterwards, so later endpoints don't add to it.
                                if (syncml)
                                    edp.setServiceUrls(serviceProp);
                                if (cloud)
                                    edp.setAuthUrls(serviceProp);
                                if (cloudTablet)
                                    edp.setFallbackUrls(serviceProp);
                                if (google)
                                    edp.setCustomHeaders(serviceProp);
                                serviceProp = new HashMap<>();
                                syncml = false;
                                cloud = false;
                                cloudTablet = false;
                                google = false;
                            } else if (nme.equalsIgnoreCase("endpoints-get-response")) {
                                // endpt gathers the ids from all endpoints and is attached once,
                                // at the root end tag.
                                edp.setPrimaryEndpoints(endpt);
                            }
                            break;
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        default:
                            // do nothing
                            break;
                    } //switch
                }
                et = p.next();
            } //while

        } catch (XmlPullParserException e) {
            // parse errors are ignored; whatever was read so far is returned
        } catch (IOException e) {
            // read errors are ignored; whatever was read so far is returned
        }
        edp.setStatus(stats);
        return edp;
    }


}
