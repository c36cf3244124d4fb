/*
 * Reads a get-account-properties-response into an AccountProperties object. The root's userid and
 * lcid attributes become the account name and lcid. Among the root's children, a property element
 * with any attribute valued alerts has its child elements read into alert fields, and other
 * elements are skipped. Parse and IO errors are printed, and the partly filled object is returned.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.accountProperties.Alert;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGAccountPropertiesParser extends WSGBaseParser {
	
	 private static final  String simpleClassName = WSGAccountPropertiesParser.class.getSimpleName();
	 private static Log log = LogImpl.getInstance();
	 /**
	  * Static and replaced on each call, so it holds the most recent result and is shared by all
	  * callers.
	  */
	 private static AccountProperties accountProperties;
	 
	 public static AccountProperties parseAccountProperties( XmlPullParser parser){
		 AccountProperties parsedProperties = new AccountProperties();
		 accountProperties = parsedProperties;
		 
		 try
		 {
					
			 // nextTag moves to the first element; require throws if that element has another
			 // name, and the catch below then returns the object unfilled.
			 parser.nextTag();
			 parser.require(XmlPullParser.START_TAG, null, "get-account-properties-response");	 
			
	         int attributeCount = parser.getAttributeCount();
			 	        
	        for (int index = 0; index < attributeCount; index++) {
			  String attributeName = parser.getAttributeName(index) ;
			           
			 	if (attributeName.equals("userid"))
			 		parsedProperties.setAccountName( parser.getAttributeValue(index) );
			 	else if (attributeName.equals("lcid"))
			 		parsedProperties.setLcid(parser.getAttributeValue(index));
			 }
	         
	        // Processes child events until an end tag ends the loop.
	        while (parser.next() != XmlPullParser.END_TAG)
	        {
	        	if (parser.getEventType() == XmlPullParser.START_TAG)
	        	{
	                String nodeName = parser.getName();
	                
	                 if ( nodeName.equals("property")){

	                	 int attrcount = parser.getAttributeCount();
	                	 for(int i = 0; i < attrcount; i++){
	                	  if(parser.getAttributeValue(i).equals("alerts"))
	                	  {
	                		  Alert alert = new Alert(); 
	                		  parser.require(XmlPullParser.START_TAG, null,"property");
	                		  while( parser.next() != XmlPullParser.END_TAG){
								  if(parser.getEventType() == XmlPullParser.START_TAG){
							  
		                				  int count = parser.getAttributeCount();
		                				  if(count != -1){
			                				  // Only the first and last attributes of each alert
			                				  // child are read, the first naming the field and the
			                				  // last giving its value; e.g. name code with value 2
			                				  // sets alert level 2.
			                				  String name = parser.getAttributeValue(0);
		                					  String val = parser.getAttributeValue(count-1);			    	
		                						if(name.equals("code"))
		                					        alert.setAlertLevel(Integer.parseInt(val));
		                						else if(name.equals("msg"))
		                					        alert.setAlertMessage(val);
		                						else if(name.equals("deactivatePendingDate"))
		                					        alert.setDeactivatePendingDate(val);
							    	 		   
		    				    	   }
		                				 
		    				    	  skipElement(parser);
		                 }
	                	
	                }
					  // The alert is stored only after all children of its property have been
					  // read.
					  parsedProperties.setAlert(alert);
	                	  }  
			 		  
			
	            
	        }
	                	 // After an alerts property the current event is its end tag, so only
	                	 // properties without an alerts attribute are skipped here.
	                	 if (parser.getEventType() == XmlPullParser.START_TAG)
	                		 skipElement(parser);
	                }
	                else
	                	skipElement(parser);
	        	
	         }
             
	      }
	      }
	      catch (XmlPullParserException xpe)
	      {
	         xpe.printStackTrace();
	      }
	      catch (IOException ioe)
	      {
	        
	         ioe.printStackTrace();
	      }
	      
	       return parsedProperties;
	    }
    }
