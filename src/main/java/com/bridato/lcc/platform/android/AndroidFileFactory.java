/*
 * Maps a path to a java.io.File on Android.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.FileFactory;

import java.io.File;

class AndroidFileFactory implements FileFactory {

    /**
     * Only builds the File object; nothing on disk is opened or created.
     */
    @Override
    public final File getFile(String path) {
        return new File(path);
    }
}
