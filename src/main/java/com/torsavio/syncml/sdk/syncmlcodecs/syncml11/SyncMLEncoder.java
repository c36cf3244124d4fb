/*
 * Serializes a SyncMLDocument into XML through an XmlPull XmlSerializer, acting as the Visitor
 * that each body element calls back through accept(this). writeDocument writes the header
 * directly, then writeBody visits the header status and every child; Sync elements recurse into
 * their own children the same way. Every element name, and some namespaces, come from elementsMap
 * using integer tag keys, so the output vocabulary depends entirely on that map. The version field
 * feeds both the header and the device-info block, and mediaType decides the device-info content
 * type inside Result elements.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatusAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement;
import com.torsavio.syncml.sdk.syncmlcodecs.Visitor;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.XmlSerializerV2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no per-document state beyond the serializer's own position, so callers must not interleave
 * writeDocument calls on one serializer.
 */
public class SyncMLEncoder implements Visitor {
	/**
	 * Shared by every write method; each start tag opened here must be closed by the same method
	 * so nesting stays balanced.
	 */
	protected XmlSerializer serializer;
	protected ElementsMap elementsMap;
        /**
         * Read only by visit(SyncMLResult), which accepts exactly two values and throws for
         * anything else.
         */
        private final String mediaType;
	/**
	 * Protected and not final, so a subclass can replace "1.1"; it is written into the header's
	 * version and protocol elements and into the device info.
	 */
	protected String version;
	
	public SyncMLEncoder(XmlSerializer serializer, ElementsMap elementsMap, String mediaType) {
		this.serializer = serializer;
		this.elementsMap = elementsMap;
                this.mediaType = mediaType;
		version = "1.1";
	}
	
    /**
     * Writes a UTF-8 standalone document whose root element alone takes its namespace from
     * elementsMap; all nested tags are started with a null namespace unless writeTextElement
     * resolves one. The header element (tag 2) is fully closed before the body is written.
     */
    public final void writeDocument(SyncMLDocument syncMLDocument) throws IOException {
		serializer.startDocument("UTF-8", true);
		
		serializer.startTag(elementsMap.getNamespaceUriForTag(1),
						    elementsMap.getTagName(1));
        
        SyncMLHeader header = syncMLDocument.getHeader();
		
		serializer.startTag(null, elementsMap.getTagName(2));
        
        writeTextElement(3, version);
		// With the default version this produces "SyncML/1.1".
		writeTextElement(4, "SyncML/" + version);
		writeTextElement(5, header.getSessionId());
        writeTextElement(6, header.getMsgId());
        writeWrappedElement(8, header.getTarget());
        
        // The source is written by hand instead of with writeWrappedElement because the optional
        // tag 25 must sit inside the same wrapper after tag 10.
        serializer.startTag(null, elementsMap.getTagName(9));
        writeTextElement(10, header.getSource());
        // An empty locName is treated like null, so no empty tag 25 is emitted.
        if (header.getLocName() != null && header.getLocName().length() > 0) {
            writeTextElement(25, header.getLocName());
        }
        serializer.endTag(null, elementsMap.getTagName(9));
        
        // The credential block is omitted entirely when there is no credential; format and type go
        // inside a nested tag 11, and the data follows it.
        if (header.getCred() != null) {
            SyncMLCred cred = header.getCred();
            
            serializer.startTag(null, elementsMap.getTagName(24));
            serializer.startTag(null, elementsMap.getTagName(11));
            writeTextElement(101, cred.getFormat());
            writeTextElement(102, cred.getType());
            serializer.endTag(null, elementsMap.getTagName(11));           
            writeTextElement(20, cred.getData());
            serializer.endTag(null, elementsMap.getTagName(24));
        }
        
        // This meta element is always written because max message size is always present, even
        // when it is zero.
        serializer.startTag(null, elementsMap.getTagName(11));
        writeIntElement(103, header.getMaxMsgSize());
        if (header.getMeta() != null) {
            writeTextElement(110, header.getMeta());
        }
        // Meta only needs to be non-null, while info tags must also be non-empty; when both are
        // set, two tag 110 elements are written in this order.
        if (header.getInfoTags() != null && header.getInfoTags().length() != 0) {
            writeTextElement(110, header.getInfoTags());
        }
        serializer.endTag(null, elementsMap.getTagName(11));
		
		serializer.endTag(null, elementsMap.getTagName(2));
			
        writeBody(syncMLDocument.getBody());
			
		serializer.endTag(null, elementsMap.getTagName(1));
			
		serializer.endDocument();
	}
	
    /**
     * Wraps the header status, every child command and the optional more-data marker in tag 7, in
     * that order.
     */
    private void writeBody(SyncMLBody syncMLBody) throws IOException {
        serializer.startTag(null, elementsMap.getTagName(7));
 
        // A status held as the header status (as a decoded message holds it) goes first.
        if (syncMLBody.getStatus() != null) {
            visit(syncMLBody.getStatus());
        }

		// Children are emitted in Vector order; each one picks its matching visit overload through
		// accept.
		Enumeration e = syncMLBody.getChildren().elements();
		while (e.hasMoreElements()) {
            // A child whose accept throws OperationCancelledException is skipped and the loop
            // moves on to the next child instead of aborting the document.
            try {
                ((VisitableElement)e.nextElement()).accept(this);
            } catch (OperationCancelledException ca) {
                // ignoring this, next elements to serialize
            }
		}
		
        // More-data is signalled by an empty tag 14 written after all commands.
        if (syncMLBody.isMoreData()) {
			serializer.startTag(null, elementsMap.getTagName(14));
			serializer.endTag(null, elementsMap.getTagName(14));
		}
		
		serializer.endTag(null, elementsMap.getTagName(7));
    }
        
	@Override
	public final void visit(SyncMLStatus status) throws IOException {
		serializer.startTag(null, elementsMap.getTagName(12));
		
        writeIntElement(13, status.getCommandId());
        writeIntElement(15, status.getMsgRef());
        writeIntElement(16, status.getCmdRef());
        writeTextElement(17, status.getCommand());
        
        if (status.getTargetRef() != null) {
            writeTextElement(19, status.getTargetRef());
        }
        
        if (status.getSourceRef() != null) {
            writeTextElement(18, status.getSourceRef());
        }
        
        writeTextElement(20, status.getData());
        
		// Only the alert subclass can carry alert data, which is nested as tag 23, then 20, then
		// the namespaced tag 104, ending with the value in tag 106.
		if (status instanceof SyncMLStatusAlert) {
			SyncMLStatusAlert alertStatus = (SyncMLStatusAlert)status;
			if (alertStatus.getAlertData() != null) {
				serializer.startTag(null, elementsMap.getTagName(23));
				serializer.startTag(null, elementsMap.getTagName(20));
				serializer.startTag(elementsMap.getNamespaceUriForTag(104),
							    elementsMap.getTagName(104));
				writeTextElement(106, alertStatus.getAlertData());
				serializer.endTag(elementsMap.getNamespaceUriForTag(104),
						  elementsMap.getTagName(104));
				serializer.endTag(null, elementsMap.getTagName(20));
				serializer.endTag(null, elementsMap.getTagName(23));
			}
		}

        serializer.endTag(null, elementsMap.getTagName(12));
	}
        
	@Override
	public final void visit(SyncMLGet get) {
		return;
	}
	
	@Override
	public final void visit(SyncMLAlert alert) throws IOException {
		serializer.startTag(null, elementsMap.getTagName(22));
			
        writeIntElement(13, alert.getCommandId());
        writeTextElement(20, alert.getData());
        
        serializer.startTag(null, elementsMap.getTagName(23));
			
        writeWrappedElement(8, alert.getTarget());
        writeWrappedElement(9, alert.getSource());
        
		serializer.startTag(null, elementsMap.getTagName(11));
                
        // The namespaced anchor wrapper appears only if at least one anchor is set; each anchor is
        // then written independently.
        if (alert.getLastAnchor() != null || alert.getNextAnchor() != null) {
			serializer.startTag(elementsMap.getNamespaceUriForTag(104), 
                                elementsMap.getTagName(104));
                               
			if (alert.getLastAnchor() != null) {
                writeTextElement(105, alert.getLastAnchor());
			}
        
            if (alert.getNextAnchor() != null) {
                writeTextElement(106, alert.getNextAnchor());
			}
			
			serializer.endTag(elementsMap.getNamespaceUriForTag(104),
					  elementsMap.getTagName(104));								
		}
        
		if (alert.getMaxObjSize() != null) {
            writeTextElement(108, alert.getMaxObjSize());
		}
		// Extended meta information of the alert, such as the conflict resolution.
		if (alert.getMeta() != null) {
            writeTextElement(110, alert.getMeta());
		}
        
		serializer.endTag(null, elementsMap.getTagName(11));
		serializer.endTag(null, elementsMap.getTagName(23));
		serializer.endTag(null, elementsMap.getTagName(22));
	}
	
	@Override
	public final void visit(SyncMLSync sync) throws IOException {
		serializer.startTag(null, elementsMap.getTagName(29));
			
        writeIntElement(13, sync.getCommandId());
        writeWrappedElement(8, sync.getTarget());
        writeWrappedElement(9, sync.getSource());

        // A free memory of zero is treated as absent; any other value, such as 2048, becomes a
        // namespaced tag 113 holding tag 114 with "2048" inside tag 11.
        if (sync.getFreeMemory() != 0) {
			serializer.startTag(null, elementsMap.getTagName(11));
			serializer.startTag(elementsMap.getNamespaceUriForTag(113), 
					    elementsMap.getTagName(113));
                        
			writeIntElement(114, sync.getFreeMemory());
			
			serializer.endTag(elementsMap.getNamespaceUriForTag(113), 
					  elementsMap.getTagName(113));
			serializer.endTag(null, elementsMap.getTagName(11));
		}
		
		// Cancelled nested commands are skipped here just as they are at body level.
		Enumeration e = sync.getChildren().elements();
		while (e.hasMoreElements()) {
            try {
                ((VisitableElement)e.nextElement()).accept(this);
            } catch (OperationCancelledException ca) {
                // ignoring this, next elements to serialize
            }
		}
			 
		serializer.endTag(null, elementsMap.getTagName(29));
	}

	@Override
	public final void visit(SyncMLAdd add) throws IOException {
		writeModificationCommand(30, add);
	}
	
	@Override
	public final void visit(SyncMLDelete delete) throws IOException {
		writeModificationCommand(35, delete);
	}
	
	@Override
	public final void visit(SyncMLReplace replace) throws IOException {
		writeModificationCommand(34, replace);
	}
	
	@Override
	public void visit(SyncMLMove move) throws IOException {
		throw new IllegalArgumentException("Move is not SyncML 1.1 element");
	}
	
	/**
	 * Writes the command id, then one tag 23 per item containing optional meta, the item's source,
	 * optional data and an optional more-data marker.
	 */
	public final void writeModificationCommand(int commandTag, SyncMLModificationCommand modify) throws IOException {
		         
		serializer.startTag(null, elementsMap.getTagName(commandTag));
			
        writeIntElement(13, modify.getCommandId());
        
		Enumeration e = modify.getItems().elements();
		while (e.hasMoreElements()) {
            SyncMLItem item = (SyncMLItem)e.nextElement();
			
			serializer.startTag(null, elementsMap.getTagName(23));
			
            writeItemMeta(item);
            writeItemTarget(item);
			
            if (item.getData() != null) {
				byte[] data = item.getData();				
				// Plain serializers receive the bytes as text decoded with the platform default
				// charset; an XmlSerializerV2 receives the raw bytes through writeBytes instead.
				if (!(serializer instanceof XmlSerializerV2)) {
                    writeTextElement(20, new String(data));
				} 
				else {
					// Repeats writeTextElement's namespace resolution because the body here is
					// bytes rather than a String.
					String namespace = null;
					byte tagCode = elementsMap.getTagCode(20);						
					if (tagCode != 0) {
						namespace = elementsMap.getNamespaceUri(tagCode);
						if (serializer.getNamespace() != null && serializer.getNamespace().equals(namespace)) {
							namespace = null;
						}
					}
					serializer.startTag(namespace, elementsMap.getTagName(20));
					((XmlSerializerV2)serializer).writeBytes(data);
					serializer.endTag(namespace, elementsMap.getTagName(20));
				}
			}
			
            // The per-item more-data marker is an empty tag 37, separate from the body-level tag
            // 14.
            if (item.isMoreData()) {
				serializer.startTag(null, elementsMap.getTagName(37));
				serializer.endTag(null, elementsMap.getTagName(37));
			}
            
			serializer.endTag(null, elementsMap.getTagName(23));            
		}
		
		serializer.endTag(null, elementsMap.getTagName(commandTag));
	}
	
    /**
     * Meta is written only when a type is set or the size is non-zero; a size of 0 counts as
     * unknown and is left out.
     */
    protected void writeItemMeta(SyncMLItem item) throws IOException {
		if (item.getType() != null || item.getSize() != 0) {
			serializer.startTag(null, elementsMap.getTagName(11));

			if (item.getType() != null) {
                writeTextElement(102, item.getType());
			}

			if (item.getSize() != 0) {
                writeIntElement(109, item.getSize());
			}

			serializer.endTag(null, elementsMap.getTagName(11));
		}
    }
    
    /**
     * Writes the item's source location wrapped in tag 9; protected so subclasses can change how
     * items are addressed.
     */
    protected void writeItemTarget(SyncMLItem item)  throws IOException {
        writeWrappedElement(9, item.getSource());
    }

	@Override
	public final void visit(SyncMLMap map) throws IOException {
		serializer.startTag(null, elementsMap.getTagName(31));
			
        writeIntElement(13, map.getCommandId());
        writeWrappedElement(8, map.getTarget());
        writeWrappedElement(9, map.getSource());

		Enumeration e = map.getItems().elements();
		while (e.hasMoreElements()) {
			SyncMLMapItem mapItem = (SyncMLMapItem)e.nextElement();
		
			serializer.startTag(null, elementsMap.getTagName(32));
			
            writeWrappedElement(8, mapItem.getTarget());
            writeWrappedElement(9, mapItem.getSource());
			
			serializer.endTag(null, elementsMap.getTagName(32));
		}

		serializer.endTag(null, elementsMap.getTagName(31));
	}
	
	@Override
	public final void visit(SyncMLResult status) throws IOException {
		serializer.startTag(null, elementsMap.getTagName(28));
            
        writeIntElement(13, status.getCommandId());
        
		if (status.getMsgRef() != 0) {
            writeIntElement(15, status.getMsgRef());
		}

		if (status.getCmdRef() != 0) {
            writeIntElement(16, status.getCmdRef());
		}
		
		serializer.startTag(null, elementsMap.getTagName(23));
		
        writeWrappedElement(9, getDevInfoLocation());
			
		serializer.startTag(null, elementsMap.getTagName(11));
        
        // The device-info content type mirrors the session encoding: the XML media type maps to
        // the XML device-info type, the WBXML one to the WBXML variant.
        if (mediaType.equals("application/vnd.syncml+xml")) {
            writeTextElement(102, "application/vnd.syncml-devinf+xml");
        } else if(mediaType.equals("application/vnd.syncml+wbxml")) {
            writeTextElement(102, "application/vnd.syncml-devinf+wbxml");
        } else {
            throw new IllegalArgumentException("unknown media type: " + mediaType);
        }

		serializer.endTag(null, elementsMap.getTagName(11));
		serializer.startTag(null, elementsMap.getTagName(20));
			
		// Device info is opened in its own namespace; nested text tags are then written without
		// repeating it whenever writeTextElement finds it equal to the current namespace.
		serializer.startTag(elementsMap.getNamespaceUriForTag(201), 
					    elementsMap.getTagName(201));
        
        // The same version field as the header, so overriding version changes both places.
        writeTextElement(202, version);
        writeTextElement(203, status.getManufacturer());
        
        if (status.getModel() != null) {
            writeTextElement(204, status.getModel());
        }
        
        writeTextElement(205, status.getSoftwareVersion());
        if (status.getHardwareVersion() != null) {
            writeTextElement(226, status.getHardwareVersion());  
        }
        writeTextElement(206, status.getDeviceId());
        writeTextElement(207, status.getDeviceType());

        // UTC support is a flag written as an empty tag 232, while tags 208 and 209 are always
        // written as empty elements after it.
        if (status.isUtcSupported()) {
			serializer.startTag(null, elementsMap.getTagName(232));
			serializer.endTag(null, elementsMap.getTagName(232));
		}
		serializer.startTag(null, elementsMap.getTagName(208));
		serializer.endTag(null, elementsMap.getTagName(208));
		serializer.startTag(null, elementsMap.getTagName(209));
		serializer.endTag(null, elementsMap.getTagName(209));
	
		writeDevInfoDatastores(status.getDatastores());
		
		serializer.endTag(elementsMap.getNamespaceUriForTag(201),
				  elementsMap.getTagName(201));
            
        serializer.endTag(null, elementsMap.getTagName(20));
            
        serializer.endTag(null, elementsMap.getTagName(23));
		serializer.endTag(null, elementsMap.getTagName(28));

	}
	
	/**
	 * Protected hook for the result's source location, letting a subclass for another version
	 * supply a different path.
	 */
	protected String getDevInfoLocation() {
		return "./devinf11";
	}
	
	/**
	 * Uses two passes, so all tag 210 datastore elements come before all tag 218 elements, and
	 * each datastore gets exactly one tag 218, left empty when it has no supported fields.
	 */
	protected void writeDevInfoDatastores(Vector datastores) throws IOException {
		Enumeration e = datastores.elements();
		while (e.hasMoreElements()) {
			SyncMLDevInfoDatastore datastore = (SyncMLDevInfoDatastore)e.nextElement();
			serializer.startTag(null, elementsMap.getTagName(210));
			writeDevInfoDatastore(datastore);
			serializer.endTag(null, elementsMap.getTagName(210));
		}

		e = datastores.elements();
		while (e.hasMoreElements()) {
			SyncMLDevInfoDatastore datastore = (SyncMLDevInfoDatastore)e.nextElement();
			serializer.startTag(null, elementsMap.getTagName(218));
			
            Hashtable<ContentType, Vector<DatabaseSupportedField>> extensionsByType = datastore.getSupportedFields();
                 
            if (extensionsByType != null) {
				// For each content type the main type is written first, then the supported fields
				// found for it by Hashtable lookup, which depends on ContentType's equals and
				// hashCode.
				Enumeration en = datastore.getContentTypes().elements();
				while (en.hasMoreElements()) {
					ContentType ctCap = (ContentType)en.nextElement(); 
					
					writeTextElement(214, ctCap.getMainType());
                                            
					Vector<DatabaseSupportedField> extensions = extensionsByType.get(ctCap);
					if (extensions != null) {
						Enumeration extensionsEnum = extensions.elements();
						while (extensionsEnum.hasMoreElements()) {
							SupportedField extension = (SupportedField)extensionsEnum.nextElement();
                            
                            writeTextElement(219, extension.getName());
                                            
							if (extension.getValueList() != null) {
								// Values from all arrays are merged as Hashtable keys to drop
								// duplicates: arrays {"a","b"} and {"b","c"} yield three tag 220
								// elements, a, b and c, in the Hashtable's enumeration order
								// rather than input order.
								Hashtable uniqueValues = new Hashtable();
								Enumeration valuesListsEnum = extension.getValueList().elements();
								while (valuesListsEnum.hasMoreElements()) {
									String[] values = (String[])valuesListsEnum.nextElement();
									for (int i = 0; i < values.length; i++) {
										uniqueValues.put(values[i],"");
									}
								}
								Enumeration valuesEnum = uniqueValues.keys();
								while (valuesEnum.hasMoreElements()) {
                                     writeTextElement(220,(String)valuesEnum.nextElement());                        
								}
							}
						}
					}
				}
			 }

			serializer.endTag(null, elementsMap.getTagName(218));
		}

	}
	
	/**
	 * Writes the source and a fixed tag 212 value, then each content type twice as tags 231 and
	 * 230 and, only if enabled, also as tags 213 and 215, each holding main type and subtype.
	 */
	protected final void writeDevInfoDatastore(SyncMLDevInfoDatastore devInfoDS) throws IOException {
		writeTextElement(211, devInfoDS.getSource());
        writeTextElement(212, "36");
        
		Enumeration e;
        
        e = devInfoDS.getContentTypes().elements();
		while (e.hasMoreElements()) {
            ContentType contentType = (ContentType)e.nextElement();
			
            serializer.startTag(null, elementsMap.getTagName(231));
			writeTextElement(214, contentType.getMainType());
            writeTextElement(221, contentType.getSubType());
			serializer.endTag(null, elementsMap.getTagName(231));
			
			serializer.startTag(null, elementsMap.getTagName(230));
			writeTextElement(214, contentType.getMainType());
            writeTextElement(221, contentType.getSubType());
			serializer.endTag(null, elementsMap.getTagName(230));

			if (contentType.isEnabled()) {
				
				serializer.startTag(null, elementsMap.getTagName(213));
				writeTextElement(214, contentType.getMainType());
				writeTextElement(221, contentType.getSubType());
				serializer.endTag(null, elementsMap.getTagName(213));

				serializer.startTag(null, elementsMap.getTagName(215));
				writeTextElement(214, contentType.getMainType());
				writeTextElement(221, contentType.getSubType());
				serializer.endTag(null, elementsMap.getTagName(215));
			}
		}
                
        // The list of sync types in tag 216 is fixed and written the same way for every datastore.
        serializer.startTag(null, elementsMap.getTagName(216));

        writeTextElement(217, "1"); //TwoWay
        writeTextElement(217, "2"); //SlowSync
        writeTextElement(217, "3"); //OneWayFromClient
        writeTextElement(217, "4"); //RefreshFromClient
        writeTextElement(217, "5"); //OneWayFromServer
        writeTextElement(217, "6"); //RefreshFromServer

        serializer.endTag(null, elementsMap.getTagName(216));
	}
	
	/**
	 * Tag keys whose code is zero get no namespace; otherwise the namespace from elementsMap is
	 * used unless it equals the current element's namespace, which avoids redeclaring it on every
	 * child.
	 */
	protected final void writeTextElement(int tag, String text) throws IOException {		
		String namespace = null;
		byte tagCode = elementsMap.getTagCode(tag);
		if (tagCode != 0) {		
			namespace = elementsMap.getNamespaceUri(tagCode);
			if (serializer.getNamespace() != null && serializer.getNamespace().equals(namespace)) {
				namespace = null;
			}
		}
		serializer.startTag(namespace, elementsMap.getTagName(tag));		
		serializer.text(text);				
		serializer.endTag(namespace, elementsMap.getTagName(tag));
	}
	
	/**
	 * Formats the value in decimal, so 42 becomes "42" and -1 becomes "-1".
	 */
	protected final void writeIntElement(int tag, int value) throws IOException {
		writeTextElement(tag, Integer.toString(value));
	}
        
    /**
     * Wraps text as tag 10 inside the given outer tag; for example, tag 8 with "x" produces an
     * outer tag 8 holding tag 10 whose text is "x".
     */
    protected final void writeWrappedElement(int tag, String text) throws IOException {
        serializer.startTag(null, elementsMap.getTagName(tag));
        writeTextElement(10, text);
        serializer.endTag(null, elementsMap.getTagName(tag));
    }
}
