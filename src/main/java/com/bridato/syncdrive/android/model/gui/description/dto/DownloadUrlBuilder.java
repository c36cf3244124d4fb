/*
 * Builds the download URL for one file from the user uid, repository, parent path and name
 * captured in the constructor, combined with the server and path segments supplied by
 * ApiConfigManager. When set on a DescriptionItem, it replaces the stored download URL.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;

import java.io.Serializable;
import java.net.URLEncoder;

public class DownloadUrlBuilder implements Serializable {
    private static final long serialVersionUID = 4641676785690208600L;

    private final String mRepository;

    private final String mUserUid;

    private final String mParentPath;

    private final String mName;

    /**
     * Constructor
     * @param userUid A user unique id hosting the content to download
     * @param repository The repository name hosting the content to download
     * @param parentPath The parent content path
     * @param name The content name
     */
    public DownloadUrlBuilder(String userUid, String repository, String parentPath, String name) {
        mRepository = repository;
        mUserUid = userUid;
        mParentPath = parentPath;
        mName = name;
    }
    
    public String getDownloadUrl(ApiConfigManager apiConfigManager) {
        // With no config manager there is nothing to build from, so the method returns null.
        if(apiConfigManager != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(apiConfigManager.getDvServerUrl());
            builder.append(apiConfigManager.getUserPath());
            builder.append(mUserUid);
            builder.append(apiConfigManager.getRepositoryPath());
            builder.append(mRepository);
            builder.append(apiConfigManager.getFilePath());
            builder.append("/content");
            builder.append("?path=");
            String path;
            // Joins parent and name with exactly one slash, so a parent of "/docs" or "/docs/"
            // with name "a.pdf" gives "/docs/a.pdf", and a null parent gives "/a.pdf". The whole
            // path is then URL-encoded as a single query value, so its slashes become %2F.
            if(mParentPath == null) {
                path = "/"+mName;
            } else if(mParentPath.endsWith("/")) {
                path = mParentPath+mName;
            } else {
                path = mParentPath + "/" + mName;
            }
            builder.append(URLEncoder.encode(path));
            return builder.toString();
        }
        return null; 
    }
}
