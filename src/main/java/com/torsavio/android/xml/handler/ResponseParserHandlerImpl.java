/*
 * Turns a server response string into a model object by choosing a parser from an integer type
 * code. parseResponse builds a namespace-aware XmlPullParser over the string's bytes and
 * dispatches to a static parse method. Several codes share the status reader or the endpoints
 * parser. The class also serves as a bundle activator with empty start and stop methods, and as a
 * service factory that hands each caller a new instance.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.sync.glue.toolbox.ByteArrayPool;
import com.torsavio.android.wsg.ResponseParserHandler;
import com.torsavio.android.xml.handler.wsgBuddyProfileParser.WSGBuddyPreferenceParser;
import com.torsavio.android.xml.handler.wsgBuddyProfileParser.WSGGetBuddiesParser;
import com.torsavio.android.xml.handler.wsgBuddyProfileParser.WSGGetProfileParser;
import com.torsavio.android.xml.handler.wsgBuddyProfileParser.WSGModifyBuddiesParser;
import com.torsavio.android.xml.handler.wsgGroupFavoriteParser.WSGAddGroupParser;
import com.torsavio.android.xml.handler.wsgGroupFavoriteParser.WSGGetGroupParser;
import com.torsavio.android.xml.handler.wsgGroupFavoriteParser.WSGGroupOperationParser;
import com.torsavio.android.xml.handler.wsgSharedContactOrGroup.WSGSharedContactOrGroupParser;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseParserHandlerImpl
  implements ResponseParserHandler, BundleActivator, ServiceFactory
{
  private static final String className = ResponseParserHandlerImpl.class.getName();
  int bufferSize = 4096;
  /**
   * Field initializers run in order, so the pool is built with the 4096 set just above.
   */
  protected final ByteArrayPool bytePool = new ByteArrayPool(bufferSize);

  public Log log = LogImpl.getInstance();

  public void start(BundleContext context)
  {
  }

  public void stop(BundleContext context)
  {
  }

  /**
   * Returns a fresh instance on every call, so callers never share one byte pool.
   */
  public Object getService()
  {
    return new ResponseParserHandlerImpl();
  }

  public final Object parseResponse(String inString, int parserType)
    throws SyncplatformServiceException, XmlPullParserException
  {
    Object parsedObject = null;
    // A new factory and parser are created on every call, so no parser state carries over between
    // responses.
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    factory.setNamespaceAware(true);
    XmlPullParser xml = factory.newPullParser();
    // getBytes uses the platform default charset, and the null encoding lets the parser work out
    // the encoding from the document itself.
    xml.setInput(new ByteArrayInputStream(inString.getBytes()), null);
    // A code with no case here, such as 0, 8, 9, 10 or anything above 33, matches nothing and the
    // method returns null.
    switch (parserType)
    {
    case 1:
      parsedObject = TokensParser.parseTokens(xml);
      break;
    case 2:
      parsedObject = WsgAccountResponseParser.parseAccountSummary(xml);
      break;
    // These eight request types need only the status block of their response.
    case 4:
    case 7:
    case 13:
    case 18:
    case 3:
    case 6:
    case 19:
    case 28:
      parsedObject = WSGBaseParser.readStatus(xml);
      break;
    // Three request types share the endpoints response format.
    case 5:
    case 11:
    case 12:
      parsedObject = WsgEndPointsParser.parseEndPoints(xml);
      break;
    case 14:
      parsedObject = WSGContactsResponseParser.parseAddressBooks(xml);
      break;
    case 17:
      parsedObject = WSGGetBuddiesParser.parseBuddies(xml);
      break;
    case 16:
      parsedObject = WSGGetProfileParser.parseProfile(xml);
      break;
    case 20:
      parsedObject = WSGModifyBuddiesParser.parseModifyBuddies(xml);
      break;
    case 15:
      parsedObject = WSGBuddyPreferenceParser.parsePreference(xml);
      break;
    case 21:
      parsedObject = WsgAlertsParser.parseAlerts(xml);
      break;
    case 22:
      parsedObject = WSGAddGroupParser.parseAddGroup(xml);
      break;
    case 23:
      parsedObject = WSGContactOperationParser.parseContactOperation(xml);
      break;
    case 24:
      parsedObject = WSGGetGroupParser.parseGetGroup(xml);
      break;
    case 25:
      parsedObject = WSGGroupOperationParser.parseGroupOperation(xml);
      break;
    case 26:
      parsedObject = WSGSharedContactOrGroupParser.parseSharedContact(xml);
      break;
    // Codes 26 and 27 use the same parser class but different entry points.
    case 27:
      parsedObject = WSGSharedContactOrGroupParser.parseGroupOperation(xml);
      break;
    case 29:
      parsedObject = WSGUserEventParser.parseAddResponse(xml);
      break;
    case 30:
      parsedObject = WsgAccountResponseParser.parseEligibility(xml);
      break;
    case 31:
      parsedObject = WSGUserEventParser.parseGetUserEventsResponse(xml);
      break;
    case 32:
      parsedObject = WSGLinkAccountParser.parseLinkAccount(xml);
      break;
    case 33:
      parsedObject = WSGAccountPropertiesParser.parseAccountProperties(xml);
    }

    return parsedObject;
  }
}
