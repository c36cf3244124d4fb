package com.torsavio.android.dsp.service.prefs;

import android.content.Context;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.StreamPreferencesService;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class AndroidPreferencesService extends StreamPreferencesService implements
		BundleActivator {
	private Context context;

	@Override
	protected final InputStream openInput(String fileName)
			throws FileNotFoundException {
		// A null context before start surfaces as a missing file, so callers treat it as no
		// preferences.
		try {
			return context.openFileInput(fileName);
		} catch (NullPointerException e) {
			throw new FileNotFoundException("The file " + fileName + " not exists.");
		}
	}

	@Override
	protected final OutputStream openOutput(String fileName)
			throws FileNotFoundException {
		return context.openFileOutput(fileName, Context.MODE_PRIVATE);
	}

	@Override
	public void start(BundleContext bundleContext) {
		this.context =  (Context)bundleContext.getService(Context.class.getName());
	}

	@Override
	public void stop(BundleContext context) {
	}
	
	
	@Override
	public final void rename(String from, String to) throws IOException {
		// Both objects are fetched before saving so the source file reflects its in-memory state.
		Preferences source = getPreferences(from);
		Preferences target = getPreferences(to);

		// Saving first ensures the file read below contains the latest source entries.
		source.save();

		InputStream in;
		try {
			in = openInput(source.getName());
		} catch (IOException err) {
			/*
			 * If there is no existing preferences file, there is nothing to
			 * transfer.
			 */
			return;
		}

		/*
		 * Do the preferences object hand-off.
		 */
		DataInputStream dataIn = null;
		try {
			dataIn = new DataInputStream(in);

			/*
			 * Copy all of the data from the old Preferences to the new
			 * Preferences.
			 */
			int size = dataIn.readInt();
			// File layout is an entry count, then for each entry a UTF key followed by a typed
			// value.
			for (int i = 0; i < size; ++i) {
				// Entry key must always be a string.
				String key = dataIn.readUTF();

				// Read the value and place in new properties.
				readEntry(dataIn, target, key);
			}

			// Only after every entry is copied is the target persisted.
			target.save();

		} catch (IOException err) {
			/*
			 * At least one entry may have been copied before the failure, so
			 * the partial transfer is discarded.
			 */
			target.clear();
			// The old file is kept when the copy fails, so no data is lost.
			throw err;

		} finally {
			// Closing the data stream also closes the underlying input stream.
			closeQuietly(dataIn);
		}

		/*
		 * Clean up the old preferences file.
		 */
		context.deleteFile(from);
	}

	@Override
	public final void readEntry(DataInputStream in, Preferences preferences, String key)
			throws IOException {
		// Type codes: 0 string, 1 length-prefixed bytes, 2 boolean, 3 int, 4 long; anything else
		// aborts the read.
		int type = in.readInt();

		switch (type) {

		case 0:
			preferences.put(key, in.readUTF(), type);
			break;

		case 1:
			int size = in.readInt();
			byte[] bytearr = new byte[size];
			// A single read may fill fewer than size bytes; the remainder stays zero.
			in.read(bytearr);
			preferences.put(key, bytearr, type);
			break;

		case 2:
			preferences.put(key, in.readBoolean(), type);
			break;

		case 3:
			preferences.put(key, in.readInt(), type);
			break;

		case 4:
			preferences.put(key, in.readLong(), type);
			break;

		default:
			throw new IOException("Read of non-supported type: " + type);
		}
	}

    /**
     * Clears only in-memory entries; nothing is written to storage.
     */
    public final void clearPreferences(){
    	this.entries.clear();
    }

	/**
	 * Closes any stream or reader kind, ignoring null and logging close failures instead of
	 * throwing.
	 */
	private static void closeQuietly(Object closer) {
		try {
			if (closer == null)
				;
			else if (closer instanceof InputStream)
				((InputStream) closer).close();
			else if (closer instanceof OutputStream)
				((OutputStream) closer).close();
			else if (closer instanceof Reader)
				((Reader) closer).close();
			else if (closer instanceof Writer)
				((Writer) closer).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
