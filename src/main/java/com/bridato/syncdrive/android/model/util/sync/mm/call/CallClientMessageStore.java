/*
 * Adapts the Android call log to the message-store contract, so each call row is handled as a
 * Message whose id is "c" followed by the row's _id. getMessageId writes a Message as a new call
 * row and returns that prefixed id. findMessageIds finds rows that equal a Message on number,
 * date, duration and stored type. createMessage is the hook that turns a cursor row back into a
 * Message. In both directions the message direction decides whether the number and date come from
 * the first recipient and sent time or from the sender and received time.
 */
package com.bridato.syncdrive.android.model.util.sync.mm.call;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.sync.mm.AbstractClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.AttributeDescription;
import com.bridato.syncdrive.android.model.util.sync.mm.AttributeDescription.DBType;
import com.bridato.syncdrive.android.model.util.sync.mm.ClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.ClientMessageStore.MessageIdIterator;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageDirection;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CallClientMessageStore extends AbstractClientMessageStore implements ClientMessageStore {

	private static final String TAG = "CallClientMessageStore";

	/**
	 * Public so findMessageIds can read the message's type attribute through
	 * typeDescription.attributeName.
	 */
	public static final AttributeDescription typeDescription = new AttributeDescription("type", DBType.INT, 8, "a");
	public static final AttributeDescription newDescription = new AttributeDescription("new", DBType.INT, 8, "b");

	/**
	 * Passed to readAttributes in createMessage, returned as the message descriptions, and used to
	 * build attributeMap.
	 */
	static final AttributeDescription[] attributeDescriptions = new AttributeDescription[] {typeDescription, newDescription};
	
	/**
	 * Projection for getMessageById; it holds the four columns createMessage reads directly, plus
	 * NEW for the attributes.
	 */
	private final String[] messageColumns = new String[]{CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.NEW};
	HashMap<String, AttributeDescription> attributeMap = null;

    @Inject
	public CallClientMessageStore(Log log, ContentResolver contentResolver, ApiConfigManager apiConfigManager) {
		// -1 fills the final argument, where the SMS store passes its configured maximum age in
		// days.
		super(MessageType.CALL, log, contentResolver, apiConfigManager.getSdkVersion(), apiConfigManager.getBatchSize(), -1);
		// Keyed by attributeName so writeAttributes can match a message attribute to its
		// description by name.
		attributeMap = new HashMap<String, AttributeDescription>(attributeDescriptions.length);
		for (AttributeDescription ad : attributeDescriptions) {
			attributeMap.put(ad.attributeName, ad);
		}
	}

	@Override
	public final void clear() {
		// No-op for the call log.
	}

	/**
	 * Inserts the message as a new call row and returns "c" plus the last path segment of the
	 * returned URI, so a URI ending in 42 gives "c42". Any failure, including a null URI, is
	 * logged and wrapped in MessageException. sneakyThrow then rethrows it without a throws
	 * clause.
	 */
	@Override
	public final String getMessageId(Message message) {
		try {
			log.debug(TAG, "addMessage");	

			String id = null;
			try {
				Uri uri = CallLog.Calls.CONTENT_URI;
				
				log.debug(TAG, "createContentValues");
				ContentValues values = new ContentValues();
				String number;
				long date;
				// The direction is compared case-insensitively with OUT. An outbound message
				// without recipients fails at get(0) and ends as MessageException.
				if (message.getDirection().equalsIgnoreCase( MessageDirection.OUT.toString())) {
					number = message.getRecipients().get(0).toString();
					date = message.getSent().getTime();
				} else {
					number = message.getSender();
					date = message.getReceived().getTime();
				}
			
				values.put(CallLog.Calls.DATE, date);
				values.put(CallLog.Calls.DURATION, message.getDuration());
				values.put(CallLog.Calls.NUMBER, number);	
				// Copies the message's type and new attributes into values, using the columns
				// found through attributeMap.
				writeAttributes(values, message.getAttributes(), attributeMap);

				int type = values.getAsInteger(CallLog.Calls.TYPE);
				// Only types 1 to 3 are kept, so 2 stays 2 and 5 or 0 becomes INCOMING_TYPE.
				// toStoredCallType applies the same rule, so findMessageIds queries the value that
				// was actually stored.
				if (type <= 0 || type > 3) {
					values.remove(CallLog.Calls.TYPE);
					values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
				}
				
				log.debug(TAG, "ContentValues: %s", values);
				
				Uri messageUri = contentResolver.insert(uri, values);
				if (messageUri != null) {
					id = messageUri.getLastPathSegment();
					log.debug(TAG, "Inserted %s returned id: %s%s", messageUri, "c", id);
					
				} else {
					throw new MessageException("No message URI returned from insertion");
				}

			} catch (Exception e) {
				log.error(TAG, "Failed to insert a message");
				log.debug(TAG, messageToString(message));
				// The MessageException thrown for a null URI is also caught here and wrapped a
				// second time.
				throw new MessageException(e);
			}
		
			return "c" + id;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final Message getMessageById(String id) throws MessageException {
		log.debug(TAG, "getMessage");	
		// Builds the row URI from the content URI and the id passed through removePrefix with "c".
		// The row is then read with messageColumns.
		Uri uri = Uri.parse(CallLog.Calls.CONTENT_URI + "/" + removePrefix(id, "c")); 
		return super.getMessage(uri, id, messageColumns);
	}
	
	@Override
	public final boolean hasMessage(String id) throws MessageException {
		log.debug(TAG, "containsMessage %s", id);	
		return super.containsMessage(CallLog.Calls.CONTENT_URI, removePrefix(id, "c"));
	}
	
	@Override
	public final int countMessages(boolean outbound) throws MessageException {
		log.debug(TAG, "size");	
		return super.getMessageCount(CallLog.Calls.CONTENT_URI, outbound);
	}
	
	@Override
	public final MessageIdIterator iterateMessageIds(boolean outbound) {
		// Passes the "c" prefix so iterated ids have the same form as those returned by
		// getMessageId.
		return super.createMessageIdIterator(CallLog.Calls.CONTENT_URI, "c", outbound);
	}

	@Override
	public final List<String> findMessageIds(Message message, long tolerance) {
		try {
			log.debug(TAG, "findMatchingMessages");	
			// The tolerance is not used for calls.
			boolean outbound = message.getDirection().equalsIgnoreCase( MessageDirection.OUT.toString());
			final String number;
			final long date;
			if (outbound) {
				number = message.getRecipients().get(0).toString();
				date = message.getSent().getTime();
			} else {
				number = message.getSender();
				date = message.getReceived().getTime();
			}
			// All four columns must match exactly, and date is compared by equality, so a call
			// stored one millisecond apart is not found.
			final String selection = CallLog.Calls.NUMBER + "=? and " 
										+ CallLog.Calls.DATE + "=? and " 
										+ CallLog.Calls.DURATION + "=? and " 
										+ CallLog.Calls.TYPE + "=?";

		    final String[] selectionArgs = {
		    	      number,
		    	      String.valueOf(date),
		    	      String.valueOf(message.getDuration()),
		    	      toStoredCallType(getAttributeValue(typeDescription.attributeName, message.getAttributes()))};
		    final List<String> ids = new ArrayList<String>();
		    Cursor cursor = null;
			try {
				log.debug(TAG, "query string: %s values: %s %s %s %s", selection, selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3]);		
				cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID}, selection, selectionArgs, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						ids.add("c" + cursor.getLong(0));
					}
				} else {
					log.error(TAG, "Failed to query a message");
					log.debug(TAG, messageToString(message));
					// A null cursor is treated as a failed query; this exception is wrapped again
					// by the catch below.
					throw new MessageException();	
				}
			} catch (Exception e) {
				throw new MessageException(e);
			} finally {
				// Runs on every path, so the cursor is closed even when the query or the loop
				// throws.
				closeCursor(cursor);
			}
			log.debug(TAG, "IDs returned: %s", new ObjectArray(ids));
			return ids;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Only OUTGOING_TYPE rows become outbound, taking the number as recipient and the date as sent
	 * time. All other types, missed calls included, become inbound with the number as sender.
	 * readAttributes then copies the type and new columns into attributes.
	 */
	@Override
	protected final Message createMessage(Cursor cursor) {
		log.debug(TAG, "createMessage");	
		Message message = new Message();
		message.setType(MessageType.CALL.toString());
		message.setDuration(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)));
		int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
		String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
		long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
		if (callType == CallLog.Calls.OUTGOING_TYPE) {
			message.getRecipients().add(number);
			message.setSent(new Date(date));
			message.setDirection(MessageDirection.OUT.toString());
		} else {
			message.setSender(number);
			message.setReceived(new Date(date));
			message.setDirection(MessageDirection.IN.toString());
		}
		readAttributes(cursor, message.getAttributes(), attributeDescriptions);
		
		log.debug(TAG, messageToString(message));	
		return message;
	}

	@Override
	protected final AttributeDescription[] getMessageDescriptions() {
		return attributeDescriptions;
	}

	@Override
	protected final AttributeDescription[] getExtraDescriptions() {
		return null;
	}

	@Override
	protected final AttributeDescription[] getAttachmentDescriptions() {
		return null;
	}

	// Maps a type value the same way getMessageId stores it: values outside 1 to 3 become incoming.
	private static String toStoredCallType(String type) {
		try {
			// Integer.parseInt also throws for null, so a null type is returned unchanged. For
			// example, "9" gives the incoming type and "3" stays "3".
			int value = Integer.parseInt(type);
			if (value <= 0 || value > 3) {
				return String.valueOf(CallLog.Calls.INCOMING_TYPE);
			}
		} catch (NumberFormatException e) {
			// Not a number; the value is queried as given.
		}
		return type;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
