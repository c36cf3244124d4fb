package com.bridato.syncdrive.android.model.util.sync.mm.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.AbstractClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.AttributeDescription;
import com.bridato.syncdrive.android.model.util.sync.mm.AttributeDescription.DBType;
import com.bridato.syncdrive.android.model.util.sync.mm.ClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.ClientMessageStore.MessageIdIterator;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageDirection;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.NotDefaultSmsAppException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SmsClientMessageStore extends AbstractClientMessageStore implements ClientMessageStore {

	public static final AttributeDescription protocolDescription = new AttributeDescription("protocol", DBType.INT, 8, "a");
	public static final AttributeDescription readDescription = new AttributeDescription("read", DBType.INT, 8, "b");
	public static final AttributeDescription statusDescription = new AttributeDescription("status", DBType.INT, 8, "c");
	public static final AttributeDescription typeDescription = new AttributeDescription("type", DBType.INT, 8, "d");
	public static final AttributeDescription replyPathPresentDescription = new AttributeDescription("reply_path_present", DBType.INT, 8, "e");
	public static final AttributeDescription serviceCenterDescription = new AttributeDescription("service_center", DBType.STRING, 8, "f");
	public static final AttributeDescription lockedDescription = new AttributeDescription("locked", DBType.INT, 8, "g");
	public static final AttributeDescription errorCodeDescription = new AttributeDescription("error_code", DBType.INT, 8, "h");
	public static final AttributeDescription seenDescription = new AttributeDescription("seen", DBType.INT, 8, "i");
	public static final AttributeDescription smsCcDescription = new AttributeDescription("sms_cc", DBType.INT, 8, "j");
	
	/**
	 * sms_cc is kept out of attributeDescriptions, so writeAttributes never maps it to a column.
	 * attachThreadId reads it to set thread_id instead, and it is exposed as the extra
	 * description.
	 */
	static final AttributeDescription[] recipientAttributeDescriptions = new AttributeDescription[] {smsCcDescription};
	/**
	 * read and seen are left out here: getMessageId forces them to "1", and readAttributes does
	 * not copy them back into attributes.
	 */
	static final AttributeDescription[] attributeDescriptions = new AttributeDescription[] {protocolDescription, statusDescription,  typeDescription, replyPathPresentDescription, serviceCenterDescription, lockedDescription, errorCodeDescription};
			
	/**
	 * Address, type and body must match exactly, and date must lie in an inclusive window. The
	 * five placeholders are filled in this order by selectionArgs in findMessageIds.
	 */
	String matchSelection = "address=? and " + typeDescription.columnName + "=? and body=? and date>=? and date<=?"; 
	HashMap<String, AttributeDescription> attributeMap = null;

	@Inject
	public SmsClientMessageStore(Log log, ContentResolver contentResolver, ApiConfigManager apiConfigManager) {
		super(MessageType.SMS, log, contentResolver, apiConfigManager.getSdkVersion(), apiConfigManager.getBatchSize(), apiConfigManager.getSmsMaxAgeDays());
		// Keyed by attributeName so writeAttributes can find each column description from a
		// message attribute's name.
		attributeMap = new HashMap<String, AttributeDescription>(attributeDescriptions.length);
		AttributeDescription[] descriptions = attributeDescriptions;
		int count = descriptions.length;

		for(int index = 0; index < count; ++index) {
			AttributeDescription description = descriptions[index];
			attributeMap.put(description.attributeName, description);
		}

	}

	@Override
	public final void clear() {
		this.updateConversationTimestamps();
	}

	/**
	 * Returns "s" plus the new row's id. A returned last segment of "0" raises
	 * NotDefaultSmsAppException instead of producing an id. Unlike the call store, exceptions that
	 * are already MessageException pass through without another wrapper.
	 */
	@Override
	public final String getMessageId(Message message) {
		try {
			this.log.debug("SmsClientMessageStore", "addMessage");
			String id = null;

			String result;
			try {
				ContentResolver resolver = this.contentResolver;
				Uri uri = Uri.parse("content://sms");
				this.log.debug("SmsClientMessageStore", "createContentValues");
				ContentValues values = new ContentValues();
				String address;
				long date;
				if (message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString())) {
					date = message.getSent().getTime();
					address = message.getRecipients().get(0).toString();
					// date_sent is written only when the SDK version is above 13. For outbound
					// messages it holds the received time, which createMessage reads back into
					// received.
					if (this.version > 13 && message.getReceived() != null) {
						values.put("date_sent", message.getReceived().getTime());
					}
				} else {
					date = message.getReceived().getTime();
					address = message.getSender();
				}

				values.put("date", date);
				// findMessageIds and createMessage strip whitespace the same way, so a stored
				// address can be matched and read back consistently.
				values.put("address", removeWhitespace(address));
				values.put("subject", message.getTitle());
				values.put("body", message.getBody());
				writeAttributes(values, message.getAttributes(), this.attributeMap);
				// Forced after writeAttributes, so every inserted message is stored as read and
				// seen whatever its attributes say.
				values.put(readDescription.columnName, "1");
				values.put(seenDescription.columnName, "1");
				// Must run before insert, because it adds thread_id to values. Without an sms_cc
				// attribute, no thread id is set.
				attachThreadId(message, values);
				this.log.debug("SmsClientMessageStore", "ContentValues: %s", values);
				Uri messageUri = resolver.insert(uri, values);
				if (messageUri == null) {
					throw new MessageException("No message URI returned from insertion");
				}

				String lastPathSegment = messageUri.getLastPathSegment();
				if ("0".equals(lastPathSegment)) {
					throw new NotDefaultSmsAppException();
				}

				this.log.debug("SmsClientMessageStore", "Inserted %s returned id: %s%s", messageUri, "s", lastPathSegment);
				id = lastPathSegment;
			} catch (Exception e) {
				this.log.error("SmsClientMessageStore", "Failed to insert a message");
				this.log.debug("SmsClientMessageStore", this.messageToString(message));
				// Anything else, such as a failure at get(0) on an empty recipient list, is
				// wrapped in MessageException.
				if (!(e instanceof MessageException)) {
					throw new MessageException(e);
				}

				throw (MessageException)e;
			}

			result = "s" + id;
			return result;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final Message getMessageById(String id) throws MessageException {
		this.log.debug("SmsClientMessageStore", "getMessage");
		Uri uri = Uri.parse("content://sms/" + removePrefix(id, "s"));
		// A null projection fetches all columns, which createMessage needs for subject, date_sent,
		// thread_id and the attribute columns.
		return super.getMessage(uri, id, (String[])null);
	}

	@Override
	public final boolean hasMessage(String id) throws MessageException {
		this.log.debug("SmsClientMessageStore", "containsMessage %s", id);
		return super.containsMessage(Uri.parse("content://sms"), removePrefix(id, "s"));
	}

	@Override
	public final int countMessages(boolean outbound) throws MessageException {
		this.log.debug("SmsClientMessageStore", "size");
		return super.getMessageCount(Uri.parse("content://sms"), outbound);
	}

	@Override
	public final MessageIdIterator iterateMessageIds(boolean outbound) {
		return super.createMessageIdIterator(Uri.parse("content://sms"), "s", outbound);
	}

	/**
	 * The window is inclusive: with date 1000 and tolerance 500, rows dated 500 through 1500
	 * match. Results come in ascending date order. The type value is queried as given, without the
	 * range mapping the call store applies.
	 */
	@Override
	public final List<String> findMessageIds(Message message, long tolerance) {
		try {
			this.log.debug("SmsClientMessageStore", "findMatchingMessages");
			boolean outbound = message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());
			long date;
			String address;
			if (outbound) {
				date = message.getSent().getTime();
				address = removeWhitespace(message.getRecipients().get(0).toString());
			} else {
				date = message.getReceived().getTime();
				address = removeWhitespace(message.getSender());
			}

			String[] selectionArgs = new String[]{address, getAttributeValue(typeDescription.attributeName, message.getAttributes()), message.getBody(), String.valueOf(date - tolerance), String.valueOf(date + tolerance)};
			List<String> ids = new ArrayList<String>();
			Cursor cursor = null;

			try {
				this.log.debug("SmsClientMessageStore", "query string: %s values: %s, %s, %s, %s, %s", this.matchSelection, selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3], selectionArgs[4]);
				cursor = this.contentResolver.query(Uri.parse("content://sms"), new String[]{"_id"}, this.matchSelection, selectionArgs, "date ASC");
				if (cursor == null) {
					this.log.error("SmsClientMessageStore", "Failed to query a message");
					this.log.debug("SmsClientMessageStore", this.messageToString(message));
					throw new MessageException();
				}

				// The loop body is empty; the update clause adds "s" plus each _id while
				// moveToNext advances.
				for(; cursor.moveToNext(); ids.add("s" + cursor.getLong(0))) {
				}
			} catch (Exception e) {
				throw new MessageException(e);
			} finally {
				closeCursor(cursor);
			}

			this.log.debug("SmsClientMessageStore", "IDs returned: %s", ids);
			return ids;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Splits the sms_cc value on commas and adds each part as a "recipient" query parameter, so
	 * "a,b" gives threadID?recipient=a&recipient=b. The provider's first row supplies the
	 * thread_id put into values. A null cursor or empty result fails the insert with
	 * MessageException. If reading the attribute throws, it is ignored and no thread id is added.
	 */
	private void attachThreadId(Message message, ContentValues values) throws MessageException {
		this.log.debug("SmsClientMessageStore", "getThreadId");
		String recipients = null;

		try {
			recipients = getAttributeValue("sms_cc", message.getAttributes());
		} catch (MessageException e) {
			// Ignored; the thread id is then left unset.
		}

		if (recipients != null) {
			String[] addresses = recipients.split(",");
			Uri.Builder builder = Uri.parse("content://mms-sms/threadID").buildUpon();
			int count = addresses.length;

			for(int index = 0; index < count; ++index) {
				String address = addresses[index];
				this.log.debug("SmsClientMessageStore", "Adding recipient to thread query: %s", address);
				builder.appendQueryParameter("recipient", address);
			}

			Uri uri = builder.build();
			Cursor cursor = null;

			try {
				this.log.debug("SmsClientMessageStore", "Query URI: %s", uri);
				String[] projection = new String[]{"_id"};
				cursor = this.contentResolver.query(uri, projection, (String)null, (String[])null, (String)null);
				if (cursor == null) {
					this.log.error("SmsClientMessageStore", "Error occurred querying for thread id");
					throw new MessageException("No thread id generated");
				}

				if (!cursor.moveToFirst()) {
					this.log.error("SmsClientMessageStore", "Error occurred getting thread id");
					throw new MessageException("No thread id generated");
				}

				values.put("thread_id", cursor.getLong(0));
			} catch (Exception e) {
				throw new MessageException(e);
			} finally {
				closeCursor(cursor);
			}

		}
	}

	/**
	 * Only type 1 rows are read as inbound, with the address as sender and the date as received
	 * time. Every other type becomes outbound, with the address as recipient and the date as sent
	 * time.
	 */
	@Override
	protected final Message createMessage(Cursor cursor) {
		this.log.debug("SmsClientMessageStore", "createMessage");
		Message message = new Message();
		message.setType(MessageType.SMS.toString());
		int subjectIndex = cursor.getColumnIndex("subject");
		if (!cursor.isNull(subjectIndex)) {
			message.setTitle(cursor.getString(subjectIndex));
		}

		message.setBody(cursor.getString(cursor.getColumnIndex("body")));
		int type = cursor.getInt(cursor.getColumnIndex(typeDescription.columnName));
		String address = removeWhitespace(cursor.getString(cursor.getColumnIndex("address")));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		if (type == 1) {
			message.setSender(address);
			message.setReceived(new Date(date));
			message.setDirection(MessageDirection.IN.toString());
		} else {
			message.getRecipients().add(address);
			message.setSent(new Date(date));
			message.setDirection(MessageDirection.OUT.toString());
			int dateSentIndex;
			// getColumnIndex returns -1 when the provider has no date_sent column, so received is
			// then left unset.
			if ((dateSentIndex = cursor.getColumnIndex("date_sent")) != -1 && !cursor.isNull(dateSentIndex)) {
				message.setReceived(new Date(cursor.getLong(dateSentIndex)));
			}
		}

		readAttributes(cursor, message.getAttributes(), attributeDescriptions);
		// Only outbound rows get sms_cc rebuilt, matching the case where getMessageId uses it to
		// choose a thread.
		if (type != 1) {
			this.addOtherRecipients(message.getAttributes(), cursor.getLong(cursor.getColumnIndex("thread_id")));
		}

		this.log.debug("SmsClientMessageStore", this.messageToString(message));
		return message;
	}

	/**
	 * Reads the thread's space-separated recipient_ids and looks up each id in
	 * canonical-addresses. The addresses are joined with a trailing comma, so ids "3 7" resolving
	 * to a and b give "a,b,". split(",") in attachThreadId drops the empty tail. Errors are
	 * printed rather than thrown, so a failed lookup leaves the attribute missing or shorter.
	 */
	private void addOtherRecipients(Vector attributes, long threadId) {
		this.log.debug("SmsClientMessageStore", "addOtherRecipients(%d)", threadId);
		Cursor cursor = null;

		try {
			Uri uri = Uri.parse("content://mms-sms/conversations/" + String.valueOf(threadId) + "/recipients");
			String[] projection = new String[]{"recipient_ids"};
			if ((cursor = this.contentResolver.query(uri, projection, (String)null, (String[])null, (String)null)) != null && cursor.moveToNext()) {
				String recipientIds = cursor.getString(0);
				this.log.debug("SmsClientMessageStore", "recipient_ids = %s", recipientIds);
				if (recipientIds != null) {
					String[] recipientIdList;
					// With one recipient or none, no sms_cc attribute is added, and the single
					// recipient already set on the message stands alone.
					if ((recipientIdList = recipientIds.split(" ")).length > 1) {
						StringBuilder builder = new StringBuilder();
						String[] addressProjection = new String[]{"address"};
						int count = recipientIdList.length;

						for(int index = 0; index < count; ++index) {
							String recipientId = recipientIdList[index];
							this.log.debug("SmsClientMessageStore", "Looking up recipient id %s", recipientId);
							Cursor addressCursor = null;

							try {
								// An id with no canonical address row is skipped without adding a
								// separator.
								if ((addressCursor = this.contentResolver.query(Uri.parse("content://mms-sms/canonical-addresses"), addressProjection, "_id = ?", new String[]{recipientId}, (String)null)) != null && addressCursor.moveToNext()) {
									String address = addressCursor.getString(addressCursor.getColumnIndex("address"));
									builder.append(removeWhitespace(address)).append(",");
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (addressCursor != null) {
									addressCursor.close();
								}

							}
						}

						// Added whenever there were two or more ids, even if every lookup failed
						// and the value is empty.
						Attribute attribute = new Attribute();
						attribute.setName("sms_cc");
						attribute.setValue(builder.toString());
						attributes.add(attribute);
						this.log.debug("SmsClientMessageStore", "Added sms_cc = %s", attribute.getValue());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	@Override
	protected final AttributeDescription[] getMessageDescriptions() {
		return attributeDescriptions;
	}

	@Override
	protected final AttributeDescription[] getExtraDescriptions() {
		return recipientAttributeDescriptions;
	}

	@Override
	protected final AttributeDescription[] getAttachmentDescriptions() {
		return null;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast a no-op, so the caught Throwable is rethrown as it is, without
		// being declared.
		throw (T) thrown;
	}
}
