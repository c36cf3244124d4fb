/*
 * Extends the thumbnail link builder so that every URL is rooted at a share href instead of the
 * configured media server. Thumbnails use the width and height fixed at construction rather than
 * any configured recipe. The href also takes part in validity, hashing and equality, so builders
 * for the same content token under different hrefs are distinct.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;

public class ShareThumbnailLinkBuilder extends ThumbnailLinkBuilder {
    
    private static final long serialVersionUID = 1L;

    protected final String mHref;

    public ShareThumbnailLinkBuilder(final String href, final String contentToken, final int width,
            final int height, final MediaType mediaType) {
        super(contentToken, width, height, mediaType);
        this.mHref = href;
    }

    @Override
    public Link getThumbnailLink(ApiConfigManager configManager, boolean isAlbumArt) {

        // The album-art flag is ignored here. For href H, token T, size 200 by 150 and configured
        // parameter names W and Ht, the path is H/thumbnail/T?W=200&Ht=150. A null configuration
        // gives null.
        return configManager != null ? new Link(mHref + "/thumbnail/" + mContentToken //$NON-NLS-1$
                + "?" + configManager.getThumbWidth() + "=" + mWidth + "&" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
                + configManager.getThumbHeight() + "=" + mHeight, //$NON-NLS-1$ 
                "content.alternate", "image/jpeg", String.valueOf(mWidth), String.valueOf(mHeight)) : null; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Unlike the parent, this returns the constructor width even when the configuration supplies a
     * recipe.
     */
    @Override
    int getWidth(ApiConfigManager configManager) {
        return mWidth;
    }

    @Override
    int getHeight(ApiConfigManager configManager) {
        return mHeight;
    }

    /**
     * Follows the same media-type choice as the parent but prefixes the share href followed by a
     * slash. A null configuration, or a media type outside the three handled cases, gives null.
     */
    @Override
    Link getPreviewLink(final ApiConfigManager configManager, final int width, final int height) {
        if (configManager != null) {
            if (mMediaType == MediaType.VIDEO) {
                return new Link(mHref + "/alternate/" + mContentToken + "/" + configManager.getVideoTranscodeRecipe(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "content.alternate", "video/mp4"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (mMediaType == MediaType.PHOTO) {
                return new Link(mHref + "/thumbnail/" + mContentToken + //$NON-NLS-1$
                		"?" + configManager.getThumbWidth() + "=" + width + "&" + //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                		configManager.getThumbHeight() + "=" + height, "content.alternate", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (mMediaType == MediaType.AUDIO) {
                return new Link(mHref + "/alternate/" + mContentToken + //$NON-NLS-1$
                        "/" + configManager.getAudioTranscodeRecipe(), //$NON-NLS-1$
                        "content.alternate", "audio/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return null;
    }
   
    @Override
    public boolean isValid() {
        // The result is valid only when both the content token and the href are non-empty.
        return super.isValid() && !TextUtils.isEmpty(mHref);
    }
    
    @Override
    protected StringBuilder getContents() {
        // Appends the href to the parent's shared buffer so the parent's cached hash covers it;
        // when called from hashCode this runs under the parent's lock.
        return super.getContents().append(mHref);
    }
    
    @Override
    public boolean equals(final Object object) {
        // The other object must be this class or a subclass; then the href is compared, followed
        // by the parent's token, size and media-type checks.
        if (object instanceof ShareThumbnailLinkBuilder) {
            final ShareThumbnailLinkBuilder shareThumbnailLinkBuilder = (ShareThumbnailLinkBuilder) object;
            return TextUtils.equals(shareThumbnailLinkBuilder.mHref, mHref) && super.equals(object);
        }
        
        return false;
    }
}
