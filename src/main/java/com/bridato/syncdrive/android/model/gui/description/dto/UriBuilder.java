/*
 * Builds and caches the text URI of a file, folder, playlist or playlist entry from an id and a
 * type. Files and folders also use a repository, a parent path and a name. Each constructor sets a
 * different subset of fields, and getUri builds the string on its first call and keeps it.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.util.Converter;

import java.io.Serializable;

public class UriBuilder implements Serializable {

    private static final long serialVersionUID = -2091152255020197236L;

    private static final String FILE_URI = "dv-file://";

    private static final String FOLDER_URI = "dv-folder://";

    private static final String PLAYLIST_URI = "dv-playlist://";

    private String mUid;

    private String mUri;

    private String mRepository;

    private String mParentPath;

    private String mName;

    public enum UriType {
        FILE, FOLDER, PLAYLIST, PLAYLIST_ITEM
    }

    private UriType mUriType;

    public UriBuilder(String aUid, String aRepository, String aParentPath, String aName, UriType aType) {
        mUid = aUid;
        mRepository = aRepository;
        mParentPath = aParentPath;
        mName = aName;
        mUriType = aType;
    }

    public UriBuilder(String aUid, UriType aType) {
        mUid = aUid;
        mUriType = aType;
    }

    public UriBuilder(String aUid, String aName, UriType aType) {
        mUid = aUid;
        mName = aName;
        mUriType = aType;
    }

    public String getUri(Converter converter) {
        // If mUriType is null, no branch matches: mUri stays null and every call returns null.
        if (mUri == null) {
            if (mUriType == UriType.FILE) {
                mUri = String.format("%s%s:%s", FILE_URI, mUid, Converter.encode( String.format("%s%s/%s", mRepository,
                        mParentPath, mName)));
            } else if (mUriType == UriType.FOLDER) {
                mUri = String.format("%s%s:%s", FOLDER_URI, mUid, Converter.encode( String.format("%s%s/%s", mRepository,
                        mParentPath, mName)));
            } else if (mUriType == UriType.PLAYLIST) {
                mUri = String.format("%s%s", PLAYLIST_URI, mUid);
            } else if (mUriType == UriType.PLAYLIST_ITEM) {
                // Only the entry name is encoded; the uid goes in as plain text.
                mUri = String.format("%s%s/%s", PLAYLIST_URI, mUid, Converter.encode(mName));
            }
        }
        return mUri;
    }
}
