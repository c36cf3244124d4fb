/*
 * Converts XML into LCCObject trees and writes LCCObject trees back out as XML. For each element
 * or attribute it looks up the name, type and flags by calling putProperty on descriptor objects
 * grouped by kind. A read must start with readObject: it clears the shared id table and
 * pending-reference list, picks the root type, and lets readElement walk the pull parser
 * recursively; resolveReferences then fills in forward "ref" links. Writing runs the other way:
 * writeObject emits attributes, child elements, text and extra values, and writeValue recurses
 * into nested objects and vectors. Content typed "java.lang.Object" is kept verbatim as XML text
 * through appendXml.
 */
package com.bridato.serialization;

import com.bridato.kobjects.isodate.IsoDate;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The DataModelSerializer reads Data Model objects from XML
 * and writes them, as well as generic property objects, to XML.
 */
public class DataModelSerializer
	{
		/**
		 * Maps each descriptor kind to its LCCObject, or to a Vector of them once a kind appears
		 * more than once.
		 */
		private Hashtable objectsByName = new Hashtable();
		/**
		 * Maps a parsed "refId" attribute value to the object that carried it; readObject replaces
		 * this table, so a reference can resolve only within a single document.
		 */
		private Hashtable objectsById = new Hashtable();
		/**
		 * Objects whose "ref" pointed at an id not yet seen; it stays null until readObject runs,
		 * so readElement and resolveReferences need readObject to be called first.
		 */
		private Vector unresolvedRefs;
		private Log log;
		
		/**
		 * Construct an instance of this serializer with an array of objects that contain
		 * Data Model property descriptors
		 * @param objects an array of the property descriptor objects, keyed by their kind
		 * @param log the log used to report errors
		 */
		public DataModelSerializer(LCCObject[] objects, Log log)
		{
			this.log = log;
			for (int i = 0; i < objects.length; i++)
			{
				String key = objects[i].getKind();
				if (!objectsByName.containsKey(key))
					objectsByName.put(key, objects[i]);
				else
				{
					// A repeated kind is turned into a Vector: for the kinds A, B, A, the key A
					// ends up holding a Vector of both A descriptors, in input order.
					Object exists = objectsByName.get(key);
					Vector vector;
					if (exists instanceof Vector)
					{
						vector = (Vector)exists;
					}
					else
					{
						vector = new Vector();
						vector.addElement(exists);
						objectsByName.put(key, vector);
					}
					vector.addElement(objects[i]);
				}
			}
		}

		public final Object readObject(XmlPullParser parser, 
									Object source, 
									String namespace, 
									String label, 
									String searchNamespace) throws IOException, XmlPullParserException
		{
			// A fresh table and list for each document, so ids and pending references never carry
			// over between reads.
			objectsById = new Hashtable();
			unresolvedRefs = new Vector();

			PropertyInfo pi = new PropertyInfo();
			pi.name = label;
			// A non-empty element namespace replaces the caller's fallback as the kind that is
			// searched.
			if ((namespace != null) && (namespace.length() != 0))
				searchNamespace = namespace;
			Object found = objectsByName.get(searchNamespace);
			if (found instanceof Vector)
			{
				Vector vv = (Vector)found;
				int ll = vv.size();
				for (int i = 0; i < ll; i++)
				{
					LCCObject search = (LCCObject)vv.elementAt(i);
					if (search != null)
					{
						search.putProperty(label, pi);
						// type starts as "java.lang.Object", so the loop stops after the first
						// non-null descriptor unless putProperty clears type there.
						if (pi.type != null)
							break;
					}
				}
			}
			else
			{
				LCCObject search = (LCCObject)objectsByName.get(searchNamespace);
				if (search != null)
					search.putProperty(label, pi);
			}
			// A typeOverride set by the descriptor takes precedence over the plain type.
			String type = pi.type;
			if (pi.typeOverride != null)
				type = pi.typeOverride;
			// With no type, an empty LCCObject is returned and the parser is not advanced.
			if (type == null)
		      	source = new LCCObject();
			else
			{
				try
				{
			      	// Reflection needs an accessible no-argument constructor; each failure is
			      	// logged and rethrown as an IOException naming the type.
			      	source = Class.forName(type).newInstance();
				}
				catch (ClassNotFoundException e)
				{
					log.error("DataModelSerializer", e.getMessage(), e);
			      	throw new IOException("Could not find class " + type);
				}
				catch (InstantiationException e)
				{
					log.error("DataModelSerializer", e.getMessage(), e);
			      	throw new IOException("Could not instantiate " + type);
				}
				catch (IllegalAccessException e)
				{
					log.error("DataModelSerializer", e.getMessage(), e);
			      	throw new IOException("IllegalAccessException instantiating " + type);
				}
				// Only LCCObject instances can be filled from XML; any other class is rejected.
				if (source instanceof LCCObject)
					readElement(parser, (LCCObject)source);
				else
			      	throw new IOException("Unknown object type: " + source.getClass().getName() + " - " + label + " (" + searchNamespace + ")");
				// Runs once the whole tree has been read, so refs that point forward in the
				// document can now find their targets.
				resolveReferences();
			}
			return source;
		}
		
		/**
		 * For every queued object, copies the values of the object registered under its stored
		 * "refId"; a ref whose id never appeared leaves the object holding only that refId value.
		 */
		private void resolveReferences()
		{
			for (int i = 0; i < unresolvedRefs.size(); i++)
			{
				LCCObject source = (LCCObject)unresolvedRefs.elementAt(i);
				if (objectsById.get(source.getValue("refId")) != null)
				{
					LCCObject ref = (LCCObject)objectsById.get(source.getValue("refId"));
					copyProperties(ref, source);
				}
			}
		}
		
		/**
		 * Starts on a START_TAG and consumes events up to the matching END_TAG, filling source
		 * from its attributes, its leading text and its child elements.
		 */
		private void readElement(XmlPullParser parser, LCCObject source) throws IOException, XmlPullParserException
		{
			int eventType;
			String parentLabel = parser.getName();
		      
			// Read attributes
			int attributeCount = parser.getAttributeCount();
			for (int i=0;i<attributeCount;i++)
			{
				String attributeName = parser.getAttributeName(i);
				String attributeText = parser.getAttributeValue(i);
				PropertyInfo pi = new PropertyInfo();
				try
				{
					// If the lookup fails, the error is logged and pi keeps its defaults, so the
					// attribute is stored as the raw string.
					source.putProperty(attributeName, pi);
				}
				catch (IndexOutOfBoundsException e)
				{
					log.error("DataModelSerializer", e.getMessage(), e);
				}
				Object attributeValue;
				if ("java.util.Date".equals(pi.type))
					attributeValue = IsoDate.stringToDate(attributeText.toString(), 3);
				else if (pi.type == "java.lang.Boolean")
					attributeValue =
						new Boolean("true".equalsIgnoreCase(attributeText.toString()));
				else if (pi.type == "java.lang.Integer")
					attributeValue = new Integer(Integer.parseInt(attributeText.toString()));
				else if (pi.type == "java.lang.Long")
					attributeValue = new Long(Long.parseLong(attributeText.toString()));
				else if (pi.type == "java.lang.Double")
					attributeValue = new Double(Double.parseDouble(attributeText.toString()));
				else
					attributeValue = attributeText;
				// The object is registered under its id, and the refId is also stored as an
				// ordinary value by the branch below.
				if ("refId".equals(attributeName))
					objectsById.put(attributeValue, source);
				// A "ref" attribute is not stored itself: the target's values are copied at once
				// if it is already known, otherwise the id is saved and the object is queued for
				// resolveReferences.
				if ("ref".equals(attributeName))
				{
					if (objectsById.get(attributeValue) == null)
					{
						source.addValue("refId", attributeValue);
						unresolvedRefs.addElement(source);
					}
					else
					{
						LCCObject ref = (LCCObject)objectsById.get(attributeValue);
						copyProperties(ref, source);
					}
				}
				else
				{
					source.addValue(attributeName, attributeValue);
				}
			}
			    
		    // read inner text
			eventType = parser.next();
			if (eventType == XmlPullParser.TEXT)
			{
		    	PropertyInfo pi = new PropertyInfo();
				source.putProperty("elementText", pi);
				String text = parser.getText().trim();
				if (text.toString().length() > 0)
					source.addValue("elementText",
								   pi.type == "java.util.Date" ?
										IsoDate.stringToDate(text.toString(), 3) :
								   pi.type == "java.lang.Boolean" ?
										new Boolean("true".equalsIgnoreCase(text.toString())) :
								   pi.type == "java.lang.Integer" ?
										new Integer(Integer.parseInt(text.toString())) :
								   pi.type == "java.lang.Long" ?
										new Long(Long.parseLong(text.toString())) :
								   pi.type == "java.lang.Double" ?
										new Double(Double.parseDouble(text.toString())) :
								   text);
				eventType = parser.nextTag();
			}
		    // Reads children until the END_TAG that carries the parent's name, or until the end of
		    // the document.
		    while (eventType != XmlPullParser.END_DOCUMENT &&
		    		!(eventType == XmlPullParser.END_TAG && parentLabel.equals(parser.getName())))
		    {
		    	String namespace = parser.getNamespace();
		    	String label = parser.getName();
		    	// Non-tag events, for which the parser reports no namespace, are stepped over.
		    	if (namespace == null)
		    	{
		    		eventType = parser.next();
		    		continue;
		    	}
		    	PropertyInfo pi = new PropertyInfo();
				source.putProperty(label, pi);
		    	if (pi.type == "java.util.Vector")
		    	{
		    		PropertyInfo elementInfo = new PropertyInfo();
		    		elementInfo.name = label;
		    		elementInfo.namespace = namespace;
		    		// For a Vector property the element type comes from typeOverride, so each
		    		// repeated child is read as one element.
		    		pi.type = pi.typeOverride;
		    	}
		    	if ("java.lang.Object".equals(pi.type) || "com.bridato.lcc.sng.model.Refs".equals(pi.type))
		    	{
			    	PropertyInfo lookupInfo = new PropertyInfo();
					source.putProperty(label, lookupInfo);
			    	// If the parent's own descriptor does not name the label, every descriptor of
			    	// the child's namespace is tried until one sets a name.
			    	if (lookupInfo.name == null)
			    	{
						Object search = objectsByName.get(namespace);
						int count = search instanceof Vector ? ((Vector)search).size() : search != null ? 1 : 0;
						for (int j = 0; j < count && lookupInfo.name == null; j++)
				    		((LCCObject)(search instanceof Vector ? ((Vector)search).elementAt(j) : search)).putProperty(label, lookupInfo);
			    	}
			    	if (pi.type == null && parser.getDepth() == 1)
			    		pi.type = "com.bridato.lcc.LCCObject";
		    	}
				// The created instance only steers the branch below: an LCCObject is filled
				// recursively, a plain Object means raw XML, and anything else (a wrapper, a
				// String, or null) means a text value.
				Object childSource = instantiateType(pi.type);
				if (childSource instanceof LCCObject)
				{
					LCCObject childVector = (LCCObject)childSource;
					readElement(parser, childVector);
					// Children labelled "refs" are still read, so their refIds are registered, but
					// they are not added to the parent.
					if (!"refs".equals(label))
						source.addValue(label, childVector);
				}
				else if ("java.lang.Object".equals(pi.type))
				{
					// The whole unknown subtree is serialized back to text and attached to the
					// parent as a tag.
					StringBuffer buffer = new StringBuffer();
					appendXml(parser, buffer, "", null);
					source.addTag(buffer.toString());
				}
				else
				{
					// Moves onto the element's text; a value is stored only when getText returns
					// something, and a String property with no text gets "".
					eventType = parser.next();
					String text = parser.getText();
					if (text != null)
					{
						text = text.trim();
				    	source.addValue(label,
									 pi.type == "java.util.Date" ?
											IsoDate.stringToDate(text, 3) :
									 pi.type == "java.lang.Boolean" ?
											new Boolean("true".equalsIgnoreCase(text)) :
									 pi.type == "java.lang.Integer" ?
											new Integer(Integer.parseInt(text)) :
									 pi.type == "java.lang.Long" ?
											new Long(Long.parseLong(text)) :
									 pi.type == "java.lang.Double" ?
											new Double(Double.parseDouble(text)) :
									 text);
						// Steps from the text to the child's END_TAG; the next call below moves
						// past it.
						eventType = parser.next();
					}
					else if (pi.type == "java.lang.String")
				    	source.addValue(label, "");
				}
				// Advances past the child just handled, to the next sibling or to the parent's
				// END_TAG.
				eventType = parser.next();
		    }
		}

		/**
		 * Copies every non-null value of source into target; a Vector is spread into one addValue
		 * call per element, so a value "item" holding two elements makes two calls.
		 */
		private static void copyProperties(LCCObject source, LCCObject target)
		{
			String[] childNames = source.getChildNames();
			int ll = childNames.length;
			for (int i = 0; i < ll; i++)
			{
				String childName = childNames[i];
				Object childValue = source.getValue(childName);
				if (childValue instanceof Vector)
				{
					Vector vector = (Vector)childValue;
					int ll2 = vector.size();
					for (int j = 0; j < ll2; j++)
						target.addValue(childName, vector.elementAt(j));
				}
				else if (childValue != null)
					target.addValue(childName, childValue);
			}
		}
		
		/**
		 * Rebuilds the current element and everything inside it as indented XML: for input
		 * <a><b>x</b></a> it produces "<a>\n\t<b>x</b>\n</a>", with a tab added for each level.
		 */
		private void appendXml(XmlPullParser parser,
							   StringBuffer buffer,
							   String indent,
							   String parentNamespace) throws IOException, XmlPullParserException
		{
			String name = parser.getName();
			String namespace = parser.getNamespace();
			buffer.append(indent);
			buffer.append('<');
			buffer.append(name);
			// xmlns is written only where the namespace differs from the parent's, so children in
			// the same namespace inherit it.
			if (namespace != null && !namespace.equals(parentNamespace))
				buffer.append(" xmlns=\"" + namespace + "\"");
			int attributeCount = parser.getAttributeCount();
			for (int i = 0; i < attributeCount; i++)
			{
				String attributeName = parser.getAttributeName(i);
				String attributeText = parser.getAttributeValue(i);
				buffer.append(' ');
				buffer.append(attributeName);
				buffer.append('=');
				buffer.append('\"');
				buffer.append(escapeXml(attributeText));
				buffer.append('\"');
			}
			if ((parser.getEventType() & XmlPullParser.END_TAG) == XmlPullParser.END_TAG)
				buffer.append('/');
			buffer.append('>');
		    // An element that is already at its END_TAG is closed inline with "/>".
		    if (parser.getEventType() == XmlPullParser.END_TAG)
		    	return;
			int nextType = parser.next();
		    while (true)
		    {
		    	if (nextType == XmlPullParser.START_TAG)
		    	{
		    		if (buffer.charAt(buffer.length() - 1) != '\n')
			    		buffer.append('\n');
					// Each nested element starts on a new line and goes one tab deeper, with this
					// element's namespace passed down as the parent namespace.
					appendXml(parser, buffer, indent + "\t", namespace);
					buffer.append('\n');
		    	}
		    	else if (nextType == XmlPullParser.END_TAG && name.equals(parser.getName()))
		    	{
		    		// The indent goes before the closing tag only when the closing tag starts a
		    		// new line, which means the element had child elements.
		    		if (buffer.charAt(buffer.length() - 1) == '\n')
			    		buffer.append(indent);
					buffer.append('<');
					buffer.append('/');
					buffer.append(name);
					buffer.append('>');
		    		break;
		    	}
		    	else if (nextType == XmlPullParser.TEXT)
		    	{
		    		// Whitespace-only text is dropped and other text is trimmed and escaped, so
		    		// the layout is decided only by the newlines and tabs added here.
		    		if (!parser.isWhitespace())
			    		buffer.append(escapeXml(parser.getText().trim()));
		    	}
		    	nextType = parser.next();
		    }
		}
		
		/**
		 * Escapes &, <, > and the double quote, which is enough for attribute values, because
		 * appendXml always quotes them with "; for example a<b becomes a&lt;b.
		 */
		private static String escapeXml(String text)
		{
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c == '&')
					result.append("&amp;");
				else if (c == '<')
					result.append("&lt;");
				else if (c == '>')
					result.append("&gt;");
				else if (c == '"')
					result.append("&quot;");
				else
					result.append(c);
			}
			return result.toString();
		}
		
		/**
		 * Turns a type name into an instance: null stays null, the numeric and boolean wrappers
		 * get zero or false, and any other name is loaded by reflection, with failures logged and
		 * rethrown as IOException.
		 */
		private Object instantiateType(String type) throws IOException
		{
			Object result;
			if (type == null)
				result = null;
			else if (type == "java.lang.Integer")
				result = new Integer(0);
			else if (type == "java.lang.Long")
				result = new Long(0);
			else if (type == "java.lang.Double")
				result = new Double(0);
			else if (type == "java.lang.Boolean")
				result = new Boolean(false);
			else
			{
				try
				{
			      	result = Class.forName(type).newInstance();
				}
				catch (ClassNotFoundException e)
				{
					log.error("DataModelSerializer", e.getMessage(), e);
			      	throw new IOException(e.getMessage());
				}
				catch (InstantiationException e)
				{
					log.error("DataModelSerializer", e.getMessage(), e);
			      	throw new IOException(e.getMessage());
				}
				catch (IllegalAccessException e)
				{
					log.error("DataModelSerializer", e.getMessage(), e);
			      	throw new IOException(e.getMessage());
				}
			}
			return result;
		}
		
		/**
		 * Writes out an LCCObject to an XmlSerializer
		 * @param xmlSerializer the XML serializer to write to
		 * @param source the object to write
		 * @param propertyInfo the namespace and name of the element to write, null to look
		 *  them up from the known property descriptors
		 */
		public final void writeObject(XmlSerializer xmlSerializer,
									  LCCObject source, 
									  PropertyInfo propertyInfo) throws IOException
		{
			// Without a name, the element name is taken from the object's path and looked up
			// across all descriptors.
			if (propertyInfo == null || propertyInfo.name == null)
			{
				if (propertyInfo == null)
				{
					propertyInfo = new PropertyInfo();
					propertyInfo.namespace = source.getKind();
				}
				String path = source.getPath();
				// The first letter is lowercased, so a path "UserName" is looked up as "userName";
				// getPath must return a non-empty string for substring to work.
				String label = path.substring(0,1).toLowerCase() + path.substring(1);
				// The kinds are tried one by one until putProperty sets a name; Hashtable gives no
				// fixed key order.
				Enumeration keys = objectsByName.keys();
				System.err.println("Looking for name: " + label);
				while (keys.hasMoreElements())
				{
					Object key = keys.nextElement();
					String nsUri = key.toString();
					Object entry = objectsByName.get(nsUri);
					int count = entry instanceof Vector ? ((Vector)entry).size() : 1;
					for (int j = 0; j < count && propertyInfo.name == null; j++)
					{
						LCCObject nsObj = (LCCObject)(entry instanceof Vector ? ((Vector)entry).elementAt(j) : entry);
						System.err.println("Checking: " + nsObj.getKind());
						nsObj.putProperty(label, propertyInfo);
						if (propertyInfo.name != null)
						{
							propertyInfo.namespace = nsObj.getKind();
							// Declares or reuses a prefix for the matched namespace before
							// startTag uses it.
							xmlSerializer.getPrefix(propertyInfo.namespace, true);
						}
					}
					if (propertyInfo.name != null)
						break;
				}
			}
			xmlSerializer.startTag(propertyInfo.namespace, propertyInfo.name);
			// The order of the passes matters: an XmlSerializer takes attributes only right after
			// startTag, so every attribute is written before any child element or text.
			String[] childNames = source.getChildNames();
			int length = childNames.length;
			// properties flagged 0x10 are written as attributes
			for (int i = 0; i < length; i++)
			{
				String childName = childNames[i];
				PropertyInfo pi = new PropertyInfo();
				source.putProperty(childName, pi);
				if ((pi.flags & 0x10) == 0x10 &&
					source.getValue(childName) != null)
				{
					Object value = source.getValue(childName);
					if (pi.type == "java.util.Date")
						value = IsoDate.dateToString((Date)value, 3);
					// The attribute is named after the descriptor's name, not after the child key.
					xmlSerializer.attribute(null, pi.name, value.toString());
				}
			}
			// properties flagged 0x08 are written as child elements
			for (int i = 0; i < length; i++)
			{
				String childName = childNames[i];
				PropertyInfo pi = new PropertyInfo();
				source.putProperty(childName, pi);
				if ((pi.flags & 0x08) == 0x08 &&
					source.getValue(childName) != null)
						writeValue(xmlSerializer, source.getValue(childName), pi);
			}

			// properties flagged 0x20 are written as element text
			for (int i = 0; i < length; i++)
			{
				String childName = childNames[i];
				PropertyInfo pi = new PropertyInfo();
				source.putProperty(childName, pi);
				if ((pi.flags & 0x20) == 0x20 &&
					source.getValue(childName) != null)
				{
					if (pi.type == "java.util.Date")
						xmlSerializer.text(IsoDate.dateToString((Date)source.getValue(childName), 3));
					else
						xmlSerializer.text(source.getValue(childName).toString());
				}
			}

			// Entries in getValues with no descriptor flags are written as elements named by their
			// key, in the object's own namespace.
			if (source.getValues() != null)
			{
				Enumeration keys = source.getValues().keys();
				while (keys.hasMoreElements())
				{
					Object key = keys.nextElement();
					Object value = source.getValues().get(key);
					PropertyInfo pi = new PropertyInfo();
					pi.name = (String)key;
					pi.namespace = source.getKind();
					writeValue(xmlSerializer, value, pi);
				}
			}
			xmlSerializer.endTag(propertyInfo.namespace, propertyInfo.name);
		}
		
		/**
		 * Writes a value under the element name in parentInfo: null is skipped, an LCCObject is
		 * nested, and anything else becomes the text of one element.
		 */
		private void writeValue(XmlSerializer xmlSerializer,
								Object value, 
								PropertyInfo parentInfo) throws IOException
		{
			if (value == null)
				return;
			else if (value instanceof LCCObject)
				writeObject(xmlSerializer, ((LCCObject)value), parentInfo);
			else if (value instanceof Vector)
			{
				Vector vector = (Vector)value;
				int ll = vector.size();
				// Each element of a Vector is written separately under the same name, so ["a","b"]
				// labelled tag gives <tag>a</tag><tag>b</tag>.
				for (int i = 0; i < ll; i++)
				{
					Object el = vector.elementAt(i);
					if (el instanceof LCCObject)
						writeObject(xmlSerializer, (LCCObject)vector.elementAt(i), parentInfo);
					else
						writeValue(xmlSerializer, el, parentInfo);
				}
			}
			else
			{
				xmlSerializer.startTag(parentInfo.namespace, parentInfo.name);
				xmlSerializer.text(value.toString());
				xmlSerializer.endTag(parentInfo.namespace, parentInfo.name);
			}
		}
}
