/*
 * Lets the platform turn a path string into a java.io.File.
 */
package com.bridato.lcc.platform;

import java.io.File;

public interface FileFactory {

    File getFile(String path);
}
