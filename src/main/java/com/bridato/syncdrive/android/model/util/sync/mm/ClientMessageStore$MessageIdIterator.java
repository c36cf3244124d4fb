package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Iterator whose steps may fail with MessageException because they read the store.
 */
public interface ClientMessageStore$MessageIdIterator {
    boolean hasNext() throws MessageException;

    String next() throws MessageException;
}
