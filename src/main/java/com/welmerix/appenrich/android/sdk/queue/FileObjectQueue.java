/*
 * Persists a first-in, first-out queue in a file of length-prefixed records while mirroring the
 * records' bytes in memory, so size and peek never read the disk. The constructor loads the file
 * or creates an empty one; add appends one record and syncs it; remove drops the head in memory
 * and rewrites the whole file through a temporary file renamed over it. The Converter turns
 * entries into bytes on add and back on peek and setListener, so each peek builds a new object.
 * The listener is called outside the lock, after the file has changed.
 */
package com.welmerix.appenrich.android.sdk.queue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A queue kept in a file, so its entries outlive the process. The file holds one record per
 * entry, a 4-byte length and then the entry's bytes, oldest first. An add appends a record; a
 * remove writes the remaining records to a new file that then replaces the old one. A record cut
 * short by a crash during an add is dropped on the next start.
 *
 * @param <T> the type of the entries
 */
public class FileObjectQueue<T> implements ObjectQueue<T> {

    /**
     * Turns entries into bytes and back.
     */
    public interface Converter<T> {

        T from(byte[] bytes) throws IOException;

        void toStream(T entry, OutputStream bytes) throws IOException;
    }

    private final File file;
    private final Converter<T> converter;
    /**
     * Raw record bytes in file order, head first.
     */
    private final LinkedList<byte[]> records = new LinkedList<byte[]>();
    private Listener<T> listener;

    /**
     * @throws IOException if the file can't be read or written, or holds a record of a bad length
     */
    public FileObjectQueue(File file, Converter<T> converter) throws IOException {
        this.file = file;
        this.converter = converter;
        if (file.exists()) {
            // A torn tail is rewritten away at once; otherwise the next append would land after
            // half a record and misalign every length read after it.
            boolean truncated = read();
            if (truncated) {
                write();
            }
        } else {
            // write goes through the temporary file and rename, so even the first empty file
            // appears whole.
            write();
        }
    }

    @Override
    public synchronized int size() {
        return records.size();
    }

    @Override
    public void add(T entry) {
        try {
            // The entry is converted before the lock is taken, so a slow Converter doesn't hold up
            // other queue calls.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            converter.toStream(entry, bytes);
            byte[] record = bytes.toByteArray();
            synchronized (this) {
                FileOutputStream out = new FileOutputStream(file, true);
                try {
                    DataOutputStream data = new DataOutputStream(out);
                    data.writeInt(record.length);
                    data.write(record);
                    data.flush();
                    // sync forces the record onto the disk, and the in-memory list grows only
                    // after the write succeeded, so a failed add never shows in size or peek.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                records.add(record);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to add entry to " + file, e);
        }
        // Called after the lock is released, so other threads aren't held while the listener runs;
        // by then the entry is already on disk.
        if (listener != null) {
            listener.onAdd(this, entry);
        }
    }

    /**
     * @throws RuntimeException if the head can't be converted back, e.g. a class that changed
     */
    @Override
    public T peek() {
        byte[] record;
        synchronized (this) {
            // Only the bytes are taken under the lock; the conversion runs outside it and makes a
            // new object on each call.
            record = records.peek();
        }
        if (record == null) {
            return null;
        }
        try {
            return converter.from(record);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read the head of " + file, e);
        }
    }

    @Override
    public void remove() {
        synchronized (this) {
            if (records.isEmpty()) {
                return;
            }
            // The head leaves memory first, then the file is rewritten from what remains, so each
            // remove costs time in proportion to the whole queue.
            records.removeFirst();
            try {
                write();
            } catch (IOException e) {
                throw new RuntimeException("Failed to remove the head of " + file, e);
            }
        }
        if (listener != null) {
            listener.onRemove(this);
        }
    }

    /**
     * Converts every entry already in the file for the listener, so a corrupt entry throws here.
     */
    @Override
    public void setListener(Listener<T> listener) {
        // Existing entries are copied under the lock and replayed outside it; the listener is
        // stored only after the replay, so if a conversion throws, the previous listener stays.
        if (listener != null) {
            List<byte[]> existing;
            synchronized (this) {
                existing = new ArrayList<byte[]>(records);
            }
            for (byte[] record : existing) {
                try {
                    listener.onAdd(this, converter.from(record));
                } catch (IOException e) {
                    throw new RuntimeException("Failed to read an entry of " + file, e);
                }
            }
        }
        this.listener = listener;
    }

    /**
     * @return true if the last record was cut short and left out
     */
    private boolean read() throws IOException {
        // Each length is checked against the bytes left before reading, so a cut-short record ends
        // the load instead of reading past the end. Example: a 10-byte file with length 8 has 6
        // bytes left after the length; 8 > 6, so it returns true, keeping the records before it.
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            long remaining = file.length();
            while (remaining > 0) {
                if (remaining < 4) {
                    return true;
                }
                int length = in.readInt();
                remaining -= 4;
                // add never writes a negative length, so one fails the constructor as corruption
                // rather than being skipped.
                if (length < 0) {
                    throw new IOException("Corrupt record length " + length + " in " + file);
                }
                if (length > remaining) {
                    return true;
                }
                byte[] record = new byte[length];
                in.readFully(record);
                remaining -= length;
                records.add(record);
            }
            return false;
        } catch (EOFException e) {
            return true;
        } finally {
            in.close();
        }
    }

    private void write() throws IOException {
        // The new contents go to a ".tmp" file beside the queue file and replace it by rename, so
        // a crash mid-write leaves the old file whole.
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            DataOutputStream data = new DataOutputStream(out);
            for (byte[] record : records) {
                data.writeInt(record.length);
                data.write(record);
            }
            data.flush();
            out.getFD().sync();
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false rather than throwing, so it is turned into
        // an IOException here.
        if (!tmp.renameTo(file)) {
            throw new IOException("Failed to replace " + file);
        }
    }
}
