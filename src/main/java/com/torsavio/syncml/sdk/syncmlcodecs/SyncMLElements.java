/*
 * Fills the lookup tables inherited from ElementsMap with SyncML element entries for one protocol
 * version. After it stores the version, the constructor works through three blocks in a fixed
 * order: the element tables with entries whose fourth argument is 0, the param tables with 1, and
 * the devInf tables with 2. Each block creates its own empty Hashtables before its register calls.
 * Version 2 and above add extra entries to all three blocks, so the version passed in decides
 * which names get registered.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.util.Hashtable;

/**
 * Declares no fields or methods of its own; the version, every table it assigns and the register
 * method all come from ElementsMap.
 */
public class SyncMLElements extends ElementsMap {
    /**
     * Any version below 2, including 0 or negative values, gives the base set, and 2 or higher
     * gives the extended set. Example: version 1 makes 37 + 13 + 26 = 76 register calls, and
     * version 2 makes 40 + 14 + 33 = 87.
     */
    public SyncMLElements(int version) {
        super();
        this.version = version;
        // This block gets four tables, one of them keyed by code; the param and devInf blocks
        // below get three each and have no by-code table.
        this.elementsByName = new Hashtable();
        this.elementsByTag = new Hashtable();
        this.elementsByCode = new Hashtable();
        this.elementsById = new Hashtable();
        // The first numbers in this block run from 1 to 40; with version 2 there are no gaps, and
        // with version 1 the numbers 36, 38 and 39 are missing.
        this.register(new ProtocolElement(1, 45, "SyncML", 0));
        this.register(new ProtocolElement(2, 44, "SyncHdr", 0));
        this.register(new ProtocolElement(3, 49, "VerDTD", 0));
        this.register(new ProtocolElement(4, 50, "VerProto", 0));
        this.register(new ProtocolElement(5, 37, "SessionID", 0));
        this.register(new ProtocolElement(6, 27, "MsgID", 0));
        this.register(new ProtocolElement(7, 43, "SyncBody", 0));
        this.register(new ProtocolElement(8, 46, "Target", 0));
        this.register(new ProtocolElement(9, 39, "Source", 0));
        this.register(new ProtocolElement(10, 23, "LocURI", 0));
        this.register(new ProtocolElement(11, 26, "Meta", 0));
        this.register(new ProtocolElement(12, 41, "Status", 0));
        this.register(new ProtocolElement(13, 11, "CmdID", 0));
        // A fifth argument of true is passed in this block only for Final, MoreData and NoResp;
        // every other entry here uses the four-argument constructor.
        this.register(new ProtocolElement(14, 18, "Final", 0, true));
        this.register(new ProtocolElement(15, 28, "MsgRef", 0));
        this.register(new ProtocolElement(16, 12, "CmdRef", 0));
        this.register(new ProtocolElement(17, 10, "Cmd", 0));
        // The call order does not follow the first number here (19 before 18), nor at
        // NumberOfChanges (33 before 31).
        this.register(new ProtocolElement(19, 47, "TargetRef", 0));
        this.register(new ProtocolElement(18, 40, "SourceRef", 0));
        this.register(new ProtocolElement(20, 15, "Data", 0));
        this.register(new ProtocolElement(21, 9, "Chal", 0));
        this.register(new ProtocolElement(22, 6, "Alert", 0));
        this.register(new ProtocolElement(23, 20, "Item", 0));
        this.register(new ProtocolElement(24, 14, "Cred", 0));
        this.register(new ProtocolElement(25, 22, "LocName", 0));
        this.register(new ProtocolElement(26, 33, "RespURI", 0));
        this.register(new ProtocolElement(27, 19, "Get", 0));
        this.register(new ProtocolElement(28, 34, "Results", 0));
        this.register(new ProtocolElement(29, 42, "Sync", 0));
        this.register(new ProtocolElement(30, 5, "Add", 0));
        this.register(new ProtocolElement(33, 51, "NumberOfChanges", 0));
        this.register(new ProtocolElement(31, 24, "Map", 0));
        this.register(new ProtocolElement(32, 25, "MapItem", 0));
        this.register(new ProtocolElement(34, 32, "Replace", 0));
        this.register(new ProtocolElement(35, 16, "Delete", 0));
        this.register(new ProtocolElement(37, 52, "MoreData", 0, true));
        this.register(new ProtocolElement(40, 29, "NoResp", 0, true));
        // Move, SourceParent and TargetParent are registered only from version 2, so a version-1
        // map has no entries under these names.
        if (version >= 2) {
            this.register(new ProtocolElement(36, 59, "Move", 0));
            this.register(new ProtocolElement(38, 57, "SourceParent", 0));
            this.register(new ProtocolElement(39, 58, "TargetParent", 0));
        }

        // Param first numbers run from 101 to 114 and have no gap only once version 2 adds 112;
        // the name FieldLevel is registered again in the devInf block with 228.
        this.paramsByName = new Hashtable();
        this.paramsByTag = new Hashtable();
        this.paramsById = new Hashtable();
        this.register(new ProtocolElement(101, 7, "Format", 1));
        this.register(new ProtocolElement(102, 19, "Type", 1));
        this.register(new ProtocolElement(103, 12, "MaxMsgSize", 1));
        this.register(new ProtocolElement(104, 5, "Anchor", 1));
        this.register(new ProtocolElement(105, 10, "Last", 1));
        this.register(new ProtocolElement(106, 15, "Next", 1));
        this.register(new ProtocolElement(107, 16, "NextNonce", 1));
        this.register(new ProtocolElement(108, 21, "MaxObjSize", 1));
        this.register(new ProtocolElement(109, 18, "Size", 1));
        this.register(new ProtocolElement(110, 6, "EMI", 1));
        this.register(new ProtocolElement(111, 20, "Version", 1));
        this.register(new ProtocolElement(113, 13, "Mem", 1));
        this.register(new ProtocolElement(114, 8, "FreeID", 1));
        if (version >= 2) {
            this.register(new ProtocolElement(112, 22, "FieldLevel", 1, true));
        }

        // DevInf first numbers run from 201 to 233 and have no gaps only when the version-2 block
        // adds its seven entries.
        this.devInfByName = new Hashtable();
        this.devInfByTag = new Hashtable();
        this.devInfById = new Hashtable();
        this.register(new ProtocolElement(201, 10, "DevInf", 2));
        // VerDTD reuses a name from the element block (first number 3), as SourceRef at 211 reuses
        // the name at 18; each copy has a different first number and fourth argument.
        this.register(new ProtocolElement(202, 37, "VerDTD", 2));
        this.register(new ProtocolElement(203, 17, "Man", 2));
        this.register(new ProtocolElement(204, 21, "Mod", 2));
        this.register(new ProtocolElement(205, 30, "SwV", 2));
        this.register(new ProtocolElement(206, 9, "DevID", 2));
        this.register(new ProtocolElement(207, 11, "DevTyp", 2));
        // Six devInf entries pass true as a fifth argument: SupportLargeObjs,
        // SupportNumberOfChanges and UTC, and, from version 2, FieldLevel, NoTruncate and
        // SupportHierarchicalSync.
        this.register(new ProtocolElement(208, 42, "SupportLargeObjs", 2, true));
        this.register(new ProtocolElement(209, 41, "SupportNumberOfChanges", 2, true));
        this.register(new ProtocolElement(210, 7, "DataStore", 2));
        this.register(new ProtocolElement(211, 29, "SourceRef", 2));
        this.register(new ProtocolElement(212, 18, "MaxGUIDSize", 2));
        this.register(new ProtocolElement(213, 26, "Rx-Pref", 2));
        this.register(new ProtocolElement(231, 25, "Rx", 2));
        this.register(new ProtocolElement(214, 6, "CTType", 2));
        this.register(new ProtocolElement(215, 34, "Tx-Pref", 2));
        this.register(new ProtocolElement(230, 33, "Tx", 2));
        this.register(new ProtocolElement(216, 31, "SyncCap", 2));
        this.register(new ProtocolElement(217, 32, "SyncType", 2));
        this.register(new ProtocolElement(218, 5, "CTCap", 2));
        this.register(new ProtocolElement(219, 24, "PropName", 2));
        this.register(new ProtocolElement(220, 23, "ParamName", 2));
        this.register(new ProtocolElement(221, 36, "VerCT", 2));
        this.register(new ProtocolElement(224, 35, "ValEnum", 2));
        this.register(new ProtocolElement(226, 16, "HwV", 2));
        this.register(new ProtocolElement(232, 40, "UTC", 2, true));
        if (version >= 2) {
            this.register(new ProtocolElement(222, 43, "Property", 2));
            this.register(new ProtocolElement(223, 44, "PropParam", 2));
            this.register(new ProtocolElement(225, 28, "MaxSize", 2));
            this.register(new ProtocolElement(227, 45, "MaxOccur", 2));
            this.register(new ProtocolElement(228, 51, "FieldLevel", 2, true));
            this.register(new ProtocolElement(229, 46, "NoTruncate", 2, true));
            this.register(new ProtocolElement(233, 52, "SupportHierarchicalSync", 2, true));
        }

    }
}
