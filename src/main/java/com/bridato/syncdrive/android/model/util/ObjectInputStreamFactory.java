/*
 * Creates a registering ObjectInputStream that reads from the given stream.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.InputStream;

public interface ObjectInputStreamFactory {

    ObjectInputStream create(InputStream is);
}
