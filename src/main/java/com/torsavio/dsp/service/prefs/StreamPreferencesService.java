package com.torsavio.dsp.service.prefs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;

/**
 * The {@code StreamPreferencesService} manages the Preferences storage
 * using InputStream and OutputStream.
 * Specialized class should extend this {@code StreamPreferencesService} class and just
 * return the corresponding stream for the given preferences node name. 
 *
 */
public abstract class StreamPreferencesService extends PreferencesService {
	
	/**
	 * The specialized classes must introduce here the mechanisms to
	 * return the InputStream to read the information from a preferences
	 * node identified by the given name.
	 *
	 * @param name The preferences node name to return the stream for.
	 * @return The input stream to read the preferences from.
	 */
	protected abstract InputStream openInput(String name) throws FileNotFoundException;
	
	/**
	 * The specialized classes must introduce here the mechanisms to
	 * return the OutputStream to write the information to a preferences
	 * node identified by the given name.
	 *
	 * @param name The preferences node name to return the stream for.
	 * @return The output stream to write the preferences to.
	 */
	protected abstract OutputStream openOutput(String name) throws FileNotFoundException;
	
	/**
	 * From the parent class, {@inheritDoc}
	 *
	 * Implements the method to store the data from the given {@code Preferences}
	 * instance using the openOutput method implementation to return the
	 * OutputStream.
	 * Then it closes that stream and releases that resource to the OS.
	 *
	 * @throw IOException Thrown if the stream cannot be opened or written,
	 *		or a value has a non-supported type.
	 * @see PreferencesService#readPreferences
	 */
	@Override
	public final void writePreferences(final Preferences preferences) throws IOException {
		// Layout: int entry count, then for each entry a UTF key, an int type code and the value.
		// A byte array is an int length followed by the bytes. readPreferences and readEntry must
		// read exactly this order.
		DataOutputStream os = null;
		final Enumeration e;
		try {
			os = new DataOutputStream(openOutput(preferences.getName()));
			// The count comes from size() before iterating, and the reader trusts it to know how
			// many entries follow.
			os.writeInt(preferences.size());
			String key;
			e = preferences.keys();
			while(e.hasMoreElements()) {
				key = (String)e.nextElement();
				os.writeUTF(key);
				os.writeInt(preferences.getType(key));
				switch(preferences.getType(key)) {
					case 0: // String
						// writeUTF fails with an IOException once the encoded string exceeds 65535
						// bytes.
						os.writeUTF((String)preferences.getValue(key));
						break;
					case 1: // byte array
						final byte[] bbuf;
						os.writeInt((bbuf = (byte[])preferences.getValue(key)).length);
						os.write(bbuf);
						break;
					case 2: // boolean
						os.writeBoolean(((Boolean)preferences.getValue(key)).booleanValue());
						break;
					case 3: // int
						os.writeInt(((Integer)preferences.getValue(key)).intValue());
						break;
					case 4: // long
						os.writeLong(((Long)preferences.getValue(key)).longValue());
						break;
					default:
						// An unknown type aborts with entries already written, so the stream is
						// left holding a partial node.
						throw(new IOException("Write of non-supported type: " + preferences.getType(key)));
				} // End of switch
			} // End of while
		} finally {
			// Exceptions thrown while closing are printed rather than thrown, so the caller does
			// not see them.
			closeQuietly(os);
		} // End of try-finally
	} // End of writePreferences
	
	/**
	 * From the parent class, {@inheritDoc}.
	 *
	 * Implements the method to return true if and only if the given
	 * name can be opened by the openInput method of the specialized
	 * class.
	 *
	 * @see PreferencesService#readPreferences
	 */
	@Override
	public final boolean exists(String name) {
		boolean read;
		try {
			// Any IOException from openInput, such as FileNotFoundException, makes the node count
			// as missing.
			closeQuietly(openInput(name));
			read = true;
		} catch(IOException ioe) {
			return(false);
		} // End of try-catch
		return(read);
	} // End of exists
	
	/**
	 * From the parent class, {@inheritDoc}
	 *
	 * <p>
	 * The implementation of this method uses the openInput method
	 * of the specialized class to get the InputStream object, then
	 * it closes the stream and releases the corresponding resource
	 * to the OS.
	 *
	 * @throw IOException Reading data failed; the preferences are
	 *		cleared in that case.
	 *
	 * @see PreferencesService#writePreferences
	 */
	@Override
	public final void readPreferences(final Preferences preferences) throws IOException {
		InputStream is;
		// Create the communication streams to retrieve
		// the persistent storage and decode the read bytes
		// to assign it to the corresponding given Preferences
		// instance.
		DataInputStream is2 = null;
		// A node that cannot be opened is treated as new, leaving the preferences unchanged and
		// throwing nothing.
		try {
			is = openInput(preferences.getName());
		} catch(IOException ioe) {
			// Without an input stream the preferences don't need
			// to be necessary read, because they are just created
			// at that instant in memory.
			return;
		} // End of try-catch
		try {
			is2 = new DataInputStream(is);
			// A count of zero or less reads no entries.
			int size = is2.readInt();
			String key;
			while(size-- > 0) {
				// Read the entry name from the stream and
				// retrieve the type data and the value from
				// the same stream.
				readEntry(is2, preferences, (key = is2.readUTF()));
			} // End of while
		} catch(final IOException ioe) {
			// Problem reading the information from the
			// Preferences node storage, then drop the partially
			// read values and report the failure.
			preferences.clear();
			// The partial values were cleared first, so the caller sees an empty node rather than
			// a mix of read and missing entries.
			throw ioe;
		} finally {
			closeQuietly(is2);
		} // End of try-finally
	} // End of readPreferences
	
	
	/**
	 * Reads the entry type and value of an specified entry name from
	 * the given stream and associate the read value and type to the
	 * given Preferences instance.
	 *
	 * Assume the given key has been already read, so the reading operation
	 * instead of reading the key reads firstly the type and finally the
	 * value.
	 * 
	 * @param is The input stream to read the type and value from.
	 * @param preferences The preferences instance to associate data to.
	 * @param key The already read entry name.
	 */
	public void readEntry(final DataInputStream is, final Preferences preferences, final String key) throws IOException {
		// The key is already consumed; the type code comes next, then a value encoded as
		// writePreferences writes it.
		final int type;
		switch(type = is.readInt()) {
			case 0: // String
				preferences.put(key, is.readUTF(), type);
				break;
			case 1: // byte array
				final byte[] bbuf = new byte[is.readInt()];
				is.read(bbuf);
				preferences.put(key, bbuf, type);
				break;
			case 2: // boolean
				preferences.put(key, Boolean.valueOf(is.readBoolean()), type);
				break;
			case 3: // int
				preferences.put(key, Integer.valueOf(is.readInt()), type);
				break;
			case 4: // long
				preferences.put(key, Long.valueOf(is.readLong()), type);
				break;
			default:
				// An unknown code aborts the read, which makes readPreferences clear the node and
				// rethrow.
				throw(new IOException("Read of non-supported type: " + type));
		} // End of switch
	
	} // End of readEntry
	
	/**
	 * Close the given stream, reader or writer, printing the stack
	 * trace of any exception thrown while closing it.
	 *
	 * @param stream The stream to close.
	 */
	private static void closeQuietly(Object stream) {
		// Accepts null; any object other than the four stream kinds is ignored.
		try {
			if(stream != null) {
				if(stream instanceof InputStream) {
					((InputStream)stream).close();
				} else if(stream instanceof OutputStream) {
					((OutputStream)stream).close();
				} else if(stream instanceof Reader) {
					((Reader)stream).close();
				} else if(stream instanceof Writer) {
					((Writer)stream).close();
				} // End of embedded if
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	} // End of closeQuietly
	
} // End of StreamPreferencesService class.
