/*
 * Builds and caches a request URL from the constructor's strings. It joins the fixed parts in
 * constructor-independent order (address, user URI, user uid, repository URI, repository, file
 * segment) and then appends a "path" query parameter holding the URL-encoded full path of the
 * named item. Every field is final except the cached result, which getIdPathFile fills on its
 * first call.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import java.io.Serializable;
import java.net.URLEncoder;

public class IdUrlBuilder implements Serializable {
	
    private static final long serialVersionUID = 4641676785690208213L;
    private final String mDvAddr;
    private final String mUriUser;
    private final String mUriRepository;
    private final String mFileFile;
    private final String mRepository;
    private final String mName;
    private final String mParentPath;
    private final String mUserUid;
    /**
     * Cached result of getIdPathFile; it is null until the first call and is reused unchanged
     * afterwards.
     */
    private String mIdFilePath;

    public IdUrlBuilder(final String dvAddr, final String uriUser,
            final String uriRepository, final String fileFile,
            final String userUid, final String repository,
            final String parentPath, final String name) {
        super();
        mDvAddr = dvAddr;
        mUriUser = uriUser;
        mUriRepository = uriRepository;
        mFileFile = fileFile;
        mRepository = repository;
        mUserUid = userUid;
        mParentPath = parentPath;
        mName = name;
    }

    public String getIdPathFile() {
        if (mIdFilePath == null) {
            // The path is built by one of three cases, then encoded: a null parent gives "/a
            // b.txt"; a parent of "/docs/" gives "/docs/a b.txt"; a parent of "/docs" gets a slash
            // inserted, giving the same "/docs/a b.txt". URLEncoder turns that into
            // "%2Fdocs%2Fa+b.txt". The one-argument encode uses the platform default charset.
            mIdFilePath = new StringBuilder()
                    .append(mDvAddr)
                    .append(mUriUser)
                    .append(mUserUid)
                    .append(mUriRepository)
                    .append(mRepository)
                    .append(mFileFile)
                    .append("?path=")
                    .append( URLEncoder.encode (( mParentPath == null ) ? "/" + mName
                            : ((mParentPath.endsWith("/")) ? mParentPath + mName
                                    : mParentPath + "/" + mName )))
                    .toString();
        }
        return mIdFilePath;
    }

}
