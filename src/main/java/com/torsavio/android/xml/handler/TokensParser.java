/*
 * Reads a token response into a Tokens object with an attached Status. parseTokens walks every
 * pull event to the end of the document. It takes userid and type attributes from any start tag
 * and reads the text of known elements, matching names without regard to case. A code element sets
 * the status code, and a later msg element throws SyncplatformServiceException unless the code is
 * absent or one of three accepted values. Parser and IO errors are logged, and whatever was read
 * so far is returned.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsgModel.Status;
import com.torsavio.android.wsgModel.Tokens;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TokensParser extends WSGBaseParser
{
  public static Tokens parseTokens(XmlPullParser xml)
    throws SyncplatformServiceException
  {
    int event = 0;
    boolean quit = false;
    String name = null;
    Tokens tokens = new Tokens();
    Status status = new Status();
    String code = null; 

    try
    {
      event = xml.getEventType();
      while (!quit)
      {
        switch (event)
        {
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.START_TAG:
          int attributeCount = xml.getAttributeCount();
          if (attributeCount != -1)
          {
            // Attributes are read on every start tag, so a later userid or type overwrites an
            // earlier one.
            for (int i = 0; i < attributeCount; ++i)
            {
              if (xml.getAttributeName(i).equalsIgnoreCase("userid"))
                tokens.setUserId(xml.getAttributeValue(i));
              else if (xml.getAttributeName(i).equalsIgnoreCase("type"))
              {
                tokens.setAuthType(xml.getAttributeValue(i));
              }
            }
          }
          name = xml.getName();
          if (name == null)
            break;
          if (name.equalsIgnoreCase("nabtoken"))
          {
            // nextText leaves the parser on the element's end tag, so the next() at the bottom of
            // the loop moves past it.
            String nabToken = xml.nextText();
            tokens.setNabToken(nabToken);
          }
          else if (name.equalsIgnoreCase("dvtoken"))
          {
            String dvToken = xml.nextText();
            tokens.setDvToken(dvToken);
          }
          else if (name.equalsIgnoreCase("refreshtoken"))
          {
            String refreshToken = xml.nextText();
            tokens.setRefreshToken(refreshToken);
          }
          else if (name.equalsIgnoreCase("locationuri"))
          {
            String locationUri = xml.nextText();
            tokens.setLocationUri(locationUri);
          }
          else if (name.equalsIgnoreCase("lcid"))
          {
            String lcid = xml.nextText();
            tokens.setLcid(lcid);
          }
          else if (name.equalsIgnoreCase("code"))
          {
            code = xml.nextText();
            // A non-numeric code throws NumberFormatException, which neither catch below handles.
            status.setCode(Integer.valueOf(code).intValue());
          }
          else if (name.equalsIgnoreCase("lob"))
          {
            String lob = xml.nextText();
            tokens.setLobIndicator(lob);
          }
          else if (name.equalsIgnoreCase("msg"))
          {
            String statusMsg = xml.nextText();
            status.setMessage(statusMsg);
            // The check depends on code coming before msg; e.g. code 4001 followed by msg x throws
            // with 4001 and x, while a msg with no code before it is only stored.
            if ((code == null) || (code.equals("4000")) || (code.equals("4546")) || (code.equals("4548")))
              break;
            throw new SyncplatformServiceException(Integer.parseInt(code),statusMsg);
          } 
          break;
        case XmlPullParser.END_DOCUMENT:
          quit = true;
          break;
        }
        if (!quit)
          event = xml.next();
      }
    }
    catch (XmlPullParserException e) {
      log.errorWithException(tag, "XmlPullParser Exception while Parsing Tokens", e);
    }
    catch (IOException e)
    {
      log.errorWithException(tag, "IO Exception while parsing Tokens", e);
    }
    // The status is attached even after a logged parse error, holding whatever was read.
    tokens.setTokenStatus(status);
    return tokens;
  }
}
