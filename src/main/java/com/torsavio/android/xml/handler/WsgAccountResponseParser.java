/*
 * Builds AccountSummary and AccountEligibility objects by walking an XmlPullParser event by event
 * from its current position to the end of the document, mapping each recognised element to a
 * setter. Both methods read the status code before msg and throw SyncplatformServiceException when
 * msg arrives after any code other than 4000. That exception is not caught here and ends parsing.
 * For a summary, feature elements and their children are gathered into a table of value lists. An
 * events element is handed to WSGUserEventParser.parseEvents on the same parser. Other parse and
 * IO errors are logged with the inherited log and tag, and the partial result is returned.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsgModel.AccountEligibility;
import com.torsavio.android.wsgModel.AccountSummary;
import com.torsavio.android.wsgModel.Status;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WsgAccountResponseParser extends WSGBaseParser {

    /**
     * Feature data is collected in two steps. dataVect gathers the values for the current feature;
     * when the feature closes, it is stored in dataHash under its featurecode text and replaced by
     * a fresh vector. Example: <feature
     * default="d"><featurecode>F</featurecode><name>N</name><quota>Q</quota></feature> gives
     * dataHash {F=[d, N, Q]}. The payload is set only at the get-account-response end tag, while
     * the status is set on every return that does not throw.
     */
    public static AccountSummary parseAccountSummary(XmlPullParser p) throws SyncplatformServiceException {
        int et = 0;
        String txt = null;
        String code = null;
        String featuretxt = null;

        AccountSummary as = new AccountSummary();
        Status stats = new Status();
        Vector<String> dataVect = new Vector<>();
        Hashtable<String, Vector<String>> dataHash = new Hashtable<>();

        try {
            et = p.getEventType();
            while (et != XmlPullParser.END_DOCUMENT) {
                String nme = p.getName();
                if (nme != null) {
                    switch (et) {
                        case XmlPullParser.START_TAG:
                            if (nme.equalsIgnoreCase("code")) {
                                // nextText leaves the parser on the end tag of code, so the next
                                // call below moves on to the following sibling.
                                code = p.nextText();
                                stats.setCode(Integer.valueOf(code).intValue());
                            } else if (nme.equalsIgnoreCase("msg")) {
                                txt = p.nextText();
                                stats.setMessage(txt);
                                // The check needs code to come before msg; a msg with no earlier
                                // code is only stored in the status.
                                if (code != null && !code.equals("4000"))
                                    throw new SyncplatformServiceException(Integer.parseInt(code), txt);
                            } else if (nme.equalsIgnoreCase("feature")) {
                                int numb = p.getAttributeCount();
                                if (numb != -1) {
                                    for (int i = 0; i < numb; i++) {
                                        if (p.getAttributeName(i).equalsIgnoreCase("default")) {
                                            // The default attribute becomes the first entry in the
                                            // current feature's vector.
                                            dataVect.add(p.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if (nme.equalsIgnoreCase("featurecode")) {
                                featuretxt = p.nextText();
                                // lastLogin is set from featurecode only while the vector is
                                // empty. So with no default attribute and featurecode as the first
                                // child, featurecode also becomes lastLogin.
                                if (dataVect.isEmpty()) {
                                    as.setLastLogin(featuretxt);
                                }
                            } else if (nme.equalsIgnoreCase("attribute")) {
                                int numb = p.getAttributeCount();
                                if (numb != -1) {
                                    // The key is taken from the first attribute and the value from
                                    // the last, whatever their names. For example, <attribute
                                    // name="totalsize" value="42"/> sets accountNumber to "42".
                                    // With only one attribute, key and value are the same string.
                                    // Keys match ignoring case, and unknown keys are ignored.
                                    String key = p.getAttributeValue(0);
                                    String value = p.getAttributeValue(numb - 1);
                                    if (key != null) {
                                        if (key.equalsIgnoreCase("dvusage")) {
                                            as.setLocale(value);
                                        } else if (key.equalsIgnoreCase("dvlastaccesstime")) {
                                            as.setRegion(value);
                                        } else if (key.equalsIgnoreCase("dvcreationtime")) {
                                            as.setEmail(value);
                                        } else if (key.equalsIgnoreCase("totalsize")) {
                                            as.setAccountNumber(value);
                                        }
                                    }
                                }
                            } else if (nme.equalsIgnoreCase("userid")) {
                                if (p.getAttributeCount() > 0) {
                                    as.setSessionToken(p.getAttributeValue(0));
                                }
                            } else if (nme.equalsIgnoreCase("name")) {
                                txt = p.nextText();
                                // name, quota, charge and chargefrequency are appended in document
                                // order, so their positions in the vector follow the order in the
                                // response.
                                dataVect.add(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("quota")) {
                                txt = p.nextText();
                                dataVect.add(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("charge")) {
                                txt = p.nextText();
                                dataVect.add(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("chargefrequency")) {
                                txt = p.nextText();
                                dataVect.add(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("nabuserid")) {
                                txt = p.nextText();
                                as.setCreateDate(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("lcid")) {
                                txt = p.nextText();
                                as.setExpiryDate(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("need-prov")) {
                                txt = p.nextText();
                                as.setOwnerName(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("allow-feature-change")) {
                                txt = p.nextText();
                                as.setActive(Boolean.parseBoolean(txt));
                                txt = null;
                            } else if (nme.equalsIgnoreCase("deactivateCloudType")) {
                                txt = p.nextText();
                                as.setDescription(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("email")) {
                                txt = p.nextText();
                                as.setUpdateDate(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("daystoreactivatedv")) {
                                txt = p.nextText();
                                as.setSummaryText(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("events")) {
                                // parseEvents leaves the parser on the events end tag, so the next
                                // call below steps past it and the walk continues with the
                                // following siblings.
                                as.setEvents(WSGUserEventParser.parseEvents(p));
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if (nme.equalsIgnoreCase("feature")) {
                                dataHash.put(featuretxt, dataVect);
                                // A fresh vector and a cleared code let the next feature start
                                // empty without changing the list already stored.
                                dataVect = new Vector<>();
                                featuretxt = null;
                            } else if (nme.equalsIgnoreCase("get-account-response")) {
                                as.setPayload(dataHash);
                            }
                            break;

                        case XmlPullParser.START_DOCUMENT:
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
                et = p.next();
            }
        } catch (XmlPullParserException e) {
            log.errorWithException(tag + "-AccountSummary", "XmlPullParser exception while parsing the AccountSummary", e);
        } catch (IOException e) {
            log.errorWithException(tag + "-AccountSummary", "IO exception while parsing the AccountSummary", e);
        }
        as.setStatus(stats);
        return as;
    }

    /**
     * Same status handling as parseAccountSummary. The texts of eligible, localexpiration,
     * nextcalltime, tandcsummary and tandcfull go to AccountEligibility setters, and end tags
     * carry no data here. Parse errors are logged and the partly filled result is returned.
     */
    protected static AccountEligibility parseEligibility(XmlPullParser p) throws SyncplatformServiceException {
        int et = 0;
        String txt = null;
        String code = null;
        AccountEligibility as = new AccountEligibility();
        Status stats = new Status();

        try {
            et = p.getEventType();
            while (et != XmlPullParser.END_DOCUMENT) {
                String nme = p.getName();
                if (nme != null) {
                    switch (et) {

                        case XmlPullParser.START_TAG:

                            // code must come before msg for the throw check below to apply.
                            if (nme.equalsIgnoreCase("code")) {
                                code = p.nextText();
                                stats.setCode(Integer.valueOf(code).intValue());
                            } else if (nme.equalsIgnoreCase("msg")) {
                                txt = p.nextText();
                                stats.setMessage(txt);
                                if (code != null && !code.equals("4000"))
                                    throw new SyncplatformServiceException(Integer.parseInt(code), txt);
                            } else if (nme.equalsIgnoreCase("eligible")) {
                                txt = p.nextText();
                                as.setName(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("localexpiration")) {
                                txt = p.nextText();
                                as.setEmail(txt);
                            } else if (nme.equalsIgnoreCase("nextcalltime")) {
                                txt = p.nextText();
                                as.setPhone(txt);
                            } else if (nme.equalsIgnoreCase("tandcsummary")) {
                                txt = p.nextText();
                                as.setToken(txt);
                                txt = null;
                            } else if (nme.equalsIgnoreCase("tandcfull")) {
                                txt = p.nextText();
                                as.setReason(txt);
                            }
                            break;
                        case XmlPullParser.END_TAG:

                            break;
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
                et = p.next();
            }
        } catch (XmlPullParserException e) {
            log.errorWithException(tag, "XML Error during parsing", e);
        } catch (IOException e) {
            log.errorWithException(tag, "IO Error during parsing", e);
        }
        return as;
    }

}
