/*
 * Creates a registering ObjectOutputStream that writes to the given stream.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.OutputStream;

public interface ObjectOutputStreamFactory {

    ObjectOutputStream create(OutputStream os);
}
