/*
 * Opens files on Android with the java.io streams and wraps them in the library's stream types.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.FileOutputStream;
import com.bridato.lcc.platform.FileStreamFactory;

import java.io.IOException;

class AndroidFileStreamFactory implements FileStreamFactory {

    @Override
    public final FileInputStream openInputStream(String path) throws IOException {
        // A path that can't be opened throws FileNotFoundException, which is an IOException.
        return new FileInputStream(new java.io.FileInputStream(path));
    }

    @Override
    public final FileOutputStream openOutputStream(String path, boolean append) throws IOException {
        // With append false an existing file is truncated. With true, writes go after its current
        // end.
        return new FileOutputStream(new java.io.FileOutputStream(path, append));
    }
}
