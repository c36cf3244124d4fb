/*
 * Reads one SyncML message from the pull parser into a SyncMLDocument: the root, then the header,
 * then the body with its commands, with nothing allowed after the root. Each element is matched by
 * comparing the parser's tag name to elementsMap.getTagName(id). Every decode method and reader
 * starts on its element's start tag and returns on that element's end tag. The caller's loop then
 * calls next() to reach the following sibling, or the parent's end tag, which ends the loop. Most
 * unknown children raise ProtocolCodecException, and the loops expect tags to follow one another
 * with no text events between them.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLChal;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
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
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.utils.StringTokenizerStrict;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.XmlPullParserV2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncMLDecoder {

    /**
     * The parser's position is the only state the decode methods hand to one another; the field is
     * protected so subclasses can drive the same parser.
     */
    protected final XmlPullParser parser;
    private final ElementsMap elementsMap;
    private SyncMLDocument document;
    
    public SyncMLDecoder(XmlPullParser parser, ElementsMap elementsMap) {
        this.parser = parser;
        this.elementsMap = elementsMap;
    }

    // The numbers passed to getTagName are element ids of the ElementsMap.
    public final SyncMLDocument decode() throws
            ProtocolCodecException, IOException, XmlPullParserException {

        // The document is also kept in this field, but the rest of decode works through the local
        // alias doc.
        document = new SyncMLDocument();

        // The first next() leaves START_DOCUMENT and must land directly on the root start tag (id
        // 1), or require throws.
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, elementsMap.getTagName(1));

        parser.next();
        // The header (id 2) must be the root's very first child; it is not searched for.
        parser.require(XmlPullParser.START_TAG, null, elementsMap.getTagName(2));

        SyncMLHeader hdr = new SyncMLHeader();
        SyncMLDocument doc = document;
        parser.next();
        // NoResponse starts as false and becomes true only if element 40 appears among the header
        // children.
        hdr.setNoResponse(false);
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals(elementsMap.getTagName(3))
                    || parser.getName().equals(elementsMap.getTagName(4))) {
                // the DTD and protocol versions are those of the codec
                readText();
            } else if (parser.getName().equals(elementsMap.getTagName(5))) {
                hdr.setSessionId(readText());
            } else if (parser.getName().equals(elementsMap.getTagName(6))) {
                hdr.setMsgId(readText());
            } else if (parser.getName().equals(elementsMap.getTagName(8))) {
                // readData keeps only the text of the target's first child (id 10) and drops an
                // optional id-25 child.
                hdr.setTarget(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(9))) {
                // This element is read by hand rather than with readData, because its second child
                // is needed here as the source name instead of being thrown away.
                parser.next();
                // The source must open with an id-10 child, whose text becomes the source URI.
                parser.require(XmlPullParser.START_TAG, null, elementsMap.getTagName(10));
                String srcUri = readText();
                // After readText the parser is on the id-10 end tag, so this reaches either an
                // id-25 start tag or the source's own end tag.
                parser.next();
                String srcName = null;
                // When the id-25 child is present, its text becomes the local name and one more
                // next() reaches the source end tag. Otherwise srcName stays null and setLocName
                // receives null.
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        parser.getName().equals(elementsMap.getTagName(25))) {
                    srcName = readText();
                    parser.next();
                }
                hdr.setSource(srcUri);
                hdr.setLocName(srcName);
            } else if (parser.getName().equals(elementsMap.getTagName(24))) {
                // decodeCred returns on the credential end tag, the same position readText leaves,
                // so the shared next() at the loop end still works.
                hdr.setCred(decodeCred());
            } else if (parser.getName().equals(elementsMap.getTagName(26))) {
                hdr.setRespUri(readText());
            } else if (parser.getName().equals(elementsMap.getTagName(40))) {
                hdr.setNoResponse(true);
                // Element 40 is treated as empty: nextTag moves to its end tag, and nextTag throws
                // if the element holds non-whitespace text.
                parser.nextTag();
            } else if (parser.getName().equals(elementsMap.getTagName(11))) {
                // Header Meta reads only children 103 and 110. Any other child is passed over with
                // nextTag, which reaches its end tag only when that child has no text.
                parser.next();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(elementsMap.getTagName(103))) {
                        // Non-numeric text throws NumberFormatException, which is not a
                        // ProtocolCodecException and leaves decode unwrapped.
                        hdr.setMaxMsgSize(Integer.parseInt(readText()));
                    } else if (parser.getName().equals(elementsMap.getTagName(110))) {
                        hdr.setMeta(readText());
                    } else {
                        parser.nextTag();
                    }
                    // Moves from the current Meta child's end tag to the next Meta child or to the
                    // Meta end tag.
                    parser.next();
                }
            } else {
                // Unlike unknown Meta children, which are passed over, an unknown header child
                // stops decoding.
                throw new ProtocolCodecException("unknown SyncHdr element: " + parser.getName());
            }

            // Every branch above ends on the current child's end tag, so this step reaches the
            // next header child or the header end tag.
            parser.next();
        }
        /* End Parsing Header */

        doc.setHeader(hdr);

        // From the header end tag, the very next event must be the body start tag (id 7).
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, elementsMap.getTagName(7));

        doc.setBody(decodeBody());

        // decodeBody stops on the body end tag, so this reaches the root end tag. The following
        // event must be END_DOCUMENT, so any content after the root fails.
        parser.next();

        parser.next();
        parser.require(XmlPullParser.END_DOCUMENT,null,null);        

        return doc;
    }

    /**
     * Reads the body's children in document order. Status elements and Get, Map, Results, Alert
     * and Sync commands become parts of the body, and element 14 only sets moreData.
     */
    private SyncMLBody decodeBody()
            throws ProtocolCodecException, IOException, XmlPullParserException {
        SyncMLBody body = new SyncMLBody();

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals(elementsMap.getTagName(12))) {
                /* Parsing Status */
                SyncMLStatus status = new SyncMLStatus();
                parser.next();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(elementsMap.getTagName(13))) {
                        // The three reference fields are parsed as int, so non-numeric text throws
                        // NumberFormatException.
                        status.setCommandId(Integer.parseInt(readText()));
                    } else if (parser.getName().equals(elementsMap.getTagName(15))) {
                        status.setMsgRef(Integer.parseInt(readText()));
                    } else if (parser.getName().equals(elementsMap.getTagName(16))) {
                        status.setCmdRef(Integer.parseInt(readText()));
                    } else if (parser.getName().equals(elementsMap.getTagName(17))) {
                        status.setCommand(readText());
                    } else if (parser.getName().equals(elementsMap.getTagName(19))) {
                        status.setTargetRef(readText());
                    } else if (parser.getName().equals(elementsMap.getTagName(18))) {
                        status.setSourceRef(readText());
                    } else if (parser.getName().equals(elementsMap.getTagName(20))) {
                        status.setData(readText());
                    } else if (parser.getName().equals(elementsMap.getTagName(21))) {
                        // A challenge must start with a Meta element (id 11). Its children 101,
                        // 102 and 107 give the format, type and next nonce; any other child
                        // throws.
                        SyncMLChal chal = new SyncMLChal();
                        parser.next();
                        parser.require(XmlPullParser.START_TAG, null, elementsMap.getTagName(11));
                        parser.next();
                        while (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equals(elementsMap.getTagName(101))) {
                                chal.setFormat(readText());
                            } else if (parser.getName().equals(elementsMap.getTagName(102))) {
                                chal.setType(readText());
                            } else if (parser.getName().equals(elementsMap.getTagName(107))) {
                                chal.setNextNonce(readText());
                            } else {
                                throw new ProtocolCodecException("unknown Chal element: "
                                    + parser.getName());
                            }

                            parser.next();
                        }

                        // The inner loop ends on the Meta end tag, and this step expects the
                        // challenge end tag. The challenge is therefore expected to hold only its
                        // Meta element.
                        parser.next();
                        status.setChal(chal);
                    } else if (parser.getName().equals(elementsMap.getTagName(23))) {
                        // Items inside a status are skipped whole and not kept.
                        skipElement();
                    } else {
                        throw new ProtocolCodecException("unknown Status element: "
                            + parser.getName());
                    }

                    parser.next();
                }
                // A status with a CmdRef of 0 is stored through setStatus. Any other value, for
                // example CmdRef 3, adds it to the child list among the commands, in the order
                // read.
                if (status.getCmdRef() == 0) {
                    body.setStatus(status);
                } else {
                    body.addChild((SyncMLCommand)status);
                }
            } else if (parser.getName().equals(elementsMap.getTagName(27))) {
                body.addChild(decodeGet());
            } else if (parser.getName().equals(elementsMap.getTagName(31))) {
                body.addChild(decodeMap());
            } else if (parser.getName().equals(elementsMap.getTagName(28))) {
                body.addChild(decodeResults());
            } else if (parser.getName().equals(elementsMap.getTagName(22))) {
                body.addChild(decodeAlert());
            } else if (parser.getName().equals(elementsMap.getTagName(29))) {
                body.addChild(decodeSync());
            } else if (parser.getName().equals(elementsMap.getTagName(14))) {
                // Element 14 has no content here; nextTag steps to its end tag.
                body.setMoreData(true);
                parser.nextTag();
            } else {
                throw new ProtocolCodecException("unknown SyncBody element: " + parser.getName());
            }

            // Each branch ends on its element's end tag, so this reaches the next body child or
            // the body end tag.
            parser.next();
        }

        return body;
    }

    /**
     * Decode a Sync command of this SyncML message
     * @return a Sync definition of a SyncML document
     * @throws ProtocolCodecException if exception occurs while parsing
     * @throws IOException  if an I/O exception occurs while parsing
     * @throws XmlPullParserException  if  an API  exception occurs while parsing the xml
     */
    private SyncMLSync decodeSync()
            throws ProtocolCodecException, IOException, XmlPullParserException {
        SyncMLSync sync = new SyncMLSync();
        // command only holds the modification being built; decodeModification attaches each one to
        // the sync itself.
        SyncMLModificationCommand command = null;

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals(elementsMap.getTagName(13))) {
                sync.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(8))) {
                sync.setTarget(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(9))) {
                sync.setSource(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(33))) {
                // The stated number of changes is stored as given and is not compared with the
                // modifications actually read.
                sync.setNumberOfChanges(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(30))) {
                // Add, Replace, Delete and Move share one reader. Only the created command object
                // differs, and it decides the element name given to that command's items.
                command = new SyncMLAdd();
                this.decodeModification(sync, command);
            } else if (parser.getName().equals(elementsMap.getTagName(34))) {
                command = new SyncMLReplace();
                this.decodeModification(sync, command);
            } else if (parser.getName().equals(elementsMap.getTagName(35))) {
                command = new SyncMLDelete();
                this.decodeModification(sync, command);
            } else if (parser.getName().equals(elementsMap.getTagName(36))) {
                command = new SyncMLMove();
                this.decodeModification(sync, command);
            } else if (parser.getName().equals(elementsMap.getTagName(40))) {
                sync.setNoResponse(true);
                parser.nextTag();
            } else if (parser.getName().equals(elementsMap.getTagName(11))) {
                // Sync Meta may hold a container (113) whose only allowed child, 114, gives free
                // memory, and an id-110 element that decodeEmi parses.
                parser.next();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                   if (parser.getName().equals(elementsMap.getTagName(113))) {
                        parser.next();
                    while (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals(
                            elementsMap.getTagName(114))) {
                            sync.setFreeMemory(Integer.parseInt(readText()));
                        } else {
                            throw new ProtocolCodecException(
                                "Unexpected element in Mem container: " + parser.getName());
                        }
                        parser.next();
                    }
                } else if (parser.getName().equals(elementsMap.getTagName(110))) {
                    decodeEmi(sync);
                } else {
                    throw new ProtocolCodecException("Unexpected Meta element in Sync container: "
                        + parser.getName());
                }
                // Each Meta child ends on its own end tag, so this moves to the next Meta child or
                // to the Meta end tag.
                parser.next();
                }

            } else {
                throw new ProtocolCodecException("unknown Sync element: " + parser.getName());
            }

            // Reaches the next Sync child or the Sync end tag, which ends the loop.
            parser.next();
        }

        return sync;
    }

    /**
     * Get the EMI(element modification indicators) thats used by the Sync
     * @param sync a SyncMLSync java object
     * @throws ProtocolCodecException if exception occurs while parsing
     * @throws IOException  if an I/O exception occurs while parsing
     * @throws XmlPullParserException  if  an API  exception occurs while parsing the xml
     */
    private void decodeEmi(SyncMLSync sync)
            throws ProtocolCodecException, IOException, XmlPullParserException {
        // The whole element text is read once and then split; an empty element already fails
        // inside readText.
        String token = readText();

        // Example: the text "Adds=3, Replaces=2" splits at commas into "Adds=3" and " Replaces=2";
        // each is then split at '=', giving added 3 and replaced 2.
        StringTokenizerStrict tokenizer1 = new StringTokenizerStrict(token, ',', '\\');
        StringTokenizerStrict tokenizer2;
        while (tokenizer1.hasMoreTokens()) {
            String token2 = tokenizer1.nextToken();
            tokenizer2 = new StringTokenizerStrict(token2, '=', '\\');
            String key;
            if (tokenizer2.hasMoreTokens()) {
                /* Get Key of the pair */
                key = tokenizer2.nextToken();
            } else {
                // A pair with no key, or with no value, stops decoding.
                throw new ProtocolCodecException("Unexpected EMI element key");
            }
            int mods = 0;
            if (tokenizer2.hasMoreTokens()) {
                /* Get Value of the pair */
                token2 = tokenizer2.nextToken();
                /* Get number of modifications from the value of a pair */
                mods = Integer.parseInt(token2);
            } else {
                throw new ProtocolCodecException("Unexpected EMI element value");
            }

            // Keys other than the four checked below are ignored, and any token after the second
            // in a pair is never read.
            key = key.trim();
            if (key.equals("Adds")) {
                sync.getItemStats().setAdded(mods);
            } else if (key.equals("Deletes")) {
                sync.getItemStats().setDeleted(mods);
            } else if (key.equals("Moves")) {
                sync.getItemStats().setMoved(mods);
            } else if (key.equals("Replaces")) {
                sync.getItemStats().setReplaced(mods);
            }
        }
    }

    /**
     * Get a Modification(add,replace,delete,move) thats used by the Sync
     * @param sync a SyncMLSync java object
     * @param modificationCmd a SyncMLModificationCommand java object that represents SyncML Modification command
     * @throws ProtocolCodecException if exception occurs while parsing
     * @throws IOException  if an I/O exception occurs while parsing
     * @throws XmlPullParserException  if  an API  exception occurs while parsing the xml
     */
    private void decodeModification(SyncMLSync sync, SyncMLModificationCommand modificationCmd)
            throws ProtocolCodecException, IOException, XmlPullParserException {
        // These values come from elements seen before each Item and are copied onto every Item
        // read after them. An element placed after an Item does not reach that Item.
        boolean noResp = false;
        int size = 0;
        String type = null;
        boolean more = false;

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            // The command id is copied onto each item as that item is read, so an id given after
            // an Item does not reach that item.
            if (parser.getName().equals(elementsMap.getTagName(13))) {
                modificationCmd.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(40))) {
                noResp = true;
                parser.nextTag();
            } else if (parser.getName().equals(elementsMap.getTagName(11))) {
                parser.next();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                    // The command's Meta may give type (102) and size (109); element 112 is an
                    // empty flag that only sets more.
                    if (parser.getName().equals(elementsMap.getTagName(102))) {
                        type = readText();
                    } else if (parser.getName().equals(elementsMap.getTagName(109))) {
                        size = Integer.parseInt(readText());
                    } else if (parser.getName().equals(elementsMap.getTagName(112))) {
                        more = true;
                        parser.nextTag();
                    } else {
                        throw new ProtocolCodecException("unknown " + modificationCmd.getCommandName()
                            + "/Meta element: " + parser.getName());
                    }
                    parser.next();
                }
            } else if (parser.getName().equals(elementsMap.getTagName(23))) {
                // decodeItem has already applied the item's own Meta. A command-level type then
                // overrides it, and a command-level size does so only when above 0. Example:
                // command size 120 and item size 40 leave 120; with no command size the item keeps
                // 40.
                final SyncMLItem item = decodeItem();
                item.setCommandId(modificationCmd.getCommandId());
                if (type != null) {
                    item.setType(type);
                }
                if (size > 0) {
                    item.setSize(size);
                }
                // fieldLevel and noResponse are set on every item, false unless their flag
                // elements appeared earlier in the command.
                item.setFieldLevel(more);
                item.setNoResponse(noResp);
                item.setElementName(modificationCmd.getCommandName());
                modificationCmd.addChild(item);
            } else {
                throw new ProtocolCodecException("unknown " + modificationCmd.getCommandName()
                    + " element: " + parser.getName());
            }
            parser.next();
        }

        // The command is attached only once its end tag is reached, so an exception partway
        // through leaves the sync without it.
        sync.addChild(modificationCmd);
    }

    /**
     * Get a SyncML Item that is part of a modification Command in the SyncML document
     * @return SyncMLItem java object that represents a SyncML Item
     * @throws ProtocolCodecException if exception occurs while parsing
     * @throws IOException  if an I/O exception occurs while parsing
     * @throws XmlPullParserException  if  an API  exception occurs while parsing the xml
     */
    private SyncMLItem decodeItem()
            throws ProtocolCodecException, IOException, XmlPullParserException {

        SyncMLItem item = new SyncMLItem();

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            // Target, source and both parent references go through readData, so only each one's
            // first-child text is kept.
            if (parser.getName().equals(elementsMap.getTagName(8))) {
                item.setTarget(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(9))) {
                item.setSource(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(38))) {
                item.setSourceParent(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(39))) {
                item.setTargetParent(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(37))) {
                // Element 37 is an empty flag; nextTag steps to its end tag.
                item.setMoreData(true);
                parser.nextTag();
            } else if (parser.getName().equals(elementsMap.getTagName(20))) {
                byte data[];
                // Without the XmlPullParserV2 extension, the text is turned into bytes with the
                // platform default charset. With it, the bytes come straight from the parser
                // through getRawBytes.
                if (!(parser instanceof XmlPullParserV2)) {
                    data = readText().getBytes();
                } else {
                    parser.next();
                    // In both branches an empty Data element produces no TEXT event and fails the
                    // require.
                    parser.require(XmlPullParser.TEXT, null, null);
                    data = ((XmlPullParserV2) parser).getRawBytes();
                    // Moves from the text to the Data end tag, the same position readText leaves.
                    parser.next();
                }
                item.setData(data);
            } else if (parser.getName().equals(elementsMap.getTagName(11))) {
                parser.next();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(elementsMap.getTagName(109))) {
                        item.setSize(Integer.parseInt(readText()));
                    } else if (parser.getName().equals(elementsMap.getTagName(102))) {
                        item.setType(readText());
                    } else {
                        // Item Meta accepts only size and type; anything else throws.
                        throw new ProtocolCodecException("unknown " + item.getCommandName() + "/Meta element: "
                            + parser.getName());
                    }
                    parser.next();
                }
            } else {
                throw new ProtocolCodecException("unknown " +item.getCommandName()  + " element: "
                    + parser.getName());
            }

            parser.next();
        }

        return item;
    }

    /**
     * Get a SyncMLAlert Command in the SyncML document Message
     * @return SyncMLAlert java object
     * @throws ProtocolCodecException if exception occurs while parsing
     * @throws IOException  if an I/O exception occurs while parsing
     * @throws XmlPullParserException  if  an API  exception occurs while parsing the xml
     */
    private SyncMLAlert decodeAlert()
            throws ProtocolCodecException, IOException, XmlPullParserException {
        SyncMLAlert alert = new SyncMLAlert();

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals(elementsMap.getTagName(13))) {
                alert.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(20))) {
                alert.setData(readText());
            } else if (parser.getName().equals(elementsMap.getTagName(40))) {
                alert.setNoResponse(true);
                parser.nextTag();
            } else if (parser.getName().equals(elementsMap.getTagName(23))) {
                // Item values are written straight onto the alert, so several Items would all
                // write into the same target, source and anchor fields.
                parser.next();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(elementsMap.getTagName(8))) {
                        alert.setTarget(readData());
                    } else if (parser.getName().equals(elementsMap.getTagName(9))) {
                        alert.setSource(readData());
                    } else if (parser.getName().equals(elementsMap.getTagName(11))) {
                        parser.next();
                        while (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equals(
                                    elementsMap.getTagName(104))) {
                                // Anchor (104) children 106 and 105 set the next and last anchor;
                                // any other child throws.
                                parser.next();
                                while (parser.getEventType() == XmlPullParser.START_TAG) {
                                   if (parser.getName().equals(
                                            elementsMap.getTagName(106))) {
                                        alert.setNextAnchor(readText());
                                    } else if (parser.getName().equals(
                                            elementsMap.getTagName(105))) {
                                        alert.setLastAnchor(readText());
                                    } else {
                                        throw new ProtocolCodecException(
                                            "unknown Alert/Item/Meta/Anchor element: "
                                                + parser.getName());
                                    }
                                   parser.next();
                                }
                            } else if(parser.getName().equals(
                                    elementsMap.getTagName(108))) {
                                // this element is accepted but its value is not used
                                parser.nextTag();
                            } else if (parser.getName().equals(elementsMap.getTagName(110))) {
                                alert.setMeta(readText());
                            }
                            else {
                                throw new ProtocolCodecException("unknown Alert/Item/Meta element: "
                                    + parser.getName());
                            }
                            parser.next();
                        }
                    } else {
                        throw new ProtocolCodecException("unknown Alert/Item element: "
                            + parser.getName());
                    }
                    // Moves from the current Item child's end tag to the next Item child or to the
                    // Item end tag.
                    parser.next();
                }
            } else {
                throw new ProtocolCodecException("unknown Alert element: " + parser.getName());
            }

            parser.next();
        }

        return alert;
    }

    /**
     * Credentials of a header: Meta with Format and Type, then Data.
     */
    private SyncMLCred decodeCred()
            throws ProtocolCodecException, IOException, XmlPullParserException {
        SyncMLCred cred = new SyncMLCred();

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            // Cred Meta children 101 and 102 set the format and type; the data element (20) is
            // read as plain text.
            if (parser.getName().equals(elementsMap.getTagName(11))) {
                parser.next();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(elementsMap.getTagName(101))) {
                        cred.setFormat(readText());
                    } else if (parser.getName().equals(elementsMap.getTagName(102))) {
                        cred.setType(readText());
                    } else {
                        throw new ProtocolCodecException("unknown Cred/Meta element: " + parser.getName());
                    }
                    parser.next();
                }
            } else if (parser.getName().equals(elementsMap.getTagName(20))) {
                cred.setData(readText());
            } else {
                throw new ProtocolCodecException("unknown Cred element: " + parser.getName());
            }
            parser.next();
        }

        return cred;
    }

    /**
     * Map command: its target and source and the id pairs of its MapItems.
     */
    private SyncMLMap decodeMap()
            throws ProtocolCodecException, IOException, XmlPullParserException {
        SyncMLMap map = new SyncMLMap();

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals(elementsMap.getTagName(13))) {
                map.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(8))) {
                map.setTarget(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(9))) {
                map.setSource(readData());
            } else if (parser.getName().equals(elementsMap.getTagName(32))) {
                // Each MapItem becomes its own SyncMLMapItem and is added once its end tag is
                // reached, so one Map can carry several pairs in document order.
                SyncMLMapItem item = new SyncMLMapItem();
                parser.next();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(elementsMap.getTagName(8))) {
                        item.setTarget(readData());
                    } else if (parser.getName().equals(elementsMap.getTagName(9))) {
                        item.setSource(readData());
                    } else {
                        throw new ProtocolCodecException("unknown MapItem element: " + parser.getName());
                    }
                    parser.next();
                }
                map.addItem(item);
            } else {
                throw new ProtocolCodecException("unknown Map element: " + parser.getName());
            }
            parser.next();
        }

        return map;
    }

    /**
     * Results command: its references; the device information it carries is skipped.
     */
    private SyncMLResult decodeResults()
            throws ProtocolCodecException, IOException, XmlPullParserException {
        SyncMLResult result = new SyncMLResult();

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals(elementsMap.getTagName(13))) {
                result.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(15))) {
                result.setMsgRef(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(16))) {
                result.setCmdRef(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(11))
                    || parser.getName().equals(elementsMap.getTagName(23))) {
                // Meta and Item contents of a result are skipped whole, so only the command id and
                // the two references are kept.
                skipElement();
            } else {
                throw new ProtocolCodecException("unknown Results element: " + parser.getName());
            }
            parser.next();
        }

        return result;
    }

    /**
     * Get a SyncMLGet Command in the SyncML document Message
     * @return SyncMLGet java object
     * @throws ProtocolCodecException if exception occurs while parsing
     * @throws IOException  if an I/O exception occurs while parsing
     * @throws XmlPullParserException  if  an API  exception occurs while parsing the xml
     */
    private SyncMLGet decodeGet()
            throws ProtocolCodecException, IOException, XmlPullParserException {
        SyncMLGet get = new SyncMLGet();

        parser.next();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().equals(elementsMap.getTagName(13))) {
                get.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elementsMap.getTagName(23))) {
                // The Get's Item must begin with element 8. After readData, the next event must be
                // the Item end tag, so the Item may hold nothing else.
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, elementsMap.getTagName(8));
                if (parser.getName().equals(elementsMap.getTagName(8))) {
                    String source = readData();
                    get.setSource(source);
                }
                parser.next();
                parser.require(XmlPullParser.END_TAG, null, elementsMap.getTagName(23));
            } else if (parser.getName().equals(elementsMap.getTagName(40))) {
                get.setNoResponse(true);
                parser.nextTag();
            } else if (parser.getName().equals(elementsMap.getTagName(11))) {
                // The Get's Meta is skipped whole.
                skipElement();
            } else {
                throw new ProtocolCodecException("unknown Get element: " + parser.getName());
            }

            parser.next();
        }

        return get;
    }

    /**
     * Function to skip the current element to it's end_tag element
     * Note: used for elements that we don't want to process
     * i.e the Meta element of a Get command or the Item elements of a Status
     * @throws IOException if an I/O exceptions occurs while parsing
     * @throws XmlPullParserException if an API exceptions occurs while parsing the xml
     */
    private void skipElement() throws IOException, XmlPullParserException {
        // A start tag and its matching end tag report the same depth, and child elements report
        // greater depths. Example: for a start tag at depth 4 whose children are at 5, the end tag
        // back at 4 stops the loop and leaves the caller's next() to move on.
        int depth = parser.getDepth();
        parser.next();
        // END_DOCUMENT also stops the loop, so input that ends early cannot loop forever.
        while ((parser.getEventType() != XmlPullParser.END_DOCUMENT) && (depth != parser.getDepth())) {
            parser.next();
        }
    }

    /**
     * Get the text of the first child element of the current tag,
     * skipping an optional second child element.
     * @return a String that is the text of the first child element
     * @throws IOException if an I/O exceptions occurs while parsing
     * @throws XmlPullParserException if an API exceptions occurs while parsing the xml
     */
    private String readData() throws IOException, XmlPullParserException {
        // Entered on the outer start tag; its first child must be element 10.
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, elementsMap.getTagName(10));
        String data = readText();

        // readText left the parser on the first child's end tag, so this reaches an id-25 start
        // tag or the outer end tag.
        parser.next();
        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getName().equals(elementsMap.getTagName(25))) {
            // skip the optional second child element
            parser.nextTag();
            // The two nextTag calls go to the second child's end tag and then to the outer end
            // tag, so that child is expected to hold no text.
            parser.nextTag();
        }
        return data;
    }

    /**
     * Get Text/Characters under the current tag.
     * Ex: The String "MyDeviceInfo" the tag <Y>MyDeviceInfo</Y>
     * @return a String that is the value of the current xml tag
     * @throws IOException if an I/O exceptions occurs while parsing
     * @throws XmlPullParserException if an API exceptions occurs while parsing the xml
     */
    private String readText() throws IOException, XmlPullParserException {
        // Entered on a start tag; the next event must be TEXT, so an empty element throws
        // XmlPullParserException.
        parser.next();
        parser.require(XmlPullParser.TEXT, null, null);
        final String text = parser.getText();
        // Leaves the parser on the element's end tag, the position every caller's loop expects
        // before its own next().
        parser.next();
        return text;
    }

}
