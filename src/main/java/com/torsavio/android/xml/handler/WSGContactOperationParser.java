/*
 * Reads a contacts-response document into a ContactOperation that holds one ContactOperationResult
 * per status element. Each result carries the code, the message and the id and version from the
 * status's contact child. parseContactOperation moves to the root element, hands each
 * MODIFY-STATUS element to parseModifyStatus and skips the rest. Both methods log XML and IO
 * errors and return whatever they have built so far.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.contactsCommonObjects.ContactOperation;
import com.torsavio.android.wsgModel.contactsCommonObjects.ContactOperationResult;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGContactOperationParser extends WSGBaseParser {
	private final static String contactOperationTag = WSGContactOperationParser.class
			.getSimpleName();
	private static Log contactOperationLog = LogImpl.getInstance();

	public static ContactOperation parseContactOperation(XmlPullParser parser) {
		ContactOperation contactOperation = new ContactOperation();
		try {
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "contacts-response");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("MODIFY-STATUS")) {
						// Each MODIFY-STATUS produces a fresh ContactOperation that replaces the
						// previous one, so when there are several, only the last is kept.
						contactOperation = parseModifyStatus(parser);
					} else {
						skipElement(parser);
					}
				}
			}
		} catch (XmlPullParserException e) {
			contactOperationLog.errorWithException(contactOperationTag,
					"XML Error during parsing", e);
		} catch (IOException e) {
			contactOperationLog.errorWithException(contactOperationTag,
					"IO Error during parsing", e);
		}
		return contactOperation;
	}

	private static ContactOperation parseModifyStatus(XmlPullParser parser) {
		ContactOperation contactOperation = new ContactOperation();
		String nodeName = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, "MODIFY-STATUS");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("status")) {
						ContactOperationResult status = new ContactOperationResult();
						parser.require(XmlPullParser.START_TAG, null, "status");
						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() == XmlPullParser.START_TAG) {
								nodeName = parser.getName();
								// An empty or non-numeric code throws NumberFormatException, which
								// neither catch block handles, so it reaches the caller.
								if (nodeName.equals("code")) {
									status.setStatusCode(Integer
											.parseInt(readText(parser)));
								} else if (nodeName.equals("msg")) {
									status.setErrorMessage(readText(parser));
								} else if (nodeName.equals("contact")) {
									if (parser.getName().equals("contact")) {
										// Only the id and version attributes are taken from the
										// contact element, and a non-integer version throws
										// NumberFormatException. skipElement then passes over the
										// contact's children to its END_TAG.
										int numAttr = parser.getAttributeCount();
										for (int i = 0; i < numAttr; i++) {
											String attrName = parser
													.getAttributeName(i);
											if (attrName.equals("id")) {
												status.setWsgId(parser
														.getAttributeValue(i));
											} else if (attrName
													.equals("version")) {
												status.setVersion(Integer.parseInt(parser
														.getAttributeValue(i)));
											}
										}
									}
									skipElement(parser);
								} else {
									skipElement(parser);
								}
							}
						}
						contactOperation.addResult(status);
					} else {
						skipElement(parser);
					}
				}
			}
		} catch (XmlPullParserException e) {
			contactOperationLog.errorWithException(contactOperationTag,
					"XML Error during parsing", e);
		} catch (IOException e) {
			contactOperationLog.errorWithException(contactOperationTag,
					"IO Error during parsing", e);
		}
		return contactOperation;
	}
}
