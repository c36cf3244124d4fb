/*
 * Implements the shared machinery of an Android SMS or MMS message store on top of a
 * ContentResolver: filtered queries that exclude rows whose type or box column is 3, batched
 * iteration over message ids, counting, lookup, existence checks and deletion. It also maps cursor
 * columns to and from message attributes through AttributeDescription tables that the subclasses
 * supply. It converts messages to and from JSON. The messageType, version, batchSize and
 * maxAgeDays fixed in the constructor drive the query text, the age cutoff, the batch length and
 * which attributes count for this data version. Subclasses build a Message from a cursor row in
 * createMessage and supply the description tables.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractClientMessageStore implements ClientMessageStore {

    protected final Log log;
    protected final ContentResolver contentResolver;
    protected final int version;
    /**
     * Number of ids the iterator reads from the cursor on each fetch; it is also the upper bound
     * of each batch.
     */
    int batchSize = 0;
    /**
     * Built from the message type name and used as the tag on every log call.
     */
    private final String logTag;
    private MessageType messageType = null;
    // -1 means no age limit
    private int maxAgeDays = -1;

    /**
     * The constructor dereferences messageType to build the log tag, so a null type fails here
     * with a NullPointerException.
     */
    public AbstractClientMessageStore(final MessageType messageType, final Log log, ContentResolver contentResolver, final int version, final int batchSize,
            final int maxAgeDays) {
        this.messageType = messageType;
        this.log = log;
        this.contentResolver = contentResolver;
        this.version = version;
        this.batchSize = batchSize;
        this.maxAgeDays = maxAgeDays;
        logTag = this.messageType.toString() + "ClientMessageStore";
    }

    /**
     * Returns the WHERE clause that pairs with buildSelectionArgs: the age clause adds a single
     * "?" placeholder only when buildSelectionArgs supplies one value. For a type other than SMS
     * or MMS the result is null, so the query has no filter.
     */
    private String buildSelection(final boolean filterByAge) {
        String selection = null;
        // SMS rows are filtered on their type column and MMS rows on their box column, each
        // excluding the value 3.
        if (messageType == MessageType.SMS) {
            if (filterByAge && maxAgeDays != -1) {
                selection = SmsClientMessageStore.typeDescription.columnName + " !=3 AND date >?";
            } else {
                selection = SmsClientMessageStore.typeDescription.columnName + " !=3";
            }
        } else if (messageType == MessageType.MMS) {
            if (filterByAge && (maxAgeDays != -1)) {
                selection = MmsClientMessageStore.messageBox.columnName + " !=3 AND date >?";
            } else {
                selection = MmsClientMessageStore.messageBox.columnName + " !=3";
            }
        }
        return selection;
    }

    /**
     * Returns the single cutoff argument for the "date >?" clause, or null when age filtering is
     * off or unlimited.
     */
    private String[] buildSelectionArgs(final boolean filterByAge) {
        String[] ret = null;
        if (filterByAge && maxAgeDays != -1) {
            long cutoff = 0;
            if (messageType == MessageType.SMS) {
                // SMS dates are compared in milliseconds. With maxAgeDays = 30 the cutoff is now
                // minus 30 × 86,400,000 = 2,592,000,000 ms. The long literals keep the product
                // from overflowing int.
                cutoff = System.currentTimeMillis() - (maxAgeDays * 24L * 60L * 60L * 1000L);
            } else if (messageType == MessageType.MMS) {
                // MMS dates are compared in seconds, so "now" is divided by 1000 first. With
                // maxAgeDays = 30 the cutoff is now minus 2,592,000 s.
                cutoff = (System.currentTimeMillis() / 1000L) - (maxAgeDays * 24L * 60L * 60L);
            }
            ret = new String[] {
                String.valueOf(cutoff)
            };
        }
        return ret;
    }

    /**
     * Returns an iterator that runs the id query lazily on the first hasNext or next call. It
     * hands out ids a batch at a time, each with messageIdPrefix added in front, and closes the
     * cursor itself once the rows run out or a read fails. A caller that stops iterating early
     * leaves the cursor open.
     */
    protected final MessageIdIterator createMessageIdIterator(final Uri uri, final String messageIdPrefix, final boolean filterByAge) {

        MessageIdIterator iterator = new MessageIdIterator() {

            private Cursor cursor = null;
            private boolean done = false;
            private boolean error = false;
            // Holds the current batch. A null value means the batch is used up and the next call
            // must fetch more; a non-null value means ids are waiting.
            private ArrayList<String> messageIds = null;
            private int messageIdIndex = 0;
            private boolean queryExecuted = false;

            @Override
            public final boolean hasNext() throws MessageException {
                // Any non-null batch counts as "has next", because next() nulls the list as soon
                // as its last id is taken. Calling hasNext may therefore run the query or read the
                // next batch from the cursor.
                return messageIds != null ? true : fetchNextBatch();
            }

            @Override
            public final String next() throws MessageException {
                // Takes an id from the buffered batch, fetching a new batch first if needed. It
                // throws MessageException when no rows are left.
                if ((messageIds != null) || fetchNextBatch()) {
                    String messageId = messageIds.get(messageIdIndex++);
                    // Dropping the list after its last element makes the following hasNext/next
                    // fetch the next batch. For example, with batchSize 2, the call that returns
                    // the second id also clears the batch.
                    if (messageIdIndex == messageIds.size()) {
                        messageIds = null;
                        messageIdIndex = 0;
                    }
                    return messageId;
                } else {
                    throw new MessageException();
                }
            }

            // Fills messageIds with up to batchSize ids and returns true if a batch was loaded.
            // The first call runs the query; later calls keep reading the same cursor until done
            // is set. Once done is set it returns false without touching the cursor again. Example
            // with 5 rows and batchSize 2: the fetches yield [1,2], then [3,4], then [5]. The
            // cursor sits on the last row after the third fetch, so done is set and the cursor is
            // closed. A fourth call returns false.
            private boolean fetchNextBatch() throws MessageException {
                boolean messagesLeft = false;
                // queryExecuted is set only after a non-null cursor comes back, so a failed query
                // is retried on the next call.
                if (!this.queryExecuted) {
                    try {
                        this.cursor =
                                contentResolver.query(uri, new String[] {
                                    "_id"
                                }, buildSelection(filterByAge), buildSelectionArgs(filterByAge), null);

                        if (this.cursor == null) {
                            throw new MessageException();
                        } else {
                            this.queryExecuted = true;
                        }

                        // An empty result sets done without creating a list. The method then
                        // returns false, and the finally block closes the cursor.
                        if (cursor.getCount() > 0) {
                            this.messageIds = new ArrayList<String>();
                            for (int i = 0; (i < batchSize) && this.cursor.moveToNext(); i++) {
                                this.messageIds.add(messageIdPrefix + this.cursor.getString(0));
                            }
                            // isLast covers a batch that ends exactly on the final row, for
                            // example 4 rows with batchSize 2. isAfterLast covers a loop that
                            // stopped because moveToNext ran past the end.
                            if (this.cursor.isLast() || this.cursor.isAfterLast()) {
                                this.done = true;
                            }
                            messagesLeft = true;
                            this.messageIdIndex = 0;
                        } else {
                            this.done = true;
                        }
                    } catch (Exception e) {
                        this.error = true;
                        throw new MessageException(e);
                    } finally {
                        // Closing happens only at the end of the data or on error. The cursor
                        // stays open between batches because later fetches keep reading it.
                        if ((this.cursor != null) && (this.done || this.error)) {
                            this.cursor.close();
                        }
                    }
                } else if (!this.done) {
                    try {
                        this.messageIds = new ArrayList<String>();

                        for (int i = 0; (i < batchSize) && this.cursor.moveToNext(); i++) {
                            this.messageIds.add(messageIdPrefix + this.cursor.getString(0));
                        }
                        if (this.cursor.isLast() || this.cursor.isAfterLast()) {
                            this.done = true;
                        }
                        messagesLeft = true;
                        this.messageIdIndex = 0;
                    } catch (Exception e) {
                        this.error = true;
                        throw new MessageException(e);
                    } finally {
                        if ((this.cursor != null) && (this.done || this.error)) {
                            this.cursor.close();
                        }
                    }
                }
                return messagesLeft;
            }
        };

        return iterator;
    }

    /**
     * Counts the rows that match the same selection the iterator uses. The null projection fetches
     * every column, and only getCount is read. The MessageException thrown for a null cursor is
     * also caught below and wrapped, so every failure reaches the caller as a MessageException.
     * The finally block closes the cursor on all paths.
     */
    protected final int getMessageCount(final Uri uri, final boolean filterByAge) throws MessageException {
        Cursor cursor = null;
        try {
            cursor =
                    contentResolver.query(uri, null, buildSelection(filterByAge), buildSelectionArgs(filterByAge), null);
            if (cursor == null) {
                log.error(logTag, "Error occurred querying size");
                throw new MessageException();
            } else {
                log.debug(logTag, "Returning size: %d", cursor.getCount());
                return cursor.getCount();
            }
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Queries uri with no selection, so the uri must already point at the wanted message. Only the
     * first row is read, through the subclass's createMessage. The returned message's id is
     * overwritten with the caller's id, which may carry a prefix the provider's _id lacks. The
     * method returns null when the query has no rows or createMessage returns null.
     */
    protected final Message getMessage(final Uri uri, final String id, final String[] projection) throws MessageException {
        log.debug(logTag, "  getMessage where id: %s", id);

        Message m = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor == null) {
                log.error(logTag, "Error occurred getting message");
                throw new MessageException();
            } else if (cursor.moveToFirst()) {
                m = createMessage(cursor);
                if (m != null) {
                    log.debug(logTag, "Setting id to: %s", id);
                    m.setId(id);
                }
            }
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeCursor(cursor);
        }

        return m;
    }

    protected abstract Message createMessage(final Cursor cursor) throws MessageException;

    protected abstract AttributeDescription[] getMessageDescriptions();

    protected abstract AttributeDescription[] getAttachmentDescriptions();

    protected abstract AttributeDescription[] getExtraDescriptions();

    /**
     * Returns true when at least one row has the given _id. Only the _id column is fetched, to
     * keep the query small.
     */
    protected final boolean containsMessage(final Uri uri, final String id) throws MessageException {
        Cursor cursor = null;
        try {
            log.debug(logTag, "containsMessage: %s %s", uri, id);
            boolean ret = false;
            String where = "_id=?";
            String[] whereArgs = {
                id
            };
            cursor = contentResolver.query(uri, new String[] {
                "_id"
            }, where, whereArgs, null);
            if (cursor == null) {
                log.error(logTag, "Error occurred checking for message");
                throw new MessageException();
            } else if (cursor.moveToFirst()) {
                ret = true;
            }
            log.debug(logTag, "containsMessage returns %b ", ret);
            return ret;
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Strips every whitespace character, including inner ones: "a b\tc" becomes "abc". Null passes
     * through as null.
     */
    protected static String removeWhitespace(final String s) {
        return s != null ? s.replaceAll("\\s", "") : null;
    }

    /**
     * Deletes by _id and requires a count of exactly 1. Zero rows, or more than one, raises
     * MessageException, even though rows the provider removed stay removed.
     */
    protected final void deleteMessage(final Uri uri, final String id) throws MessageException {
        log.debug(logTag, "  deleteMessage where id: %s", id);

        int count =
                contentResolver.delete(uri, "_id=?",
                        new String[] {
                            id
                        });
        if (count != 1) {
            log.error(logTag, "Failed to delete message");
            throw new MessageException("Failed to delete message");
        }
    }

    /**
     * Strips the prefix once, only from the start. With prefix "sms", "sms123" becomes "123" and
     * "123" is returned unchanged.
     */
    protected static String removePrefix(final String s, final String prefix) {
        if (s.startsWith(prefix)) {
            return s.substring(prefix.length(), s.length());
        }
        return s;
    }

    /**
     * Reads one cursor row into attributes. Each description whose minVersion is at most this
     * store's version gives one attribute named attributeName, holding the column value as a
     * string. Null columns are skipped. INT and LONG values are written as decimal text, for
     * example 42 becomes "42". A dbType other than STRING, INT or LONG is ignored.
     */
    protected final void readAttributes(final Cursor cursor, final Vector attributes,
            final AttributeDescription[] attributeDescription) {
        for (AttributeDescription desc : attributeDescription) {

            if (desc.minVersion <= version) { // check version is ok

                int colIndex = cursor.getColumnIndex(desc.columnName);

                if (!cursor.isNull(colIndex)) {
                    if (desc.dbType.equals(AttributeDescription.DBType.STRING)) {
                        Attribute attribute = createAttribute(desc.attributeName, cursor.getString(colIndex));
                        attributes.add(attribute);
                    } else if (desc.dbType.equals(AttributeDescription.DBType.INT)) {
                        Attribute attribute =
                                createAttribute(desc.attributeName,
                                        String.valueOf(cursor.getInt(colIndex)));
                        attributes.add(attribute);
                    } else if (desc.dbType.equals(AttributeDescription.DBType.LONG)) {
                        Attribute attribute =
                                createAttribute(desc.attributeName,
                                        String.valueOf(cursor.getLong(colIndex)));
                        attributes.add(attribute);
                    }
                }
            }
        }
    }

    protected static Attribute createAttribute(final String name, final String value) {
        Attribute attribute = new Attribute();
        attribute.setName(name);
        attribute.setValue(value);
        return attribute;
    }

    /**
     * Does the reverse of readAttributes. Each attribute is matched by name to a description, and
     * its value is put into contentValues under the description's column with the column's type.
     * Attributes with no description, or whose minVersion is above version, are left out. A
     * non-numeric value for an INT or LONG column makes Integer.valueOf or Long.valueOf throw
     * NumberFormatException, which propagates to the caller.
     */
    protected final void writeAttributes(final ContentValues contentValues,
            final Vector attributes,
            final HashMap<String, AttributeDescription> descriptionMap) {
        for (Attribute attribute : (Vector<Attribute>) attributes) {
            AttributeDescription desc = descriptionMap.get(attribute.getName());
            if (desc != null && desc.minVersion <= version) { // check version is ok
                if (desc.dbType.equals(AttributeDescription.DBType.STRING)) {
                    contentValues.put(desc.columnName, attribute.getValue());
                } else if (desc.dbType.equals(AttributeDescription.DBType.INT)) {
                    contentValues.put(desc.columnName, Integer.valueOf(attribute.getValue()));
                } else if (desc.dbType.equals(AttributeDescription.DBType.LONG)) {
                    contentValues.put(desc.columnName, Long.valueOf(attribute.getValue()));
                }
            }
        }
    }

    /**
     * Returns the value of the first attribute with a matching name, so a later duplicate is never
     * seen. A missing name raises MessageException.
     */
    protected static String getAttributeValue(final String key,
            final Vector attributes) throws MessageException {
        for (Attribute attribute : (Vector<Attribute>) attributes) {
            if (attribute.getName().equals(key)) {
                return attribute.getValue();
            }
        }
        throw new MessageException("Attribute " + key + " not found");
    }

    /**
     * Null is accepted, and any exception from close is printed and swallowed, so this can run in
     * finally blocks without hiding the original error.
     */
    protected static void closeCursor(final Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a one-line debug rendering of every message field. Dates appear as epoch milliseconds
     * or the text null. A null message gives an empty string. Each field, including the last, is
     * followed by ", " before the closing brace.
     */
    protected final String messageToString(final Message message) {
        if (message == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("{");
        sb.append("ID:").append(message.getId()).append(", ");
        sb.append("CORRELATIONID:").append(message.getCorrelationId()).append(", ");
        sb.append("TYPE:").append(message.getType()).append(", ");
        sb.append("SUBTYPE:").append(message.getSubType()).append(", ");
        sb.append("SENDER:").append(message.getSender()).append(", ");
        sb.append(listToString(message.getRecipients(), "RECIPIENTS")).append(", ");
        sb.append("BODY:").append(message.getBody()).append(", ");
        sb.append("SENT:");
        if (message.getSent() != null) {
            sb.append(message.getSent().getTime()).append(", ");
        } else {
            sb.append("null").append(", ");
        }
        sb.append("RECEIVED:");
        if (message.getReceived() != null) {
            sb.append(message.getReceived().getTime()).append(", ");
        } else {
            sb.append("null").append(", ");
        }
        sb.append("DIRECTION:").append(message.getDirection()).append(", ");
        sb.append("DURATION:").append(message.getDuration()).append(", ");
        sb.append("DEVICEID:").append(message.getDeviceId()).append(", ");
        sb.append("LANGUAGE:").append(message.getLanguage()).append(", ");
        sb.append("STATUS:").append(message.getStatus()).append(", ");
        sb.append("TITLE:").append(message.getTitle()).append(", ");
        sb.append(attachmentsToString(message.getAttachments())).append(", ");
        sb.append(attributesToString(message.getAttributes())).append(", ");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Renders a list as {NAME:a,b,} with a comma after each element.
     */
    private static String listToString(final Vector<String> list, final String listName) {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(listName).append(":");
        for (String s : list) {
            sb.append(s).append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Renders each attachment's scalar fields, including its content, as a nested brace group. The
     * attachment's attributes are not included.
     */
    private String attachmentsToString(final Vector<Attachment> attachments) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Attachment attachment : attachments) {
            sb.append(
                    "{FILENAME:" + attachment.getFilename() + ", CHECKSUM:" + attachment.getChecksum() + ", " + "CONTENT:" + attachment.getContent()
                            + ", " + "CONTENTTOKEN:" + attachment.getContentToken() + ", " + "CONTENTTYPE:" + attachment.getContentType() + ", "
                            + "SIZE:" + attachment.getSize() + ", }").append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Renders attributes as {name:value,...} in list order.
     */
    private static String attributesToString(final Vector<Attribute> attributes) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Attribute attribute : attributes) {
            sb.append(attribute.getName()).append(":").append(attribute.getValue()).append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * For every conversation, inserts and then deletes a placeholder SMS in that thread so the
     * provider recalculates the conversation's timestamp. A null insert result skips that thread.
     * The conversation cursor is closed once every conversation has been processed.
     */
    protected final void updateConversationTimestamps() {
        // The "simple=true" conversations query returns one row per thread, and column 0 holds the
        // thread id.
        Uri conversationUri = Uri.parse("content://mms-sms/conversations?simple=true");
        Cursor conversationCursor =
                contentResolver.query(conversationUri, new String[] {
                    "_id"
                }, null, null, null);

        if (conversationCursor != null) {
            Uri smsUri = Uri.parse("content://sms");
            Uri smsConversationUri = Uri.parse("content://sms/conversations");
            while (conversationCursor.moveToNext()) {

                long threadId = conversationCursor.getLong(0);
                log.debug(logTag,
                        "updateConversationTimestamps: force updating timestamp of conversation with thread id : %d",
                        threadId);

                // Inserting and then deleting a temporary message makes the conversation refresh its timestamp
                ContentValues values = new ContentValues();
                values.put("address", "unknown");
                // The placeholder is marked read, and its type column is set to 0.
                values.put(SmsClientMessageStore.readDescription.columnName, "1");
                values.put("body", "unknown");
                values.put("thread_id", threadId);
                values.put(SmsClientMessageStore.typeDescription.columnName, Integer.valueOf(0));

                Uri messageUri = contentResolver.insert(smsUri, values);

                if (messageUri != null) {
                    // The new row's id is the last path segment of the returned uri.
                    // Integer.parseInt throws NumberFormatException if that segment is not
                    // numeric.
                    long messageId = Integer.parseInt(messageUri.getLastPathSegment());
                    log.debug(logTag,
                            "updateConversationTimestamps: inserted messageUri: %s with id: %d",
                            messageUri, messageId);

                    // The delete targets the thread-scoped conversation uri and narrows it to the
                    // placeholder's _id, so only that one row in the thread is removed.
                    String where = "_id=" + messageId;
                    messageUri =
                            Uri.withAppendedPath(smsConversationUri, String.valueOf(threadId));
                    int count = contentResolver.delete(messageUri, where, null);
                    log.debug(logTag,
                            "updateConversationTimestamps: Deleting temp message: %s returned: %d",
                            messageUri, count);
                } else {
                    log.error(logTag, "updateConversationTimestamps: messageUri null");
                }
            }
            // The cursor is closed only after the loop finishes.
            closeCursor(conversationCursor);
        }
    }

    @Override
    public final JSONObject toJson(final Message message) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", message.getId());
            jsonObject.put("type", message.getType());
            jsonObject.put("subtype", message.getSubType());
            jsonObject.put("sender", message.getSender());
            jsonObject.put("title", message.getTitle());
            jsonObject.put("recipients", recipientsToJson(message.getRecipients()));
            jsonObject.put("body", message.getBody());
            if (message.getSent() != null) {
                jsonObject.put("sent", message.getSent().getTime());
            }
            if (message.getReceived() != null) {
                jsonObject.put("received", message.getReceived().getTime());
            }
            jsonObject.put("direction", message.getDirection());
            jsonObject.put("duration", message.getDuration());
            if (message.getAttributes() != null && !message.getAttributes().isEmpty()) {
                jsonObject.put("attributes", attributesToJson(message.getAttributes()));
            }
            if (message.getAttachments() != null && !message.getAttachments().isEmpty()) {
                jsonObject.put("attachments", attachmentsToJson(message.getAttachments()));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public final Message messageFromJson(final JSONObject jsonObject) {
        Message m = new Message();

        try {
            if (jsonObject.has("id")) {
                m.setId(jsonObject.getString("id"));
            }
            if (jsonObject.has("type")) {
                m.setType(jsonObject.getString("type"));
            }
            if (jsonObject.has("subtype")) {
                m.setSubType(jsonObject.getString("subtype"));
            }
            if (jsonObject.has("title")) {
                m.setTitle(jsonObject.getString("title"));
            }
            if (jsonObject.has("sender")) {
                m.setSender(jsonObject.getString("sender"));
            }
            if (jsonObject.has("body")) {
                m.setBody(jsonObject.getString("body"));
            }
            if (jsonObject.has("sent")) {
                m.setSent(new Date(jsonObject.getLong("sent")));
            }
            if (jsonObject.has("received")) {
                m.setReceived(new Date(jsonObject
                        .getLong("received")));
            }
            if (jsonObject.has("recipients")) {
                JSONArray jsonRecipients = jsonObject.getJSONArray("recipients");
                for (int i = 0; i < jsonRecipients.length(); i++) {
                    String recipient = jsonRecipients.getString(i);
                    m.getRecipients().add(recipient);
                }
            }
            // Each array element is an object such as {"name":"value"}. An element is kept only
            // when its name appears in the extra descriptions or the message descriptions, at a
            // supported version. A name found in both tables is added twice.
            if (jsonObject.has("attributes")) {
                log.debug(logTag, "There are attributes to add to messages");
                JSONArray jsonAttributes = jsonObject.getJSONArray("attributes");
                for (int i = 0; i < jsonAttributes.length(); i++) {
                    JSONObject jsonAttr = jsonAttributes.getJSONObject(i);

                    AttributeDescription[] descriptions = getExtraDescriptions();
                    if (descriptions != null) {
                        readAttributesFromJson(jsonAttr, m.getAttributes(),
                                getExtraDescriptions());
                    }

                    readAttributesFromJson(jsonAttr, m.getAttributes(),
                            getMessageDescriptions());
                }
            }
            if (jsonObject.has("attachments")) {
                JSONArray jsonAttachments = jsonObject.getJSONArray("attachments");
                for (int i = 0; i < jsonAttachments.length(); i++) {
                    JSONObject jsonAtt = jsonAttachments.getJSONObject(i);
                    Attachment ma = attachmentFromJson(jsonAtt);
                    m.getAttachments().add(ma);
                }
            }
            if (jsonObject.has("direction")) {
                m.setDirection(jsonObject.getString("direction"));
            }
            if (jsonObject.has("duration")) {
                m.setDuration(jsonObject.getLong("duration"));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return m;
    }

    /**
     * Copies the recipients into a JSON array in order.
     */
    private static JSONArray recipientsToJson(final Vector<String> recipients) {
        JSONArray jsonArray = new JSONArray();

        for (String recipient : recipients) {
            jsonArray.put(recipient);
        }

        return jsonArray;
    }

    /**
     * Writes each attribute as its own one-key object, for example [{"a":"1"},{"b":"2"}], rather
     * than as one merged object. messageFromJson and attachmentFromJson read this shape element by
     * element.
     */
    private static JSONArray attributesToJson(final Vector<Attribute> attributes)
            throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (Attribute attribute : attributes) {
            JSONObject attributeJson = new JSONObject();
            attributeJson.put(attribute.getName(), attribute
                    .getValue());
            jsonArray.put(attributeJson);
        }

        return jsonArray;
    }

    /**
     * Uses the att_-prefixed keys that attachmentFromJson reads back, with the attributes array
     * nested per attachment.
     */
    private JSONArray attachmentsToJson(final Vector<Attachment> attachments) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (Attachment attachment : attachments) {
            JSONObject attachmentJson = new JSONObject();
            attachmentJson.put("att_filename", attachment.getFilename());
            attachmentJson.put("att_checksum", attachment.getChecksum());
            attachmentJson.put("att_content", attachment.getContent());
            attachmentJson.put("att_content_token", attachment.getContentToken());
            attachmentJson.put("att_content_type", attachment.getContentType());
            attachmentJson.put("att_size", attachment.getSize());
            attachmentJson.put("attributes", attributesToJson(attachment.getAttributes()));
            jsonArray.put(attachmentJson);
        }

        return jsonArray;
    }

    /**
     * Scans the description table rather than the JSON keys, so unknown keys are dropped. Each
     * value is read with getString, so a numeric JSON value becomes its text form.
     */
    private void readAttributesFromJson(final JSONObject jsonObject,
            final Vector attributes,
            final AttributeDescription[] attributeDescription) throws JSONException {
        for (AttributeDescription desc : attributeDescription) {
            if (desc.minVersion <= version) { // check version is ok
                if (jsonObject.has(desc.attributeName)) {
                    Attribute attribute =
                            createAttribute(desc.attributeName, jsonObject
                                    .getString(desc.attributeName));
                    attributes.add(attribute);
                }
            }
        }
    }

    /**
     * Does the reverse of one attachmentsToJson element and sets only the att_ keys that are
     * present. Nested attributes are read only when the subclass provides attachment descriptions;
     * otherwise they are dropped.
     */
    private Attachment attachmentFromJson(JSONObject jsonObject) throws JSONException {
        log.debug(logTag, "createAttachmentFromJSON");
        Attachment attachment = new Attachment();
        if (jsonObject.has("att_content")) {
            attachment.setContent(jsonObject.getString("att_content"));
        }
        if (jsonObject.has("att_content_type")) {
            attachment.setContentType(jsonObject.getString("att_content_type"));
        }
        if (jsonObject.has("att_filename")) {
            attachment.setFilename(jsonObject.getString("att_filename"));
        }
        if (jsonObject.has("att_checksum")) {
            attachment.setChecksum(jsonObject.getString("att_checksum"));
        }
        if (jsonObject.has("att_content_token")) {
            attachment.setContentToken(jsonObject.getString("att_content_token"));
        }
        if (jsonObject.has("att_size")) {
            attachment.setSize(jsonObject.getLong("att_size"));
        }

        if (getAttachmentDescriptions() != null) {
            if (jsonObject.has("attributes")) {
                log.debug(logTag, "There are attributes to add to this attachment");
                JSONArray jsonAttributes = jsonObject.getJSONArray("attributes");
                for (int i = 0; i < jsonAttributes.length(); i++) {
                    JSONObject jsonAttr = jsonAttributes.getJSONObject(i);
                    readAttributesFromJson(jsonAttr, attachment.getAttributes(),
                            getAttachmentDescriptions());
                }
            }
        }
        return attachment;
    }
}
