/*
 * Computes rough encoded sizes of SyncML documents and their parts by multiplying a per-element
 * cost by a fixed element count, then adding each text value's length plus a per-text overhead.
 * Both costs are fixed once from the encoding, and every estimate method combines them.
 * estimateDocument walks the header and the body, and estimateCommand picks a formula by command
 * type. Syncs, modification commands and maps add the estimates of what they contain, so the sizes
 * nest the same way the document does.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfo;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;

import java.util.Enumeration;

/**
 * Size estimate from element counts and text lengths: an element costs about a tag pair of the
 * encoding (far less in WBXML than in XML) and text costs its length.
 */
class SimpleSizeEstimation implements SizeEstimation {
    /** Elements of the device information of one datastore. */
    private static final int DATASTORE_ELEMENTS = 40;

    /**
     * Cost of one element: 2 for WBXML and 24 for any other encoding.
     */
    private final int element;
    /**
     * Overhead added to each text value on top of its length.
     */
    private final int text;

    SimpleSizeEstimation(String encoding) {
        // Only the exact WBXML content type selects the compact costs; any other string, null
        // included, is costed as XML.
        boolean wbxml = "application/vnd.syncml+wbxml".equals(encoding);
        // an XML tag pair is about twice a name plus five; a WBXML tag is a code and an END
        this.element = wbxml ? 2 : 24;
        // inline WBXML strings carry a token and a terminator, XML text may sit in a CDATA section
        this.text = wbxml ? 2 : 12;
    }

    private int length(String value) {
        // Absent values cost nothing; in XML "abc" costs 3 + 12 = 15, and in WBXML 3 + 2 = 5.
        return value == null ? 0 : value.length() + text;
    }

    @Override
    public int estimateDocument(SyncMLDocument document) {
        // The envelope counts as two elements plus a fixed 64 bytes, before the header and each
        // body command are added.
        int size = 2 * element + 64;
        SyncMLHeader header = document.getHeader();
        if (header != null) {
            size += 14 * element + length(header.getTarget()) + length(header.getSource())
                    + length(header.getLocName()) + length(header.getMeta()) + length(header.getInfoTags());
            // Credentials add four elements plus their type and data, and only when they are
            // present.
            if (header.getCred() != null) {
                size += 4 * element + length(header.getCred().getType()) + length(header.getCred().getData());
            }
        }
        if (document.getBody() != null) {
            for (Enumeration e = document.getBody().getChildren().elements(); e.hasMoreElements();) {
                size += estimateCommand((SyncMLCommand) e.nextElement());
            }
        }
        return size;
    }

    private int estimateCommand(SyncMLCommand command) {
        // The first matching type decides the formula; any other command costs four elements plus
        // its source and target.
        if (command instanceof SyncMLStatus) {
            return estimateStatus((SyncMLStatus) command);
        } else if (command instanceof SyncMLSync) {
            return estimateSync((SyncMLSync) command);
        } else if (command instanceof SyncMLMap) {
            return estimateMap((SyncMLMap) command);
        } else if (command instanceof SyncMLModificationCommand) {
            return estimateModificationCommand((SyncMLModificationCommand) command);
        } else if (command instanceof SyncMLAlert) {
            SyncMLAlert alert = (SyncMLAlert) command;
            return 12 * element + length(alert.getSource()) + length(alert.getTarget()) + length(alert.getData())
                    + length(alert.getLastAnchor()) + length(alert.getNextAnchor()) + length(alert.getMeta());
        } else if (command instanceof SyncMLDevInfo) {
            // Device information grows with its datastores: in XML, two datastores give 24 * 24 +
            // 40 * 24 * 2 = 2496.
            return 24 * element + DATASTORE_ELEMENTS * element * ((SyncMLDevInfo) command).getDatastores().size();
        }
        return 4 * element + length(command.getSource()) + length(command.getTarget());
    }

    @Override
    public int estimateSync(SyncMLSync sync) {
        // Six elements for the sync wrapper, then every nested command through estimateCommand,
        // which may recurse into further syncs.
        int size = 6 * element + length(sync.getSource()) + length(sync.getTarget());
        for (Enumeration e = sync.getChildren().elements(); e.hasMoreElements();) {
            size += estimateCommand((SyncMLCommand) e.nextElement());
        }
        return size;
    }

    @Override
    public int estimateModificationCommand(SyncMLModificationCommand command) {
        // Two elements and a fixed 4 bytes, plus the estimate of every item.
        int size = 2 * element + 4;
        for (Enumeration e = command.getItems().elements(); e.hasMoreElements();) {
            size += estimateItem((SyncMLItem) e.nextElement());
        }
        return size;
    }

    @Override
    public int estimateItem(SyncMLItem item) {
        int size = 6 * element + length(item.getSource()) + length(item.getTarget()) + length(item.getType())
                + length(item.getSourceParent());
        if (item.getData() != null) {
            // Item data is raw bytes, so the array length is used with the same text overhead.
            size += item.getData().length + text;
        }
        return size;
    }

    @Override
    public int estimateMap(SyncMLMap map) {
        int size = 6 * element + length(map.getSource()) + length(map.getTarget());
        for (Enumeration e = map.getItems().elements(); e.hasMoreElements();) {
            size += estimateMapItem((SyncMLMapItem) e.nextElement());
        }
        return size;
    }

    @Override
    public int estimateMapItem(SyncMLMapItem item) {
        // For example, source "12" and target "345" cost 5 * 24 + 14 + 15 = 149 in XML and 5 * 2 +
        // 4 + 5 = 19 in WBXML.
        return 5 * element + length(item.getSource()) + length(item.getTarget());
    }

    @Override
    public int estimateStatus(SyncMLStatus status) {
        // Eight elements plus a fixed 12 bytes, then the command name, the references and the
        // status data.
        return 8 * element + 12 + length(status.getCommand()) + length(status.getSourceRef())
                + length(status.getTargetRef()) + length(status.getData());
    }
}
