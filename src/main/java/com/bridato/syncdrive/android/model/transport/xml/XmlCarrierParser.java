/*
 * Reads carrier definitions from an XML stream into a Config. parseConfig walks pull-parser events
 * until it meets a carriers start tag. An inner loop then builds a CarrierDetails for each carrier
 * element from its attributes and boolean child elements, and adds it to the Config when that
 * element closes. Child flags always go to the carrier started most recently. Parsing returns as
 * soon as the carriers element ends, so nothing after it is read. A Config passed in is filled in
 * place; otherwise a new one comes from the provider.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Provider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlCarrierParser extends BaseParser {
    /**
     * Supplies a fresh Config only when parseConfig receives null.
     */
    private final Provider<Config> configProvider;

    public XmlCarrierParser(Converter converter, Log log, Provider<Config> configProvider, InputStream inputStream) {
        super(converter, log, inputStream);
        this.configProvider = configProvider;
    }

    /**
     * Returns the given or provided Config with each closed carrier added; malformed XML throws
     * XmlPullParserException, and a non-numeric MCC throws NumberFormatException.
     */
    public final Config parseConfig(Config config) throws IOException, XmlPullParserException {
        this.log.debug("XmlCarrierParser", "> parseConfig");
        // Carrier being filled: replaced at each carrier start tag and added to the Config at its
        // end tag.
        CarrierDetails details = null;
        // A new parser is created here over inputStream instead of going through getParser, so the
        // cached parser field is neither read nor set.
        XmlPullParser parser = Xml.newPullParser();
        // Set to true again when a carriers start tag is met; only the inner loop's exit condition
        // reads it.
        boolean inCarriers = true;
        if (config == null) {
            config = this.configProvider.get();
        }
        parser.setInput(this.inputStream, null);
        // The outer loop only sees events outside the carriers element; once inside it, the inner
        // loop consumes the events.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            // getName returns null for document and text events, but name is only dereferenced in
            // the tag cases.
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Tag names are matched case-insensitively, so "Carriers" or "CARRIERS" also
                    // open the section.
                    if (name.equalsIgnoreCase("carriers")) {
                        this.log.verbose("XmlCarrierParser", "parsing CarrierDetails");
                        inCarriers = true;
                        // Inner loop consumes all events up to the closing carriers tag; reaching
                        // end of document inside it would keep looping, since only that tag clears
                        // inCarriers.
                        do {
                            eventType = parser.next();
                            name = parser.getName();
                            switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Each carrier start tag begins a new CarrierDetails; attributes
                                // not listed below leave their fields unset.
                                if (name.equalsIgnoreCase("carrier")) {
                                    details = new CarrierDetails();
                                    int attrCount = parser.getAttributeCount();
                                    for (int i = 0; i < attrCount; i++) {
                                        // Attribute names are matched case-insensitively, checked
                                        // in this order, and the first match wins.
                                        if (parser.getAttributeName(i).equalsIgnoreCase("Name")) {
                                            details.setName(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("OpCo")) {
                                            details.setOpCo(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("registrationURL")) {
                                            // URL attributes go through readAttribute and so pass
                                            // the Converter; the other attributes are stored as
                                            // raw strings.
                                            details.setRegistrationUrl(readAttribute(parser, i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("browseRegistration")) {
                                            details.setBrowseRegistration(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("country")) {
                                            details.setCountry(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("MCC")) {
                                            // Parsed as a decimal int, so "262" becomes 262; any
                                            // non-numeric text throws out of parseConfig.
                                            details.setMcc(Integer.parseInt(parser.getAttributeValue(i)));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("ICC")) {
                                            details.setIcc(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("service")) {
                                            details.setService(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("granttype")) {
                                            details.setGrantType(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("atpUrl")) {
                                            details.setAtpUrl(readAttribute(parser, i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("helpURL")) {
                                            details.setHelpUrl(readAttribute(parser, i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("tandcURL")) {
                                            details.setTandcUrl(readAttribute(parser, i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("privpolURL")) {
                                            details.setPrivpolUrl(readAttribute(parser, i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase(
                                                "allowMSISDNEnrichedAuth")) {
                                            details.setAllowMsisdnEnrichedAuth(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase(
                                                "selfRegistrationAndroid")) {
                                            details.setSelfRegistrationAndroid(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("forgotPasswordURL")) {
                                            details.setForgotPasswordUrl(readAttribute(parser, i));
                                        } else if (parser.getAttributeName(i)
                                                .equalsIgnoreCase("disableRegistrationPassword")) {
                                            details.setDisableRegistrationPassword(parser.getAttributeValue(i));
                                        } else if (parser.getAttributeName(i).equalsIgnoreCase("tenantId")) {
                                            details.setTenantId(parser.getAttributeValue(i));
                                        } else {
                                            // Unrecognised attributes are only logged, and the
                                            // loop moves on to the next one.
                                            this.log.verbose("XmlCarrierParser", "Parsing unknown attribute: %s",
                                                    parser.getAttributeName(i));
                                        }
                                    }
                                    break;
                                } else if (name.equalsIgnoreCase("photos")) {
                                    // Boolean.parseBoolean gives true only for "true" in any
                                    // letter case; any other text, including empty, gives false.
                                    // nextText also moves the parser to this element's end tag.
                                    details.setPhotos(Boolean.parseBoolean(parser.nextText()));
                                    break;
                                } else if (name.equalsIgnoreCase("videos")) {
                                    details.setVideos(Boolean.parseBoolean(parser.nextText()));
                                    break;
                                } else if (name.equalsIgnoreCase("music")) {
                                    details.setMusic(Boolean.parseBoolean(parser.nextText()));
                                    break;
                                } else if (name.equalsIgnoreCase("documents")) {
                                    details.setDocuments(Boolean.parseBoolean(parser.nextText()));
                                    break;
                                } else if (name.equalsIgnoreCase("contacts")) {
                                    details.setContacts(Boolean.parseBoolean(parser.nextText()));
                                    break;
                                } else if (name.equalsIgnoreCase("messages")) {
                                    details.setMessages(Boolean.parseBoolean(parser.nextText()));
                                    break;
                                } else if (name.equalsIgnoreCase("calls")) {
                                    details.setCalls(Boolean.parseBoolean(parser.nextText()));
                                    break;
                                }
                                // Any other start tag inside carriers is skipped without effect.
                                break;
                            case XmlPullParser.END_TAG:
                                // The name here is the same value held in name, since both were
                                // read after the same next() call.
                                if (parser.getName().equalsIgnoreCase("carriers")) {
                                    // Clearing the flag ends the do-while with eventType still
                                    // END_TAG and name still "carriers", which the fall-through
                                    // below depends on.
                                    inCarriers = false;
                                    break;
                                } else if (name.equalsIgnoreCase("carrier")) {
                                    // A carrier reaches the Config only when its own end tag is
                                    // seen.
                                    config.addCarrier(details);
                                    break;
                                } else {
                                    break;
                                }
                            }
                        } while (inCarriers);
                    }
                    // falls through: the closing "carriers" tag ends parsing
                case XmlPullParser.END_TAG:
                    // Reached by fall-through after the inner loop and by a carriers end tag met
                    // outside it; either way parsing stops here and the Config is returned.
                    if (name.equalsIgnoreCase("carriers")) {
                        this.log.verbose("XmlCarrierParser", "parsing node, END_TAG: %s", "carriers");
                        this.log.debug("XmlCarrierParser", "< parseConfig, return config");
                        return config;
                    }
                    break;
            }
        }
        // Reached when the document ends without a carriers end tag, such as a document with no
        // carriers element, so this call adds no carriers to the Config.
        closeStream();
        this.log.debug("XmlCarrierParser", "< parseConfig, return null");
        return config;
    }
}
