/*
 * Builds a playlist-content download URL only from a share href and a playlist uri, without
 * reading the configuration manager. For href H and uri U the result is H/playlist/content?uri=U.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;

public class SharePlaylistDownloadUrlBuilder  extends DownloadUrlBuilder{

    private static final long serialVersionUID = 1L;

    private String mUri;
    private String mHref;

    public SharePlaylistDownloadUrlBuilder(String href, String uri) {
        // All four parent arguments are null because the URL depends only on the two fields set
        // here.
        super(null, null, null, null);
        mUri = uri;
        mHref = href;
    }

    @Override
    public String getDownloadUrl(ApiConfigManager configManager) {
        final StringBuilder sb = new StringBuilder();
        sb.append(mHref).append("/playlist/content") //$NON-NLS-1$ //$NON-NLS-2$
        .append("?uri=").append(mUri); //$NON-NLS-1$
        return sb.toString();
    }
}
