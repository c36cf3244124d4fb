/*
 * Opens files by path as the library's stream wrappers, either for reading or for writing.
 */
package com.bridato.lcc.platform;

import java.io.IOException;

public interface FileStreamFactory {

    FileInputStream openInputStream(String path) throws IOException;

    FileOutputStream openOutputStream(String path, boolean append) throws IOException;
}
