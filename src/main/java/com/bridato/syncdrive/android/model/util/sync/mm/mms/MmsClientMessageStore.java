package com.bridato.syncdrive.android.model.util.sync.mm.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileOutputStream;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.AbstractClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.AttributeDescription;
import com.bridato.syncdrive.android.model.util.sync.mm.ClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageDirection;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.NotDefaultSmsAppException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class MmsClientMessageStore extends AbstractClientMessageStore implements ClientMessageStore {
	
	/**
	 * Each description pairs a provider column (first argument, read back as columnName) with a DB
	 * type, a number and the short attribute name that Message attributes use as their key.
	 */
	public static final AttributeDescription messageBox = new AttributeDescription("msg_box", AttributeDescription.DBType.INT, 8, "a");
	public static final AttributeDescription read = new AttributeDescription("read", AttributeDescription.DBType.INT, 8, "b");
	public static final AttributeDescription messageId = new AttributeDescription("m_id", AttributeDescription.DBType.STRING, 8, "c");
	public static final AttributeDescription subCharset = new AttributeDescription("sub_cs", AttributeDescription.DBType.INT, 8, "d");
	public static final AttributeDescription contentType = new AttributeDescription("ct_t", AttributeDescription.DBType.STRING, 8, "e");
	public static final AttributeDescription contentLocation = new AttributeDescription("ct_l", AttributeDescription.DBType.STRING, 8, "f");
	public static final AttributeDescription expiry = new AttributeDescription("exp", AttributeDescription.DBType.INT, 8, "g");
	public static final AttributeDescription messageClass = new AttributeDescription("m_cls", AttributeDescription.DBType.STRING, 8, "h");
	public static final AttributeDescription messageType2 = new AttributeDescription("m_type", AttributeDescription.DBType.INT, 8, "i");
	public static final AttributeDescription mmsVersion = new AttributeDescription("v", AttributeDescription.DBType.INT, 8, "j");
	public static final AttributeDescription messageSize = new AttributeDescription("m_size", AttributeDescription.DBType.INT, 8, "k");
	public static final AttributeDescription priority = new AttributeDescription("pri", AttributeDescription.DBType.INT, 8, "l");
	public static final AttributeDescription readReport = new AttributeDescription("rr", AttributeDescription.DBType.INT, 8, "m");
	public static final AttributeDescription reportAllowed = new AttributeDescription("rpt_a", AttributeDescription.DBType.INT, 8, "n");
	public static final AttributeDescription responseStatus = new AttributeDescription("resp_st", AttributeDescription.DBType.INT, 8, "o");
	public static final AttributeDescription status = new AttributeDescription("st", AttributeDescription.DBType.INT, 8, "p");
	public static final AttributeDescription transactionId = new AttributeDescription("tr_id", AttributeDescription.DBType.STRING, 8, "q");
	public static final AttributeDescription retrieveStatus = new AttributeDescription("retr_st", AttributeDescription.DBType.INT, 8, "r");
	public static final AttributeDescription retrieveText = new AttributeDescription("retr_txt", AttributeDescription.DBType.STRING, 8, "s");
	public static final AttributeDescription retrieveTextCharset = new AttributeDescription("retr_txt_cs", AttributeDescription.DBType.STRING, 8, "t");
	public static final AttributeDescription readStatus = new AttributeDescription("read_status", AttributeDescription.DBType.INT, 8, "u");
	public static final AttributeDescription contentClass = new AttributeDescription("ct_cls", AttributeDescription.DBType.INT, 8, "v");
	public static final AttributeDescription responseText = new AttributeDescription("resp_txt", AttributeDescription.DBType.STRING, 8, "w");
	public static final AttributeDescription deliveryTime = new AttributeDescription("d_tm", AttributeDescription.DBType.INT, 8, "x");
	public static final AttributeDescription deliveryReport = new AttributeDescription("d_rpt", AttributeDescription.DBType.INT, 8, "y");
	public static final AttributeDescription locked = new AttributeDescription("locked", AttributeDescription.DBType.INT, 8, "z");
	public static final AttributeDescription seen = new AttributeDescription("seen", AttributeDescription.DBType.INT, 8, "1");
	public static final AttributeDescription textOnly = new AttributeDescription("text_only", AttributeDescription.DBType.INT, 17, "2");
	/**
	 * The read and seen descriptions are left out of this list, so they are never copied from
	 * attributes; getMessageId forces both to 1 on insert instead.
	 */
	static final AttributeDescription[] messageAttributes = new AttributeDescription[] { messageBox, messageId, subCharset, contentType, contentLocation, expiry, messageClass, messageType2,
			mmsVersion, messageSize, priority, readReport, reportAllowed, responseStatus, status, transactionId, retrieveStatus, retrieveText, retrieveTextCharset, readStatus, contentClass,
			responseText, deliveryTime, deliveryReport, locked, textOnly };
	
	/**
	 * These two are not written through writeAttributes. readAddresses builds them as comma-joined
	 * lists, one entry per recipient, and insertAddresses and getThreadId split them by index.
	 */
	public static final AttributeDescription addressType = new AttributeDescription("type", AttributeDescription.DBType.INT, 8, "3");
	public static final AttributeDescription addressCharset = new AttributeDescription("charset", AttributeDescription.DBType.INT, 8, "4");
	static final AttributeDescription[] addressAttributes = new AttributeDescription[] { addressType, addressCharset };
	
	/**
	 * Part attribute names reuse the letters of the message set, so a name is unique only within
	 * its own set; the separate partAttributeMap keeps them apart.
	 */
	public static final AttributeDescription partSequence = new AttributeDescription("seq", AttributeDescription.DBType.INT, 8, "a");
	public static final AttributeDescription partName = new AttributeDescription("name", AttributeDescription.DBType.STRING, 8, "b");
	public static final AttributeDescription partCharset = new AttributeDescription("chset", AttributeDescription.DBType.STRING, 8, "c");
	public static final AttributeDescription contentDisposition = new AttributeDescription("cd", AttributeDescription.DBType.STRING, 8, "d");
	public static final AttributeDescription contentId = new AttributeDescription("cid", AttributeDescription.DBType.STRING, 8, "e");
	public static final AttributeDescription contentLocationPart = new AttributeDescription("cl", AttributeDescription.DBType.STRING, 8, "f");
	public static final AttributeDescription contentTypeStart = new AttributeDescription("ctt_s", AttributeDescription.DBType.INT, 8, "g");
	public static final AttributeDescription contentTypeType = new AttributeDescription("ctt_t", AttributeDescription.DBType.STRING, 8, "h");
	static final AttributeDescription[] partAttributes = new AttributeDescription[] { partSequence, partName, partCharset, contentDisposition, contentId, contentLocationPart, contentTypeStart,
			contentTypeType };
	
	/**
	 * The three placeholders are message box, lower date bound and upper date bound, in that
	 * order; findMessageIds appends a subject placeholder when the message has a title.
	 */
	String messageSelection = messageBox.columnName + "=? and date>=? and date<=?";
	
	FileOutputStreamFactory fileStreamFactory;
	
	/**
	 * Both maps are keyed by attribute name, built once in the constructor and passed to
	 * writeAttributes to find the column for each incoming attribute.
	 */
	HashMap<String, AttributeDescription> messageAttributeMap = null;
	HashMap<String, AttributeDescription> partAttributeMap = null;
	private final String storageDirectory;
    /**
     * Read once at construction; getThreadId compares incoming recipients against it to leave the
     * device's own number out of the thread query.
     */
    private final String deviceMdn;
	
	@Inject
	public MmsClientMessageStore(final Log log, final ContentResolver contentResolver, FileOutputStreamFactory fileStreamFactory,
			final DataStorage dataStorage, final ApiConfigManager mConfigurationManager, NabUtil nabUtil) {
		// The base class receives the SDK version, which getMessageId later checks before writing
		// date_sent, plus a batch size and a maximum message age in days from configuration.
		super(MessageType.MMS, log, contentResolver, mConfigurationManager.getSdkVersion(),
				mConfigurationManager.getMessageStoreBatchSize(), mConfigurationManager.getMmsMaxAgeDays());
		this.fileStreamFactory = fileStreamFactory;
		storageDirectory = dataStorage.getPublicFilesRootOrEmpty("MmsClientMessageStore") + "/mms/client";

		messageAttributeMap = new HashMap<String, AttributeDescription>(messageAttributes.length);
		for (AttributeDescription ad : messageAttributes) {
			messageAttributeMap.put(ad.attributeName, ad);
		}
		partAttributeMap = new HashMap<String, AttributeDescription>(partAttributes.length);
		for (AttributeDescription ad : partAttributes) {
			partAttributeMap.put(ad.attributeName, ad);
		}
		
		// Creating the directory here lets writeAttachmentFile open files directly inside it
		// without checking for the folder first.
		new File(storageDirectory).mkdirs();
        deviceMdn = nabUtil.getDeviceMdn();
	}
	
	/**
	 * Despite its name, this inserts the message and returns "m" plus the new row id. A message
	 * with any DRM part is skipped entirely: nothing is inserted, mmsId stays null, and the
	 * returned string is "m" concatenated with null.
	 */
	@Override
	public final String getMessageId(final Message message)
			throws MessageException {
		this.log.debug("MmsClientMessageStore", "addMessage");
		
		ContentValues messageValues = null;
		
		boolean hasDrmAttachment = false;
		
		for (Attachment attachment : (Vector<Attachment>) message.getAttachments()) {
			// The prefix test is case-sensitive and stops at the first DRM part found.
			if (attachment.getContentType().startsWith("application/vnd.oma.drm")) {
				hasDrmAttachment = true;
				this.log.debug("MmsClientMessageStore", "Message has DRM - will not be restored");
				break;
			}
		}

		String mmsId = null;

		// Messages with DRM attachments are not restored
		if (!hasDrmAttachment) {
			boolean error = false;
			
			try {

				this.log.debug("MmsClientMessageStore", "createMessageContentValues");
				
				messageValues = new ContentValues();
				
				long timestamp = 0L;
				
				// Convert dates to seconds
				if (message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString())) {
					timestamp = dateToTimestamp(message.getSent());
					
					// Also add date received if exists and the platform version is above 13
					if (version > 13 && message.getReceived() != null) {
						messageValues.put("date_sent", dateToTimestamp(message.getReceived()));
					}
				}
				else {
					timestamp = dateToTimestamp(message.getReceived());
				}
				
				messageValues.put("date", timestamp);
				messageValues.put("sub", message.getTitle());
				
				// Store transaction headers
				writeAttributes(messageValues, message.getAttributes(), messageAttributeMap);
				
				// Mark the message as read and seen
				messageValues.put(read.columnName, Integer.toString(1));
				messageValues.put(seen.columnName, Integer.toString(1));
				
				// The thread must be resolved before the insert because thread_id is a column of
				// the message row itself; a failure here throws before anything is written.
				long threadId = getThreadId(message);
				
				messageValues.put("thread_id", threadId);
				
				this.log.debug("MmsClientMessageStore", "Thread Id generated: %d\nContentValues: %s", threadId, messageValues);
				
				Uri insertionUri = contentResolver.insert(Uri.parse("content://mms"), messageValues);
				
				if (insertionUri != null) {
					mmsId = insertionUri.getLastPathSegment();
					
					// The code treats a row id of "0" as a sign that the provider did not really
					// store the row, and reports it as a not-default-SMS-app condition.
					if ("0".equals(mmsId)) {
						throw new NotDefaultSmsAppException();
					}
					
					this.log.debug("MmsClientMessageStore", "Inserted %s", insertionUri);
				}
				else {
                    throw new MessageException("No message URI returned from insertion");
				}
				
				// Parts are inserted before addresses, and the loop stops at the first part that
				// fails, so later parts are not attempted.
				for (Attachment attachment : (Vector<Attachment>) message.getAttachments()) {
					if (!insertAttachment(attachment, mmsId)) {
						error = true;
						break;
					}
				}
				
				if (!error) {
					if (!insertAddresses(message, mmsId)) {
						error = true;
					}
				}
				
				// The message row is deleted so a half-written message is not left behind; the
				// caller then gets a MessageException rather than an id.
				if (error) {
					this.log.error("MmsClientMessageStore", "Error occurred after partial insert - deleting message");
					this.log.debug("MmsClientMessageStore", "deleteMessage");
					super.deleteMessage(Uri.parse("content://mms"), removePrefix(mmsId, "m"));
                    throw new MessageException("Failed to add MMS");
				}
			}
			catch (Exception e) {
				this.log.error("MmsClientMessageStore", "Failed to insert a message");
				this.log.debug("MmsClientMessageStore", messageToString(message));
				
				// MessageException instances, including the one thrown just above, pass through
				// unchanged; any other exception is wrapped, so callers only ever see
				// MessageException.
				if (e instanceof MessageException) {
                    throw (MessageException) e;
                }
                else {
                    throw new MessageException(e);
                }
			}
		}
		
		this.log.debug("MmsClientMessageStore", "Returned id: %s%s", "m", mmsId);
		
		return "m" + mmsId;
	}
	
	/**
	 * Inserts the sender first with type 0x89 and no charset, then one row per recipient taking
	 * type and charset from the same index of the split lists. Example: attribute "3" = "151,130"
	 * and "4" = "x,y" with two recipients gives recipient 0 type 151 and charset x, and recipient
	 * 1 type 130 and charset y. Each list needs at least as many entries as there are recipients.
	 */
	private boolean insertAddresses(final Message message, String mmsId) {
		this.log.debug("MmsClientMessageStore", "insertAddresses: %s/%s/%s", "content://mms", mmsId, "addr");
		String[] addressCharsets = null;
		String[] addressTypes = null;
		// Find the address charsets and types in the attributes
		for (Attribute attr : (Vector<Attribute>) message.getAttributes()) {
			if (attr.getName().equals(addressCharset.attributeName)) {
				addressCharsets = attr.getValue().split(",");
			}
			else if (attr.getName().equals(addressType.attributeName)) {
				addressTypes = attr.getValue().split(",");
			}
		}
		
		// Missing lists are only an error when there are recipients; with none, just the sender
		// row is written.
		if (message.getRecipients().size() > 0 && (addressCharsets == null || addressTypes == null)) {
			this.log.error("MmsClientMessageStore", "Error processing addresses missing type and or charset");
			return false;
		}
		
		ContentValues addressValues = new ContentValues();
		
		addressValues.put("address", removeWhitespace(message.getSender()));
		// readAddresses uses the same 0x89 value to recognise the sender when reading back, so the
		// two must stay in step.
		addressValues.put(addressType.columnName, Integer.valueOf(0x89));
		
		this.log.debug("MmsClientMessageStore", "Inserting sender address\n contentValues: %s", addressValues);
		
		Uri addrUri = null;
		addrUri = contentResolver.insert(Uri.parse("content://mms/" + mmsId + "/addr"), addressValues);
		
		if (addrUri != null) {
			for (int i = 0; i < message.getRecipients().size(); i++) {
				ContentValues recAddressValues = new ContentValues();
				
				recAddressValues.put("address", removeWhitespace(message.getRecipients().get(i).toString()));
				recAddressValues.put(addressType.columnName, addressTypes[i]);
				recAddressValues.put(addressCharset.columnName, addressCharsets[i]);
				
				this.log.debug("MmsClientMessageStore", "Inserting recipient address\nContentValues: %s", recAddressValues);
				
				addrUri = contentResolver.insert(Uri.parse("content://mms/" + mmsId + "/addr"), recAddressValues);
				
				if (addrUri == null) {
					this.log.error("MmsClientMessageStore", "Error occurred inserting recipient address");
					return false;
				}
			}
		}
		else {
			this.log.error("MmsClientMessageStore", "Error occurred inserting sender address");
			return false;
		}

		return true;
	}
	
	/**
	 * Returns seconds since the epoch, except when Date.getYear() is 70 (year minus 1900), where
	 * milliseconds are kept unchanged. Example: a non-1970 date of 1700000000123 ms gives
	 * 1700000000. A null date throws.
	 */
	private static long dateToTimestamp(final Date d) {
		// Dates with a 1970 year are kept in milliseconds
        if(d.getYear() == 70) {
            return d.getTime();
        }
        return d.getTime() / 1000L;
    }
	
	private boolean insertAttachment(final Attachment attachment, String mmsId) {
		this.log.debug("MmsClientMessageStore", "insertAttachment: %s/%s/%s", "content://mms", mmsId, "part");
		
		Uri insertionUri = contentResolver.insert(Uri.parse("content://mms/" + mmsId + "/part"), createAttachmentContentValues(attachment));
		if (insertionUri != null) {
			this.log.debug("MmsClientMessageStore", "Inserted attachment: %s", insertionUri);
			
			// Write data
			String contentToken = attachment.getContentToken();
			if (contentToken != null) {
				this.log.debug("MmsClientMessageStore", "Attachment has data - writing to device");
				
				File f = null;
				InputStream inputStream = null;
				OutputStream outputStream = null;
				
				try {
					// The content token is treated as a local file path, which is what
					// writeAttachmentFile produces on the read side.
					f = new File(contentToken);
					inputStream = new FileInputStream(f);

					outputStream = contentResolver.openOutputStream(Uri.parse("content://mms/part/" + insertionUri.getLastPathSegment()));
					IOUtils.copy(inputStream, outputStream);
				}
				catch (Exception ioe) {
					this.log.error("MmsClientMessageStore", "Error occurred writing attachment data");
					return false;
				}
				finally {
					IOUtils.closeQuietly(outputStream);
					IOUtils.closeQuietly(inputStream);
					// Delete temporary file which has been copied to database
					if (f != null) {
						// The source file is deleted in finally, so it is removed whether or not
						// the copy succeeded.
						f.delete();
					}
				}
			}
		}
		else {
			this.log.error("MmsClientMessageStore", "Error occurred inserting attachment");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the part row from content type, optional inline text and optional file name, then
	 * copies any part attributes found in partAttributeMap.
	 */
	private ContentValues createAttachmentContentValues(final Attachment attachment) {
		this.log.debug("MmsClientMessageStore", "createAttachmentContentValues");
		
		ContentValues attachmentValues = new ContentValues();
		
		attachmentValues.put("ct", attachment.getContentType());
		
		String content = attachment.getContent();

		if (content != null) {
			attachmentValues.put("text", content);
		}
		
		String filename = attachment.getFilename();
		
		if (filename != null) {
			attachmentValues.put("fn", filename);
		}
		
		writeAttributes(attachmentValues, attachment.getAttributes(), partAttributeMap);

		this.log.debug("MmsClientMessageStore", "ContentValues: %s", attachmentValues);
		
		return attachmentValues;
	}
	
	/*
	 * Get the thread id for a message. Creates a new thread if one is not
	 * available.
	 * 
	 * @returns the thread id for the message.
	 */
	private long getThreadId(final Message message) throws MessageException {
		Uri threadUri = null;
		long threadId = -1;
		
		this.log.debug("MmsClientMessageStore", "getThreadId\ndirection: %s", message.getDirection());
		
		// Each recipient is added as a repeated "recipient" query parameter; the provider answers
		// with the id for that set of addresses.
		Uri.Builder builder = Uri.parse("content://mms-sms/threadID").buildUpon();
		
		/*
		 * Addresses have types and charsets stored, but when creating a
		 * thread ID the charset isn't used.
		 */

		// Find the address types in the attributes
		List<Attribute> txHeaders = message.getAttributes();
		String[] addressTypes = null;
		for (Attribute attr : txHeaders) {
			if (attr.getName().equals(addressType.attributeName)) {
				addressTypes = attr.getValue().split(",");
			}
		}
		
		// Only address types 0x97 and 0x82 (151 and 130) are added; other types are skipped. The
		// type list must exist and cover every recipient index, or the lookup below fails.
		Vector<String> recipients = message.getRecipients();
		
		for (int iCnt = 0; iCnt < recipients.size(); iCnt++) {
			String number = removeWhitespace(recipients.get(iCnt));
			String type = addressTypes[iCnt];
			this.log.debug("MmsClientMessageStore", "recipient[%d]: %s (%s)", iCnt, number, type);
			if (message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString())) {
				// Send to
				if (type.equals(String.valueOf(0x97)) || type.equals(String.valueOf(0x82))) {
					this.log.debug("MmsClientMessageStore", "Adding recipient[%d] to thread query", iCnt);
					builder.appendQueryParameter("recipient", number);
				}
			}
			else {
				if (type.equals(String.valueOf(0x97)) || type.equals(String.valueOf(0x82))) {
					// For incoming messages the device's own number is dropped via
					// PhoneNumberUtils.compare, which matches numbers loosely rather than by exact
					// string.
					boolean isDeviceNumber = PhoneNumberUtils.compare(deviceMdn, number);
					this.log.debug("MmsClientMessageStore", "Comparing %s with %s returned: %b", deviceMdn, number, isDeviceNumber);
					if (!isDeviceNumber) {
						this.log.debug("MmsClientMessageStore", "Adding recipient[%d] to thread query", iCnt);
						builder.appendQueryParameter("recipient", number);
					}
				}
			}
		}
		
		// The sender is added only for incoming messages, so an outgoing thread is keyed on its
		// recipients alone.
		if (message.getDirection().equalsIgnoreCase(MessageDirection.IN.toString())) {
			String sender = removeWhitespace(message.getSender());
			this.log.debug("MmsClientMessageStore", "sender = %s\nAdding sender to thread query", sender);
			builder.appendQueryParameter("recipient", sender);
		}
		
		Cursor cursor = null;
		
		try {
			threadUri = builder.build();
			
			this.log.debug("MmsClientMessageStore", "Query URI: %s", threadUri);

			cursor = contentResolver.query(threadUri, new String[] { "_id" }, null, null, null);
			
			if (cursor == null) {
				this.log.error("MmsClientMessageStore", "Error occurred querying for thread id");
				throw new MessageException("No thread id generated");
			}
			else if (cursor.moveToFirst()) {
				threadId = cursor.getLong(0);
			}
			else {
				this.log.error("MmsClientMessageStore", "Error occurred getting thread id");
				throw new MessageException("No thread id generated");
			}
		}
		catch (Exception e) {
            throw new MessageException(e);
		}
		finally {
			closeCursor(cursor);
		}
		
		return threadId;
	}
	
	@Override
	public final List<String> findMessageIds(final Message message, long timeSpreadMS) throws MessageException {
		this.log.debug("MmsClientMessageStore", "findMatchingMessages");
		
		Cursor messageCursor = null;
		Cursor addressCursor = null;
		Cursor partCursor = null;
		List<String> ids = new ArrayList<String>();
		
		String title = message.getTitle();

		boolean out = (message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString()));

		long timestamp = 0;
		if (out) {
			timestamp = dateToTimestamp(message.getSent());
		}
		else {
			timestamp = dateToTimestamp(message.getReceived());
		}

		String[] values = null;

		// The spread is converted to seconds to match the stored date. Example: timestamp 1000 and
		// spread 5000 ms give bounds 995 and 1005.
		timeSpreadMS /= 1000;

		if (title == null) {
			// Value order must follow the placeholders in messageSelection, with the title last
			// when the " and sub=?" clause is appended.
			values = new String[] { getAttributeValue(messageBox.attributeName, message.getAttributes()), String.valueOf(timestamp - timeSpreadMS), String.valueOf(timestamp + timeSpreadMS) };
		}
		else {
			values = new String[] { getAttributeValue(messageBox.attributeName, message.getAttributes()), String.valueOf(timestamp - timeSpreadMS), String.valueOf(timestamp + timeSpreadMS), title };
		}

		String selection = messageSelection;

		if (title != null) {
			selection += " and sub=?";
		}

		try {
			if (title == null) {
				this.log.debug("MmsClientMessageStore", "query string: %s values: %s %s %s", selection, values[0], values[1], values[2]);
			}
			else {
				this.log.debug("MmsClientMessageStore", "query string: %s values: %s %s %s %s", selection, values[0], values[1], values[2], values[3]);
			}

			messageCursor = contentResolver.query(Uri.parse("content://mms"), new String[] { "_id" }, selection, values, "date ASC");
			
			if (messageCursor == null) {
				this.log.error("MmsClientMessageStore", "Error occurred querying for message");
				throw new MessageException();
			}

			while (messageCursor.moveToNext()) {
				long id = messageCursor.getLong(0);
				// Check address
				String addressSelection = null;
				// Outgoing messages compare every non-sender address; incoming messages compare
				// only sender rows (type 0x89).
				if (out) {
					addressSelection = addressType.columnName + "!=" + 0x89;
				}
				else {
					addressSelection = addressType.columnName + "=" + 0x89;
				}
				// This cursor is reassigned on every row. The one from the previous row is closed
				// first, and the finally block closes the one left from the last row.
				closeCursor(addressCursor);
				addressCursor = contentResolver.query(Uri.parse("content://mms/" + id + "/addr"), new String[] { "address" }, addressSelection, null, null);
				if (addressCursor != null) {
					boolean match = true;
					if (out) {
						// An outgoing match needs the same number of stored addresses as
						// recipients, and each stored address must equal some recipient, ignoring
						// case and whitespace.
						if (addressCursor.getCount() == message.getRecipients().size()) {
							while (addressCursor.moveToNext() && match) {
								String existingAddress = addressCursor.getString(0);
								boolean contains = false;
								for (Object recipient : message.getRecipients()) {
									if (removeWhitespace(recipient.toString()).equalsIgnoreCase(removeWhitespace(existingAddress))) {
										contains = true;
										break;
									}
								}
								if (contains == false) {
									match = false;
								}
							}
						}
						else {
							match = false;
						}
					}
					else {
						// For incoming messages only the first sender row is compared; an empty
						// cursor leaves match true.
						if (addressCursor.moveToFirst()) {
							String existingAddress = addressCursor.getString(0);
							if (existingAddress == null || !(removeWhitespace(existingAddress).equals(removeWhitespace(message.getSender())))) {
								match = false;
							}
						}
					}
					if (match) {
						// Check attachments
						closeCursor(partCursor);
						partCursor = contentResolver.query(Uri.parse("content://mms/" + id + "/part"), new String[] { "ct", "text", "_data" }, null, null, null);
						
						if (partCursor != null) {
							// The part count must equal the attachment count. Each stored part
							// then needs an attachment with the same content type and either no
							// inline content or content equal to the part's text.
							if (partCursor.getCount() == message.getAttachments().size()) {
								while (partCursor.moveToNext() && match) {
									String contentType = partCursor.getString(0);
									String text = null;
									if (!partCursor.isNull(1)) {
										text = partCursor.getString(1);
									}

									boolean contains = false;
									for (Attachment attachment : (Vector<Attachment>) message.getAttachments()) {
										if (attachment.getContentType().equalsIgnoreCase(contentType)
												&& (attachment.getContent() == null || attachment.getContent().equals(text))) {
											contains = true;
											break;
										}
									}
									
									// Check if any stored part exists in
									// incoming message
									if (contains == false) {
										match = false;
									}
									
								}
								
								if (match == true) {
									ids.add("m" + id);
								}
							}
						}
					}
				}
			}

		}
		catch (Exception e) {
            throw new MessageException(e);
		}
		finally {
			closeCursor(messageCursor);
			closeCursor(addressCursor);
			closeCursor(partCursor);
		}
		
		return ids;
	}
	
	@Override
	public final Message getMessageById(final String id) throws MessageException {
		this.log.debug("MmsClientMessageStore", "getMessage");
		// The "m" prefix is stripped to get the row id, and the base class reads the message from
		// that row's URI.
		return super.getMessage(Uri.parse("content://mms/" + removePrefix(id, "m")), id, null);
	}
	
	@Override
	public final boolean hasMessage(final String id) throws MessageException {
		this.log.debug("MmsClientMessageStore", "containsMessage %s", id);
		return super.containsMessage(Uri.parse("content://mms"), removePrefix(id, "m"));
	}
	
	@Override
	public final int countMessages(final boolean restored) throws MessageException {
		this.log.debug("MmsClientMessageStore", "size");
		return super.getMessageCount(Uri.parse("content://mms"), restored);
	}
	
	@Override
	public final MessageIdIterator iterateMessageIds(final boolean all) {
		return super.createMessageIdIterator(Uri.parse("content://mms"), "m", all);
	}
	
	@Override
	public final void clear() {
		// Only conversation timestamps are refreshed through the base class; nothing is deleted
		// here.
		updateConversationTimestamps();
	}
	
	@Override
	protected final Message createMessage(final Cursor c) throws MessageException {
		Message message = null;
		Cursor addressCursor = null;
		this.log.debug("MmsClientMessageStore", "createMessage");

		message = new Message();
		int id = c.getInt(c.getColumnIndex("_id"));

		message.setType(MessageType.MMS.toString());

		int index = c.getColumnIndex("sub");
		if (!c.isNull(index)) {
			message.setTitle(c.getString(index));
		}
		
		// Stored dates are in seconds here; makeUniqueTimestamp turns them back into milliseconds.
		long timestamp = c.getLong(c.getColumnIndex("date"));

		if (c.getInt(c.getColumnIndex(messageBox.columnName)) == 1) {
			message.setDirection(MessageDirection.IN.toString());
			message.setReceived(new Date(makeUniqueTimestamp(timestamp)));
		}
		else {
			message.setDirection(MessageDirection.OUT.toString());
			message.setSent(new Date(makeUniqueTimestamp(timestamp)));
			index = c.getColumnIndex("date_sent");
			if ((index != -1) && !c.isNull(index)) {
				timestamp = c.getLong(index);
				message.setReceived(new Date(makeUniqueTimestamp(timestamp)));
			}
		}
		
		readAttributes(c, message.getAttributes(), messageAttributes);
		
		this.log.debug("MmsClientMessageStore", "createAddresses");
		
		try {
			this.log.debug("MmsClientMessageStore", "Querying: %s/%s/%s", "content://mms", id, "addr");
			addressCursor = contentResolver.query(Uri.parse("content://mms/" + id + "/addr"), null, null, null, null);
			if (addressCursor != null) {
				readAddresses(addressCursor, message);
			}
			else {
				this.log.error("MmsClientMessageStore", "Error occurred - no addresses found");
				throw new MessageException("MMS has no addresses");
			}
		}
		catch (Exception e) {
            throw new MessageException(e);
		}
		finally {
			closeCursor(addressCursor);
		}
		
		readAttachments(id, message);

		this.log.debug("MmsClientMessageStore", messageToString(message));

		return message;
	}
	
	// Converts seconds to milliseconds, adding a random offset below 500 ms
	private static long makeUniqueTimestamp(long timestamp) {
		// nextInt() % 500 lies in -499..499, and abs brings it to 0..499. Example: 1700000000 s
		// becomes 1700000000000 plus 0..499 ms. Messages from the same second usually get distinct
		// times, but collisions remain possible.
		return (timestamp * 1000) + (StrictMath.abs(new Random().nextInt() % 500));
	}
	
	/**
	 * Rows with type 0x89 set the sender, and a later one replaces an earlier one. Every other
	 * non-empty address becomes a recipient, with its type and charset appended to the lists.
	 * Example: recipient rows typed 151 and 130 produce "151,130" once the trailing comma is
	 * removed. The two attributes are added only when there are recipients.
	 */
	private void readAddresses(final Cursor c, final Message message) {
		StringBuilder addressTypesList = new StringBuilder();
		StringBuilder addressCharsetList = new StringBuilder();
		while (c.moveToNext()) {
			String address = removeWhitespace(c.getString(c.getColumnIndex("address")));
			if (address != null && address.length() > 0) {
				int type = c.getInt(c.getColumnIndex(addressType.columnName));
				int charset = c.getInt(c.getColumnIndex(addressCharset.columnName));
				if (type == 0x89) {
					// sender
					message.setSender(address);
					this.log.debug("MmsClientMessageStore", "Added sender: %s", address);
				}
				else {
					// recipient
					message.getRecipients().add(address);

					addressTypesList.append(type).append(',');
					addressCharsetList.append(charset).append(',');
					this.log.debug("MmsClientMessageStore", "Added recipient: %s", address);
				}
			}
		}
		
		if (message.getRecipients().size() > 0) {
			addressTypesList.deleteCharAt(addressTypesList.length() - 1);
			addressCharsetList.deleteCharAt(addressCharsetList.length() - 1);
			message.getAttributes().add(createAttribute(MmsClientMessageStore.addressType.attributeName, addressTypesList.toString()));
			message.getAttributes().add(createAttribute(MmsClientMessageStore.addressCharset.attributeName, addressCharsetList.toString()));
		}
	}
	
	/**
	 * Each part row becomes one attachment, in cursor order. A null cursor is reported as an
	 * error, not as an empty list.
	 */
	private void readAttachments(final int id, final Message message) throws MessageException {
		Cursor attachmentsCursor = null;
		
		this.log.debug("MmsClientMessageStore", "createAttachments");

		try {
			attachmentsCursor = contentResolver.query(Uri.parse("content://mms/" + id + "/part"), null, null, null, null);
			if (attachmentsCursor != null) {
				Vector<Attachment> attachments = message.getAttachments();

				while (attachmentsCursor.moveToNext()) {
					attachments.add(createAttachment(attachmentsCursor));
				}
			}
			else {
				this.log.error("MmsClientMessageStore", "Error occurred getting attachments");
				throw new MessageException("MMS has no parts");
			}
		}
		catch (Exception e) {
            throw new MessageException(e);
		}
		finally {
			closeCursor(attachmentsCursor);
		}
	}
	
	/**
	 * When the part has stored data, the bytes are copied to a local file and the attachment's
	 * content token becomes that file path, the same form insertAttachment expects on restore.
	 */
	private Attachment createAttachment(final Cursor c) throws MessageException {
		this.log.debug("MmsClientMessageStore", "createAttachment");
		
		Attachment attachment = new Attachment();

		attachment.setContentType(c.getString(c.getColumnIndex("ct")));
		
		int index = c.getColumnIndex("text");
		if (!c.isNull(index)) {
			attachment.setContent(c.getString(index));
		}
		
		index = c.getColumnIndex("fn");
		if (!c.isNull(index)) {
			attachment.setFilename(c.getString(index));
		}
		
		readAttributes(c, attachment.getAttributes(), partAttributes);

		index = c.getColumnIndex("_data");
		if (!c.isNull(index)) {
			String contentUri = "content://mms/part/" + c.getInt(c.getColumnIndex("_id"));
			String data = c.getString(index);
			// The name after the last slash is kept. Example: data "dir/PART_1" yields file
			// "client_PART_1" in the storage directory.
			String fileName = data.substring(data.lastIndexOf("/") + 1, data.length());
			attachment.setContentToken(writeAttachmentFile(contentUri, fileName));
		}
		
		return attachment;
	}
	
	/**
	 * Copies the part's bytes from the content provider into storageDirectory/client_<fileName>
	 * and returns that path. An existing file with the same name is opened through the factory
	 * again, and any failure surfaces as MessageException.
	 */
	private String writeAttachmentFile(final String contentUri, final String fileName) throws MessageException {
		FileOutputStream fileOutputStream = null;
		InputStream inputStream = null;
		
		this.log.debug("MmsClientMessageStore", "generateFile");
		
		String fileLocation = this.getStorageDirectory() + "/client_" + fileName;
		
		try {
			this.log.debug("MmsClientMessageStore", "fileLocation: %s\ncontentUri: %s", fileLocation, contentUri);
			// Read data
            fileOutputStream = fileStreamFactory.openFileStream(new File(fileLocation));

			inputStream = contentResolver.openInputStream(Uri.parse(contentUri));
			IOUtils.copy(inputStream, fileOutputStream);
		}
		catch (Exception e) {
			this.log.error("MmsClientMessageStore", "Error occurred generating file");
            throw new MessageException(e);
		}
		finally {
			IOUtils.closeQuietly(fileOutputStream);
			IOUtils.closeQuietly(inputStream);
		}
		
		return fileLocation;
	}

	@Override
	protected final AttributeDescription[] getMessageDescriptions() {
		return messageAttributes;
	}

	@Override
	protected final AttributeDescription[] getAttachmentDescriptions() {
		return partAttributes;
	}

	@Override
	protected final AttributeDescription[] getExtraDescriptions() {
		return addressAttributes;
	}

	/**
	 * Returns the folder that holds attachment files copied out of the provider by
	 * writeAttachmentFile.
	 */
	public final String getStorageDirectory() {
		return storageDirectory;
	}
	
}
