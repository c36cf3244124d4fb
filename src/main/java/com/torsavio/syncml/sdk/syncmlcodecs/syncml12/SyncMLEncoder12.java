/*
 * Adapts the 1.1 encoder by overriding the hooks it calls while encoding. It sets the version
 * string and the device-info location, sends Move through the shared modification-command writer,
 * and adds the field-level marker and the source parent to the item output.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * SyncML 1.2 encoder: version 1.2, the ./devinf12 location, Move commands, and the FieldLevel and
 * SourceParent parts of items.
 */
public class SyncMLEncoder12 extends SyncMLEncoder {

    public SyncMLEncoder12(XmlSerializer serializer, ElementsMap elementsMap, String mediaType) {
        super(serializer, elementsMap, mediaType);
        // Assigned after super returns, so it replaces whatever the base constructor left in the
        // inherited field.
        version = "1.2";
    }

    @Override
    protected String getDevInfoLocation() {
        return "./devinf12";
    }

    @Override
    public void visit(SyncMLMove move) throws IOException {
        // Move is written by the same routine as the other modification commands; only the element
        // id differs.
        writeModificationCommand(36, move);
    }

    @Override
    protected void writeItemMeta(SyncMLItem item) throws IOException {
        // The enclosing element is written only when at least one part has a value. A size of 0
        // counts as absent, so an item with no type, size 0 and no field-level flag gets no
        // element at all.
        if (item.getType() != null || item.getSize() != 0 || item.isFieldLevel()) {
            serializer.startTag(null, elementsMap.getTagName(11));
            if (item.getType() != null) {
                writeTextElement(102, item.getType());
            }
            if (item.getSize() != 0) {
                writeIntElement(109, item.getSize());
            }
            if (item.isFieldLevel()) {
                String namespace = elementsMap.getNamespaceUriForTag(112);
                // The namespace is passed only when it differs from the open element's. A null
                // makes the serializer keep the current one.
                String tagNamespace = namespace.equals(serializer.getNamespace()) ? null : namespace;
                serializer.startTag(tagNamespace, elementsMap.getTagName(112));
                serializer.endTag(tagNamespace, elementsMap.getTagName(112));
            }
            serializer.endTag(null, elementsMap.getTagName(11));
        }
    }

    @Override
    protected void writeItemTarget(SyncMLItem item) throws IOException {
        // The source parent is written after everything the base class emits for the target, so it
        // follows it inside the item.
        super.writeItemTarget(item);
        if (item.getSourceParent() != null) {
            writeWrappedElement(38, item.getSourceParent());
        }
    }
}
