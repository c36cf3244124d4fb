/*
 * Singleton factory that passes its one injected StreamOutputCollection into every
 * FileOutputStream it creates, so all streams opened through it share that collection. Each method
 * forwards its arguments unchanged to the matching FileOutputStream constructor.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileOutputStreamFactoryImpl implements FileOutputStreamFactory {

    /**
     * Set once at injection and shared by every stream this factory opens.
     */
    private final StreamOutputCollection streams;

    @Inject
    public FileOutputStreamFactoryImpl(StreamOutputCollection streams) {
        this.streams = streams;
    }

    @Override
    public final FileOutputStream openFileStream( File file ) throws FileNotFoundException {
        return new FileOutputStream( this.streams, file );
    }


    @Override
    public final FileOutputStream openAppendFileStream(File file, final boolean isAppendMode ) throws FileNotFoundException {
        return new FileOutputStream( this.streams,file,isAppendMode);
    }

    @Override
    public final FileOutputStream openPathStream( String name ) throws FileNotFoundException {
        return new FileOutputStream( this.streams, name );
    }

}
